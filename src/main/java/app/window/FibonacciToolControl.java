/*
 * Gives the shared tool bar chooser its Fibonacci set: the constructor only hands the window's
 * tool property and eight Fibonacci tools to ToolControl.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses a Fibonacci tool.
 */
public class FibonacciToolControl extends ToolControl
{
  public FibonacciToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.FIB_RETRACE_TOOL, Tool.FIB_EXT_TOOL, Tool.FIB_RATIO_TOOL, Tool.FIB_EXP_TOOL, Tool.FIB_FAN_TOOL, Tool.FIB_ARC_TOOL, Tool.FIB_CIRCLE_TOOL, Tool.FIB_TIME_TOOL);
  }
}
