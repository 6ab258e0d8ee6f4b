package com.ralvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric: creates each service once, connects bindings to it,
 * hands it the intents the app starts, and lets ShadowMediaPlayer stand in for the speaker.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    Host() {
        // Every source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /**
     * The running instance of a service, created on first use; bindService connects to it.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            Service service = controller.get();
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, type), service.onBind(bind));
        }
        return type.cast(controller.get());
    }

    /**
     * Destroys every service, as the host does when the app ends: their receivers on the
     * process-wide LocalBroadcastManager would otherwise outlive the test.
     */
    void destroy() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * Hands each started intent to its service, until none is left: an IntentService handles it
     * on this thread, any other service gets onStartCommand. The main looper runs in between.
     */
    void run() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric records a bindService as a start too; only actions are starts here.
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
