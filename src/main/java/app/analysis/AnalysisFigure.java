package app.analysis;

import java.awt.geom.Point2D;

import com.melsanex.platform.ui.draw.DataPoint;

/** A figure of an analysis whose points others snap to (Elliott waves). */
public interface AnalysisFigure
{
  /** The figure's point nearest the pixel within the distance, or null. */
  DataPoint findNearest(Point2D p, int maxDistance);
}
