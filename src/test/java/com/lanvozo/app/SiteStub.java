package com.lanvozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/SiteServer.java, as the README does, on a free port over a temporary data folder, and
 * points the app at it through the site.url setting.
 */
public final class SiteStub {
    public final File dir;
    public final int port;
    private Process process;

    public SiteStub() throws Exception {
        dir = Files.createTempDirectory("site").toFile();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("site.url", url(""));
    }

    public String url(String path) {
        return "http://localhost:" + port + "/" + path;
    }

    public SiteStub start() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SiteServer.java", String.valueOf(port), dir.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                return this;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    public void write(String name, String text) throws IOException {
        write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(dir, name).toPath(), bytes);
    }

    public void delete(String name) {
        new File(dir, name).delete();
    }

    /** The site's config with the given status, message, latest version and force flag. */
    public void config(int status, String message, String latest, int force) throws IOException {
        write("app_config.json", "{\"status\":" + status + ",\"message\":\"" + message
                + "\",\"theme_color\":\"#336699\",\"latest_version\":\"" + latest
                + "\",\"force_update\":" + force + ",\"changelog\":\"改进\",\"download_url\":\""
                + url("app.apk") + "\"}");
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The update session, the downloader and FileProvider's paths live as long as the app's
     * process. Robolectric gives each test a new application and data folder but keeps static
     * fields, so each test starts them anew here.
     */
    public static void newProcess() throws Exception {
        Class<?> dialog = Class.forName("app.update.UpdateDialog");
        for (String name : new String[]{"active", "finished", "mandatory"}) {
            set(dialog, name, false);
        }
        set(dialog, "current", null);
        set(Class.forName("app.update.ApkDownloader"), "instance", null);
        set(Class.forName("androidx.core.content.FileProvider"), "sCache", new HashMap<>());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
