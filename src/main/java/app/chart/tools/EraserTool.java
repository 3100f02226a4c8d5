/*
 * On a mouse press, deletes the editable figure under the pointer in the event's area and
 * repaints, consuming the event only when something was deleted.
 */
package app.chart.tools;

import java.awt.geom.Point2D;

import javafx.scene.input.MouseEvent;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Drawable;
import com.melsanex.platform.ui.draw.Figure;

/** Deletes the drawing the user clicks on (drawings that can be deleted). */
public class EraserTool extends ChartMouseTool
{
  public EraserTool(CompositeGraph chart)
  {
    super(chart);
  }

  @Override
  public void onMousePressed(MouseEvent e)
  {
    DrawableArea area = areaOf(e);
    if (area == null) return;
    Drawable d = area.findFigureAt(new Point2D.Double(e.getX(), e.getY()));
    // Hits that are not Figures, and figures that are not editable, are left alone and the press
    // passes on.
    if (!(d instanceof Figure)) return;
    Figure f = (Figure)d;
    if (!f.isEditable()) return;
    // deleteFigures takes a list, so the single figure is wrapped in one.
    area.deleteFigures(java.util.Collections.singletonList(f));
    area.repaintAll();
    e.consume();
  }
}
