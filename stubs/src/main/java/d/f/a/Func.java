// Stand-in for a download manager library (Fetch), which is not served: its one-method callback.
package d.f.a;

/**
 * A callback with one argument, called on the main thread.
 */
public interface Func<T> {

    void call(T result);
}
