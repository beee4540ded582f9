package com.elvezo.jojosiwaalbummp3offine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Runs AudioCacheService in its host, Robolectric, doing what Android would do for it.
 * mvn -q test -Dtest=AudioCacheExample -Daudiocache="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=songs"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    static final String PREFIX = "com.elvezo.jojosiwaalbummp3offine.";
    static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    /** Creates and binds the service; every AudioCache broadcast goes to out as one line. */
    static ServiceController<AudioCacheService> start(Consumer<String> out) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(
                        intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    line.append(' ').append(key.substring((PREFIX + "extra.").length()))
                            .append('=').append(intent.getExtras().get(key));
                }
                out.accept(line.toString());
            }
        }, filter);
        return controller;
    }

    /** What another part of the app sends for one ACTION=VALUE word. */
    static Intent command(String word) {
        String action = word.substring(0, word.indexOf('='));
        String value = word.substring(word.indexOf('=') + 1);
        Application application = RuntimeEnvironment.getApplication();
        if (action.equals("MERGE")) {
            return new Intent(application, AudioCacheLoader.class)
                    .putExtra(PREFIX + "extra.FILENAME", value)
                    .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        }
        return new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra." + (action.equals("DOWNLOAD") || action.equals("DELETE")
                        ? "FROM_URI" : "FILENAME"), value);
    }

    /** Sends the intents together, then runs what they started, as Android would. */
    static void send(ServiceController<AudioCacheService> controller, Intent... intents) {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent : intents) {
            if (intent.getComponent() != null) {
                application.startService(intent);
            } else {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            runService(started);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        ServiceController<? extends Service> worker;
        try {
            worker = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        worker.create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 60000;
        while (!shadowOf(worker.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        worker.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        ServiceController<AudioCacheService> controller = start(System.out::println);
        AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get()
                .onBind(new Intent())).getService();
        List<String> urls = new ArrayList<>();
        for (String word : System.getProperty("audiocache", "").trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            System.out.println("> " + word);
            List<Intent> intents = new ArrayList<>();
            for (String part : word.split("\\+")) {
                intents.add(command(part));
                if (part.startsWith("DOWNLOAD=") || part.startsWith("DELETE=")) {
                    urls.add(part.substring(part.indexOf('=') + 1));
                }
            }
            send(controller, intents.toArray(new Intent[0]));
        }
        for (String url : new TreeSet<>(urls)) {
            String path = service.getCachedPath(url);
            System.out.println(url + ": hasCacheFile=" + service.hasCacheFile(url) + " path=" + path
                    + " bytes=" + new File(path).length() + " status=" + service.getCacheItem(url).status);
        }
    }
}
