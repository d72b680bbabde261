// Stand-in for the TV provider support library (androidx.tvprovider Channel), which is not served.
// It keeps the names the app calls and fills the android.media.tv.TvContract columns itself.
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

/**
 * A home-screen channel row, ready to be inserted into TvContract.Channels.CONTENT_URI.
 */
public class c_2 {

    private final ContentValues values;

    private c_2(ContentValues values) {
        this.values = values;
    }

    /**
     * The columns of this channel (a copy, so later changes do not reach the row).
     */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /**
     * Builder of a channel row.
     */
    public static class a {

        private final ContentValues values = new ContentValues();

        public a() {
        }

        /**
         * Channel type, for example "TYPE_PREVIEW" (TvContract.Channels.TYPE_PREVIEW).
         */
        public a c(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        /**
         * Name shown above the channel's programs.
         */
        public a b(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        /**
         * Builds the channel with the columns set so far.
         */
        public c_2 a() {
            return new c_2(new ContentValues(values));
        }
    }
}
