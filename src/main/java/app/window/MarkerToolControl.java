/*
 * Sets up ToolControl with the marker tools: the constructor just forwards the given tool property
 * and nine tools, from TRIANGLE_UP_MARKER_TOOL to PRICE_MARKER_TOOL.
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses a marker tool.
 */
public class MarkerToolControl extends ToolControl
{
  public MarkerToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.TRIANGLE_UP_MARKER_TOOL, Tool.TRIANGLE_DOWN_MARKER_TOOL, Tool.ARROW_UP_MARKER_TOOL, Tool.ARROW_DOWN_MARKER_TOOL, Tool.CIRCLE_MARKER_TOOL, Tool.SQUARE_MARKER_TOOL, Tool.DIAMOND_MARKER_TOOL, Tool.OCTOGON_MARKER_TOOL, Tool.PRICE_MARKER_TOOL);
  }
}
