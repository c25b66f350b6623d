package com.facebook.react.views.text.internal.span;

import android.graphics.Canvas;
import android.text.Layout;

/**
 * A text effect that draws on the canvas directly, above or below the text.
 * Implement {@link #onPreDraw(int, int, Canvas, Layout)} to draw before the text,
 * or {@link #onDraw(int, int, Canvas, Layout)} to draw after the text.
 */
public abstract class CanvasEffectSpan implements TextEffectSpan {

    //region Draw hooks

    /**
     * Draw the effect before the text for range [start, end) is drawn.
     * You must currently implement {@link #onDraw(int, int, Canvas, Layout)}
     * to draw the text effect.
     */
    public void onPreDraw(int start, int end, Canvas c, Layout layout) {}

    /**
     * Draw the effect after the text for range [start, end) is drawn.
     * You must currently implement {@link #onDraw(int, int, Canvas, Layout)}
     * to draw the text effect.
     */
    public abstract void onDraw(int start, int end, Canvas c, Layout layout);

    //endregion
}
