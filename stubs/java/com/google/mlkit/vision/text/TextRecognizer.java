// Stand-in for ML Kit's TextRecognizer (on-device OCR): hands on to Debian's tesseract (tesseract-ocr),
// run as `tesseract in.png stdout` on a worker thread; the Task completes with its text or fails.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> tcs = new TaskCompletionSource<>();
        new Thread(() -> {
            File png = null;
            try {
                png = File.createTempFile("ocr", ".png");
                Files.write(png.toPath(), image.getBytes());
                Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out;
                try (InputStream in = p.getInputStream()) {
                    out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int rc = p.waitFor();
                if (rc != 0) throw new IOException("tesseract exited with " + rc);
                tcs.setResult(new Text(out));
            } catch (Exception e) {
                tcs.setException(e);
            } finally {
                if (png != null) png.delete();
            }
        }, "ocr").start();
        return tcs.getTask();
    }
}
