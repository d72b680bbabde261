// Stand-in for a download manager library (Fetch FetchConfiguration), which is not served.
package d.f.a;

import android.content.Context;

/**
 * Settings of a download manager: how many downloads run at once and whether each one is logged.
 */
public class e_2 {

    final int concurrentLimit;
    final boolean logging;

    private e_2(int concurrentLimit, boolean logging) {
        this.concurrentLimit = concurrentLimit;
        this.logging = logging;
    }

    /**
     * Builder of the settings. By default one download runs at a time and nothing is logged.
     */
    public static class a {

        private int concurrentLimit = 1;
        private boolean logging;

        public a(Context context) {
        }

        /**
         * Downloads that may run at the same time (at least one).
         */
        public a c(int concurrentLimit) {
            this.concurrentLimit = Math.max(1, concurrentLimit);
            return this;
        }

        /**
         * When true, each finished or failed download is written to the log.
         */
        public a b(boolean logging) {
            this.logging = logging;
            return this;
        }

        public e_2 a() {
            return new e_2(concurrentLimit, logging);
        }
    }
}
