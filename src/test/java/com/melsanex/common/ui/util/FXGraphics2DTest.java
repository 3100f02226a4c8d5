/*
 * Checks FXGraphics2D, an AWT Graphics2D that draws onto a JavaFX canvas, by its pixels. paint()
 * runs a drawing on the FX thread onto a fresh white 40x40 canvas and snapshots it, and each test
 * compares chosen pixels with exact colours. The last test instead checks that a disposed instance
 * can be garbage collected while its pane lives.
 */
package com.melsanex.common.ui.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AWT drawing code painting through FXGraphics2D lands on the canvas as the right pixels. */
class FXGraphics2DTest
{
  @BeforeAll
  static void startFx() throws Exception
  {
    CompletableFuture<Void> started = new CompletableFuture<>();
    try { Platform.startup(() -> started.complete(null)); }
    catch (IllegalStateException alreadyStarted) { started.complete(null); }
    // Keeps the toolkit running with no window open, since these tests show none.
    Platform.setImplicitExit(false);
    started.get(10, TimeUnit.SECONDS);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(10, TimeUnit.SECONDS);
  }

  /** Paints on a 40x40 white canvas and returns its pixels. */
  static PixelReader paint(java.util.function.Consumer<FXGraphics2D> painter) throws Exception
  {
    return onFx(() -> {
      Canvas canvas = new Canvas(40, 40);
      Pane pane = new Pane(canvas);
      // The pane, sized to the canvas, is passed to FXGraphics2D along with the canvas's graphics
      // context.
      pane.resize(40, 40);
      canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
      canvas.getGraphicsContext2D().fillRect(0, 0, 40, 40);
      FXGraphics2D g = new FXGraphics2D(canvas.getGraphicsContext2D(), pane);
      painter.accept(g);
      SnapshotParameters params = new SnapshotParameters();
      WritableImage img = canvas.snapshot(params, null);
      return img.getPixelReader();
    });
  }

  static boolean is(PixelReader r, int x, int y, Color c)
  {
    // Both sides are packed ARGB, so the pixel must match the colour exactly, alpha included; a
    // blended edge pixel fails.
    return r.getArgb(x, y) == c.getRGB();
  }

  @Test
  void oneUnitLineCoversExactlyItsPixelRow() throws Exception
  {
    PixelReader r = paint(g -> {
      g.setColor(Color.RED);
      g.setStroke(new BasicStroke(1));
      // Red on row 10 and white on rows 9 and 11 mean a 1-unit stroke at y = 10 must fill that one
      // pixel row rather than spread over two.
      g.drawLine(5, 10, 30, 10);
    });
    for (int x = 5; x < 30; x++) assertTrue(is(r, x, 10, Color.RED), "pixel " + x + ",10");
    assertTrue(is(r, 15, 9, Color.WHITE));
    assertTrue(is(r, 15, 11, Color.WHITE));
    assertTrue(is(r, 2, 10, Color.WHITE), "the line starts at x=5");
  }

  @Test
  void filledShapeCoversItsInsideOnly() throws Exception
  {
    PixelReader r = paint(g -> {
      g.setColor(Color.BLUE);
      // The 10x10 rectangle at (10, 10) covers pixels 10 to 19 on both axes.
      g.fill(new Rectangle(10, 10, 10, 10));
      g.setColor(Color.GREEN);
      // Right-angled triangle whose long side runs from (35, 25) to (25, 35), along x + y = 60:
      // (27, 27) sums to 54 and lies inside, (33, 33) sums to 66 and lies outside.
      g.fill(new Polygon(new int[] { 25, 35, 25 }, new int[] { 25, 25, 35 }, 3));
    });
    assertTrue(is(r, 10, 10, Color.BLUE));
    assertTrue(is(r, 19, 19, Color.BLUE));
    assertTrue(is(r, 20, 20, Color.WHITE), "the rectangle ends before x=20");
    assertTrue(is(r, 9, 15, Color.WHITE));
    assertTrue(is(r, 27, 27, Color.GREEN), "inside the triangle");
    assertTrue(is(r, 33, 33, Color.WHITE), "beyond the triangle's long side");
  }

  @Test
  void translationMovesTheDrawingAndColorsAreKept() throws Exception
  {
    PixelReader r = paint(g -> {
      // After translating by (20, 5), the 4x4 fill covers device pixels 20 to 23 and 5 to 8, so
      // (21, 6) is inside and (1, 1) is not.
      g.translate(20, 5);
      g.setColor(new Color(0, 128, 255));
      g.fillRect(0, 0, 4, 4);
    });
    assertTrue(is(r, 21, 6, new Color(0, 128, 255)));
    assertTrue(is(r, 1, 1, Color.WHITE));
  }

  @Test
  void aDisposedChildLeavesTheOffsetAndClipOfItsParent() throws Exception
  {
    PixelReader r = paint(g -> {
      g.setClip(new Rectangle(0, 0, 40, 40));
      Graphics child = g.create();
      // The child's translation must not reach the parent: the fill at (25, 5) is expected at (26,
      // 6), not shifted by 20.
      child.translate(20, 0);
      child.dispose();
      g.setColor(Color.RED);
      g.fillRect(25, 5, 4, 4);
    });
    assertTrue(is(r, 26, 6, Color.RED));
  }

  @Test
  void aClipOfAnyShapeReplacesTheLastAndLeavesTheCallersRectangle() throws Exception
  {
    Rectangle given = new Rectangle(0, 0, 40, 40);
    PixelReader r = paint(g -> {
      g.setClip(given);
      g.translate(5, 0);
      // In the translated space this clip spans x = -5 to 15, which is device x 0 to 20, and it
      // replaces the full-canvas clip; the fill covers device x 0 to 40, so (10, 5) is red and
      // (30, 5) stays white.
      g.setClip(new Rectangle2D.Double(-5, 0, 20, 40));
      g.setColor(Color.RED);
      g.fillRect(-5, 0, 40, 40);
    });
    assertTrue(is(r, 10, 5, Color.RED));
    assertTrue(is(r, 30, 5, Color.WHITE), "outside the new clip");
    assertEquals(new Rectangle(0, 0, 40, 40), given);
  }

  @Test
  void aFilledArcIsAPieSliceThroughTheCentre() throws Exception
  {
    PixelReader r = paint(g -> {
      g.setColor(Color.RED);
      // Arc angles run anticlockwise from three o'clock, so 0 to 90 degrees is the upper-right
      // quarter about the centre (20, 20): (23, 17) is in it, (17, 23) in the lower left is not.
      g.fillArc(0, 0, 40, 40, 0, 90);
    });
    assertTrue(is(r, 23, 17, Color.RED), "near the centre, inside the slice");
    assertTrue(is(r, 17, 23, Color.WHITE), "outside the slice");
  }

  @Test
  void anImageWithNoBackgroundColourLeavesWhatIsBehindItsTransparentPixels() throws Exception
  {
    PixelReader r = paint(g -> {
      g.setColor(Color.RED);
      // A new TYPE_INT_ARGB image is fully transparent, and with a null background colour the
      // white behind it must show.
      g.drawImage(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB), 0, 0, 20, 20, null, null);
    });
    assertTrue(is(r, 5, 5, Color.WHITE));
  }

  @Test
  void aDisposedInstanceIsNoLongerHeldByItsPane() throws Exception
  {
    Pane pane = new Pane();
    java.lang.ref.WeakReference<FXGraphics2D> ref = onFx(() -> {
      FXGraphics2D g = new FXGraphics2D(new Canvas(10, 10).getGraphicsContext2D(), pane);
      g.dispose();
      return new java.lang.ref.WeakReference<>(g);
    });
    // Collects up to 50 times, 20 ms apart, until the weak reference clears.
    for (int i = 0; i < 50 && ref.get() != null; i++) { System.gc(); Thread.sleep(20); }
    assertNull(ref.get());
    // Keeps the pane reachable up to here, so the reference clears because the pane let go of the
    // instance and not because the pane was collected.
    java.lang.ref.Reference.reachabilityFence(pane);
  }
}
