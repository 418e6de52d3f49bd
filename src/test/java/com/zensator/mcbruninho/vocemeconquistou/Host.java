package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as the system would: a bind hands out the real
 * service, and a started intent reaches it (an IntentService's work runs at once). AsyncTasks
 * run as they are executed.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() throws Exception {
        TestServer.start();
        // AsyncTasks run on the calling thread, inside the execute call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowApplication shadow = Shadows.shadowOf(app);
        // Binding AudioService or AudioCacheService yields the same instance that service()
        // returns, so screens and tests share one service of each kind.
        shadow.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), binder(service(AudioService.class)));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), binder(service(AudioCacheService.class)));
    }

    private IBinder binder(Service service) {
        return service.onBind(new Intent());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class, created on first use.
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return (T) services.get(type);
    }

    /**
     * Delivers the started intents, and those that they start, until none is left. Robolectric
     * lists a bind's intent among them: one without an action, to a service that needs one.
     */
    void run() throws Exception {
        ShadowLooper.idleMainLooper();

        // Intents started while one is handled join the queue and are delivered by this same loop.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));

            if (service instanceof IntentService) {
                // getDeclaredMethod finds onHandleIntent only if the service's own class declares
                // it. It runs on this thread, not on a worker thread.
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
            // Lets posted work and local broadcasts land before the next intent.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Destroys the services, as the system does when the app goes. */
    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
