package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for ML Kit's recognised text (ML Kit is not served here): blocks of lines, each with its box in the bitmap's pixels. */
public final class Text {
    private final List<TextBlock> blocks;

    Text(Collection<TextBlock> blocks) { this.blocks = new ArrayList<>(blocks); }

    public List<TextBlock> getTextBlocks() { return blocks; }

    /**
     * Unlike ML Kit's, a block here holds only lines: no text, box or language of its own.
     */
    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static final class Line {
        String text;
        final Rect box;

        Line(String text, Rect box) { this.text = text; this.box = box; }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
