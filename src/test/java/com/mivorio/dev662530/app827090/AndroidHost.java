package com.mivorio.dev662530.app827090;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app's services, which Robolectric only records. Create one per
 * test (after Robolectric has set up the app), then call run() after each step of the test.
 * A service is created when it is first started or bound (any intent naming its class binds to
 * it), gets its start intents in onStartCommand, and is destroyed once it is stopped (stopSelf,
 * stopService; an IntentService after its last intent) and no connection is bound to it.
 */
public final class AndroidHost {
    private static final long TIMEOUT_SECONDS = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> started = new HashSet<>();
    private final Map<ServiceConnection, Class<?>> connections = new IdentityHashMap<>();
    /** Robolectric also records bind intents as started: these are not handed to onStartCommand. */
    private final Map<Intent, Boolean> bindIntents = new IdentityHashMap<>();
    private final List<Thread> stoppingWorkers = new ArrayList<>();
    private final ExecutorService asyncTasks = Executors.newCachedThreadPool();
    private final List<Future<?>> asyncTaskResults = new ArrayList<>();

    public AndroidHost() {
        // Binds reach the service named by the intent's component, whatever the action.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object defaultValue) {
                        final Intent intent = ((Intent.FilterComparison) key).getIntent();
                        final Service service = create(intent);
                        if (service != null) {
                            bindIntents.put(intent, true);
                            final List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
                            connections.put(bound.get(bound.size() - 1), service.getClass());
                            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                                    intent.getComponent(), service.onBind(intent));
                        }
                        return super.getOrDefault(key, defaultValue);
                    }
                });
        // AsyncTasks run on threads that run() waits for.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (asyncTaskResults) {
                asyncTaskResults.add(asyncTasks.submit(task));
            }
        });
    }

    /** The running instance of the service, or null. */
    public <T extends Service> T get(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    /** Runs the app until nothing is left to do: services' work, their threads, AsyncTasks, main looper. */
    public void run() {
        loop(true);
    }

    /** Like run(), but does not wait for service threads and AsyncTasks (for work meant to block). */
    public void idle() {
        loop(false);
    }

    private void loop(boolean waitForThreads) {
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                if (bindIntents.remove(intent) == null) {
                    final Service service = create(intent);
                    if (service != null) {
                        started.add(service.getClass());
                        final int startId = lastStartIds.merge(service.getClass(), 1, Integer::sum);
                        service.onStartCommand(intent, 0, startId);
                        checkStopped(service);
                    }
                }
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy = true;
                started.remove(classOf(intent));
            }
            if (waitForThreads) {
                awaitThreads();
            }
            for (Service service : new ArrayList<>(services.values())) {
                checkStopped(service);
                if (!started.contains(service.getClass()) && !isBound(service.getClass())) {
                    destroy(service);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private boolean isBound(Class<?> cls) {
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (connections.get(connection) == cls) {
                return true;
            }
        }
        return false;
    }

    private Service create(Intent intent) {
        final Class<?> cls = classOf(intent);
        if (cls == null) {
            return null;
        }
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** stopSelf() stops at once, stopSelf(id) only for the last start id, as on Android. */
    private void checkStopped(Service service) {
        final ShadowService shadow = shadowOf(service);
        if (shadow.isStoppedBySelf()) {
            final int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (id == 0 || id == lastStartIds.get(service.getClass())) {
                started.remove(service.getClass());
            }
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
        }
    }

    private void destroy(Service service) {
        services.remove(service.getClass());
        lastStartIds.remove(service.getClass());
        if (service instanceof IntentService) {
            stoppingWorkers.add(workerLooper(service).getThread());
        }
        service.onDestroy();
    }

    private static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Waits (bounded) for the IntentServices' queued intents and the AsyncTasks to finish. */
    private void awaitThreads() {
        try {
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    final CountDownLatch done = new CountDownLatch(1);
                    new Handler(workerLooper(service)).post(done::countDown);
                    if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        throw new AssertionError(service.getClass().getSimpleName() + " did not finish");
                    }
                }
            }
            for (Thread worker : stoppingWorkers) {
                worker.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
            }
            stoppingWorkers.clear();
            while (true) {
                final Future<?> task;
                synchronized (asyncTaskResults) {
                    if (asyncTaskResults.isEmpty()) {
                        break;
                    }
                    task = asyncTaskResults.remove(0);
                }
                task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
