/*
 * Orders line figures by where a line of the given slope through each figure's point meets x = 0.
 */
package com.melsanex.platform.ui.draw;

import app.ui.fonts.LineFigure;
import java.awt.geom.Point2D;
import java.util.Comparator;

class SlopeComparator implements Comparator {
    final double slope;

    SlopeComparator(double slope) {
        this.slope = slope;
    }

    public int compareSlope(LineFigure a, LineFigure b) {
        if (a == b) return 0;
        Point2D pa = a.getPoint();
        Point2D pb = b.getPoint();
        // Intercept is y minus slope times x: with slope 2, (1, 5) gives 3 and (2, 6) gives 2, so
        // the second figure sorts first.
        double ay = pa.getY() - (slope * pa.getX());
        double by = pb.getY() - (slope * pb.getX());
        if (ay > by) return 1;
        return (ay == by) ? 0 : -1;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareSlope((LineFigure)a, (LineFigure)b);
    }
}
