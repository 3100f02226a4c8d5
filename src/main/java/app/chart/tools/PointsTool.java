package app.chart.tools;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Function;

import javafx.scene.input.MouseEvent;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.shape.ShapeComponent;

/**
 * A tool that draws a figure through points the user clicks: the first click makes the figure with
 * all its points there, moving the mouse drags the next point, and each click fixes one, until the
 * last; then the figure is selected and the tool is done. Figures without points to click are
 * placed with their own shape, their first point where the user clicks.
 */
public class PointsTool extends ConfigurableTool
{
  private final Function<DrawableArea, Figure> factory;
  private final Enums.Cursor cursor;
  private Figure figure;
  private DrawableArea area;
  private int current;

  public PointsTool(CompositeGraph chart, Function<DrawableArea, Figure> factory)
  {
    this(chart, Enums.Cursor.HLINE_CURSOR, factory);
  }

  public PointsTool(CompositeGraph chart, Enums.Cursor cursor, Function<DrawableArea, Figure> factory)
  {
    super(chart);
    this.factory = factory;
    this.cursor = cursor;
    applyCursor(cursor);
  }

  /** The figure being drawn, or null between figures. */
  public Figure getFigure() { return figure; }

  @Override
  protected void mousePressed(DrawableArea a, MouseEvent e)
  {
    Point2D p = pointAt(e.getX(), e.getY());
    if (figure == null) {
      area = a;
      figure = factory.apply(a);
      if (figure == null) return;
      configure(figure);
      a.addNewFigure(figure);
      busy = true;
      if (!(figure instanceof ShapeComponent)) {
        placeAt(figure, p);
        done();
        return;
      }
      ((ShapeComponent)figure).setPointAt(0, p, true);
      current = 1;
      if (current >= ((ShapeComponent)figure).getPointCount()) done();
      return;
    }
    if (a != area) return;
    ((ShapeComponent)figure).setPointAt(current, p, true);
    current++;
    if (current >= ((ShapeComponent)figure).getPointCount()) done();
  }

  @Override
  public void mouseMoved(MouseEvent e) { follow(e); }

  @Override
  public void mouseDragged(MouseEvent e) { follow(e); }

  @Override
  public void mouseReleased(MouseEvent e) {}

  @Override
  public void mouseClicked(MouseEvent e) {}

  private void follow(MouseEvent e)
  {
    if (!(figure instanceof ShapeComponent) || areaOf(e) != area) return;
    ((ShapeComponent)figure).setPointAt(current, pointAt(e.getX(), e.getY()), true);
  }

  /** A figure placed whole has its first point (a wedge's origin) at the click, else its top left corner. */
  private static void placeAt(Figure f, Point2D p)
  {
    if (f instanceof DrawComponent) ((DrawComponent)f).recompute();
    List points = f.getResizePoints();
    if (!(f instanceof DrawComponent) || points == null || points.isEmpty()) { f.moveTo(p.getX(), p.getY()); return; }
    Point2D first = ((ResizePoint)points.get(0)).getPoint();
    ((DrawComponent)f).offset(p.getX() - first.getX(), p.getY() - first.getY());
    f.refresh();
  }

  private void done()
  {
    if (area != null && figure != null) area.select(figure, false);
    figure = null;
    area = null;
    current = 0;
    finishEdit();
  }

  /** Escape drops the figure being drawn. */
  @Override
  public void cancel()
  {
    if (figure != null && area != null) area.removeFigure(figure);
    figure = null;
    area = null;
    current = 0;
    super.cancel();
  }
}
