package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/** Stand-in for ML Kit's text recognizer (ML Kit is not served here); TextRecognition makes one. */
public interface TextRecognizer {
    /** Reads the text off the caller's thread. */
    Task<Text> process(InputImage image);

    void close();
}
