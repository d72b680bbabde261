// Stand-in for the TV provider support library (androidx.tvprovider PreviewProgram), which is not
// served. It keeps the names the app calls and fills the android.media.tv.TvContract columns itself.
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * A preview program row, ready to be inserted into TvContract.PreviewPrograms.CONTENT_URI.
 */
public class f_2 {

    private final ContentValues values;

    private f_2(ContentValues values) {
        this.values = values;
    }

    /**
     * The columns of this program (a copy, so later changes do not reach the row).
     */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /**
     * Builder of a preview program row. Every setter returns the builder, so calls can be chained.
     */
    public static class a {

        private final ContentValues values = new ContentValues();

        public a() {
        }

        /**
         * Id of the channel the program belongs to.
         */
        public a k(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /**
         * Program type, a TvContract.PreviewPrograms TYPE_* value (0 movie, 1 series, 6 channel).
         */
        public a i(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public a c(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public a b(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        /**
         * Intent URI the launcher opens when the program is clicked.
         */
        public a d(Uri intentUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return this;
        }

        /**
         * A TvContract.PreviewPrograms ASPECT_RATIO_* value (4 is 2:3).
         */
        public a g(int posterAspectRatio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, posterAspectRatio);
            return this;
        }

        public a e(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        /**
         * The program's description (TvContract's short description column).
         */
        public a a(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /**
         * Builds the program with the columns set so far.
         */
        public f_2 j() {
            return new f_2(new ContentValues(values));
        }
    }
}
