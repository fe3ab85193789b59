/*
 * Base drawable square: it holds a centre position, a size, a single label and its paints, and
 * draws itself onto a Canvas as an optional shadow, a filled rectangle and a centred label. The
 * label text size is found once, on the first setSize, and kept in a static field shared by every
 * Node. Subclasses change the look through setBackgroundColor, setTextColor and
 * createShadow/removeShadow, and hidden nodes draw nothing.
 */
package com.meltetra.crosswords.body.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.meltetra.crosswords.game.bdmanager.util.bdUtil;

import java.util.HashMap;

public class Node {

    private static final String LABEL_TO_METRICS = "Á";
    private static final int PADDING = 1;
    private static final int SHADOW_WIDTH = 16;

    /**
     * Shared by all nodes and set by the first node sized; later nodes reuse it even if their
     * sizes differ.
     */
    private static int fontSize = -1;

    private Size size;

    protected String name = "0,0";
    /**
     * Position is the node's centre; draw offsets it by half the size to find the corner.
     */
    protected Point position = new Point(0, 0);
    protected HashMap<String, Boolean> userData = new HashMap<String, Boolean>();

    private String label = "";
    protected boolean hidden = false;
    public int zPosition = -1;

    private final Paint celPaint;
    private final Paint labelPaint;
    private final Rect labelBounds;
    private Paint shadowPaint;

    public Node() {
        celPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint();
        shadowPaint = null;
        labelBounds = new Rect();
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.BLACK);
        // Placeholder text size until setSize computes the real one.
        labelPaint.setTextSize(999);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
    }

    protected void setSize(Size size) {
        this.size = size;
        adjustLabelFontSizeToFitSize(size);
    }
    public Size getSize() {
        return size;
    }

    public Point getPosition() {
        return position;
    }
    public void setPosition(Point position) {
        this.position = position;
    }

    private void adjustLabelFontSizeToFitSize(
        Size size
    )
    {

        if (fontSize > 0) {
            // -> ALREADY SETUP!
            labelPaint.setTextSize(fontSize);
            return;
        }

        // Binary search between sizes 2 and 999 for the largest text size whose sample label stays
        // narrower than 36% of the shorter side; a 38 by 38 cell targets 13.68. The loop stops
        // once the range is under 0.25, and the lower bound is truncated to an int.
        float width = Math.min(size.getWidth(), size.getHeight());
        width = width * 0.36f;
        float min = 2.0f;
        float max = 999.0f;

        while (max - min > 0.25f) {
            float mid = (max + min) / 2.0f;
            labelPaint.setTextSize(mid);
            float mw = labelPaint.measureText(LABEL_TO_METRICS);
            if (mw >= width) {
                max = mid;
            } else {
                min = mid;
            }
        }
        labelPaint.setTextSize((int)min);
        fontSize = (int)min;
    }

    public void setLabel(String letter) {
        label = letter;
    }
    public String getLabel() {
        return label;
    }

    protected int getColor(int color) {
        return bdUtil.Instance().getContext().getResources().getColor(color);
    }
    protected void setBackgroundColor(int c) {
        // reset wipes any earlier paint settings, leaving only the new colour.
        celPaint.reset();
        celPaint.setColor(c);
    }
    protected void setTextColor(int c) {
        labelPaint.setColor(c);
    }

    protected void createShadow () {
        shadowPaint = new Paint();
        // Blur radius SHADOW_WIDTH with no offset, so the shadow spreads evenly around the
        // rectangle, which draw paints before the fill.
        shadowPaint.setShadowLayer(SHADOW_WIDTH,0,0,Color.parseColor("#7D000000"));
    }
    protected void removeShadow () {
        shadowPaint = null;
    }

    public float squaredDistanceFrom(float x, float y) {
        if (position == null || getSize() == null) {
            // Nodes with no position or size report a large fixed value instead of a distance.
            return (float)Integer.MAX_VALUE + (float)Byte.MAX_VALUE;
        }

        x = position.x - x;
        y = position.y - y;
        return x * x + y * y;
    }

    public void draw(Canvas canvas) {
        if (hidden) return;

        // Moves to the top-left corner plus PADDING: a node centred at x 104 and 38 wide starts at
        // 104-19+1 = 86, and its rectangle is 36 wide.
        canvas.translate(
            (position.x - size.getWidth() * 0.5f + PADDING),
            (position.y - size.getHeight() * 0.5f + PADDING)
        );

        if (shadowPaint != null) {
            canvas.drawRect(
                0 ,
                0,
                size.getWidth() - PADDING * 2,
                size.getHeight() - PADDING * 2,
                shadowPaint
            );
        }

        canvas.drawRect(
            0 ,
            0,
            size.getWidth() - PADDING * 2,
            size.getHeight() - PADDING * 2,
            celPaint
        );

        // Each translate is undone, so the canvas goes back to its original transform for the next
        // node.
        canvas.translate(
            -(position.x - size.getWidth() * 0.5f + PADDING),
            -(position.y - size.getHeight() * 0.5f + PADDING)
        );

        canvas.translate(position.x, position.y);

        // The label's bounds centre it: the left edge sits at minus half its width, and the
        // baseline sits half its height below the centre, plus PADDING.
        labelPaint.getTextBounds(label, 0, label.length(), labelBounds);
        canvas.drawText(
            label,
            -labelBounds.width() * 0.5f,
            labelBounds.height() * 0.5f + PADDING,
            labelPaint
        );

        canvas.translate(
            -position.x,
            -position.y
        );

    }

}
