package com.melsanex.platform.ui.draw;

import java.awt.Point;

public interface FigureListener {
    /**
     * Both methods do nothing by default, so listeners override only the events they need.
     */
    default void onDrawn(BrokerService broker, Drawable d, Point pt) {}

    default void onEvent(BrokerService broker, Object event) {}

    /** The pointer moved over the drawing (null when over none). */
    default void mouseOver(BrokerService broker, Drawable d, Point pt) { onDrawn(broker, d, pt); }

    default void figureHovered(BrokerService broker, Drawable d, Point pt) { onDrawn(broker, d, pt); }

    default void handleEvent(BrokerService broker, Object event) { onEvent(broker, event); }
}
