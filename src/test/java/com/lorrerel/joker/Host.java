/*
 * Stands in for the Android system in the tests: it fakes media and tags, makes two services
 * bindable, keeps one instance per service class and pumps the main looper together with the queue
 * of started-service intents. Building a Host resets process-wide state such as the local
 * broadcast singleton and the AsyncTask executor, so each test makes a fresh one before touching
 * any service. Tests call run() after each action, so everything the action started finishes
 * before they assert, and call await() when work runs on other threads.
 */
package com.lorrerel.joker;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: media of 3 s for every data source, bundled tracks tagged
 * "Artist"/"Album"/"1999", the services bound and started as the system would, one instance each,
 * AsyncTasks run at once.
 */
final class Host {

    /**
     * Every fake media source reports this length; ScreenTest expects "0:03" from it and idles
     * just past it to reach a track end.
     */
    static final int DURATION_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per non-IntentService class; IntentServices are not kept here, since
     * deliver() builds a fresh one for each intent.
     */
    final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        // AsyncTasks then run on the thread that executes them, so their results are in place
        // before run() returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        try {
            // a singleton of the process: without this, the services of earlier tests still receive
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // Every file-descriptor data source, as the bundled tracks open, maps to the key "asset",
        // so the three tags below apply to all of them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Mounted storage lets the sound-setting paths go ahead; ScreenTest.soundRefusals switches
        // it to removed to reach the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "com.lorrerel.joker.audio.action.START");
        bindable(AudioCacheService.class, "com.lorrerel.joker.AudioCache.action.START");
    }

    /**
     * The binder comes from the same instance that service() keeps, so a client that binds and an
     * intent that starts the service reach one object.
     */
    private void bindable(Class<? extends Service> cls, String action) {
        IBinder binder = service(cls).onBind(null);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; run() then delivers
        // whatever the screen started or posted while doing so.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller.get();
    }

    /**
     * Delivers the started services' intents and the main thread's messages until none is left.
     */
    void run() {
        // Each round idles the main looper first, because posted messages may start further
        // services, then delivers one queued intent. It returns once the queue is empty, and 200
        // rounds bound services that keep starting each other.
        for (int round = 0; round < 200; round++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the services never settled");
    }

    /**
     * Runs until the condition holds, giving work on other threads up to 10 s.
     */
    void await(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep each give about 10 s, and run() is repeated each round so
        // results from other threads get delivered.
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The intent must name a component: an IntentService subclass gets a fresh instance created
     * with the intent, and its onHandleIntent is called here on the calling thread instead of a
     * worker; any other service receives onStartCommand on the instance that service() keeps.
     */
    private void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
