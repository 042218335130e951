// Stand-in for the support library's ActionBar, written for this project: wraps the framework
// action bar under the short names the app calls.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Hides the bar. */
    public void a() {
        bar.hide();
    }

    /** Shows the bar. */
    public void b() {
        bar.show();
    }

    /** Shows the up arrow on the home button. */
    public void a(boolean upEnabled) {
        bar.setDisplayHomeAsUpEnabled(upEnabled);
    }

    /** Lets the home button be clicked (android.R.id.home). */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows or hides the home icon (logo). */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
