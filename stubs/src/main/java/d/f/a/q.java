// Stand-in for a download manager library (Fetch Request), which is not served.
package d.f.a;

/**
 * One download: an http or https URL and the file path it is saved to.
 */
public class q {

    final String url;
    final String file;

    public q(String url, String filePath) {
        this.url = url;
        this.file = filePath;
    }

    public q j(o priority) {
        return this;
    }

    public q i(n networkType) {
        return this;
    }

    /**
     * Id of the download, computed from the URL and the file, so the same pair always has the
     * same id.
     */
    public int getId() {
        return (String.valueOf(url).hashCode() * 31) + String.valueOf(file).hashCode();
    }
}
