package com.melsanex.platform.ui.draw;

import java.awt.Point;

/**
 * Told about the drawings of an area: the drawing under the pointer (null when over none) and
 * other events. Listeners take the drawing by the type they need (any drawing, or only figures);
 * every method does nothing by default, so a listener overrides the one it wants.
 */
public interface FigureListener {
    default void onDrawn(DrawableArea area, FigureDrawable d, Point pt) { onDrawn(area, (DrawItem)d, pt); }

    default void onDrawn(DrawableArea area, DrawItem d, Point pt) {
        if (d == null || d instanceof Figure) onDrawn(area, (Figure)d, pt);
    }

    default void onDrawn(DrawableArea area, Figure f, Point pt) {}

    default void onEvent(DrawableArea area, Object event) {}

    /** The pointer moved over the drawing (null when over none). */
    default void mouseOver(DrawableArea area, Drawable d, Point pt) { onDrawn(area, (FigureDrawable)d, pt); }

    default void figureHovered(DrawableArea area, Drawable d, Point pt) { mouseOver(area, d, pt); }

    default void handleEvent(DrawableArea area, Object event) { onEvent(area, event); }
}
