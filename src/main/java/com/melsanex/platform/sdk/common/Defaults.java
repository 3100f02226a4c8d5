package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/** The chart's colors and font, which studies take as the defaults of their settings. */
public interface Defaults
{
  Font getFont();
  Color getTextColor();
  Color getLineColor();
  Color getBarUpColor();
  Color getBarDownColor();
  Color getBarNeutralColor();
  Color getTopFillColor();
  Color getBottomFillColor();
  Color getRed();
  Color getGreen();
  Color getBlue();
  Color getYellow();
  Color getOrange();
  Color getPurple();
  Color getGrey();
  Color getRedLine();
  Color getGreenLine();
  Color getBlueLine();
  Color getYellowLine();
}
