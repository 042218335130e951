// Stand-in for the support library's ListPreference (the names its callers use): a click opens a
// single-choice dialog of the entries, and the chosen value is stored under the key in the
// default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    /** Sorted, as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues};

    private final CharSequence[] entries;
    private final String defaultValue;
    private final CharSequence[] entryValues;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        defaultValue = a.getString(1);
        entryValues = a.getTextArray(2);
        a.recycle();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int valueIndex() {
        String value = preferences().getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value (or of the default), null when it matches none. */
    public CharSequence f() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // Stores the value without calling a change listener or redrawing the row; the
                    // library calls its change listener first and redraws the row.
                    preferences().edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
