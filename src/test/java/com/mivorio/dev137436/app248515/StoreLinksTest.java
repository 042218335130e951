/*
 * Checks that three market classes open store links through whatever activity the platform
 * resolves. With an app for the market scheme they open a market link, without one the web store
 * address, and with Build.MANUFACTURER set to Amazon an amzn or amazon.com link or a toast.
 * withSublink wraps the application so every getString returns a chosen sublink, letting each
 * market be fed the same four sublinks. opened runs a market and returns the data of the next
 * started activity, or null if none started. setUp makes Robolectric check that each started
 * activity resolves, and installs viewers only for http and https.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
  private static final String[] SUBLINKS = {"details?id=com.example.app", "developer?id=Mivorio",
      "dev?id=137436", "search?q=radio"};
  /**
   * Each market is wrapped as a consumer of a context so the tests can loop over all three.
   */
  private static final List<Consumer<Context>> MARKETS = Arrays.asList(
      c -> new Market41774().runIntent(c), c -> new Market80771().runIntent(c),
      c -> new Market207337().runIntent(c));
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    shadowOf(app).checkActivities(true);
    install("http");
    install("https");
  }

  /** Installs an app that views links of the scheme. */
  private void install(String scheme) {
    // A made-up package and activity; the filter makes it match VIEW intents with the given
    // scheme.
    ComponentName viewer = new ComponentName("viewer." + scheme, "View");
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    pm.addIntentFilterForActivity(viewer, filter);
  }

  /** A context whose string resources are the sublink. */
  private Context withSublink(String sublink) {
    Resources base = app.getResources();
    // Every getString call returns the sublink, whatever the resource id.
    Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String getString(int id) {
        return sublink;
      }
    };
    return new ContextWrapper(app) {
      @Override
      public Context getApplicationContext() {
        // Returning itself keeps the overridden resources in use when a market asks for the
        // application context.
        return this;
      }

      @Override
      public Resources getResources() {
        return resources;
      }
    };
  }

  private String opened(Consumer<Context> market, Context context) {
    market.accept(context);
    Intent intent = shadowOf(app).getNextStartedActivity();
    return intent == null ? null : intent.getDataString();
  }

  @Test
  public void opensGooglePlayLinkForEachSublink() {
    install("market");
    for (Consumer<Context> market : MARKETS) {
      for (String sublink : SUBLINKS) {
        assertEquals("market://" + sublink, opened(market, withSublink(sublink)));
      }
    }
  }

  @Test
  public void opensWebUrlWithoutStoreApp() {
    // The expected web prefix for each sublink, in SUBLINKS order: details and developer use http
    // with apps, dev uses https, and search leaves out apps.
    String[] web = {"http://play.google.com/store/apps/", "http://play.google.com/store/apps/",
        "https://play.google.com/store/apps/", "http://play.google.com/store/"};
    for (Consumer<Context> market : MARKETS) {
      for (int i = 0; i < SUBLINKS.length; i++) {
        assertEquals(web[i] + SUBLINKS[i], opened(market, withSublink(SUBLINKS[i])));
      }
    }
  }

  @Test
  public void amazonDeviceOpensAmazonLinkOrShowsToast() {
    // With the manufacturer set to Amazon and no amzn viewer, every market opens the amazon.com
    // web address for the package named in the details sublink.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
    for (Consumer<Context> market : MARKETS) {
      assertEquals("http://www.amazon.com/gp/mas/dl/com.example.app",
          opened(market, withSublink(SUBLINKS[0])));
    }
    // Once amzn links resolve, the markets run with the real application and its shipped string
    // resources.
    install("amzn");
    // The shipped sublinks: Market41774 names a package, Market80771 a developer.
    assertEquals("amzn://apps/com.mivorio.dev137436.app248515", opened(MARKETS.get(0), app));
    // Market80771 starts no activity and instead shows the unable-to-open toast.
    assertNull(opened(MARKETS.get(1), app));
    assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
  }
}
