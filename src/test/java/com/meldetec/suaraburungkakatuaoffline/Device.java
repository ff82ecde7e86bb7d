package com.meldetec.suaraburungkakatuaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part for tests that run the app's screens: external storage is mounted, every track
 * plays for three seconds, the services the app binds or starts run as one instance per class, and time passes on request.
 */
final class Device {
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "com.meldetec.suaraburungkakatuaoffline.audio.action.START");
        bindable(AudioCacheService.class, "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service(type).onBind(null));
    }

    /** Grants or withdraws the app's permission to change the system settings. */
    void writeSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Hands each started service its intent, then runs what is due on the main thread. */
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, running services as they are started. */
    void pass(long millis) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Runs services and the main thread until the condition holds, for background work. */
    void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
