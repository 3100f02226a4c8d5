package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart2.PriceGraph;
import app.license.License;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.component.graph.ChartLabel;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A chart label counts down the ticks left in a bar of a tick chart, as replay plays them. */
class CountdownLabelTest
{
  @AfterEach
  void noLicence() { License.setCurrent(null); }

  @Test
  void theCountdownLabelShowsTheTicksLeftInTheBar() throws Exception
  {
    ChartFx.start();
    BarSize ticks10 = BarSize.getBarSize(BarSizeType.TICK, 10);
    MWInstrument instr = ChartFx.store("CNTDN", BarSize.getBarSize(1), 10, 11, 12, 13, 14, 15);
    // 60 ticks, one each 6 s: six 10-tick bars, one a minute
    List<com.melsanex.platform.databean.Tick2> ticks = new java.util.ArrayList<>();
    for (int i = 0; i < 60; i++) ticks.add(TickFactory.create(10f + i / 10, 1, ChartFx.START + i * 6000L));
    ServiceHome.storeTicks(instr, ticks);
    // Behind the licence gate no tick bars are offered
    assertFalse(List.of(AppSettings.getBarSizeTypes(instr)).contains(BarSizeType.TICK));
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS_PLUS);
    License.setCurrent(lic);
    assertTrue(List.of(AppSettings.getBarSizeTypes(instr)).contains(BarSizeType.TICK));
    ChartFrame frame = ChartFx.open(instr, ticks10);
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> sp.getLoadedBars() == 6);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 3 * 60000L); replay.pressPower(); return null; });
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);
    PriceGraph g = (PriceGraph)frame.getChart().getGraph().getMainGraph();
    ChartLabel label = ChartFx.fx(() -> {
      g.getSettings().setChartLabels(List.of(new app.config.ChartLabelDefinition(Enums.ChartLabel.BAR_COUNT_DOWN)));
      g.rebuildIndicators();
      g.updateVisibleFigures();
      for (Object f : g.getAllFigures()) if (f instanceof ChartLabel) return (ChartLabel)f;
      return null;
    });
    for (int n = 1; n <= 3; n++) {
      ChartFx.playTick(replay, sp);
      String text = ChartFx.fx(() -> label.buildText());
      assertEquals(String.valueOf(10 - n), text.substring(text.lastIndexOf(' ') + 1));
    }
  }

  /** A label of the kind on the chart's main graph, as the chart's label settings add it. */
  /** The price graph of a new daily chart of the closes, once it shows their bars. */
  static PriceGraph dailyChart(String symbol, double... closes) throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    PriceGraph g = (PriceGraph)ChartFx.open(ChartFx.store(symbol, daily, closes), daily).getChart().getGraph().getMainGraph();
    ChartFx.waitFor(() -> g.getBarModels().size() == closes.length);
    return g;
  }

  static ChartLabel label(PriceGraph g, Enums.ChartLabel kind) throws Exception
  {
    return ChartFx.fx(() -> {
      g.getSettings().setChartLabels(List.of(new app.config.ChartLabelDefinition(kind)));
      g.rebuildIndicators();
      g.updateVisibleFigures();
      for (Object f : g.getAllFigures()) if (f instanceof ChartLabel) return (ChartLabel)f;
      return null;
    });
  }

  /** The ATR label averages the true range of the chart's bars (each 3 here: high one above, low one below). */
  @Test
  void theAtrLabelShowsTheAverageTrueRange() throws Exception
  {
    PriceGraph g = dailyChart("ATRLBL", 10, 11, 12, 13);
    ChartLabel label = label(g, Enums.ChartLabel.ATR);
    String text = ChartFx.fx(() -> label.buildText());
    assertEquals(3.0, Double.parseDouble(text.substring(text.lastIndexOf(' ') + 1)), 1e-9, text);
  }

  /** A close-difference label after a higher close is drawn in the gain colour, not the loss colour. */
  @Test
  void aRisingCloseDifferenceShowsAsAGain() throws Exception
  {
    PriceGraph g = dailyChart("CLSDIFF", 10, 11, 12);
    ChartLabel label = label(g, Enums.ChartLabel.LAST_BAR_CLOSE_DIFF);
    java.awt.image.BufferedImage img = ChartFx.fx(() -> {
      label.refresh();
      java.awt.Rectangle r = label.getBounds();
      java.awt.image.BufferedImage i = new java.awt.image.BufferedImage(r.x + r.width + 2, r.y + r.height + 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g2 = i.createGraphics();
      label.paint(g2);
      g2.dispose();
      return i;
    });
    java.awt.Color gain = AppSettings.isGreenPositive() ? g.getTheme().GREEN_LINE : g.getTheme().BLUE_LINE;
    int gains = 0, losses = 0;
    for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) {
      int rgb = img.getRGB(x, y) & 0xffffff;
      if (rgb == (gain.getRGB() & 0xffffff)) gains++;
      if (rgb == (g.getTheme().RED_LINE.getRGB() & 0xffffff)) losses++;
    }
    assertTrue(gains > 0 && losses == 0, gains + " gain and " + losses + " loss pixels");
  }

  /** Two labels at the top left of a chart stand side by side, the second after the first's text. */
  @Test
  void twoTopLeftLabelsDoNotOverlap() throws Exception
  {
    PriceGraph g = dailyChart("TWOLBL", 10, 11, 12, 13);
    double[] x = ChartFx.fx(() -> {
      g.getSettings().setChartLabels(List.of(new app.config.ChartLabelDefinition(Enums.ChartLabel.ATR), new app.config.ChartLabelDefinition(Enums.ChartLabel.LAST_BAR_CLOSE)));
      g.rebuildIndicators();
      g.updateVisibleFigures();
      List<ChartLabel> l = new java.util.ArrayList<>();
      for (Object f : g.getAllFigures()) if (f instanceof ChartLabel) l.add((ChartLabel)f);
      return new double[] { l.get(0).getOffset().getX(), l.get(1).getOffset().getX() };
    });
    assertTrue(Math.abs(x[1] - x[0]) > 10, x[0] + " and " + x[1]);
  }

  /** A date and time label stays where the chart put it as its time goes on each second. */
  @Test
  void theDateTimeLabelStaysInPlaceAsItTicks() throws Exception
  {
    PriceGraph g = dailyChart("TIMELBL", 10, 11, 12);
    ChartLabel label = label(g, Enums.ChartLabel.DATE_TIME);
    double x = ChartFx.fx(() -> label.getOffset().getX());
    // The label is redrawn each second with the new time
    Thread.sleep(2500);
    assertEquals(x, ChartFx.fx(() -> label.getOffset().getX()));
  }
}
