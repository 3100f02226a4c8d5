/*
 * Checks that a horizontal line drawn on a daily chart shows its price as its first text.
 * PointsTool places the line with one primary press at the x of bar 3 and the y of price 12. The
 * new figure is then recomputed, and its label is compared with the graph's own formatting of 12.
 */
package com.melsanex.platform.ui.draw.component.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.Chart;
import app.chart.ChartFx;
import app.chart.tools.PointsTool;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.BuiltInComponentData;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** The shapes of the stencils label the prices they are drawn at. */
class GeneralShapeTest
{
  @Test
  void aHorizontalLineIsLabelledWithItsPrice() throws Exception
  {
    ChartFx.start();
    // The registry is initialized so that getComponent can find horizontal_line.
    ComponentRegistry.initialize();
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("HLINE", daily, 10, 11, 12, 13, 14, 15, 16), daily).getChart();
    BuiltInComponentData tool = (BuiltInComponentData)ComponentRegistry.getComponent("horizontal_line");
    ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      // A single primary press is enough to place the line. The tool builds the component through
      // the tool data's createComponent.
      new PointsTool(chart.getGraph(), tool::createComponent)
          .handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, g.getTimeAxis().getXForIndex(3), g.getYForPrice(12)));
      // The newly drawn line is taken as the last figure on the main graph.
      GeneralShape line = (GeneralShape)g.getFigures().get(g.getFigures().size() - 1);
      // Recompute fills the shape's texts from its points before they are read.
      line.recompute();
      // The expected text comes from formatPrice, so the test does not depend on the graph's
      // number format.
      assertEquals(g.formatPrice(12), line.texts.get(0).text);
      return null;
    });
  }
}
