/*
 * Chooses where app files go and persists one JSON state object in the app's private files
 * directory. workDir probes candidate folders by writing and deleting a test file and returns the
 * first that works. writeState and readState share stateFile, so a state written by one is what
 * the other reads.
 */
package org.zenvaria.app;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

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

    public static final File stateFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return new File(context.getFilesDir(), "state.json");
    }

    public static final File workDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File external = context.getExternalFilesDir(null);
        // Candidates in order of preference; the first writable one is used
        java.util.List<File> list = CollectionsKt.listOfNotNull(new File[]{new File(publicDir, "BookFinder"), external != null ? new File(external, "BookFinder") : null, new File(context.getFilesDir(), "output")});
        // The result of mkdirs is not checked, so only writeText throwing marks a candidate
        // unusable and moves on to the next.
        for (File file : list) {
            try {
                file.mkdirs();
                File file2 = new File(file, ".w_test");
                FilesKt.writeText(file2, "1", Charsets.UTF_8);
                file2.delete();
                return file;
            } catch (Exception unused) {
            }
        }
        // The list always holds at least two entries. When every probe fails, the last candidate,
        // the private output folder, is returned even though its probe failed.
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(CollectionsKt.getLastIndex(list));
    }

    public final File privateOut(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        File file = new File(context.getFilesDir(), "output");
        file.mkdirs();
        return file;
    }

    public static final void writeState(Context context, JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(jSONObject, "o");
        File stateFile = stateFile(context);
        // The full text goes to a .tmp sibling first and then replaces state.json in one rename.
        File file = new File(stateFile.getPath() + ".tmp");
        String jSONObject2 = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
        FilesKt.writeText(file, jSONObject2, Charsets.UTF_8);
        file.renameTo(stateFile);
    }

    public static final JSONObject readState(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        try {
            return new JSONObject(FilesKt.readText(stateFile(context), Charsets.UTF_8));
        } catch (Exception unused) {
            return new JSONObject();
        }
    }
}
