// Stand-in for ML Kit's InputImage (on-device OCR handing on to Debian's tesseract): the image file's bytes.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(String.valueOf(uri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new InputImage(out.toByteArray());
        }
    }

    /** The encoded image (PNG or JPEG) as read. */
    public byte[] getBytes() {
        return bytes;
    }
}
