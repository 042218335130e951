// Stand-in for the support library's Preference (the names its callers use): a row of a
// preference screen with a key, a title and a summary.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class Preference {
    /** Sorted, as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key, android.R.attr.summary};

    final Context context;
    final CharSequence title;
    final String key;
    CharSequence summary;
    PreferenceScreen screen;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        summary = a.getText(2);
        a.recycle();
    }

    /** Sets the summary shown under the title. */
    public void a(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.changed();
        }
    }

    /** A click on a plain row does nothing. */
    void onClick() {
    }
}
