/*
 * The constructor clears static state and creates the one AudioCacheService, and start() launches
 * the activity and settles. settle() drains every recorded service start and idles each
 * IntentService's looper until no new work appears. await() repeats settle with short sleeps, and
 * listen() collects local broadcasts into a list that grows as they arrive.
 */
package com.lanmerix.music.anivar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the launcher and the tests: it runs each
 * service that the app starts (one instance a class, as Android keeps a started service), answers
 * bindService with AudioCacheService's own binder, and waits for the main looper and the
 * services' threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    /**
     * Filled lazily by settle(). The cache service goes in first, so starts aimed at it reach the
     * instance held in cache.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts across all services, so every onStartCommand call gets a new id, starting at 1.
     */
    private int startId;

    /**
     * A new process: no playlist, cache maps or broadcast receivers yet. Files written before stay.
     */
    Host() {
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        // Clears the service's static map of cache maps by reflection, so maps from an earlier
        // test don't survive.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCaches", null);
        // Resets the LocalBroadcastManager singleton, so receivers registered by earlier tests
        // hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), cache);
        // bindService then hands out this instance's binder, so the activity binds to the same
        // service the tests hold.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    Audio519660 start() {
        // setup() runs the activity through create, start, resume and visible, and settle then
        // lets the loads it starts finish.
        Audio519660 activity = Robolectric.buildActivity(Audio519660.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs every recorded service start until the main looper and the services' threads have no
     * work left.
     */
    void settle() {
        boolean started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            // started is set after every intent, even a skipped bind, so any start forces another
            // pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                // Robolectric records bindService's intent, which has no action, as a start too.
                if (intent.getAction() == null && cache.getClass().getName().equals(intent.getComponent().getClassName())) {
                    continue;
                }
                Service service = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                    try {
                        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    }
                    catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
                // Called directly, so an IntentService only queues the intent on its own looper,
                // which is drained below.
                service.onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is read by reflection; idling it runs the queued intents
                    // on this thread.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } while (started || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Settles until done holds, for work on threads that are not the services' own.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        // Allows ten seconds in all; settle runs before each check so service work keeps moving
        // while other threads finish.
        long end = System.currentTimeMillis() + 10000;
        for (settle(); !done.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Every local broadcast of these actions from now on.
     */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered; the next Host's reset of the singleton drops them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new Listener(heard), filter);
        return heard;
    }

    private static final class Listener extends BroadcastReceiver {
        private final List<Intent> heard;

        Listener(List<Intent> heard) {
            this.heard = heard;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    }

    /**
     * The rows of the activity's list, as its screen shows them.
     */
    static List<String> rows(Audio519660 activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf gives each item's text as the list shows it, and "null" for a null
            // item.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }
}
