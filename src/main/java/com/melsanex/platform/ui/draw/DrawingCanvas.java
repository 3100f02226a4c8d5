package com.melsanex.platform.ui.draw;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import com.melsanex.common.ui.util.FXGraphics2D;

/**
 * The JavaFX node a drawing area paints on. Repaint requests are gathered and painted once on the
 * FX thread; mouse, scroll and context menu events go to the current tool (the canvas state).
 */
public class DrawingCanvas extends Pane implements CanvasSource
{
  private static final java.awt.Component METRICS = new java.awt.Canvas();

  private DrawableArea area;
  private Canvas canvas = new Canvas();
  private CanvasTools.Tool state;
  private boolean enabled = true;
  private boolean pending = false;

  public DrawingCanvas(DrawableArea area)
  {
    this.area = area;
    getChildren().add(canvas);
    setFocusTraversable(true);
    widthProperty().addListener((o, a, b) -> resizeCanvas());
    heightProperty().addListener((o, a, b) -> resizeCanvas());
    addEventHandler(MouseEvent.ANY, this::dispatch);
    addEventHandler(ScrollEvent.SCROLL, this::dispatch);
    addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, this::dispatch);
  }

  @Override
  public DrawableArea getGraph() { return area; }

  /** An AWT component to measure text with. */
  public java.awt.Component getComponent() { return METRICS; }

  public CanvasTools.Tool getState() { return state; }
  public void setState(CanvasTools.Tool state) { this.state = state; }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    setDisable(!enabled);
  }

  private void dispatch(Event e)
  {
    CanvasTools.Tool t = state;
    if (!enabled || t == null || area == null || area.isDestroyed()) return;
    if (e instanceof MouseEvent && e.getEventType() == MouseEvent.MOUSE_PRESSED) requestFocus();
    t.handle(area, e);
  }

  /** The canvas follows the node's size, so it sets no minimum (the node may shrink below the canvas drawn last). */
  @Override
  protected double computeMinWidth(double height) { return 0; }

  @Override
  protected double computeMinHeight(double width) { return 0; }

  @Override
  protected double computePrefWidth(double height) { return 0; }

  @Override
  protected double computePrefHeight(double width) { return 0; }

  private void resizeCanvas()
  {
    canvas.setWidth(Math.max(0, getWidth()));
    canvas.setHeight(Math.max(0, getHeight()));
    repaint(null);
  }

  /** Asks for a repaint; the requests made before the FX thread gets to it are painted once. */
  public void repaint(Rectangle r)
  {
    synchronized (this) {
      if (pending) return;
      pending = true;
    }
    if (Platform.isFxApplicationThread()) Platform.runLater(this::paintNow);
    else {
      try {
        Platform.runLater(this::paintNow);
      }
      catch (IllegalStateException ex) {
        // The FX toolkit is not running (no window), so there is nothing to paint on.
        synchronized (this) { pending = false; }
      }
    }
  }

  /** Paints the whole area now; must run on the FX thread. */
  public void paintNow()
  {
    synchronized (this) { pending = false; }
    DrawableArea a = area;
    if (a == null || a.isDestroyed() || canvas.getWidth() <= 0 || canvas.getHeight() <= 0) return;
    Graphics2D g = new FXGraphics2D(canvas.getGraphicsContext2D(), this);
    try {
      a.paint(g);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      g.dispose();
    }
  }

  public void destroy()
  {
    state = null;
    area = null;
    getChildren().clear();
  }
}
