// Stand-in for a download manager library (Fetch NetworkType), which is not served.
package d.f.a;

/**
 * Networks a download may use. ALL: any connection the device has.
 */
public enum n {
    ALL
}
