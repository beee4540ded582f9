package com.elvezo.jojosiwaalbummp3offine;

import static com.elvezo.jojosiwaalbummp3offine.AudioCacheExample.PREFIX;
import static com.elvezo.jojosiwaalbummp3offine.AudioCacheExample.command;
import static com.elvezo.jojosiwaalbummp3offine.AudioCacheExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] AUDIO = new byte[20000];
    private final List<String> broadcasts = new ArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String baseUrl;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.startsWith("/missing") ? 404 : 200;
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = AudioCacheExample.start(broadcasts::add);
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String download(String name) {
        send(controller, command("DOWNLOAD=" + baseUrl + name));
        return baseUrl + name;
    }

    private boolean sent(String line) {
        return broadcasts.stream().anyMatch(broadcast -> broadcast.startsWith(line));
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() {
        send(controller, command("START=x"));
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        for (String worker : new String[]{"FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            assertTrue(worker, LocalBroadcastManager.getInstance(application).sendBroadcast(
                    new Intent(PREFIX + worker + ".broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)));
        }
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws IOException {
        String url = baseUrl + "a.mp3";
        Intent autoplay = new Intent("autoplay");
        send(controller, command("DOWNLOAD=" + url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(application, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(sent("STATUS_CHANGE FILE=" + url + " STATUS=QUEUED"));
        assertTrue(sent("DOWNLOADING FROM_URI=" + url));
        assertTrue(sent("DOWNLOADED FROM_URI=" + url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());

        download("a.mp3");
        assertTrue(sent("ALREADY_IN_CACHE FROM_URI=" + url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsLeaveNoFile() {
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            String url = download(name);
            assertTrue(name, sent("ERROR FILE="));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getCachedPath(url)).exists());
            assertFalse(new File(service.getCachedPath(url) + ".part").exists());
            broadcasts.clear();
        }
    }

    @Test
    public void deleteRemovesCachedFile() {
        String url = download("a.mp3");
        String path = service.getCachedPath(url);
        send(controller, command("DELETE=" + url));
        assertTrue(sent("DELETED FROM_URI=" + url));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCacheFile(url));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void saveWritesTheMap() throws IOException {
        String url = download("a.mp3");
        send(controller, command("SAVE_CACHE=saved"));
        assertTrue(sent("SAVED FILENAME=saved"));
        assertTrue(AudioCacheMap.readFrom(application, "saved").hasCacheFile(url));
    }

    @Test
    public void loadMakesFileCurrentAndMissingFileIsAnError() {
        String url = download("a.mp3");
        send(controller, command("SAVE_CACHE=loaded"));
        send(controller, command("LOAD_CACHE=loaded"));
        assertTrue(sent("LOADED FILENAME=loaded"));
        assertEquals("loaded", service.currentFile);
        assertTrue(service.hasCacheFile(url));

        send(controller, command("LOAD_CACHE=missing"));
        assertTrue(sent("ERROR FILE="));
    }

    @Test
    public void mergeDeletesOldFileAndSkipsItNextTime() {
        download("a.mp3");
        send(controller, command("SAVE_CACHE=old"));
        send(controller, command("MERGE=old"));
        assertTrue(sent("LOADED FILENAME=old"));
        assertFalse(application.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(application, "old"));

        broadcasts.clear();
        send(controller, command("MERGE=old"));
        assertFalse(sent("LOADED"));
    }

    @Test
    public void downloadEndingAfterFileChangedUpdatesItsFile() throws IOException {
        send(controller, command("SAVE_CACHE=first"));
        send(controller, command("SAVE_CACHE=second"));
        send(controller, command("LOAD_CACHE=first"));
        String url = baseUrl + "c.mp3";
        send(controller, command("LOAD_CACHE=second"), command("DOWNLOAD=" + url));
        assertEquals(2, broadcasts.stream().filter(line -> line.startsWith("DOWNLOADED FROM_URI=" + url)).count());
        assertTrue(sent("SAVED FILENAME=second"));
        assertTrue(AudioCacheMap.readFrom(application, "first").hasCacheFile(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersCalls() {
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = baseUrl + "a.mp3";
        assertTrue(bound.requestDownload(url));
        send(controller);
        assertTrue(bound.hasItem(url));
        assertTrue(bound.hasCacheFile(url));
        bound.updateProgress(url, 40);
        assertEquals(40, bound.getCacheItem(url).progress);
        bound.setStatus(url, CacheItem.Status.CANCELLED);
        assertTrue(bound.deleteCachedFile(url));
        send(controller);
        assertTrue(sent("STATUS_CHANGE FILE=" + url + " STATUS=CANCELLED"));
        assertTrue(sent("DELETED FROM_URI=" + url));
        assertFalse(bound.hasCacheFile(url));
    }

    @Test
    public void mergeKeepsOwnFileAndDeletesDuplicate() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        AudioCacheMap other = new AudioCacheMap(null);
        File own = File.createTempFile("own", ".mp3");
        File duplicate = File.createTempFile("duplicate", ".mp3");
        map.setPath("song", own.getPath());
        map.setDownloaded("song", true);
        other.setPath("song", duplicate.getPath());
        other.setDownloaded("song", true);
        other.setPath("new", "/new.mp3");

        map.mergeFrom(other);
        assertEquals(own.getPath(), map.getPath("song"));
        assertFalse(duplicate.exists());
        assertEquals(List.of("song " + duplicate.getPath() + " true"), deleted);
        assertEquals("/new.mp3", map.getPath("new"));
    }
}
