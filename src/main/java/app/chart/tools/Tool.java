package app.chart.tools;

import java.awt.geom.Point2D;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CanvasTools;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A chart tool: it gets the mouse events of every graph canvas of one chart. The canvas event is
 * passed down a chain of hooks, outermost first, so a tool overrides the step it cares about and
 * calls super to go on:
 * press: mousePressed (it activates the tool), then onMousePressed (cursor), onMouseDown (clicks) and onPressStart (drags);
 * drag: mouseDragged, onMouseDragged, onMouseDrag, onDrag;
 * release: mouseReleased, onMouseReleased, onMouseRelease, onRelease, onFigureRelease;
 * click: mouseClicked, onMouseClick, onMouseClicked, onFigureClick;
 * move: mouseMoved, onMouseMove, onMove; exit: onMouseExit, onExit.
 */
public abstract class Tool implements CanvasTools.Tool
{
  protected CompositeGraph chart;
  /** Set while a press is being handled, so the click that ends it is not taken as a new click. */
  protected boolean busy = false;
  protected boolean active = false;

  public Tool(CompositeGraph chart)
  {
    this.chart = chart;
  }

  public CompositeGraph getChart() { return chart; }

  public boolean isActive() { return active; }

  public void activate() { active = true; }
  public void deactivate() { active = false; }

  public void destroy()
  {
    active = false;
    chart = null;
  }

  /** Called when the chart is redrawn, so a tool can refresh what it shows. */
  public void refresh() {}

  /** Called when figures were removed from the chart, so a tool drops what it held of them. */
  public void refreshSelection() { reset(); refresh(); }

  /** Drops any drawing in progress. */
  public void reset() { busy = false; }

  /** Stops what the tool is doing (Escape). */
  public void cancel() { reset(); }

  /** Called when the tool has done its job. */
  public void onFinish() {}

  public void updateCursor() {}

  protected boolean allowsSnap() { return true; }

  @Override
  public void handle(DrawableArea area, Event e)
  {
    if (e instanceof ScrollEvent) {
      onScroll((ScrollEvent)e);
      return;
    }
    if (e instanceof ContextMenuEvent) return;
    if (!(e instanceof MouseEvent)) return;
    MouseEvent me = (MouseEvent)e;
    if (me.getEventType() == MouseEvent.MOUSE_PRESSED) {
      if (me.getButton() == MouseButton.SECONDARY || me.isPopupTrigger()) showContextMenu(me);
      else mousePressed(area, me);
    }
    else if (me.getEventType() == MouseEvent.MOUSE_DRAGGED) mouseDragged(me);
    else if (me.getEventType() == MouseEvent.MOUSE_RELEASED) mouseReleased(me);
    else if (me.getEventType() == MouseEvent.MOUSE_CLICKED) {
      if (me.getButton() != MouseButton.SECONDARY) mouseClicked(me);
    }
    else if (me.getEventType() == MouseEvent.MOUSE_MOVED) mouseMoved(me);
    else if (me.getEventType() == MouseEvent.MOUSE_ENTERED) onMouseEnter(me);
    else if (me.getEventType() == MouseEvent.MOUSE_EXITED) onMouseExit(me);
  }

  // ---------- Press ---------- //
  protected void mousePressed(DrawableArea area, MouseEvent e)
  {
    activate();
    onMousePressed(e);
    onMouseDown(e);
    onPressStart(e);
  }
  public void onMousePressed(MouseEvent e) {}
  public void onMouseDown(MouseEvent e) {}
  public void onPressStart(MouseEvent e) {}

  // ---------- Drag ---------- //
  public void mouseDragged(MouseEvent e) { onMouseDragged(e); }
  public void onMouseDragged(MouseEvent e) { onMouseDrag(e); }
  public void onMouseDrag(MouseEvent e) { onDrag(e); }
  public void onDrag(MouseEvent e) {}

  // ---------- Release ---------- //
  public void mouseReleased(MouseEvent e) { onMouseReleased(e); }
  public void onMouseReleased(MouseEvent e) { onMouseRelease(e); }
  public void onMouseRelease(MouseEvent e)
  {
    onRelease(e);
    onFigureRelease(e);
  }
  public void onRelease(MouseEvent e) {}
  public void onFigureRelease(MouseEvent e) {}

  // ---------- Click ---------- //
  public void mouseClicked(MouseEvent e)
  {
    DrawableArea area = areaOf(e);
    if (area instanceof Graph) handleClick((Graph)area, new Point2D.Double(e.getX(), e.getY()), e);
    onMouseClick(e, area);
  }
  public void handleClick(Graph graph, Point2D p, MouseEvent e) {}
  protected void onMouseClick(MouseEvent e, DrawableArea area)
  {
    if (e.getClickCount() == 2) onMouseClicked(e);
    onFigureClick(e);
  }
  /** A double click. */
  public void onMouseClicked(MouseEvent e) {}
  public void onFigureClick(MouseEvent e) {}

  // ---------- Move, enter, exit, scroll ---------- //
  public void mouseMoved(MouseEvent e) { onMouseMove(e); }
  public void onMouseMove(MouseEvent e) { onMove(e); }
  public void onMove(MouseEvent e) {}
  public void onMouseEnter(MouseEvent e) {}
  public void onMouseExit(MouseEvent e) { onExit(); }
  public void onExit() {}
  public void onScroll(ScrollEvent e) {}
  public void showContextMenu(MouseEvent e) {}

  /** The drawing area an event came from. */
  protected DrawableArea areaOf(MouseEvent e)
  {
    if (e.getSource() instanceof com.melsanex.platform.ui.draw.CanvasSource)
      return ((com.melsanex.platform.ui.draw.CanvasSource)e.getSource()).getGraph();
    return chart == null ? null : chart.getMainGraph();
  }

  protected Point2D pointAt(double x, double y)
  {
    return new Point2D.Double(x, y);
  }

  /** Shows the cursor (any kind applyCursor takes). */
  protected void setCursor(Object cursor) { applyCursor(cursor); }

  /** The point of a mouse event. */
  protected Point2D eventPoint(javafx.scene.input.MouseEvent e) { return pointAt(e.getX(), e.getY()); }

  /** The pixel of a mouse event. */
  protected java.awt.Point toPoint(javafx.scene.input.MouseEvent e) { return new java.awt.Point((int)e.getX(), (int)e.getY()); }

  /** Shows the cursor on the chart: a JavaFX cursor, an FxCursor or one of the program's cursors. */
  protected void applyCursor(Object cursor)
  {
    Node n = chart;
    if (n == null) return;
    n.setCursor(toFxCursor(cursor));
  }

  static javafx.scene.Cursor toFxCursor(Object c)
  {
    if (c instanceof javafx.scene.Cursor) return (javafx.scene.Cursor)c;
    if (c instanceof FxCursor) return ((FxCursor)c).toCursor();
    if (!(c instanceof Enums.Cursor)) return javafx.scene.Cursor.DEFAULT;
    switch ((Enums.Cursor)c) {
      case H_RESIZE: return javafx.scene.Cursor.H_RESIZE;
      case V_RESIZE: return javafx.scene.Cursor.V_RESIZE;
      case MOVE: case SELECT_MOVE: case SELECT_COPY_MOVE: return javafx.scene.Cursor.MOVE;
      case TEXT_CURSOR: return javafx.scene.Cursor.TEXT;
      case HAND_CURSOR: return javafx.scene.Cursor.HAND;
      case HAND_DRAG_CURSOR: return javafx.scene.Cursor.CLOSED_HAND;
      case WAIT: return javafx.scene.Cursor.WAIT;
      case DEFAULT: return javafx.scene.Cursor.DEFAULT;
      default: return javafx.scene.Cursor.CROSSHAIR;
    }
  }
}
