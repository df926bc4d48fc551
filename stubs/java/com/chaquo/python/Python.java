// Stand-in for Chaquopy's Python class: hands on to one Debian /usr/bin/python3 process (stubs/python/host.py).
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Module dir: system property zenvaria.python, else the first src/main/python above user.dir.
 * ZENVARIA_SOURCES is taken from the system property zenvaria.sources when set.
 */
public class Python {
    private static Python instance;
    private final ClassLoader loader;
    private final File moduleDir;
    private final File host;
    private final AtomicLong ids = new AtomicLong();
    private Conn conn;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * This stub ignores the platform argument and finds its modules from zenvaria.python or
     * user.dir; Chaquopy's start takes the app's context and paths from the platform.
     */
    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        Python py = new Python();
        py.conn();
        instance = py;
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    private Python() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        loader = cl != null ? cl : Python.class.getClassLoader();
        File cwd = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        String prop = System.getProperty("zenvaria.python");
        moduleDir = prop != null ? new File(prop).getAbsoluteFile() : up(cwd, "src/main/python");
        if (moduleDir == null) throw new PyException("FileNotFoundError: src/main/python not found above " + cwd);
        File h = up(cwd, "stubs/python/host.py");
        host = h != null ? h : up(moduleDir, "stubs/python/host.py");
        if (host == null) throw new PyException("FileNotFoundError: stubs/python/host.py not found");
    }

    private static File up(File dir, String rel) {
        for (File d = dir; d != null; d = d.getParentFile()) {
            File f = new File(d, rel);
            if (f.exists()) return f;
        }
        return null;
    }

    /** Imports lazily: the module is loaded by the first call into it. */
    public PyObject getModule(String name) {
        // This stub imports nothing here, so a missing module fails only at the first callAttr;
        // Chaquopy's getModule imports at once and throws PyException then.
        return new PyObject(this, name, "module", null);
    }

    PyObject call(String module, String name, Object[] args) {
        JSONArray a = new JSONArray();
        for (Object o : args) a.put(toJson(o));
        long id = ids.incrementAndGet();
        Conn c = conn();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        c.pending.put(id, f);
        if (c.dead) c.die();
        try {
            c.send(new JSONObject().put("id", id).put("op", "call").put("mod", module).put("name", name).put("args", a));
        } catch (Exception e) {
            c.pending.remove(id);
            c.die();
            throw new PyException("OSError: Python process not reachable: " + e);
        }
        JSONObject r = f.join();
        if (!r.optBoolean("ok")) throw new PyException(r.optString("error"));
        String type = r.optString("type");
        return "none".equals(type) ? null : new PyObject(this, null, type, r.opt("value"));
    }

    private static Object toJson(Object o) {
        if (o == null) return JSONObject.NULL;
        // In this stub, any argument that is not null, a string, a boolean or a number reaches
        // Python as its toString text; Chaquopy hands Java objects over as proxies.
        if (o instanceof String || o instanceof Boolean || o instanceof Number) return o;
        return String.valueOf(o);
    }

    private synchronized Conn conn() {
        if (conn == null || conn.dead || !conn.proc.isAlive()) {
            conn = new Conn();
        }
        return conn;
    }

    private final class Conn {
        final Process proc;
        final Writer out;
        final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
        volatile boolean dead;

        Conn() {
            ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-B", host.getPath(), moduleDir.getPath());
            String src = System.getProperty("zenvaria.sources");
            if (src != null) pb.environment().put("ZENVARIA_SOURCES", src);
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            try {
                proc = pb.start();
            } catch (Exception e) {
                throw new PyException("OSError: cannot start /usr/bin/python3: " + e);
            }
            out = new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
            daemon(this::copyErr);
            daemon(this::read);
        }

        synchronized void send(JSONObject m) throws Exception {
            out.write(m.toString() + "\n");
            out.flush();
        }

        void die() {
            dead = true;
            proc.destroy();
            for (Long id : pending.keySet()) {
                CompletableFuture<JSONObject> f = pending.remove(id);
                if (f != null) f.complete(new JSONObject(Map.of("ok", false, "error", "OSError: Python process ended")));
            }
        }

        private void copyErr() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) System.err.println(l);
            } catch (Exception ignored) {
            }
        }

        private void read() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    JSONObject m = new JSONObject(l);
                    if (m.has("cb")) {
                        daemon(() -> callback(m));
                    } else {
                        CompletableFuture<JSONObject> f = pending.remove(m.getLong("id"));
                        if (f != null) f.complete(m);
                    }
                }
            } catch (Exception e) {
                System.err.println("Python bridge: " + e);
            }
            die();
        }

        private void callback(JSONObject m) {
            Object v = null;
            String err = null;
            try {
                v = invoke(m.getString("cls"), m.getString("method"), m.getJSONArray("args"));
            } catch (Throwable t) {
                if (t instanceof InvocationTargetException) t = t.getCause();
                err = t.getClass().getName() + ": " + t.getMessage();
            }
            try {
                JSONObject r = new JSONObject().put("cbr", m.getLong("cb")).put("ok", err == null);
                send(err == null ? r.put("value", toJson(v)) : r.put("error", err));
            } catch (Exception ignored) {
            }
        }
    }

    private Object invoke(String cls, String name, JSONArray args) throws Exception {
        for (Method m : Class.forName(cls, true, loader).getMethods()) {
            Class<?>[] t = m.getParameterTypes();
            // In this stub, Python can call back only into public static methods, matched by name
            // and argument count, with numbers narrowed to int or long; Chaquopy lets Python use
            // any Java class, object or field.
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()) || t.length != args.length()) continue;
            Object[] a = new Object[t.length];
            for (int i = 0; i < t.length; i++) {
                Object v = args.get(i);
                if (v == JSONObject.NULL) v = null;
                else if (v instanceof Number && (t[i] == int.class || t[i] == Integer.class)) v = ((Number) v).intValue();
                else if (v instanceof Number && (t[i] == long.class || t[i] == Long.class)) v = ((Number) v).longValue();
                a[i] = v;
            }
            return m.invoke(null, a);
        }
        throw new NoSuchMethodException(cls + "." + name + " with " + args.length() + " args");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "python-bridge");
        t.setDaemon(true);
        t.start();
    }
}
