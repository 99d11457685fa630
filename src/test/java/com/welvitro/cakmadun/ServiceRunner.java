package com.welvitro.cakmadun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the services that the code starts: each started Intent goes to its
 * service's one instance, made on first use, and an IntentService's worker thread is waited for.
 * Background tasks run at once, and their results wait for the main looper like broadcasts do.
 */
final class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceRunner() {
        // Process-wide state that would otherwise outlive the test before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Hands the Intent to its service's onStartCommand without waiting for any work.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Class<? extends Service> type = (Class<? extends Service>)
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
            controller = Robolectric.buildService(type, intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Delivers each Intent that was started so far, without waiting.
     */
    boolean deliverStarted() {
        boolean delivered = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            deliver(next);
        }
        return delivered;
    }

    /**
     * Waits until each IntentService's worker has handled what it was given.
     */
    void awaitWorkers() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
    }

    /**
     * Until nothing is left: delivers the started Intents, waits for the workers and delivers
     * the broadcasts on the main looper.
     */
    void runAll() {
        do {
            awaitWorkers();
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverStarted());
    }

    /**
     * Starts the service with the Intent and runs everything that follows.
     */
    <T extends Service> T start(Intent intent) {
        T service = deliver(intent);
        runAll();
        return service;
    }

    /**
     * Collects the local broadcasts of these actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
