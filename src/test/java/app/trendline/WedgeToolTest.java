package app.trendline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.Chart;
import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.chart.tools.PointsTool;
import app.license.License;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.BuiltInComponentData;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The wedge tools of the drawing tool registry draw wedges of their kind, for a licensed user. */
class WedgeToolTest
{
  @AfterEach
  void noLicence()
  {
    License.setCurrent(null);
    AppSettings.setWedgeAngle(true);
  }

  static Wedge draw(Chart chart, String toolId) throws Exception
  {
    BuiltInComponentData tool = (BuiltInComponentData)ComponentRegistry.getComponent(toolId);
    return ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      int before = g.getFigures().size();
      double x = g.getTimeAxis().getXForIndex(3), y = g.getYForPrice(12);
      new PointsTool(chart.getGraph(), a -> tool.createComponent(a))
          .handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      Figure f = (Figure)g.getFigures().get(g.getFigures().size() - 1);
      assertEquals(before + 1, g.getFigures().size());
      return (Wedge)f;
    });
  }

  @Test
  void eachWedgeToolDrawsAWedgeOfItsTypeAndExtension() throws Exception
  {
    ChartFx.start();
    ComponentRegistry.initialize();
    RatioPreset.initDefaults();
    // Behind the licence gate the wedge tools are not offered
    assertFalse(ComponentRegistry.getComponent("angle_wedge").isAvailable());
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    assertTrue(ComponentRegistry.getComponent("angle_wedge").isAvailable());

    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("WEDGE", daily, 10, 11, 12, 13, 14, 15, 16), daily).getChart();
    Object[][] tools = { { "angle_wedge", WedgeType.ANGLE, false }, { "square_wedge", WedgeType.SQUARE, false },
        { "free_wedge", WedgeType.FREE_FORM, false }, { "angle_wedge_ext", WedgeType.ANGLE, true },
        { "square_wedge_ext", WedgeType.SQUARE, true }, { "free_wedge_ext", WedgeType.FREE_FORM, true } };
    for (Object[] t : tools) {
      Wedge w = draw(chart, (String)t[0]);
      assertEquals(t[1], w.getWedgeData().getWedgeType(), (String)t[0]);
      assertEquals(t[2], w.getWedgeData().isExtended(), (String)t[0]);
      assertTrue(w.getWedgeData().isAngleLines());
    }
    // A new wedge draws its extra lines by the chart settings' wedge line method
    AppSettings.setWedgeAngle(false);
    assertFalse(draw(chart, "free_wedge").getWedgeData().isAngleLines());
  }

  @Test
  void aWedgeChosenInTheChartWindowsComponentPanelIsDrawn() throws Exception
  {
    ChartFx.start();
    RatioPreset.initDefaults();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    // The stencils of the licence, as the start makes them once the licence is validated
    ComponentRegistry.initialize();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("PANEL", daily, 10, 11, 12, 13, 14, 15, 16), daily);
    // View > components: the panel pinned at the window's left, its angle wedge chosen
    ChartFx.fx(() -> { frame.componentPanelProperty().set(true); return null; });
    ChartFx.waitFor(() -> frame.getScene().getRoot().lookup(".left-panel") != null);
    String name = ComponentRegistry.getComponent("angle_wedge").getDisplayName();
    ChartFx.fx(() -> {
      for (Node n : frame.getScene().getRoot().lookup(".left-panel").lookupAll(".button"))
        if (name.equals(((Button)n).getText())) { ((Button)n).fire(); break; }
      return null;
    });
    Chart chart = frame.getChart();
    Wedge w = ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      double x = g.getTimeAxis().getXForIndex(3), y = g.getYForPrice(12);
      chart.getGraph().getDrawingManager().handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      Wedge d = (Wedge)g.getFigures().get(g.getFigures().size() - 1);
      // It has no points to click: it is placed with its first point, the origin, at the click
      d.recompute();
      java.awt.geom.Point2D origin = ((ResizePoint)d.getResizePoints().get(0)).getPoint();
      assertEquals(x, origin.getX(), 1);
      assertEquals(y, origin.getY(), 1);
      // Unselected, its lines are drawn too (near the end of its first side), not its labels only
      d.setSelected(false);
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1000, 1000, java.awt.image.BufferedImage.TYPE_INT_ARGB);
      d.paint(img.createGraphics());
      java.awt.geom.Point2D o = ((ResizePoint)d.getResizePoints().get(0)).getPoint(), e = ((ResizePoint)d.getResizePoints().get(1)).getPoint();
      int px = (int)(o.getX() + 0.9 * (e.getX() - o.getX())), py = (int)(o.getY() + 0.9 * (e.getY() - o.getY())), drawn = 0;
      for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) if (img.getRGB(px + i, py + j) != 0) drawn++;
      assertTrue(drawn > 0);
      return d;
    });
    assertEquals(WedgeType.ANGLE, w.getWedgeData().getWedgeType());
  }

  /** The component panel's time range and price range, picked in a chart window: its tool box names the tool, a click draws each from the clicked bar and price. */
  @Test
  void theTimeAndPriceRangesPickedAreNamedAndDrawnAtTheClick() throws Exception
  {
    ChartFx.start();
    RatioPreset.initDefaults();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    // A new user's settings, as the start loads them (the tool box among them), and the stencils
    AppSettings.load();
    ComponentRegistry.initialize();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("RANGES", daily, 10, 11, 12, 13, 14, 15, 16), daily);
    Chart chart = frame.getChart();
    // Wide enough for the tool box on the top tool bar
    ChartFx.fx(() -> { frame.setWidth(2500); return null; });
    for (String id : new String[] { "time_range", "src_price_range" }) {
      BuiltInComponentData tool = (BuiltInComponentData)ComponentRegistry.getComponent(id);
      ChartFx.fx(() -> { frame.getChartPanel().setTool(new app.chart.tools.ToolFactory.ComponentTool(tool)); return null; });
      ChartFx.waitFor(() -> frame.getScene().getRoot().lookupAll(".combo-box").stream().anyMatch(n -> n.getClass() == app.window.ToolControl.class
          && tool.getDisplayName().equals(((app.window.ToolControl)n).getButtonCell().getText())));
      app.config.ComponentSettings s = ChartFx.fx(() -> {
        Graph g = chart.getGraph().getMainGraph();
        chart.getGraph().getDrawingManager().handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, g.getTimeAxis().getXForIndex(3), g.getYForPrice(12)));
        return ((Figure)g.getFigures().get(g.getFigures().size() - 1)).getAttributes();
      });
      com.melsanex.platform.ui.draw.Anchor first = s.getCoordinate(id.equals("time_range") ? Coordinate.SRC_START : Coordinate.SRC_TOP);
      assertEquals(ChartFx.START + 3 * 86400000L, first.getTime(), id);
      assertEquals(12, first.getPrice(), 0.2, id);
    }
  }

  /** The chart points (time and price) of the wedges on a chart, in the order drawn. */
  static java.util.List<Object[]> points(Chart chart) throws Exception
  {
    return ChartFx.fx(() -> {
      java.util.List<Object[]> l = new java.util.ArrayList<>();
      for (Object o : chart.getGraph().getMainGraph().getFigures())
        if (o instanceof Wedge) for (Coordinate c : new Coordinate[] { Coordinate.ORIGIN, Coordinate.END_POINT1, Coordinate.END_POINT2 }) {
          com.melsanex.platform.ui.draw.Anchor a = ((Wedge)o).getWedgeData().getCoordinate(c);
          l.add(new Object[] { ((Wedge)o).getWedgeData().getWedgeType() + " " + c, a.getTime(), a.getPrice() });
        }
      return l;
    });
  }

  /** JavaFX, the drawing components and ratio presets, and a licence of the CHARTS edition, as the wedge tools need. */
  static void chartsEdition() throws Exception
  {
    ChartFx.start();
    ComponentRegistry.initialize();
    RatioPreset.initDefaults();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
  }

  /** An angle, a square and a free wedge saved with the analysis come back on their points when the chart is opened again. */
  @Test
  void eachWedgeKindIsRestoredAsDrawn() throws Exception
  {
    chartsEdition();
    BarSize daily = BarSize.getBarSize(1440);
    com.melsanex.platform.databean.MWInstrument instr = ChartFx.store("WEDGEKEPT", daily, 10, 11, 12, 13, 14, 15, 16, 15, 14, 13, 12);
    ChartFrame frame = ChartFx.open(instr, daily);
    for (String id : new String[] { "angle_wedge", "square_wedge", "free_wedge" }) draw(frame.getChart(), id);
    java.util.List<Object[]> drawn = points(frame.getChart());
    ChartFx.fx(() -> { frame.getChart().getGraph().getAnalysis().save(frame.getChart().getGraph()); return null; });
    ChartFx.close(frame);
    app.config.AnalysisCache.clearCache(instr);
    java.util.List<Object[]> restored = points(ChartFx.open(instr, daily).getChart());
    assertEquals(9, restored.size());
    for (int i = 0; i < drawn.size(); i++) {
      assertEquals(drawn.get(i)[1], restored.get(i)[1], (String)drawn.get(i)[0]);
      assertEquals((double)drawn.get(i)[2], (double)restored.get(i)[2], 1e-9, (String)drawn.get(i)[0]);
    }
  }

  /** A ratio set on a drawn wedge is drawn as one more level of it. */
  @Test
  void aRatioSetOnAWedgeIsAddedToItsLevels() throws Exception
  {
    chartsEdition();
    BarSize daily = BarSize.getBarSize(1440);
    Wedge w = draw(ChartFx.open(ChartFx.store("WEDGERATIO", daily, 10, 11, 12, 13, 14, 15, 16), daily).getChart(), "angle_wedge");
    assertTrue(ChartFx.fx(() -> {
      com.melsanex.platform.ui.draw.DrawActions.setRatio(w, 0.33);
      return w.getLevels().stream().anyMatch(l -> l.ratio == 0.33);
    }));
  }
}
