package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stand-in for ML Kit's japanese recognizer options (ML Kit is not served here): tesseract's "jpn" reads this script. */
public final class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final class Builder {
        public JapaneseTextRecognizerOptions build() { return new JapaneseTextRecognizerOptions(); }
    }

    @Override public String getTesseractLanguage() { return "jpn"; }
}
