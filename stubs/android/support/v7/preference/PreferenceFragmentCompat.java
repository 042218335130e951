// Stand-in for the support library's PreferenceFragmentCompat (the names its callers use): a
// framework Fragment listing its screen's preferences, each row its title and summary; a click on
// a row opens the preference.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** Holds the screen. */
    protected PreferenceManager a_4;
    /** The context the preferences are made with. */
    protected Context d_3;
    /** Whether a screen is set, to be listed once the list exists. */
    protected boolean b;
    /** Whether the list exists, so a new screen is listed at once. */
    protected boolean c_3;
    /** Message 1 lists the screen. */
    protected final Handler e = new Handler(Looper.getMainLooper(), msg -> {
        bind();
        return true;
    });
    private ListView list;

    /** Sets the screen; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself; the library wraps it in a context themed with preferenceTheme.
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain ListView of two-line rows; the library lists preferences in a RecyclerView with
        // their own layouts, icons and widgets.
        list = new ListView(getActivity());
        list.setOnItemClickListener((parent, view, position, id) ->
                ((Preference) parent.getItemAtPosition(position)).onClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bind();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    /** The preference with the key, or null. */
    public Preference a(String key) {
        return a_4 == null || a_4.c_3 == null ? null : a_4.c_3.b(key);
    }

    private void bind() {
        PreferenceScreen screen = a_4.c_3;
        if (list == null || screen == null) {
            return;
        }
        ArrayAdapter<Preference> adapter = new ArrayAdapter<Preference>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, screen.preferences) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // A null summary leaves an empty second line; the library hides the summary view
                // when it is empty.
                Preference preference = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        screen.onChange = adapter::notifyDataSetChanged;
        list.setAdapter(adapter);
    }
}
