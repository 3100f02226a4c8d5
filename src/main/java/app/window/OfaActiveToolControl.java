package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses an order flow analysis tool that keeps following new bars.
 */
public class OfaActiveToolControl extends ToolControl
{
  public OfaActiveToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.OFA_DECISION_TOOL_ACTIVE, Tool.OFA_RANGE_TOOL_ACTIVE, Tool.OFA_SWING_TOOL_ACTIVE, Tool.OFA_VPA_TOOL_ACTIVE);
  }
}
