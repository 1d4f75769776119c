/*
 * Text is laid out in onMeasure and drawn in onDraw. breakLines splits the text at newlines into
 * paragraphs and greedily fills each line with words up to the content width, noting in a parallel
 * list whether the line ends its paragraph. onDraw then spreads the leftover width evenly between
 * the words of each non-final line and uses a plain space elsewhere. Setters that can change sizes
 * request a layout, so the lines are rebuilt before the next draw.
 */
package com.cyrara.resource.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its text with every line but the last of each paragraph stretched to the full width.
 */
public class JustifiedTextView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    /**
     * Parallel to lastOfParagraph: index i in both lists describes the same line, and only
     * breakLines fills them.
     */
    private final List<List<String>> lines = new ArrayList<>();
    private final List<Boolean> lastOfParagraph = new ArrayList<>();

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        setTextSize(14);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** The size is in sp, as for a TextView. */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    /** One of Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC. */
    public void setTextStyle(int style) {
        paint.setTypeface(Typeface.defaultFromStyle(style));
        requestLayout();
        invalidate();
    }

    private void breakLines(int width) {
        lines.clear();
        lastOfParagraph.clear();
        float space = paint.measureText(" ");
        for (String paragraph : text.split("\n")) {
            List<String> line = new ArrayList<>();
            float lineWidth = 0;
            // A blank paragraph trims to an empty string, which splits into one empty word, so it
            // still yields an empty line that takes a line of height. Trailing newlines are
            // dropped by split.
            for (String word : paragraph.trim().split("\\s+")) {
                float wordWidth = paint.measureText(word);
                // A word wider than the width still goes alone on a fresh line, because a break
                // needs a non-empty line, and then it overflows.
                if (!line.isEmpty() && lineWidth + space + wordWidth > width) {
                    lines.add(line);
                    lastOfParagraph.add(false);
                    line = new ArrayList<>();
                    lineWidth = 0;
                }
                lineWidth += (line.isEmpty() ? 0 : space) + wordWidth;
                line.add(word);
            }
            lines.add(line);
            lastOfParagraph.add(true);
        }
    }

    private float lineHeight() {
        return paint.getFontSpacing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        breakLines(width - getPaddingLeft() - getPaddingRight());
        // For example, 3 lines at 19.5 px of font spacing give ceil(58.5) = 59 px, plus the top
        // and bottom padding.
        int height = (int) Math.ceil(lines.size() * lineHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // ascent() is negative, so subtracting it puts the first baseline one ascent below the top
        // padding.
        float y = getPaddingTop() - paint.ascent();
        for (int i = 0; i < lines.size(); i++) {
            List<String> line = lines.get(i);
            float wordsWidth = 0;
            for (String word : line)
                wordsWidth += paint.measureText(word);
            float gap = paint.measureText(" ");
            // For example, a width of 300 px, 4 words totalling 240 px: gap = 60 / 3 = 20 px. A
            // paragraph's last line and single-word lines keep a normal space.
            if (!lastOfParagraph.get(i) && line.size() > 1)
                gap = (width - wordsWidth) / (line.size() - 1);
            float x = getPaddingLeft();
            for (String word : line) {
                canvas.drawText(word, x, y, paint);
                x += paint.measureText(word) + gap;
            }
            y += lineHeight();
        }
    }
}
