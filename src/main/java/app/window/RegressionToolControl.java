/*
 * Sets up ToolControl with three regression tools, passing the given tool property unchanged to
 * its constructor.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses a regression tool.
 */
public class RegressionToolControl extends ToolControl
{
  public RegressionToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.REGRESSION_TOOL, Tool.REG_CHANNEL_TOOL, Tool.REG_CHANNEL_STD_TOOL);
  }
}
