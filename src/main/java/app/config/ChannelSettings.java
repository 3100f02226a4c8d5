package app.config;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.Anchor;

/** The settings of a channel: the ends of its top and bottom lines and its ratio levels. */
public class ChannelSettings extends RatioSettings
{
  public ChannelSettings() {}

  public ChannelSettings(Anchor topLeft, Anchor topRight, Anchor bottomLeft, Anchor bottomRight)
  {
    setCoordinate(Coordinate.TOP_LEFT, topLeft);
    setCoordinate(Coordinate.TOP_RIGHT, topRight);
    setCoordinate(Coordinate.BOTTOM_LEFT, bottomLeft);
    setCoordinate(Coordinate.BOTTOM_RIGHT, bottomRight);
  }
}
