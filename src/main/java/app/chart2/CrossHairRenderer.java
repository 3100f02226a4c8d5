/*
 * Draws the crosshair as one horizontal line across the full width of its bounds at the stored row
 * y, using the theme's crosshair colour and a solid or dashed stroke chosen by settings.
 */
package app.chart2;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class CrossHairRenderer extends CrossHairLine {
   public CrossHairRenderer(Graph graph) {
      super(graph);
   }

   @Override
   public void drawCrossHair(Graphics2D g) {
      // A negative row is skipped, so nothing is drawn until y is 0 or more.
      if (y < 0) return;
      g.setPaint(graph.getTheme().CROSS_HAIR);
      g.setStroke(AppSettings.isSolidCrossHair() ? Strokes.SOLID_LINE : Strokes.DASH_LINE);
      Rectangle2D bounds = getBounds();
      g.drawLine((int)bounds.getX(), y, (int)bounds.getMaxX(), y);
   }

   @Override
   public void placeCrossHair(double x, double y, double px, double py) {
      // the line is placed around the stored crosshair row, not the given y
      placeLine(x, this.y - 1, px, 2.0);
   }
}
