package app.chart.tools;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/**
 * The tools drawn from one point to another, by their code: 0 trend line, 1 regression line,
 * 2 regression channel, 3 standard deviation channel, 4 Fibonacci extension, 5 Fibonacci
 * retracement, 6 Fibonacci arcs, 7 Fibonacci circles, 8 Fibonacci fan, 9 arrow.
 */
public class LineTool extends PointsTool
{
  private final int code;

  public LineTool(CompositeGraph chart, int code)
  {
    super(chart, area -> create(code, area));
    this.code = code;
  }

  public int getCode() { return code; }

  static Figure create(int code, DrawableArea area)
  {
    switch (code) {
      case 1: return new general.AccountBroker(area);
      case 2: return new general.TickEvent(area);
      case 3: return new general.StdDevRegressionChannel(area);
      case 4: return new fibonacci.FibExtension(area);
      case 5: return new fibonacci.FibRetracement(area);
      case 6: return new fibonacci.FibArc(area);
      case 7: return new fibonacci.FibCircle(area);
      case 8: return new fibonacci.FibFan(area);
      case 9: return new commentary.StraightArrow(area);
      default: return new app.trendline.TrendLine(area);
    }
  }
}
