package shapes;

import java.util.function.Function;

import app.chart.tools.PointsTool;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/** Places a text callout: the first click is what it points at, the second where its text goes. */
public class CalloutTool extends PointsTool
{
  public CalloutTool(CompositeGraph chart, Enums.Cursor cursor, Function<DrawableArea, Figure> factory)
  {
    super(chart, cursor, factory);
  }
}
