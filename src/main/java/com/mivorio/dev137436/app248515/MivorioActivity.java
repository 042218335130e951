/*
 * Base activity that subclasses configure through abstract hooks. onCreate lays out the screen,
 * reads the toolbar colour from the theme's toolbar_theme style, colours the toolbar and makes it
 * the action bar. onPostCreate then passes that colour to onToolbarSwatchReady. onStart reports a
 * page view each time the screen becomes visible. The options menu sends Preferences to
 * PodcastPreferences and Up to the parent named in getParentClassNamesArray.
 */
package com.mivorio.dev137436.app248515;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content view, the toolbar in the colour of the
 * theme's toolbar_theme and its title, goes up to the parent screen, offers Preferences and
 * reports each page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  /** The toolbar, or null when the screen has none. */
  protected Toolbar toolbar;
  /** The toolbar colour, or -1 when the theme gives no toolbar_theme. */
  private int toolbarColor = -1;

  /**
   * Tells whether a screen can go up to its parent.
   */
  public static class ActivityHelper {
    /**
     * @param activity the screen
     * @param style the navigation style asked for; the app's screens all have the material toolbar
     * @return true when the screen's parent array names another screen
     */
    public boolean isEnabledFor(MivorioActivity activity, String style) {
      // Ignores style and isParentReachable: any screen with a parent other than itself counts,
      // even one whose Up the options handler would not follow.
      return activity.getParentClassName() != null;
    }
  }

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  /** @return whether the screen's layout has a toolbar to use as its action bar */
  protected abstract boolean isToolbarEnabled();

  /** @return whether the screen shows one item of a list, so Up always leaves it */
  protected abstract boolean isDetailActivity();

  /** @return whether the screen shows Up to the parent of getParentClassNamesArray() */
  protected abstract boolean isParentReachable();

  /** @return the class names of the screen's parents; the first other than this screen is its parent */
  public abstract String[] getParentClassNamesArray();

  /** @return the screen type sent with each page view */
  protected abstract String getActivityTypeForAnalytics();

  /** @return the screen's title for analytics events */
  protected abstract String getActivityTitleForAnalytics();

  /** @return whether the screen colours its window itself */
  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Called once the screen is created, to colour it like the toolbar.
   * @param color the toolbar colour, or -1
   * @param textColor the text colour, or -1 to take it from the toolbar theme
   */
  protected void onToolbarSwatchReady(int color, int textColor) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the findViewById below, which looks for the toolbar in this layout.
    setContentView();

    int style = ThemeHelper.resolveThemeAttribute(this, R.attr.toolbar_theme);
    // 0 means the theme has no toolbar_theme; toolbarColor then keeps -1 and the toolbar keeps its
    // layout colours.
    if (style != 0) {
      toolbarColor = ThemeHelper.getToolbarColor(this, style);
    }
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        if (toolbarColor != -1) {
          toolbar.setBackgroundColor(toolbarColor);
          toolbar.setTitleTextColor(ThemeHelper.getTextColorFor(toolbarColor));
        }
        setSupportActionBar(toolbar);
        // Detail screens show Up even when isParentReachable is false; tapping it then only
        // finishes the screen.
        if (isDetailActivity() || isParentReachable()) {
          getActionBar().setDisplayHomeAsUpEnabled(true);
        }
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // After the subclass's onCreate, so its views (e.g. an inflated ViewStub) are in place.
    onToolbarSwatchReady(toolbarColor, -1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs on every return to the foreground, so coming back from another screen reports
    // again.
    FlurryTracker.trackPageView(getActivityTypeForAnalytics());
  }

  /**
   * Sets the title of the screen and its toolbar.
   * @param resId the title
   */
  protected void setToolbarTitle(int resId) {
    // The toolbar's title is set directly as well; without a toolbar only the activity title
    // changes.
    setTitle(resId);
    if (toolbar != null) {
      toolbar.setTitle(resId);
    }
  }

  /**
   * Adds the Preferences item to the screen's options menu.
   * @param inflater the menu inflater
   * @param menu the menu
   * @param preferencesAsAction whether Preferences shows in the toolbar instead of the overflow
   * @return true, to show the menu
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
    // An overload, not the framework callback, so a subclass calls it from its own menu code;
    // CATEGORY_SECONDARY orders Preferences after the subclass's items.
    MenuItem item = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
    item.setShowAsAction(preferencesAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.preferences) {
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    }
    if (id == android.R.id.home) {
      // On a detail screen whose parent is not reachable, parent is null and finish() alone
      // returns to the screen below.
      String parent = isParentReachable() ? getParentClassName() : null;
      if (parent != null) {
        // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing parent instead of adding a
        // second parent on top of them; this screen is then finished either way.
        startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** @return the first class of getParentClassNamesArray() other than this screen's, or null */
  String getParentClassName() {
    // Skips empty names and this screen's own name: for the array {"", this class's name, P} the
    // loop returns P. When nothing qualifies the result is null, and Up only finishes the screen.
    for (String name : getParentClassNamesArray()) {
      if (name.length() > 0 && !name.equals(getClass().getName())) {
        return name;
      }
    }
    return null;
  }
}
