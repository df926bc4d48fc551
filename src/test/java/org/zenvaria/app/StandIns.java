package org.zenvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in servers of stubs/ once per test JVM and points the app's settings at them. Each Robolectric
 * sandbox has its own copy of this class, so the servers are found again through system properties.
 */
final class StandIns {
    static String api;
    static String sources;
    static File data;

    static synchronized void start() throws Exception {
        if (api != null) return;
        String shared = System.getProperty("zenvaria.test.data"); // set by another Robolectric sandbox's copy
        if (shared != null) {
            data = new File(shared);
            api = System.getProperty("zenvaria.api");
            sources = System.getProperty("zenvaria.sources");
            return;
        }
        data = Files.createTempDirectory("backend").toFile();
        api = launch("stubs/backend.py", "--data", data.getPath());
        sources = launch("stubs/books.py");
        System.setProperty("zenvaria.api", api);
        System.setProperty("zenvaria.sources", sources);
        System.setProperty("zenvaria.test.data", data.getPath());
    }

    private static String launch(String script, String... extra) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        List<String> cmd = new java.util.ArrayList<>(List.of("/usr/bin/python3", script, "--port", String.valueOf(port)));
        cmd.addAll(List.of(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) { }
        if (line == null) throw new IllegalStateException(script + " did not start");
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        return "http://127.0.0.1:" + port;
    }

    /** The newest email code the backend stand-in logged for this address. */
    static String otp(String email) throws Exception {
        String code = null;
        Matcher m = Pattern.compile(Pattern.quote(email) + "\\D*(\\d{6})").matcher(
                Files.readString(new File(data, "otp.log").toPath()));
        while (m.find()) code = m.group(1);
        return code;
    }

    /** Writes the backend stand-in's own settings file (re-read on every request). */
    static void settings(String json) throws Exception {
        Files.writeString(new File(data, "settings.json").toPath(), json);
    }

    /** How long a wait may take on a busy shared machine (seen: up to 7 s for a step that takes 1 s when idle). */
    static final long BUDGET_MS = 60_000;

    /** Runs the main looper until the condition holds (background threads post back to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + BUDGET_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Registers a new account and signs it in through Api (the session is saved); returns the user. */
    static org.json.JSONObject signUp(android.content.Context ctx, String email) throws Exception {
        start();
        Api.Resp r = Api.INSTANCE.register(ctx, "Asha Rao", email, "9876543210", null);
        if (!r.getOk()) throw new AssertionError("register " + email + ": " + r.getCode() + " " + r.getBody());
        return Api.INSTANCE.verifyOtp(ctx, email, otp(email)).json().getJSONObject("user");
    }

    /** Py keeps the JVM's first app: re-points the bridge at this app's files dir and sources_url (null: forget it). */
    static void bridge(Context ctx) throws Exception {
        Field app = Py.class.getDeclaredField("app"), ready = Py.class.getDeclaredField("ready");
        app.setAccessible(true);
        ready.setAccessible(true);
        app.set(null, null);
        ready.set(null, false);
        if (ctx == null) return;
        Files.writeString(new File(ctx.getFilesDir(), "settings.json").toPath(), "{\"sources_url\":\"" + sources + "\"}");
        Py.init(ctx);
    }

    /** As waitFor, but the main looper's clock runs on (100 ms a round), so delayed posts come due. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + BUDGET_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** FileProvider keeps the first test's storage roots in a static cache; each test's storage is its own. */
    static void resetFileProvider() throws Exception {
        Field c = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        c.setAccessible(true);
        ((java.util.Map<?, ?>) c.get(null)).clear();
    }
}
