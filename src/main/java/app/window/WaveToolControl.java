/*
 * Offers seven wave tools through ToolControl, which keeps only the allowed ones and ties the
 * choice to the property when one is given.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses an Elliott wave tool.
 */
public class WaveToolControl extends ToolControl
{
  public WaveToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.IMPULSE_TOOL, Tool.LEADING_DIAGONAL_TOOL, Tool.ENDING_DIAGONAL_TOOL, Tool.CORRECTION_TOOL, Tool.TRIANGLE_TOOL, Tool.COMBINATION_TOOL, Tool.AUTO_WAVE_TOOL);
  }
}
