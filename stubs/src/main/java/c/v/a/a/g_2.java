// Stand-in for the TV provider support library (androidx.tvprovider TvContractCompat), which is
// not served. Every URI comes from android.media.tv.TvContract.
package c.v.a.a;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * URIs of the TV provider. Declares no field named "a", so g_2.a.a names the nested class.
 */
public class g_2 {

    /**
     * Row URI of one channel.
     */
    public static Uri a(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /**
     * Row URI of one preview program.
     */
    public static Uri b(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /**
     * Channels table.
     */
    public static class a {
        public static final Uri a = TvContract.Channels.CONTENT_URI;
    }

    /**
     * Preview programs table.
     */
    public static class b_2 {
        public static final Uri a = TvContract.PreviewPrograms.CONTENT_URI;
    }
}
