// Stand-in for the data binding library's ObservableInt, written for this project: an int value
// holder.
package android.databinding;

public class ObservableInt {
    /**
     * Final and never changed, unlike the library's ObservableInt, whose set notifies its
     * observers.
     */
    private final int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
