/*
 * Lets code written for the AWT Graphics2D drawing API paint onto a JavaFX canvas GraphicsContext
 * inside a Pane. AWT paint, stroke, font and composite values are converted to their JavaFX forms
 * when set, and paint and font are pushed onto the context just before drawing. Most draw and fill
 * calls first cull the item: against the pane size, which a listener keeps current, in device
 * space (user coordinates plus the transform's translation only), and against the clip rectangle
 * in user space. When an item crosses the clip, the context call is wrapped in a save, clip and
 * restore. A child from create shares the same context: its state is saved, and the child's
 * dispose restores it and detaches the child's pane listener.
 */
package com.melsanex.common.ui.util;

import com.melsanex.common.CollectionUtil;

import app.ui.fonts.UIUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.FontSmoothingType;

import app.geometry.GeometryUtils;

public class FXGraphics2D extends Graphics2D {
  /**
   * When true, stroke setup, draws and fills print traces to standard output; being static, it
   * covers every instance at once.
   */
  private static boolean debug = false;
  
  private GraphicsContext context;
  private Pane pane;
  private ChangeListener paneListener;
  /**
   * Visible pane area at origin 0,0 in device pixels, truncated to int; culling compares
   * device-space bounds against it.
   */
  private Rectangle paneBounds;

  /**
   * setClip stores the same rectangle in both fields, so getClip reports the bounding rectangle
   * and never the exact shape given.
   */
  private Shape clipShape;
  /**
   * User-space clip rectangle; translate moves it by the opposite amount so it stays fixed on the
   * device.
   */
  private Rectangle clipBounds;

  /**
   * paint and fxPaint are kept in step by setPaint and setColor; fxPaint is the converted value
   * pushed onto the context.
   */
  private Paint paint = Color.BLACK;
  private javafx.scene.paint.Paint fxPaint = javafx.scene.paint.Color.BLACK;
  /**
   * Both flags are cleared whenever the paint changes; applyStroke and applyFill skip pushing the
   * paint while their flag is set.
   */
  private boolean strokeApplied = false;
  private boolean fillApplied = false;
  private Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1);

  private Stroke stroke = defaultStroke;
  /**
   * Half-pixel shift added to axis-aligned lines and rectangle outlines when the stroke width is a
   * whole number. A 1-pixel line at integer x straddles two pixel columns, and 0.5 centres it on
   * one.
   */
  private double strokeOffset = 0;

  private Font font = defaultFont;
  private javafx.scene.text.Font fxFont;
  private boolean fontApplied = false;

  /**
   * Built on first use by getFontRenderContext and then reused.
   */
  private FontRenderContext fontRenderContext;

  /**
   * Mirrors the matrix set on the context; only its translation is used to map user coordinates to
   * device coordinates for culling.
   */
  private AffineTransform transform = new AffineTransform();
  // Set on a child made by create, whose dispose restores the context state saved for it.
  private boolean created = false;
  private Color background = Color.BLACK;
  /**
   * One static table shared by all instances; the hint setters leave it unchanged, so reads always
   * see the default antialiasing hint.
   */
  private static RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
  private static Stroke defaultStroke = new BasicStroke(1);
  private static Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);

  /**
   * The pane's current size is read once here, truncated to whole pixels; the listener keeps it
   * current afterwards.
   */
  public FXGraphics2D(GraphicsContext context, Pane pane) {
    this.context = context;
    this.pane = pane;
    this.paneBounds = new Rectangle(0, 0, (int)pane.getWidth(), (int)pane.getHeight());
    // Pane bounds are rebuilt on every width or height change because the culling checks compare
    // against them; a stale rectangle would drop shapes drawn in the newly exposed area. dispose
    // removes the listener again.
    paneListener = (ChangeListener) (observable, oldValue, newValue) -> {
      paneBounds = new Rectangle(0, 0, (int)pane.getWidth(), (int)pane.getHeight());
    };
    pane.widthProperty().addListener(paneListener);
    pane.heightProperty().addListener(paneListener);
  }

  /**
   * Only a BasicStroke can report dashes; any other stroke fails the cast, the exception is
   * printed, and the result is false.
   */
  private boolean hasDashes() {
    if (stroke == null) return false;
    try {
      return ((BasicStroke)stroke).getDashArray() != null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public GraphicsConfiguration getDeviceConfiguration() { return null; }
  public GraphicsContext getContext() { return context; }

  /**
   * Returns null once this instance is disposed, because dispose clears the context.
   */
  public Graphics create() {
    if (context == null) return null;
    // The child draws on the same context: its state is saved here and restored by its dispose,
    // so the child's translate, stroke, font or alpha do not stay with this instance.
    context.save();
    // The child registers its own size listener on the same pane, which the child's dispose
    // removes.
    FXGraphics2D g = new FXGraphics2D(context, pane);
    g.created = true;
    // Has no effect on the child: rendering hints are one static table shared by all instances.
    g.setRenderingHints(getRenderingHints());
    g.setClip(getClip());
    g.setColor(getColor());
    g.setPaint(getPaint());
    g.setComposite(getComposite());
    g.setStroke(getStroke());
    g.setFont(getFont());
    // Writes the parent's full matrix onto the context, so the child's transform field matches
    // what the context already holds after save.
    g.setTransform(getTransform());
    g.setBackground(getBackground());
    return g;
  }

  public Paint getPaint() { return paint; }

  /**
   * A null or equal paint returns early and keeps the cached flags. A Color goes through setColor,
   * so every Color is converted by toFxColor and any other Paint by toFxPaint, once per change.
   */
  public void setPaint(Paint paint) {
    if (this.context == null || paint == null || paint.equals(this.paint)) return;
    if (paint instanceof Color) {
      setColor((Color)paint);
      return;
    }
    this.paint = paint;
    this.fxPaint = UIUtil.toFxPaint(paint);
    fillApplied = false;
    strokeApplied = false;
  }

  /**
   * Returns null while a non-Color paint such as a gradient is set.
   */
  public Color getColor() { return paint instanceof Color ? (Color)paint : null; }

  public void setColor(Color color) {
    if (this.context == null || color == null || color.equals(this.paint)) return;
    this.paint = color;
    this.fxPaint = UIUtil.toFxColor(color);
    fillApplied = false;
    strokeApplied = false;
  }

  public Color getBackground() { return background; }
  public void setBackground(Color background) { this.background = background; }

  public Composite getComposite() { return composite; }

  /**
   * Only an AlphaComposite's alpha reaches the context, as global alpha, and its rule is not
   * applied. Any other composite is stored but changes nothing. Null resets the alpha to 1 but
   * keeps the stored composite.
   */
  public void setComposite(Composite composite) {
    if (this.context == null) return;
    if (composite == null) context.setGlobalAlpha(1);
    else {
      this.composite = composite;
      if (composite instanceof AlphaComposite) {
        AlphaComposite ac = (AlphaComposite)composite;
        context.setGlobalAlpha(ac.getAlpha());
      }
    }
  }

  public Stroke getStroke() { return stroke; }

  /**
   * A null stroke is ignored. A stroke that is not a BasicStroke is stored, but the context's
   * width, caps, joins and dashes stay as they were.
   */
  public void setStroke(Stroke stroke) {
    if (stroke == null || this.context == null) return;
    this.stroke = stroke;
    if (this.stroke instanceof BasicStroke) {
      BasicStroke bs = (BasicStroke)stroke;
      double width = bs.getLineWidth();

      // A width of 0 or less, or above 1000, replaces the whole stroke with a plain 1-pixel
      // BasicStroke, so its caps, joins and dashes are dropped as well.
      if (width <= 0 || width > 1000) {
        width = 1;
        bs = new BasicStroke(1);
        this.stroke = bs;
      }
      width = CollectionUtil.roundTo(width, 0.5);

      context.setLineWidth(width);
      // Whole widths get the half-pixel offset and others get none; e.g. a rounded width of 1
      // gives 0.5 and 1.5 gives 0.
      if (width == Math.round(width)) strokeOffset = .5;
      else strokeOffset = 0;

      context.setLineCap(toLineCap(bs.getEndCap()));
      context.setLineJoin(toLineJoin(bs.getLineJoin()));
      // The miter limit is fixed at 1 whatever the BasicStroke asks for.
      context.setMiterLimit(1);
      float[] dashes = bs.getDashArray();
      if (dashes != null && dashes.length > 0) {
        double[] dashArray = new double[dashes.length];
        for (int i = 0; i < dashes.length; i++) {
          // Dash lengths are rounded with a step of 1.0 before being passed to the context.
          dashArray[i] = CollectionUtil.roundTo(dashes[i], 1.0);
        }
        if (debug) System.out.println("setDashes() " + CollectionUtil.join(dashArray, ",") + " width: " + width);
        context.setLineDashes(dashArray);
        context.setLineDashOffset(0);
      }
      else {
        if (debug) System.out.println("noDashes() width: " + width);
        // A null dash array turns dashing off, so a solid stroke set after a dashed one draws
        // solid.
        context.setLineDashes(null);
      }
    }
  }

  /**
   * Maps AWT cap codes to JavaFX caps; any other code throws IllegalArgumentException.
   */
  private StrokeLineCap toLineCap(int code) {
    if (code == BasicStroke.CAP_BUTT) return StrokeLineCap.BUTT;
    if (code == BasicStroke.CAP_ROUND) return StrokeLineCap.ROUND;
    if (code == BasicStroke.CAP_SQUARE) return StrokeLineCap.SQUARE;
    throw new IllegalArgumentException("Unrecognised cap code: " + code);
  }

  /**
   * Maps AWT join codes to JavaFX joins; any other code throws IllegalArgumentException.
   */
  private StrokeLineJoin toLineJoin(int code) {
    if (code == BasicStroke.JOIN_BEVEL) return StrokeLineJoin.BEVEL;
    if (code == BasicStroke.JOIN_MITER) return StrokeLineJoin.MITER;
    if (code == BasicStroke.JOIN_ROUND) return StrokeLineJoin.ROUND;
    throw new IllegalArgumentException("Unrecognised join code: " + code);
  }


  public Object getRenderingHint(RenderingHints.Key key) { return renderingHints.get(key); }

  public void setRenderingHint(RenderingHints.Key key, Object value) {
  }

  public RenderingHints getRenderingHints() { return renderingHints; }
  public void setRenderingHints(Map<?, ?> hints) {
  }
  public void addRenderingHints(Map<?, ?> hints) {
  }


  /**
   * Lines, rounded rectangles, rectangles and ellipses are routed to the int methods, which
   * truncate coordinates; e.g. a line from x 2.9 starts at 2. Arcs, polygons and paths are culled
   * here and then stroked on the context.
   */
  public void draw(Shape shape) {
    if (shape == null || this.context == null) return;
    applyStroke();
    if (shape instanceof Line2D) {
      Line2D line = (Line2D)shape;
      drawLine((int)line.getX1(), (int)line.getY1(), (int)line.getX2(), (int)line.getY2());
      return;
    }
    else if (shape instanceof RoundRectangle2D) {
      RoundRectangle2D rect = (RoundRectangle2D)shape;
      drawRoundRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), (int)rect.getArcWidth(), (int)rect.getArcHeight());
      return;
    }
    else if (shape instanceof Rectangle2D) {
      Rectangle2D rect = (Rectangle2D)shape;
      drawRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
      return;
    }
    else if (shape instanceof Ellipse2D) {
      Ellipse2D rect = (Ellipse2D)shape;
      drawOval((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
      return;
    }

    Rectangle bounds = shape.getBounds();
    Rectangle deviceBnds = bounds;
    boolean isPath = shape instanceof java.awt.geom.Path2D;
    if (transform.getTranslateX() != 0 || transform.getTranslateY() != 0) {
      deviceBnds = (Rectangle)bounds.clone();
      deviceBnds.x = (int)(deviceBnds.x + transform.getTranslateX());
      deviceBnds.y = (int)(deviceBnds.y + transform.getTranslateY());
    }

    // Path2D shapes skip the range check, so a GeneralPath from drawPolyline or drawPolygon is
    // never dropped for being too large or too far out.
    if (!isPath && (!isCoordSafe(deviceBnds.x, deviceBnds.y) || !isSizeSafe(deviceBnds.width, deviceBnds.height))) return;
    if (clipBounds != null && !shape.intersects(clipBounds) && !clipBounds.contains(bounds)) return;
    if (!deviceBnds.intersects(paneBounds) && !paneBounds.contains(deviceBnds)) return;

    // The clip path is applied only when the shape's bounds meet the clip, and it is popped again
    // at the end.
    boolean hasClip = clipBounds != null && bounds.intersects(clipBounds);

    if (hasClip) applyClip();
    if (shape instanceof Arc2D) {
      Arc2D arc = (Arc2D)shape;
      if (debug) System.out.println("draw arc: " + bounds);
      // The arc's position is rounded to whole pixels and its size floored, e.g. a width of 10.8
      // becomes 10.
      context.strokeArc(
          snap(arc.getX()), snap(arc.getY()),
          Math.floor(arc.getWidth()), Math.floor(arc.getHeight()),
          arc.getAngleStart(), arc.getAngleExtent(), toArcType(arc.getArcType()));
    }
    else if (shape instanceof Polygon) {
      if (debug) System.out.println("draw polygon: " + bounds);
      Polygon poly = (Polygon)shape;
      double[] xpoints = new double[poly.npoints];
      double[] ypoints = new double[poly.npoints];
      for (int i = 0; i < poly.npoints; i++) {
        xpoints[i] = poly.xpoints[i];
        ypoints[i] = poly.ypoints[i];
      }
      context.strokePolygon(xpoints, ypoints, poly.npoints);
    }
    else {
      // flat paths are stroked without dashes
      if (context.getLineDashes() != null && bounds.height <= 0) {
        // The dash pattern is saved and put back after the stroke, so later strokes keep their
        // dashes.
        double[] dashes = context.getLineDashes();
        context.setLineDashes(null);
        appendPath(shape, true);
        context.stroke();
        context.setLineDashes(dashes);
      }
      else {
        appendPath(shape, true);
        context.stroke();
      }
    }
    if (hasClip) restoreClip();
  }

  /**
   * Math.rint rounds halves to the even neighbour: 2.5 becomes 2 and 3.5 becomes 4.
   */
  private double snap(double value) {
    return Math.rint(value);
  }

  /**
   * AWT PIE maps to JavaFX ROUND, both closing the arc through its centre; any unknown type throws
   * IllegalArgumentException.
   */
  private ArcType toArcType(int type) {
    if (type == Arc2D.CHORD) return ArcType.CHORD;
    if (type == Arc2D.OPEN) return ArcType.OPEN;
    if (type == Arc2D.PIE) return ArcType.ROUND;
    throw new IllegalArgumentException("Unrecognised t: " + type);
  }


  /**
   * Unlike draw, a Line2D is not special-cased and goes through the path branch. The coordinate
   * and size range check here applies to every remaining shape, paths included.
   */
  public void fill(Shape shape) {
    if (shape == null || this.context == null) return;
    applyFill();
    if (shape instanceof RoundRectangle2D) {
      RoundRectangle2D rect = (RoundRectangle2D)shape;
      fillRoundRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), (int)rect.getArcWidth(), (int)rect.getArcHeight());
      return;
    }
    else if (shape instanceof Rectangle2D) {
      Rectangle2D rect = (Rectangle2D)shape;
      fillRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
      return;
    }
    else if (shape instanceof Ellipse2D) {
      Ellipse2D rect = (Ellipse2D)shape;
      fillOval((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
      return;
    }

    Rectangle bounds = shape.getBounds();
    Rectangle deviceBnds = bounds;
    if (transform.getTranslateX() != 0 || transform.getTranslateY() != 0) {
      deviceBnds = (Rectangle)bounds.clone();
      deviceBnds.x = (int)(deviceBnds.x + transform.getTranslateX());
      deviceBnds.y = (int)(deviceBnds.y + transform.getTranslateY());
    }
    if (!isCoordSafe(deviceBnds.x, deviceBnds.y) || !isSizeSafe(deviceBnds.width, deviceBnds.height)) return;

    if (clipBounds != null && !shape.intersects(clipBounds) && !clipBounds.contains(bounds)) return;
    if (!deviceBnds.intersects(paneBounds) && !paneBounds.contains(deviceBnds)) return;

    boolean hasClip = clipBounds != null && bounds.intersects(clipBounds);

    if (hasClip) applyClip();
    if (shape instanceof Arc2D) {
      Arc2D arc = (Arc2D)shape;
      // Filled arcs keep their fractional position and size, unlike stroked arcs, which are
      // rounded and floored.
      context.fillArc(arc.getX(), arc.getY(),
          arc.getWidth(), arc.getHeight(),
          arc.getAngleStart(), arc.getAngleExtent(), toArcType(arc.getArcType()));
    }
    else if (shape instanceof Polygon) {
      Polygon poly = (Polygon)shape;
      double[] xpoints = new double[poly.npoints];
      double[] ypoints = new double[poly.npoints];
      for (int i = 0; i < poly.npoints; i++) {
        xpoints[i] = poly.xpoints[i];
        ypoints[i] = poly.ypoints[i];
      }
      context.fillPolygon(xpoints, ypoints, poly.npoints);
    }
    else {
      if (debug) System.out.println("fillPath() " + hasClip + " " + bounds);
      appendPath(shape, false);
      context.fill();
    }
    if (hasClip) restoreClip();
  }

  public Font getFont() { return font; }

  /**
   * An equal font returns early, so the converted JavaFX font and the applied flag are kept.
   */
  public void setFont(Font font) {
    if (font == null || this.context == null || font.equals(this.font) || this.context == null) return;
    this.font = font;
    this.fxFont = UIUtil.toFxFont(font);
    fontApplied = false;
  }

  /**
   * Pushes the converted font only after a font change, and sets LCD smoothing each time it does.
   */
  private void applyFont() {
    if (fontApplied) return;
    context.setFont(fxFont);
    context.setFontSmoothingType(FontSmoothingType.LCD);
    fontApplied = true;
  }

  /**
   * Metrics come from UIUtil for the font alone; this instance's transform plays no part.
   */
  public FontMetrics getFontMetrics(Font f) {
    return UIUtil.getFontMetrics(f);
  }

  public FontRenderContext getFontRenderContext() {
    if (fontRenderContext == null) {
      // Identity transform, no antialiasing, fractional metrics on.
      fontRenderContext = new FontRenderContext(null, false, true);
    }
    return fontRenderContext;
  }

  public void drawString(String s, int x, int y) {
    if ((!CollectionUtil.isEmpty(s) || isCoordSafe(x, y)) && this.context != null) {
      applyFont();
      FontMetrics metrics = getFontMetrics();
      // Text box from metrics, top edge one line height above the baseline; e.g. x 10, y 40,
      // height 15 and string width 50 give (10, 25, 50, 15).
      Rectangle clip = new Rectangle(x, y - metrics.getHeight(), metrics.stringWidth(s), metrics.getHeight());
      Rectangle devBounds = new Rectangle(toDeviceX(clip.x), toDeviceY(clip.y), clip.width, clip.height);
      if (!devBounds.intersects(paneBounds) && !paneBounds.contains(devBounds)) return;

      if (clipBounds != null && !clip.intersects(clipBounds) && !clipBounds.contains(clip)) return;
      // The clip path is applied only when the clip does not hold the whole text box.
      boolean hasClip = clipBounds != null && !clipBounds.contains(clip);

      if (hasClip) applyClip();
      applyFill();
      context.fillText(s, x, y);
      if (UIUtil.isUnderlined(font)) {
        // The underline is 1 pixel wide, 1.5 below the baseline and as long as the measured text.
        context.setLineWidth(1.0);
        double offset = y + 1.5;
        applyStroke();
        context.strokeLine(x, offset, x + metrics.stringWidth(s), offset);
      }
      if (hasClip) restoreClip();
    }
  }

  public void drawString(String s, float x, float y) {
    // Float positions are rounded to the nearest int with halves to even.
    drawString(s, (int)Math.rint(x), (int)Math.rint(y));
  }

  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    drawString(iterator, (float)x, (float)y);
  }

  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    if (isCoordSafe((int)x, (int)y) && this.context != null) {
      applyFont();
      applyStroke();
      // Attributed text is laid out by TextLayout, which draws back through this instance; an
      // iterator without attributes is flattened into a plain string.
      if (!iterator.getAllAttributeKeys().isEmpty()) {
        TextLayout layout = new TextLayout(iterator, getFontRenderContext());
        layout.draw(this, x, y);
      }
      else {
        StringBuilder sb = new StringBuilder();
        // first() rewinds the iterator, so the loop reads every character from the begin index to
        // the end.
        iterator.first();
        for (int i = iterator.getBeginIndex(); i < iterator.getEndIndex(); i++) {
          sb.append(iterator.current());
          iterator.next();
        }
        drawString(sb.toString(), x, y);
      }
    }
  }

  /**
   * The glyph outline at x, y is filled as a shape, going through fill's path branch.
   */
  public void drawGlyphVector(GlyphVector g, float x, float y) {
    applyFont();
    fill(g.getOutline(x, y));
  }

  public void translate(int x, int y) {
    // An extreme int offset is replaced by 0 before the move, so translating by Integer.MIN_VALUE
    // leaves the origin where it is.
    if (x == Integer.MAX_VALUE || x == Integer.MIN_VALUE) x = 0;
    if (y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) y = 0;
    translate((double)x, (double)y);
  }

  /**
   * Infinite or NaN offsets become 0. The clip moves the other way, truncated to int; e.g. clip x
   * 100 and a translate of 30 give x 70 in the new user space, the same place on the device.
   */
  public void translate(double x, double y) {
    if (this.context == null) return;
    if (Double.isInfinite(x) || Double.isNaN(x)) x = 0;
    if (Double.isInfinite(y) || Double.isNaN(y)) y = 0;
    this.transform.translate(x, y);
    this.context.translate(x, y);
    if (clipBounds != null) {
      clipBounds.x -= (int)x;
      clipBounds.y -= (int)y;
    }
  }

  public void rotate(double theta) {
    if (this.context == null) return;
    if (Double.isInfinite(theta) || Double.isNaN(theta)) theta = 0;
    this.transform.rotate(theta);
    // The AWT transform keeps radians and the context takes degrees. The clip rectangle is not
    // rotated.
    this.context.rotate(Math.toDegrees(theta));
  }

  public void rotate(double theta, double x, double y) {
    if (this.context == null) return;
    // The two translate calls shift the clip by opposite whole amounts, so clipBounds ends where
    // it started.
    translate(x, y);
    rotate(theta);
    translate(-x, -y);
  }

  /**
   * The clip rectangle is not scaled.
   */
  public void scale(double sx, double sy) {
    if (this.context == null) return;
    this.transform.scale(sx, sy);
    this.context.scale(sx, sy);
  }

  public void shear(double shx, double shy) {
    transform(AffineTransform.getShearInstance(shx, shy));
  }

  /**
   * The product is built on a copy and then written over the context's whole matrix by
   * setTransform; the clip rectangle is not adjusted.
   */
  public void transform(AffineTransform tx) {
    if (this.context == null) return;
    AffineTransform t = getTransform();
    t.concatenate(tx);
    setTransform(t);
  }

  /**
   * Returns a copy, so changing it does not touch this instance's transform.
   */
  public AffineTransform getTransform() {
    return (AffineTransform)this.transform.clone();
  }

  /**
   * Null resets to identity, and a given transform is copied. JavaFX takes the matrix in the order
   * mxx, myx, mxy, myy, tx, ty, so AWT's shearY goes second. The clip rectangle is left as it is.
   */
  public void setTransform(AffineTransform tx) {
    if (this.context == null) return;
    if (tx == null) {
      this.transform = new AffineTransform();
      tx = this.transform;
    }
    else this.transform = new AffineTransform(tx);
    this.context.setTransform(tx.getScaleX(), tx.getShearY(), tx.getShearX(), tx.getScaleY(), tx.getTranslateX(), tx.getTranslateY());
  }

  /**
   * The shape, or its stroke outline when onStroke is set, is mapped to device space by the
   * current transform. A cheap bounds test rejects misses before the exact Area intersection.
   */
  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    if (this.context == null) return false;
    Shape mark;
    if (onStroke) mark = getTransform().createTransformedShape(this.stroke.createStrokedShape(s));
    else mark = getTransform().createTransformedShape(s);

    if (!rect.getBounds2D().intersects(mark.getBounds2D())) return false;
    java.awt.geom.Area area = new java.awt.geom.Area(rect);
    area.intersect(new java.awt.geom.Area(mark));
    return !area.isEmpty();
  }

  public void setPaintMode() { }

  public void setXORMode(Color c1) { }

  public Rectangle getClipBounds() {
    return clipBounds;
  }

  public Shape getClip() {
    return clipShape;
  }

  public void setClip(Shape clip) {
    if (this.context == null) return;
    // Every clipping path here reads clipBounds, so any shape clips to its bounding rectangle,
    // which getClip reports too. getBounds makes a new Rectangle, so later translate calls move
    // this copy and not the caller's shape (nor a parent's clip, which create hands its child).
    if (clip == null) this.clipBounds = null;
    else clipBounds = clip.getBounds();
    this.clipShape = clipBounds;
  }

  public void clip(Shape s) {
  }

  /**
   * Saves the context, then clips to clipBounds in current user space. Each call must be paired
   * with restoreClip, whose restore also drops any context state set while the clip was active.
   */
  private void applyClip() {
    if (this.clipBounds != null && this.context != null) {
      context.save();
      context.beginPath();
      context.moveTo(clipBounds.x, clipBounds.y);
      context.lineTo(clipBounds.getMaxX(), clipBounds.y);
      context.lineTo(clipBounds.getMaxX(), clipBounds.getMaxY());
      context.lineTo(clipBounds.x, clipBounds.getMaxY());
      context.closePath();
      context.clip();
    }
  }

  private void restoreClip() {
    if (this.context == null) return;
    context.restore();
  }

  /**
   * Segments are read in user space, since the iterator gets no transform and the context applies
   * its own. Both branches round every coordinate with Math.rint, e.g. 10.5 to 10 and 11.5 to 12.
   * An unknown segment type throws.
   */
  private void appendPath(Shape shape, boolean snapCoords) {
    if (this.context == null) return;
    double[] coords = new double[6];
    context.beginPath();
    java.awt.geom.PathIterator pi = shape.getPathIterator(null);
    while (!pi.isDone()) {
      int type = pi.currentSegment(coords);
      switch (type) {
        case java.awt.geom.PathIterator.SEG_MOVETO: {
          if (snapCoords) context.moveTo(snap(coords[0]), snap(coords[1]));
          else context.moveTo(Math.rint(coords[0]), Math.rint(coords[1]));
          break;
        }

        case java.awt.geom.PathIterator.SEG_LINETO: {
          if (snapCoords) context.lineTo(snap(coords[0]), snap(coords[1]));
          else context.lineTo(Math.rint(coords[0]), Math.rint(coords[1]));
          break;
        }

        case java.awt.geom.PathIterator.SEG_QUADTO: {
          if (snapCoords) context.quadraticCurveTo(snap(coords[0]), snap(coords[1]), snap(coords[2]), snap(coords[3]));
          else context.quadraticCurveTo(Math.rint(coords[0]), Math.rint(coords[1]), Math.rint(coords[2]), Math.rint(coords[3]) );
          break;
        }

        case java.awt.geom.PathIterator.SEG_CUBICTO: {
          if (snapCoords) context.bezierCurveTo(snap(coords[0]), snap(coords[1]), snap(coords[2]), snap(coords[3]), snap(coords[4]), snap(coords[5]));
          else context.bezierCurveTo(Math.rint(coords[0]), Math.rint(coords[1]), Math.rint(coords[2]), Math.rint(coords[3]), Math.rint(coords[4]), Math.rint(coords[5]));
          break;
        }

        case java.awt.geom.PathIterator.SEG_CLOSE: {
          context.closePath();
          break;
        }

        default: {
          throw new RuntimeException("Unrecognised segment type " + type);
        }
      }
      pi.next();
    }
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy) { }

  /**
   * With a clip, only the overlap with the clip is cleared. Without one, the area is cut to the
   * pane moved into user space; e.g. pane 800x600 and translate (100, 50) turn clearRect(0, 0,
   * 1000, 1000) into (0, 0, 700, 550).
   */
  public void clearRect(int x, int y, int width, int height) {
    if (this.context == null) return;
    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if (clipBounds != null) {
      if (clipBounds.intersects(itemBounds)) itemBounds = clipBounds.intersection(itemBounds);
      else if (!clipBounds.contains(itemBounds)) return;
    }
    else if (devBounds.intersects(paneBounds)) {
      Rectangle b2 = (Rectangle)paneBounds.clone();
      b2.x -= toDeviceX(0);
      b2.y -= toDeviceY(0);
      itemBounds = b2.intersection(itemBounds);
    }
    else if (!paneBounds.contains(devBounds)) return;
    if (debug) System.out.println("clearRect: " + itemBounds);
    this.context.clearRect(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height);
  }

  public void clipRect(int x, int y, int width, int height) {
  }

//    Sets the current clip to the rectangle specified by the given coordinates.
  public void setClip(int x, int y, int width, int height) {
    setClip(new Rectangle(x, y, width, height));
  }

  /**
   * Endpoints are mapped to the device by translation only. A line that crosses the clip or pane
   * rectangle is cut to it by GeometryUtils.clipLine. A line that misses it is drawn only if
   * containsSegment holds both endpoints.
   */
  public void drawLine(int x1, int y1, int x2, int y2) {
    if (this.context == null) return;

    int tx = (int)transform.getTranslateX();
    int ty = (int)transform.getTranslateY();

    int devX1 = x1 + tx;
    int devY1 = y1 + ty;
    int devX2 = x2 + tx;
    int devY2 = y2 + ty;

    if (clipBounds != null) {
      if (clipBounds.intersectsLine(x1, y1, x2, y2)) {
        // Dashed lines are cut to the pane, moved into user space, rather than to the clip, and
        // only when they also cross the pane.
        if (hasDashes()) {
          if (paneBounds.intersectsLine(devX1, devY1, devX2, devY2)) {
            Rectangle b2 = (Rectangle)paneBounds.clone();
            b2.x -= tx;
            b2.y -= ty;
            Line2D line = GeometryUtils.clipLine(x1, y1, x2, y2, b2);
            x1 = (int)line.getX1();
            y1 = (int)line.getY1();
            x2 = (int)line.getX2();
            y2 = (int)line.getY2();
          }
        }
        else {
          Line2D line = GeometryUtils.clipLine(x1, y1, x2, y2, clipBounds);
          x1 = (int)line.getX1();
          y1 = (int)line.getY1();
          x2 = (int)line.getX2();
          y2 = (int)line.getY2();
        }
      }
      else if (!containsSegment(clipBounds, x1, y1, x2, y2)) return;
    }
    else if (paneBounds.intersectsLine(devX1, devY1, devX2, devY2)) {
      Rectangle b2 = (Rectangle)paneBounds.clone();
      b2.x -= tx;
      b2.y -= ty;

      Line2D line = GeometryUtils.clipLine(x1, y1, x2, y2, b2);
      x1 = (int)line.getX1();
      y1 = (int)line.getY1();
      x2 = (int)line.getX2();
      y2 = (int)line.getY2();
    }
    else if (!containsSegment(paneBounds, devX1, devY1, devX2, devY2)) return;

    applyStroke();
    if (debug) System.out.println("draw line: " + x1 + "," + y1 + " " + x2 + "," + y2);
    // Only vertical or horizontal lines of nonzero length get the offset, on both axes; e.g. (0,
    // 5) to (10, 5) with offset 0.5 strokes (0.5, 5.5) to (10.5, 5.5).
    if (x1 == x2 && y1 != y2) {
      context.strokeLine(x1 + strokeOffset, y1 + strokeOffset, x2 + strokeOffset, y2 + strokeOffset);
    }
    else if (y1 == y2 && x1 != x2) {
      context.strokeLine(x1 + strokeOffset, y1 + strokeOffset, x2 + strokeOffset, y2 + strokeOffset);
    }
    else context.strokeLine(x1, y1, x2, y2);
  }

  /**
   * Both endpoints must lie in bounds, far edges included; with bounds (0, 0, 100, 100), the point
   * (100, 100) counts as inside.
   */
  private boolean containsSegment(Rectangle bounds, int x1, int y1, int x2, int y2) {
    if (x1 < bounds.x || x2 < bounds.x || y1 < bounds.y || y2 < bounds.y) return false;
    int maxX = bounds.x + bounds.width;
    int maxY = bounds.y + bounds.height;
    return x1 <= maxX && x2 <= maxX && y1 <= maxY && y2 <= maxY;
  }

  /**
   * Every coordinate must lie from -10000 to 20000 inclusive.
   */
  private boolean isCoordSafe(int... coords) {
    for (int c : coords) {
      if (c < -10000 || c > 20000) return false;
    }
    return true;
  }

  /**
   * Every size must lie from 0 to 20000 inclusive, so a negative width or height fails.
   */
  private boolean isSizeSafe(int... coords) {
    for (int c : coords) {
      if (c < 0 || c > 20000) return false;
    }
    return true;
  }

  /**
   * With a clip, only the overlap with the clip is filled. Without one, a rectangle off the pane
   * is skipped, and one crossing the pane is trimmed by expandClip.
   */
  public void fillRect(int x, int y, int width, int height) {
    if (this.context == null) return;

    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if (clipBounds != null) {
      if (clipBounds.intersects(itemBounds)) itemBounds = clipBounds.intersection(itemBounds);
      else if (!clipBounds.contains(itemBounds)) return;
    }
    else if (!devBounds.intersects(paneBounds)) {
      if (!paneBounds.contains(devBounds)) return;
    }
    else itemBounds = expandClip(itemBounds);

    if (debug) System.out.println("fillRect: " + itemBounds);
    applyFill();
    context.fillRect(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height);
  }

  /**
   * Cuts the item to the pane, moved into user space and grown by 50 pixels per side. The edges a
   * trimmed rectangle gains then lie outside the visible pane, so its cut outline or rounded
   * corners never show. E.g. pane 800x600 at no translation turns (0, 0, 5000, 10) into (0, 0,
   * 850, 10).
   */
  private Rectangle expandClip(Rectangle itemBounds) {
    Rectangle b2 = (Rectangle)paneBounds.clone();
    b2.x -= toDeviceX(0);
    b2.y -= toDeviceY(0);
    b2.x -= 50;
    b2.width += 100;
    b2.y -= 50;
    b2.height += 100;
    itemBounds = b2.intersection(itemBounds);
    return itemBounds;
  }

  /**
   * A rounded rectangle the clip does not fully hold is stroked whole under the clip path.
   * Otherwise it is trimmed to the pane margin and offset by half a pixel for whole stroke widths.
   */
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyStroke();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("drawRoundRect (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.strokeRoundRect(x + strokeOffset, y + strokeOffset, width, height, arcWidth, arcHeight);
      restoreClip();
      return;
    }

    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if (!devBounds.intersects(paneBounds)) {
      if (!paneBounds.contains(devBounds)) return;
    }
    else itemBounds = expandClip(itemBounds);

    if (debug) System.out.println("drawRoundRect: " + x + "," + y + " width: " + width + " height: " + height);
    context.strokeRoundRect(itemBounds.x + strokeOffset, itemBounds.y + strokeOffset, itemBounds.width, itemBounds.height, arcWidth, arcHeight);
  }

  /**
   * Follows the same steps as drawRoundRect: cull, stroke under the clip path when the clip cuts
   * it, otherwise trim by expandClip and offset by strokeOffset.
   */
  public void drawRect(int x, int y, int width, int height) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyStroke();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("drawRect (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.strokeRect(x + strokeOffset, y + strokeOffset, width, height);
      restoreClip();
      return;
    }

    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if (!devBounds.intersects(paneBounds)) {
      if (!paneBounds.contains(devBounds)) return;
    }
    else itemBounds = expandClip(itemBounds);

    if (debug) System.out.println("drawRect: " + x + "," + y + " width: " + width + " height: " + height);
    context.strokeRect(itemBounds.x + strokeOffset, itemBounds.y + strokeOffset, itemBounds.width, itemBounds.height);
  }

  /**
   * Fills take no half-pixel offset; otherwise the steps match drawRoundRect.
   */
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyFill();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("fillRoundRect (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      restoreClip();
      return;
    }

    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if (!devBounds.intersects(paneBounds)) {
      if (!paneBounds.contains(devBounds)) return;
    }
    else itemBounds = expandClip(itemBounds);

    if (debug) System.out.println("fillRoundRect: " + x + "," + y + " width: " + width + " height: " + height);
    context.fillRoundRect(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height, arcWidth, arcHeight);
  }

  /**
   * Ovals are passed at full size and never trimmed, since their bounding box defines the curve;
   * no stroke offset is added.
   */
  public void drawOval(int x, int y, int width, int height) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyStroke();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("drawOval (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.strokeOval(x, y, width, height);
      restoreClip();
      return;
    }

    if (debug) System.out.println("drawOval: " + x + "," + y + " width: " + width + " height: " + height);
    context.strokeOval(x, y, width, height);
  }

  public void fillOval(int x, int y, int width, int height) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyFill();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("fillOval (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.fillOval(x, y, width, height);
      restoreClip();
      return;
    }

    if (debug) System.out.println("fillOval: " + x + "," + y + " width: " + width + " height: " + height);
    context.fillOval(x, y, width, height);
  }

  /**
   * Angles are in degrees in both APIs, so they pass through unchanged.
   */
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyStroke();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("drawArc (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      // Integer arcs are stroked OPEN, as the curve alone; fillArc fills them ROUND, as a pie slice.
      context.strokeArc(x, y, width, height, startAngle, arcAngle, ArcType.OPEN);
      restoreClip();
      return;
    }

    if (debug) System.out.println("drawArc: " + x + "," + y + " width: " + width + " height: " + height);
    context.strokeArc(x, y, width, height, startAngle, arcAngle, ArcType.OPEN);
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (this.context == null) return;
    if (isCulled(x, y, width, height)) return;
    applyFill();
    if (clipBounds != null && !clipBounds.contains(x, y, width, height)) {
      applyClip();
      if (debug) System.out.println("fillArc (clipped): " + x + "," + y + " width: " + width + " height: " + height);
      context.fillArc(x, y, width, height, startAngle, arcAngle, ArcType.ROUND);
      restoreClip();
      return;
    }

    if (debug) System.out.println("fillArc: " + x + "," + y + " width: " + width + " height: " + height);
    context.fillArc(x, y, width, height, startAngle, arcAngle, ArcType.ROUND);
  }

  /**
   * The GeneralPath takes draw's Path2D branch, so the range check is skipped and the integer
   * points survive the rint rounding unchanged.
   */
  public void drawPolyline(int[] x, int[] y, int nPoints) {
    draw(createPolyPath(x, y, nPoints, false));
  }

  public void drawPolygon(int[] x, int[] y, int nPoints) {
    draw(createPolyPath(x, y, nPoints, true));
  }

  /**
   * The closed path goes through fill, where the coordinate and size range check does apply.
   */
  public void fillPolygon(int[] x, int[] y, int nPoints) {
    fill(createPolyPath(x, y, nPoints, true));
  }

  /**
   * x[0] and y[0] are read even when nPoints is 0, so empty arrays throw
   * ArrayIndexOutOfBoundsException.
   */
  public GeneralPath createPolyPath(int[] x, int[] y, int nPoints, boolean polygon) {
    GeneralPath path = new GeneralPath();
    path.moveTo(x[0], y[0]);
    for (int i = 1; i < nPoints; i++) {
      path.lineTo(x[i], y[i]);
    }
    if (polygon) path.closePath();
    return path;
  }

  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    if (this.context == null) return false;
    if (!isCoordSafe(x, y)) return false;
    int width = img.getWidth(observer);
    // A negative size means the image does not yet know its dimensions, and the call reports
    // false.
    if (width < 0) return false;
    int height = img.getHeight(observer);
    if (height < 0) return false;
    return drawImage(img, x, y, width, height, observer);
  }

  /**
   * Each call redraws the image at the target size into a new ARGB buffer and converts it to a
   * JavaFX image; nothing is culled against the pane or clip. A width or height of 0 makes the
   * BufferedImage constructor throw.
   */
  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    if (this.context == null) return false;
    if (!isCoordSafe(x, y)) return false;
    java.awt.image.BufferedImage biInput = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    biInput.createGraphics().drawImage(img, 0, 0, width, height, null);
    javafx.scene.image.WritableImage image = SwingFXUtils.toFXImage(biInput, null);

    context.drawImage(image, x, y, width, height);
    return true;
  }

  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    if (this.context == null) return false;
    if (!isCoordSafe(x, y)) return false;
    int width = img.getWidth(null);
    if (width < 0) return false;
    int height = img.getHeight(null);
    if (height < 0) return false;
    // isOutsideClip tests only the pane bounds, so an image fully off the pane is skipped and
    // false returned.
    if (isOutsideClip(new Rectangle(toDeviceX(x), toDeviceY(y), width, height))) return false;
    return drawImage(img, x, y, width, height, bgcolor, observer);
  }

  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    if (this.context == null) return false;
    if (!isCoordSafe(x, y)) return false;
    Paint save = getPaint();
    // The background is painted under the image and the earlier paint is put back; a null bgcolor
    // paints no background, so the image's transparent pixels show what lies beneath.
    setPaint(bgcolor);
    if (bgcolor != null) fillRect(x, y, width, height);
    setPaint(save);
    return drawImage(img, x, y, width, height, observer);
  }

  /**
   * The source rectangle is scaled into a buffer of the destination size and drawn at dx1, dy1.
   * Reversed corners give a negative size, which the BufferedImage constructor rejects.
   */
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
    if (this.context == null) return false;
    int width = dx2 - dx1;
    int height = dy2 - dy1;

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.createGraphics().drawImage(img, 0, 0, width, height, sx1, sy1, sx2, sy2, null);
    return drawImage(image, dx1, dy1, null);
  }

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
    Paint save = getPaint();
    setPaint(bgcolor);
    // The background covers the destination rectangle; the earlier paint is restored before the
    // image is drawn.
    if (bgcolor != null) fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
    setPaint(save);

    return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
  }

  public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    drawImage(convertRenderedImage(img), xform, null);
  }

  /**
   * A BufferedImage is returned as it is. Any other RenderedImage is copied into a new one with
   * the same color model, alpha premultiplication, properties and pixel data.
   */
  private static BufferedImage convertRenderedImage(RenderedImage img) {
    if (img instanceof BufferedImage) return (BufferedImage)img;

    ColorModel cm = img.getColorModel();
    int width = img.getWidth();
    int height = img.getHeight();
    WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
    boolean isPremultiplied = cm.isAlphaPremultiplied();
    Hashtable properties = new Hashtable();
    String[] keys = img.getPropertyNames();
    if (keys != null) {
      for (int i = 0; i < keys.length; i++) properties.put(keys[i], img.getProperty(keys[i]));
    }
    BufferedImage result = new BufferedImage(cm, raster, isPremultiplied, properties);
    img.copyData(raster);
    return result;
  }

  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    // The renderable image is turned into its default rendering first and drawn like any rendered
    // image.
    drawRenderedImage(img.createDefaultRendering(), xform);
  }

  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    if (this.context == null) return false;
    // The extra transform holds only for this image, which is drawn at the origin; the earlier
    // matrix is then written back.
    AffineTransform old = getTransform();
    transform(xform);
    boolean result = drawImage(img, 0, 0, obs);
    setTransform(old);
    return result;
  }

  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    if (!isCoordSafe(x, y) || this.context == null) return;
    // The filter writes a new image, which is drawn at x, y through a pure translation.
    BufferedImage filtered = op.filter(img, null);

    AffineTransform newTransform = new AffineTransform(1, 0, 0, 1, x, y);

    drawImage(filtered, newTransform, null);
  }

  public void dispose() {
    // Only a child from create restores, popping the save create made for it. Clearing the context
    // makes most later calls return early.
    if (created && context != null) context.restore();
    if (pane != null) {
      pane.widthProperty().removeListener(paneListener);
      pane.heightProperty().removeListener(paneListener);
    }
    this.context = null;
    this.pane = null;
  }

  /**
   * Despite its name, this tests only the pane: true when devBounds neither meets nor lies in it,
   * and true for null.
   */
  private boolean isOutsideClip(Rectangle devBounds) {
    if (devBounds == null) return true;
    return !paneBounds.intersects(devBounds) && !paneBounds.contains(devBounds);
  }

  /**
   * An item passes the first test if it straddles 0 on either axis, whatever its range, or if its
   * position and size are in range. It is then culled unless it meets, or lies within 2 pixels of,
   * both the clip in user space and the pane in device space. E.g. device (800, 10, 2, 2) misses
   * an 800-wide pane but fits its inflated bounds, so it is kept.
   */
  private boolean isCulled(int x, int y, int width, int height) {
    if (!(x < 0 && x + width > 0 || y < 0 && y + height > 0 || isCoordSafe(x, y) && isSizeSafe(width, height))) return true;
    Rectangle itemBounds = new Rectangle(x, y, width, height);
    Rectangle devBounds = new Rectangle(toDeviceX(x), toDeviceY(y), width, height);
    if ((clipBounds != null && !inflate(clipBounds).contains(itemBounds) && !clipBounds.intersects(itemBounds)) || !inflate(paneBounds).contains(devBounds) && !paneBounds.intersects(devBounds)) return true;
    return false;
  }

  /**
   * Translation only, truncated toward zero; e.g. a translate of 10.7 adds 10. Rotation and scale
   * are ignored.
   */
  private int toDeviceX(int x) {
    return x + (int)transform.getTranslateX();
  }

  private int toDeviceY(int y) {
    return y + (int)transform.getTranslateY();
  }

  /**
   * Returns a new rectangle grown by 2 pixels on every side; the argument is left as it is.
   */
  private Rectangle inflate(Rectangle r) {
    return new Rectangle(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
  }

  /**
   * Sets the converted paint as the context's stroke paint unless strokeApplied is set.
   */
  private void applyStroke() {
    if (strokeApplied) return;
    context.setStroke(fxPaint);
  }

  /**
   * Sets the converted paint as the context's fill paint unless fillApplied is set.
   */
  private void applyFill() {
    if (fillApplied) return;
    context.setFill(fxPaint);
  }
}
