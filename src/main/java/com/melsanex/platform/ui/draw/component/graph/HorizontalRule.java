package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;

/** A horizontal rule: the crosshair's price line or a marker line placed on a graph. */
public class HorizontalRule extends RuleBase
{
  public HorizontalRule(String key, Color color, int width, float[] dash)
  {
    super(key, color, width, dash);
  }
}
