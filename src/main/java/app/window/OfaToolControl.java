/*
 * Sets up ToolControl with six order flow tools; the constructor forwards the tool property, with
 * OFA_BUY_TOOL and OFA_SELL_TOOL first.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses an order flow analysis tool.
 */
public class OfaToolControl extends ToolControl
{
  public OfaToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.OFA_BUY_TOOL, Tool.OFA_SELL_TOOL, Tool.OFA_DECISION_TOOL, Tool.OFA_RANGE_TOOL, Tool.OFA_SWING_TOOL, Tool.OFA_VPA_TOOL);
  }
}
