package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stand-in for ML Kit's chinese recognizer options (ML Kit is not served here): tesseract's "chi_sim" reads this script. */
public final class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }

    @Override public String getTesseractLanguage() { return "chi_sim"; }
}
