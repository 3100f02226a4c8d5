/*
 * Places a text callout over the area's current overlay rectangle and opens an inline editor on
 * it. Each click builds a TextCallout, applies the comment font, theme colour and configured
 * defaults, sizes it, and hands it to a TextEditor before finishEdit is called.
 */
package app.chart.tools;

import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

import com.melsanex.platform.common.AppSettings;
import chart.callout.TextCallout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.input.MouseEvent;

public class TextTool extends ConfigurableTool
{
  public TextTool(CompositeGraph chart)
  {
    super(chart);
    defaultCursor = Cursor.TEXT_CURSOR;
  }

  @Override
  protected boolean isSingleClickTool()
  {
    return false;
  }

  @Override
  protected void onMouseClick(MouseEvent event, DrawableArea area)
  {
    TextCallout callout = new TextCallout((Graph)area);
    // Cloned so the shifts and resizing below change only this copy, not the area's own overlay
    // rectangle.
    Rectangle2D rect = (Rectangle2D)area.getOverlayBounds().clone();
    Insets padding = callout.getPadding();
    // The origin moves up and left by the padding, and setSize adds the padding back, so the text
    // itself starts at the overlay corner.
    rect.setRect(rect.getX()-padding.left, rect.getY()-padding.top, rect.getWidth(), rect.getHeight());
    Font commentFont = AppSettings.getCommentFont();
    if (commentFont != null) callout.getCallout().setFont(commentFont);
    if (area instanceof com.melsanex.platform.ui.draw.Graph) {
      com.melsanex.platform.ui.draw.Graph graph = (com.melsanex.platform.ui.draw.Graph)area;
      ChartTheme theme = graph.getTheme();
      if (theme != null)
        callout.getCallout().setTextColor(theme.TEXT_FOREGROUND);
    }
    configure(callout);

    FontMetrics m = area.getCanvas().getComponent().getFontMetrics(callout.getFont());
    int lineHeight = m.getHeight();
    int charWidth = m.stringWidth("X");
    // An empty overlay still gets at least one "X" width and one line height; e.g. a 0x0 rectangle
    // with an 8-pixel X and a 14-pixel line becomes 8x14 before padding.
    double width = Math.max(rect.getWidth(), charWidth);
    double height = Math.max(rect.getHeight(), lineHeight);
    rect.setRect(rect.getX(), rect.getY(), width, height);
    Point2D pos = toPoint(rect.getX(), rect.getY());
    callout.setLocation(pos);
    callout.setSize(width+padding.left+padding.right, height+padding.top+padding.bottom);
    area.clearOverlay();
    area.repaintAll();

    // The editor is placed in screen coordinates, so the canvas-local position is converted.
    javafx.geometry.Point2D pt = area.getCanvas().localToScreen(pos.getX(), pos.getY());
    TextEditor editor = new TextEditor((Graph)area, callout, rect, null);
    editor.showAt(pt.getX(), pt.getY());
    finishEdit();
  }

}
