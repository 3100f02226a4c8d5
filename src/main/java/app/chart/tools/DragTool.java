package app.chart.tools;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.ValueScale;

import app.chart2.PriceGraph;

import java.awt.Point;

import javafx.scene.input.MouseEvent;

/** Basic tool for selecting components and dragging the chart */
public class DragTool extends ClickShortcutTool
{
  // Saved mouse location
  private double dragStartX, dragStartY;
  private Cursor dragCursor;

  public DragTool(CompositeGraph chart)
  {
    super(chart);
    defaultCursor = Cursor.HAND_CURSOR;
    dragCursor = Cursor.HAND_DRAG_CURSOR;
  }

  @Override
  protected void selectAtPoint(DrawableArea area, MouseEvent event)
  {
    // If the drag tool doesn't find any objects to select, then drag the chart
    mode = 5; // drag mode
    dragStartX = event.getX();
    dragStartY = event.getY();
    setCursor(dragCursor);
  }

  @Override
  public void onMouseMove(MouseEvent event)
  {
    super.onMouseMove(event);
    DrawableArea area = getGraphAt(event);
    if (area == null) return;
    area.requestFocus();

    Point p = new Point((int)event.getX(), (int)event.getY());
    // The cursor changes only when no figure is under the pointer. Holding Alt skips the panel and
    // axis checks and always shows the drag cursor.
    if (CollectionUtil.isEmpty(area.findFiguresAt(p))) {
      // Not over an object, so see if we are over something worth changing the default cursor
      if (!event.isAltDown()) {
        if (area instanceof Graph) {
          Graph graph = (Graph)area;
          if (graph.isOnPanel(p)) return;
          if (graph.isMainPanelPoint(p)) return;
          if (graph.isOnTimeAxis(p)) return;
        }
      }
      setCursor(dragCursor);
    }
  }

  @Override
  public void onMouseExit(MouseEvent event)
  {
    super.onMouseExit(event);
    DrawableArea area = getGraphAt(event);
    // A destroyed area is left alone, so its cursor is not updated.
    if (area == null || area.isDestroyed()) return;
    setCursor(getCursorFor(event));
  }
  @Override
  public void onMouseDrag(MouseEvent event)
  {
    if (mode == 5) {
      // Drag mode was set on mouse click - indicating we should drag
      // the "hand" instead of draw

      if (panel.isLoading()) return;

      panel.updateCrosshair(event);
      // dragStartX and dragStartY are the last saved positions
      int dx = (int)(dragStartX - event.getX());
      int dy = (int)(dragStartY - event.getY());
      int moved = panel.scrollBy(dx, dy);
      // Only the part that actually scrolled moves the anchor, so unscrolled movement carries into
      // the next drag event. For example, a 7px drag that scrolls 5 leaves 2px pending.
      if (moved != 0) dragStartX -= moved;

      PriceGraph graph = panel.getMainGraph();
      // The vertical anchor is adjusted only when the price scale is manual; with auto-scale, dy
      // never moves the saved Y.
      if (!graph.isAutoScale() && !panel.isLoading()) {
        ValueScale model = graph.getMainPanel();
        // The amount scrolled as price
        double priceDelta = model.pixelsToValue(dy * model.getPixelScale());
        if (priceDelta != 0)  {
          priceDelta /= model.getPixelScale();
          dragStartY -= priceDelta;
        }
      }
    }
    else {
      super.onMouseDrag(event);
    }
  }

  @Override
  public void onMouseRelease(MouseEvent event)
  {
    if (mode == 5) {
      // Apply whatever movement remains since the last drag event before leaving drag mode.
      int moved = panel.scrollBy((int)(dragStartX - event.getX()), (int)(dragStartY - event.getY()));
      mode = 0;
      // If this final step scrolled nothing, redraw anyway so the chart shows its settled state.
      if (moved == 0) panel.redrawAll();
    }
    else {
      super.onMouseRelease(event);
    }
  }
}
