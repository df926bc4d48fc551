// Stand-in for ML Kit's latin TextRecognizerOptions (on-device OCR handing on to Debian's tesseract).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
