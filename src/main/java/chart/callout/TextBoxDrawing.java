package chart.callout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import app.anchor.AnchorPoint;
import app.config.CalloutModel;
import app.config.DrawingModel;
import prefs.UIPrefs;

import com.melsanex.common.Enums.Text;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.DrawComponent;

/**
 * A drawing that shows its text in a box docked on the chart: the box is centred on a chart
 * point (so it moves with the chart) and keeps its size in pixels; with auto size it grows to fit
 * its text. The centre handle moves the box.
 */
public abstract class TextBoxDrawing extends DrawComponent
{
  /** Room around the drawing for its shadow and stroke. */
  private static final Insets INSETS = new Insets(1, 1, 4, 4);
  private static final int SHADOW = 3;

  /** The handle in the middle of the box that moves it. */
  protected AnchorPoint centerPoint;
  private final TextBox textBox = new BoxText();
  private boolean autoSize = false;
  private int defaultWidth = 40, defaultHeight = 30;

  protected TextBoxDrawing(DrawingModel model, Graph graph)
  {
    super(model, graph, Feature.COMMENTARY);
  }

  protected DrawingModel model() { return (DrawingModel)getSettings(); }

  @Override
  protected void createPoints()
  {
    if (model().getCoordinate(Coordinate.CENTER) == null) placeBox(boxCentre());
    centerPoint = new AnchorPoint(this, model().getCoordinate(Coordinate.CENTER));
    addPoint(centerPoint);
  }

  // ---------- The box ---------- //

  public TextBox getTextBox() { return textBox; }
  /** The room between the box's edge and its text. */
  public Insets getPadding() { return textBox.getInsets(); }
  /** The room kept around the drawing's shapes in its bounds. */
  public Insets getInsets() { return INSETS; }

  /** The font, made bold, italic or underlined by the Format menu's flags. */
  public Font getFont()
  {
    Font f = model().getFont();
    if (f == null) f = UIPrefs.getLegendFont();
    f = f.deriveFont(f.getStyle() | (model().getBoolean("bold") ? Font.BOLD : 0) | (model().getBoolean("italic") ? Font.ITALIC : 0));
    return model().getBoolean("underline") ? f.deriveFont(java.util.Map.of(java.awt.font.TextAttribute.UNDERLINE, java.awt.font.TextAttribute.UNDERLINE_ON)) : f;
  }

  /** The text typed into the box. */
  @Override
  public void setLabel(String label)
  {
    model().setText(label);
    updateLayoutState();
  }

  /** With auto size the box grows to fit its text (never smaller than its size). */
  public void setAutoSize(boolean autoSize) { this.autoSize = autoSize; }
  public boolean isAutoSize() { return autoSize; }

  /** The size of a box that has none set. */
  public void setDefaultSize(int w, int h)
  {
    defaultWidth = w;
    defaultHeight = h;
  }

  /** Sets the box's size, keeping its top left corner. */
  public void setSize(int w, int h)
  {
    Rectangle2D b = getBox();
    setBox(b.getX(), b.getY(), w, h);
  }

  public void setSize(double w, double h) { setSize((int)Math.round(w), (int)Math.round(h)); }

  /** Moves the box's top left corner to the pixel. */
  public void setLocation(Point2D p)
  {
    Rectangle2D b = getBox();
    setBox(p.getX(), p.getY(), b.getWidth(), b.getHeight());
  }

  /** Places the box at the pixels (it keeps that size). */
  public void setBox(double x, double y, double w, double h)
  {
    model().setSize((int)Math.round(w), (int)Math.round(h));
    placeBox(new Point2D.Double(x + w / 2, y + h / 2));
    updateLayoutState();
  }

  /** The box where it is now. */
  public Rectangle2D getBox()
  {
    layoutBox();
    return textBox.getBounds();
  }

  /** The box of the set size around where it is now. */
  public Rectangle2D getDefaultBounds()
  {
    Point2D c = boxCentre();
    Dimension d = boxSize();
    return new Rectangle2D.Double(c.getX() - d.width / 2.0, c.getY() - d.height / 2.0, d.width, d.height);
  }

  /** The drawing's bounds on the graph. */
  public Rectangle2D getViewBounds() { return getBounds(); }

  private Dimension boxSize()
  {
    DrawingModel m = model();
    return new Dimension(m.getWidth() > 0 ? m.getWidth() : defaultWidth, m.getHeight() > 0 ? m.getHeight() : defaultHeight);
  }

  /** Fills the text box from the model and sizes and places it. */
  private void layoutBox()
  {
    DrawingModel m = model();
    textBox.setText(m.getText() == null ? "" : m.getText());
    textBox.setFont(getFont());
    textBox.setTextAlign(m.getBoolean("textAlignRight") ? Text.Align.RIGHT : m.getBoolean("textAlignHCenter") ? Text.Align.HCENTER : null);
    if (m.getTextColor() != null) textBox.setForeground(m.getTextColor());
    textBox.setBackgroundVisible(false);
    textBox.setBordered(false);
    Dimension d = boxSize();
    if (autoSize) {
      Dimension p = textBox.getPreferredSize();
      d = new Dimension(Math.max(d.width, p.width), Math.max(d.height, p.height));
    }
    Point2D c = boxCentre();
    ((BoxText)textBox).place(c.getX() - d.width / 2.0, c.getY() - d.height / 2.0, d.width, d.height);
  }

  /** The pixel of the box's centre; a box not placed yet sits off its handle (or in the chart's middle). */
  protected Point2D boxCentre()
  {
    Graph g = getGraph();
    Anchor c = model().getCoordinate(Coordinate.CENTER);
    if (c != null && centerPoint != null) return centerPoint.getPoint();
    if (c != null) return toPixel(g, c);
    Anchor h = model().getCoordinate(Coordinate.HANDLE);
    Point2D base = h != null ? toPixel(g, h) : g != null && g.getChartBounds() != null
        ? new Point2D.Double(g.getChartBounds().getCenterX(), g.getChartBounds().getCenterY()) : new Point2D.Double(100, 100);
    Point2D off = model() instanceof CalloutModel ? ((CalloutModel)model()).getBoxOffset() : null;
    return off == null ? base : new Point2D.Double(base.getX() + off.getX(), base.getY() + off.getY());
  }

  private static Point2D toPixel(Graph g, Anchor a)
  {
    if (g == null || g.getMainPanel() == null || g.getTimeAxis() == null) return new Point2D.Double(100, 100);
    return new Point2D.Double(g.getXForTime(a.getTime()), g.getMainPanel().toY(a.getPrice()));
  }

  /** Puts the box's centre (a chart point) at the pixel. */
  private void placeBox(Point2D c)
  {
    Graph g = getGraph();
    Anchor a = g == null ? null : g.toDataPoint(c);
    if (a == null) return;
    Anchor old = model().getCoordinate(Coordinate.CENTER);
    if (old == null) model().setCoordinate(Coordinate.CENTER, a);
    else {
      old.setTime(a.getTime());
      old.setPrice(a.getPrice());
    }
  }

  // ---------- Drawing helpers ---------- //

  public Line2D createConnector(Point2D from, Point2D to) { return new Line2D.Double(from, to); }

  public Paint getBorderPaint() { return getLineColor(); }

  /** Casts the shape's shadow below and right of it when the drawing shows one. */
  public void drawShadow(Graphics2D g, Shape shape)
  {
    if (shape == null || !model().getBoolean("showShadow")) return;
    Paint old = g.getPaint();
    g.setPaint(new Color(0, 0, 0, 60));
    g.fill(AffineTransform.getTranslateInstance(SHADOW, SHADOW).createTransformedShape(shape));
    g.setPaint(old);
  }

  /** Draws the handles of a selected drawing. */
  public void drawHandles(Graphics2D g)
  {
    if (!isSelected() || getResizePoints() == null) return;
    for (ResizePoint rp : (List<ResizePoint>)getResizePoints()) if (rp.isVisible()) rp.paintHandle(g);
  }

  /** The text box: sizing it from outside (a resize) sets the drawing's box. */
  private class BoxText extends TextBox
  {
    void place(double x, double y, double w, double h) { super.setBounds(x, y, w, h); }

    @Override
    public void setBounds(double x, double y, double w, double h)
    {
      super.setBounds(x, y, w, h);
      setBox(x, y, w, h);
    }
  }
}
