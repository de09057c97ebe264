package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's text recognition, whose models are not served here or run only as Android
 * native code: it does real OCR by handing the image to Debian's tesseract (package tesseract-ocr,
 * with tesseract-ocr-chi-sim, -jpn, -kor and -hin for the other scripts) and reading its TSV.
 */
public final class TextRecognition {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) {
                return Tasks.call(WORKER, () -> read(image.getBitmap(), options.getTesseractLanguage()));
            }

            // Closing frees nothing in this stub, unlike ML Kit, where close releases the
            // recognizer's resources.
            @Override public void close() {}
        };
    }

    /** The TSV's word rows (level 5) joined into lines and blocks; a line's box holds its words'. */
    static Text read(Bitmap bitmap, String language) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
            Map<String, Text.Line> lines = new LinkedHashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = in.readLine()) != null) {
                    String[] c = row.split("\t", -1);
                    if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
                    String block = c[1] + "/" + c[2], line = block + "/" + c[3] + "/" + c[4];
                    int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
                    Rect word = new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9]));
                    Text.Line ln = lines.get(line);
                    if (ln == null) {
                        lines.put(line, ln = new Text.Line(c[11].trim(), word));
                        blocks.computeIfAbsent(block, k -> new Text.TextBlock()).lines.add(ln);
                    } else {
                        ln.text += " " + c[11].trim();
                        ln.box.union(word);
                    }
                }
            }
            if (p.waitFor() != 0) throw new IOException("tesseract failed with exit code " + p.exitValue());
            return new Text(blocks.values());
        } finally {
            png.delete();
        }
    }
}
