package org.zenvaria.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public final class Store {
    public static final Store INSTANCE = new Store();

    private Store() {
    }

    /**
     * The state file lives in internal storage, so it needs no storage permission.
     */
    public final File stateFile(Context context) {
        c2.d_2.e("ctx", context);
        return new File(context.getFilesDir(), "state.json");
    }

    /**
     * Each candidate is probed by writing and deleting ".w_test". The first directory where this
     * succeeds is returned.
     */
    public final File workDir(Context context) {
        c2.d_2.e("ctx", context);
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File external = context.getExternalFilesDir(null);
        // Candidates in order of preference; the first writable one is used
        ArrayList<File> list = S1.h.c(new File[]{new File(publicDir, "BookFinder"), external != null ? new File(external, "BookFinder") : null, new File(context.getFilesDir(), "output")});
        for (File file : list) {
            try {
                file.mkdirs();
                File file2 = new File(file, ".w_test");
                a2.c_2.c(file2, "1");
                file2.delete();
                return file;
            } catch (Exception unused) {
            }
        }
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        // When no candidate can be written, a directory from the list is returned without any
        // further check.
        return list.get(S1.j_2.b(list));
    }

    /**
     * The directory is created if absent. It shares its path with the last workDir candidate.
     */
    public final File privateOut(Context context) {
        c2.d_2.e("ctx", context);
        File file = new File(context.getFilesDir(), "output");
        file.mkdirs();
        return file;
    }

    public final void writeState(Context context, JSONObject jSONObject) {
        c2.d_2.e("ctx", context);
        c2.d_2.e("o", jSONObject);
        File stateFile = stateFile(context);
        // For example, ".../files/state.json" becomes ".../files/state.json.tmp".
        File file = new File(C.d_2.m(stateFile.getPath(), ".tmp"));
        String jSONObject2 = jSONObject.toString();
        c2.d_2.d("toString(...)", jSONObject2);
        a2.c_2.c(file, jSONObject2);
        // Writing to a temp file and then renaming keeps a crash mid-write from truncating the
        // existing state.
        file.renameTo(stateFile);
    }

    /**
     * A missing or unparsable state file gives an empty object.
     */
    public final JSONObject readState(Context context) {
        c2.d_2.e("ctx", context);
        try {
            return new JSONObject(a2.c_2.b(stateFile(context)));
        } catch (Exception unused) {
            return new JSONObject();
        }
    }
}
