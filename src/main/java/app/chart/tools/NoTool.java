package app.chart.tools;

import javafx.event.Event;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;

/** The tool of a chart that takes no mouse input (a chart shown only to look at). */
public class NoTool extends Tool
{
  public NoTool(CompositeGraph chart)
  {
    super(chart);
  }

  @Override
  public void handle(DrawableArea area, Event e) {}
}
