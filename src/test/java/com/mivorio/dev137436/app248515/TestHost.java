package com.mivorio.dev137436.app248515;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import server.ShoutcastServer;
import server.YouTubeApiServer;

/**
 * Does the device's part for the tests and the start example: runs the services the app starts
 * or binds, idles the loopers and background work, gives MediaPlayer media info for any source,
 * and starts the server stand-ins.
 */
public final class TestHost {
  /**
   * One controller per service class, created on first use by controller and removed when the
   * service is destroyed, so a class never has two live instances.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Classes bound in install; stopService and stopSelf never destroy these, as a bound service
   * stays alive on a device.
   */
  private static final List<Class<?>> bound = new ArrayList<>();
  /**
   * The start id of each class's latest onStartCommand, which stopIfAsked compares with the id
   * given to stopSelf(id).
   */
  private static final Map<Class<?>, Integer> lastStart = new HashMap<>();
  /**
   * runServices reads this pool's active count and queue to decide whether background work is
   * still pending.
   */
  private static ThreadPoolExecutor tasks;
  private static ShoutcastServer radio;
  private static YouTubeApiServer youtube;
  /**
   * Incremented before each use, so the first start id is 1; install does not reset it.
   */
  private static int startId;

  private TestHost() {
  }

  /** Call before a test: grants the manifest's permissions; the given services are created and answer bindService with their binder. */
  @SafeVarargs
  public static void install(Class<? extends Service>... boundServices) {
    running.clear();
    bound.clear();
    lastStart.clear();
    // Any data source gets a 10000 ms duration and no preparation delay, so MediaPlayer prepares
    // for every URI instead of failing on an unknown source.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // With an unbounded queue the pool never grows past its two core threads, so at most two tasks
    // run at once.
    tasks = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    Application app = RuntimeEnvironment.getApplication();
    try {
      // As a device does at install: the manifest's permissions are granted.
      shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
          PackageManager.GET_PERMISSIONS).requestedPermissions);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    for (Class<? extends Service> cls : boundServices) {
      // controller runs onCreate once; onBind then supplies the binder that bindService will hand
      // out.
      Service service = controller(cls).get();
      Intent intent = new Intent(app, cls);
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, cls), service.onBind(intent));
      bound.add(cls);
    }
  }

  /** Runs started services and background work, idling the main looper, until all is quiet. */
  public static void runServices() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    // A 15 s wall-clock cap so a service that never settles cannot hang the test; on timeout the
    // method just returns.
    long deadline = System.currentTimeMillis() + 15000;
    // Counts consecutive rounds with no work; a single quiet round is not enough, because pool
    // threads may post to the main looper just after a check.
    int quiet = 0;
    while (quiet < 3 && System.currentTimeMillis() < deadline) {
      boolean busy = false;
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowApp.getNextStartedService()) != null) {
        busy = true;
        Class<?> cls = serviceClass(intent);
        // Two starts of one class get ids n and n+1; lastStart then holds n+1, so a late
        // stopSelf(n) from the first start no longer destroys the service.
        controller(cls).withIntent(intent).startCommand(0, ++startId);
        lastStart.put(cls, startId);
        stopIfAsked(cls);
      }
      while ((intent = shadowApp.getNextStoppedService()) != null) {
        Class<?> cls = serviceClass(intent);
        // A stop for a class that is not running, or that is bound, is ignored.
        if (running.containsKey(cls) && !bound.contains(cls)) {
          running.remove(cls).destroy();
        }
      }
      // Iterates over a copy because stopIfAsked may remove entries from running.
      for (Class<?> cls : new ArrayList<>(running.keySet())) {
        Service service = running.get(cls).get();
        // Only an IntentService has a worker looper, read by reflection; other services count as
        // idle here.
        Looper looper = service instanceof IntentService ? serviceLooper(service) : null;
        if (looper != null && !shadowOf(looper).isIdle()) {
          busy = true;
          shadowOf(looper).idle();
        }
        stopIfAsked(cls);
      }
      if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
        busy = true;
      }
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        busy = true;
      }
      // Example: rounds busy, quiet, quiet, quiet give quiet 0, 1, 2, 3, and the loop ends after
      // about 60 ms of sleeps.
      quiet = busy ? 0 : quiet + 1;
      // A busy round retries at once; only quiet rounds sleep, giving pool threads time to post
      // their results.
      if (quiet > 0) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag and returns without waiting for quiet.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /** The running instance of a service class, or null. */
  public static <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> c = running.get(cls);
    return c == null ? null : cls.cast(c.get());
  }

  /** The intents sent with sendBroadcast for an action. */
  public static List<Intent> broadcasts(String action) {
    List<Intent> result = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        result.add(i);
      }
    }
    return result;
  }

  /** Starts the SHOUTcast and YouTube Data API stand-ins on this machine, once. */
  public static synchronized void startServers() {
    // The ports are fixed because the tests address 8000 and 8001 directly; a server that is
    // already running is kept.
    try {
      if (radio == null) {
        radio = ShoutcastServer.start(8000);
      }
      if (youtube == null) {
        youtube = YouTubeApiServer.start(8001);
      }
    } catch (java.io.IOException e) {
      throw new IllegalStateException("cannot start the server stand-ins", e);
    }
  }

  /** Destroys a service that stopped itself, as the device does: stopSelf(), or stopSelf(id) of its last start. */
  private static void stopIfAsked(Class<?> cls) {
    ServiceController<? extends Service> c = running.get(cls);
    // A service that is not running, is bound, or has not called stopSelf is left alone.
    if (c == null || bound.contains(cls) || !shadowOf(c.get()).isStoppedBySelf()) {
      return;
    }
    int id = shadowOf(c.get()).getStopSelfId();
    // An id of 0 means stopSelf() without an id. Example: with lastStart 5, stopSelf(4) keeps the
    // service running and stopSelf(5) destroys it.
    if (id == 0 || id == lastStart.get(cls)) {
      running.remove(cls).destroy();
    }
  }

  /** Stops the server stand-ins, as when this machine has no connection. */
  public static synchronized void stopServers() {
    if (radio != null) {
      radio.stop();
      radio = null;
    }
    if (youtube != null) {
      youtube.stop();
      youtube = null;
    }
  }

  private static ServiceController<? extends Service> controller(Class<?> cls) {
    // A missing class is built and created (onCreate) here, so every later lookup reuses that
    // instance.
    return running.computeIfAbsent(cls, k -> Robolectric.buildService(k.asSubclass(Service.class)).create());
  }

  private static Class<?> serviceClass(Intent intent) {
    try {
      // Started intents must name their component; the service class is loaded from that name.
      return Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  static Looper serviceLooper(Service service) {
    try {
      // Reads IntentService's private looper field; if it cannot be read, null tells runServices
      // there is nothing to idle.
      Field f = IntentService.class.getDeclaredField("mServiceLooper");
      f.setAccessible(true);
      return (Looper) f.get(service);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }
}
