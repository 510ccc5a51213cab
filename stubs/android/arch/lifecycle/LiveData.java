/* Stand-in for android.arch.lifecycle:livedata (not served): holds a value; no observers are used by the app. */
package android.arch.lifecycle;

public abstract class LiveData<T> {
    private T value;

    protected void setValue(T value) {
        this.value = value;
    }
}
