package shapes;

import java.util.function.Function;

import app.chart.tools.PointsTool;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/** Puts a marker where the user clicks; the cursor shows the marker's shape. */
public class MarkerTool extends PointsTool
{
  public MarkerTool(CompositeGraph chart, Enums.Cursor cursor, Function<DrawableArea, Figure> factory)
  {
    super(chart, cursor, factory);
  }
}
