package com.melsanex.platform.ui.draw;

import java.awt.Point;

public interface FigureListener {
    /**
     * Both methods do nothing by default, so listeners override only the events they need.
     */
    default void onDrawn(BrokerService broker, Drawable d, Point pt) {}

    default void onEvent(BrokerService broker, Object event) {}
}
