// Stand-in for the support library's PreferenceScreen (the names its callers use): the
// preferences of a screen, in order.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list, not a Preference; its key lookup skips nested groups, which the library's
 * searches.
 */
public final class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();
    /** Refreshes the shown rows; set while the screen is bound to a list. */
    Runnable onChange;

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /** The preference with the key, or null. */
    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Called when another screen replaces this one: its rows are no longer refreshed. */
    public void l() {
        onChange = null;
    }
}
