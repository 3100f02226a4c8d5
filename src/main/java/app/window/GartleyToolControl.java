/*
 * Sets up ToolControl with twelve harmonic pattern tools; the constructor forwards the given tool
 * property, listing AUTO_GARTLEY_TOOL and AUTO_ABCD_TOOL first.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses a harmonic (Gartley) pattern tool.
 */
public class GartleyToolControl extends ToolControl
{
  public GartleyToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.AUTO_GARTLEY_TOOL, Tool.AUTO_ABCD_TOOL, Tool.GARTLEY_TOOL, Tool.BAT_TOOL, Tool.ALT_BAT_TOOL, Tool.BUTTERFLY_TOOL, Tool.CRAB_TOOL, Tool.DEEP_CRAB_TOOL, Tool.ABCD_TOOL, Tool.ALT_ABCD_TOOL, Tool.THREE_DRIVES_TOOL, Tool.FIVE_0_TOOL);
  }
}
