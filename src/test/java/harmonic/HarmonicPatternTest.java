package harmonic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.Chart;
import app.chart.ChartFx;
import app.pattern.PatternSettings;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.shape.PatternShape;

import patterns.AutoAbcdTool;
import patterns.AutoGartleyTool;

import org.junit.jupiter.api.Test;

/** The scanner finds a harmonic pattern in the swings of the bars only where its ratios hold. */
class HarmonicPatternTest
{
  /** Bars (high = low) moving in straight lines between the prices, four bars a leg, then one more bar. */
  static PatternSettings path(double... turns)
  {
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> bars = new ArrayList<>();
    for (int k = 0; k + 1 < turns.length; k++)
      for (int i = 0; i < 4; i++) bars.add(bar(daily, bars.size(), turns[k] + (turns[k + 1] - turns[k]) * i / 4));
    bars.add(bar(daily, bars.size(), turns[turns.length - 1]));
    bars.add(bar(daily, bars.size(), turns[turns.length - 1] + 0.5));
    return new PatternSettings(null, bars, 0, BarData.PRICE, BarType.CANDLESTICK);
  }

  static Bar bar(BarSize size, int i, double price)
  {
    float p = (float)price;
    return new TimedBar(size, 1704153600000L + i * size.getSizeMillis(), p, p, p, p, 100, 0, 0, 0);
  }

  static List<PatternBase> complete(PatternSettings ps)
  {
    List<PatternBase> l = new ArrayList<>();
    for (PatternBase p : PatternScanner.scan(ps, GartleyPattern.GARTLEY, 20)) if (p.isComplete()) l.add(p);
    return l;
  }

  @Test
  void gartleyIsFoundWhereItsRatiosHold()
  {
    // XA 100 to 110; B retraces 0.618 of it; C 0.51 of AB; D at the 0.786 retrace of XA, 1.53 times BC
    List<PatternBase> found = complete(path(100, 110, 103.82, 107, 102.14));
    assertEquals(1, found.size());
    HarmonicPattern g = (HarmonicPattern)found.get(0);
    assertTrue(g.isBullish());
    assertEquals(0, g.getXPoint().getIndex());
    assertEquals(16, g.getDPoint().getIndex());
    assertEquals(102.14f, g.getDPoint().getPrice());
  }

  @Test
  void gartleyWhoseDBreaksXIsNot()
  {
    // D below X: CD is 2.8 times BC
    assertTrue(complete(path(100, 110, 103.82, 107, 98)).isEmpty());
    // B retracing only 0.382 of XA is a bat's, not a Gartley's
    assertTrue(complete(path(100, 110, 106.18, 108.5, 102.14)).isEmpty());
  }

  @Test
  void autoAbcdDrawsOnlyAnAbEqualsCd() throws Exception
  {
    ChartFx.start();
    // A Gartley: its last four swings are an AB=CD that completes with a buy (BC 0.64 of AB, CD 0.9 of it); XABC's CD is 0.4 of its AB
    double[] turns = { 99.5, 130.5, 110.96, 123.42, 105.92 };
    List<Double> closes = new ArrayList<>();
    for (int k = 0; k + 1 < turns.length; k++)
      for (int i = 0; i < 4; i++) closes.add(turns[k] + (turns[k + 1] - turns[k]) * i / 4);
    closes.add(105.92);
    closes.add(106.42);
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("AUTOABCD", daily, closes.stream().mapToDouble(d -> d).toArray()), daily).getChart();
    PatternShape abcd = ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      AutoAbcdTool tool = new AutoAbcdTool(chart.getGraph());
      for (EventType<MouseEvent> t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
        tool.handle(g, ChartFx.mouse(t, MouseButton.PRIMARY, 100, 100));
      return (PatternShape)g.getFigures().get(g.getFigures().size() - 1);
    });
    assertEquals(false, abcd.isBear());
    // CD over AB: BC over AB times CD over BC
    assertEquals(0.9, abcd.legRatio(2) * abcd.legRatio(3), 0.05);
  }

  /** Auto Gartley on bars whose last swings are an XABC, D still to come: the pattern it draws has no point at 0, only points found or projected. */
  @Test
  void autoGartleyDrawsNoPointAtZero() throws Exception
  {
    ChartFx.start();
    // X 20, A 32, B 26 (AB 0.5 of XA), C 29.71 (BC 0.62 of AB)
    double[] turns = { 20, 32, 26, 29.71 };
    List<Double> closes = new ArrayList<>();
    for (int k = 0; k + 1 < turns.length; k++)
      for (int i = 0; i < 4; i++) closes.add(turns[k] + (turns[k + 1] - turns[k]) * i / 4);
    closes.add(29.71);
    closes.add(29.51);
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("AUTOGART", daily, closes.stream().mapToDouble(d -> d).toArray()), daily).getChart();
    List<Double> drawn = ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      AutoGartleyTool tool = new AutoGartleyTool(chart.getGraph());
      for (EventType<MouseEvent> t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
        tool.handle(g, ChartFx.mouse(t, MouseButton.PRIMARY, 100, 100));
      PatternShape p = (PatternShape)g.getFigures().get(g.getFigures().size() - 1);
      List<Double> l = new ArrayList<>();
      for (Coordinate c : List.of(Coordinate.START, Coordinate.END, Coordinate.CENTER, Coordinate.THREE, Coordinate.FOUR).subList(0, p.getPointCount()))
        l.add(p.getSettings().getCoordinate(c).getPrice());
      return l;
    });
    assertEquals(5, drawn.size());
    for (double price : drawn) assertTrue(Math.abs(price) > 0.5, "a point at " + price + ": " + drawn);
  }

  @Test
  void harmonicIsAddedToAChartAndDrawsThePatternItFinds() throws Exception
  {
    ChartFx.start();
    // 40 quiet bars (the study looks at 50 bars at least), then a Gartley
    List<Double> closes = new ArrayList<>();
    for (int i = 0; i < 40; i++) closes.add(100 + (i % 2) * 0.1);
    double[] turns = { 100, 110, 103.82, 107, 102.14 };
    for (int k = 0; k + 1 < turns.length; k++)
      for (int i = 0; i < 4; i++) closes.add(turns[k] + (turns[k + 1] - turns[k]) * i / 4);
    closes.add(102.14);
    closes.add(102.64);
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("HARM", daily, closes.stream().mapToDouble(d -> d).toArray()), daily).getChart();
    // Study > Harmonic: an overlay of the price graph
    StudyWrapper sw = ChartFx.fx(() -> {
      GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "HARMONIC"), chart.getGraph().getMainGraph(), false);
      for (Object o : chart.getGraph().getMainGraph().getBarFigures()) if (o instanceof StudyWrapper) return (StudyWrapper)o;
      return null;
    });
    ChartFx.waitFor(() -> !sw.getStudy().getFigures().isEmpty());
  }
}
