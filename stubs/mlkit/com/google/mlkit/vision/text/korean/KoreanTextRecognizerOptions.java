package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stand-in for ML Kit's korean recognizer options (ML Kit is not served here): tesseract's "kor" reads this script. */
public final class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final class Builder {
        public KoreanTextRecognizerOptions build() { return new KoreanTextRecognizerOptions(); }
    }

    @Override public String getTesseractLanguage() { return "kor"; }
}
