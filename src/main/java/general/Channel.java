package general;

import app.config.ChannelSettings;
import app.trendline.ChannelComponent;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** A channel: a trend line with a parallel through a third point. */
public class Channel extends ChannelComponent
{
  public Channel(DrawableArea area) { super(area); }
  public Channel(ChannelSettings settings, Graph graph) { super(settings, graph); }
}
