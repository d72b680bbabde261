// Stand-in for a download manager library (Fetch Priority), which is not served.
package d.f.a;

/**
 * Download priority. The app only asks for HIGH, so requests simply run in the order they come.
 */
public enum o {
    HIGH
}
