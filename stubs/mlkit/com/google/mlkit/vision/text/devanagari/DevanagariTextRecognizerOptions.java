package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stand-in for ML Kit's devanagari recognizer options (ML Kit is not served here): tesseract's "hin" reads this script. */
public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final class Builder {
        public DevanagariTextRecognizerOptions build() { return new DevanagariTextRecognizerOptions(); }
    }

    @Override public String getTesseractLanguage() { return "hin"; }
}
