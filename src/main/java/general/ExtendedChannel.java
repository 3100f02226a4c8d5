package general;

import app.config.ChannelSettings;
import app.trendline.ChannelComponent;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** A channel whose lines run on to the right edge of the chart. */
public class ExtendedChannel extends ChannelComponent
{
  public ExtendedChannel(DrawableArea area)
  {
    super(area);
    if (getSettings() != null) getSettings().setExtend(true);
  }

  public ExtendedChannel(ChannelSettings settings, Graph graph) { super(settings, graph); }
}
