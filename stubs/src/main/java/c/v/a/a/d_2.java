// Stand-in for the TV provider support library (androidx.tvprovider ChannelLogoUtils), which is
// not served. The logo is written through TvContract's channel logo URI.
package c.v.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

/**
 * Stores a channel's logo.
 */
public class d_2 {

    /**
     * Writes logo as PNG to TvContract.buildChannelLogoUri(channelId) through the ContentResolver.
     * Returns false when the logo could not be stored (no bitmap, no stream, write failure).
     */
    public static boolean a(Context context, long channelId, Bitmap logo) {
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            boolean stored = logo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            return stored;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
