// Stand-in for the support library's AppCompatActivity, written for this project: a framework
// Activity with the support names the app calls.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private LoaderManager loaderManager;
    private ActionBar actionBar;

    /** The framework fragment manager. */
    public FragmentManager getSupportFragmentManager() {
        // Returns the framework manager; the library class returns its own support
        // FragmentManager.
        return getFragmentManager();
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager();
        }
        return loaderManager;
    }

    /** Makes the toolbar this activity's (framework) action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        actionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBar == null || actionBar.bar != bar) {
            actionBar = new ActionBar(bar);
        }
        return actionBar;
    }

    /** What to keep over a configuration change; read back with getLastNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loaderManager != null) {
            // Loaders are reset on every destroy, even for a configuration change; the library
            // keeps them across the change.
            loaderManager.destroy();
        }
    }
}
