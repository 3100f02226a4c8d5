package callout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.figure.DataDefinition;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.AccountBroker;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/**
 * A free text on the chart (the text tool's): a box the user drew, with the text typed into it in
 * the comment font and the text colour of the chart's theme.
 */
public class Callout extends Figure
{
  /** The stored text: its definition gives the font and the prompt text. */
  public static class Bean extends DataBean
  {
    private final DataDefinition definition = new DataDefinition("Text", "", null);

    @Override
    public DataDefinition getDefinition() { return definition; }

    @Override
    public boolean isTextEditable() { return true; }
  }

  /** The colours of the text. */
  public static class TextStyle
  {
    private Color foreground = DataDefinition.TEXT_FOREGROUND;

    public Color getForeground() { return foreground; }
    public void setForeground(Color c) { if (c != null) foreground = c; }
  }

  private final TextStyle textStyle = new TextStyle();

  public Callout(DrawableArea area)
  {
    super(new Bean(), area);
  }

  public DataDefinition getDefinition() { return getDataDefinition(); }
  public TextStyle getTextStyle() { return textStyle; }

  /** Puts the text box's top left corner at the point. */
  public void setLocation(Point2D p)
  {
    Rectangle2D r = getAreaBounds();
    resizeTo(p.getX(), p.getY(), r.getWidth(), r.getHeight());
    syncShape();
  }

  public void setSize(double w, double h)
  {
    Rectangle2D r = getAreaBounds();
    resizeTo(r.getX(), r.getY(), w, h);
    syncShape();
  }

  private void syncShape()
  {
    AccountBroker s = getShape();
    if (s == null) return;
    Rectangle2D r = getAreaBounds();
    s.setBounds(r.getX() + getPadding().left, r.getY() + getPadding().top, r.getWidth(), r.getHeight());
    s.refreshLayout();
    s.applyLayout();
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    AccountBroker s = getShape();
    if (s != null) s.paint(g, textStyle.getForeground());
  }
}
