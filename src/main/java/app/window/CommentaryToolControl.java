/*
 * Passes six commentary tools to ToolControl along with the given tool property: one note, three
 * callouts (box, balloon and line) and two annotations (plain and curly).
 */
package app.window;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;

/**
 * Chooses a commentary tool: notes, callouts and annotations.
 */
public class CommentaryToolControl extends ToolControl
{
  public CommentaryToolControl(ObjectProperty toolProperty)
  {
    super(toolProperty, Tool.NOTE_TOOL, Tool.BOX_CALLOUT_TOOL, Tool.BALLOON_CALLOUT_TOOL, Tool.LINE_CALLOUT_TOOL, Tool.ANNOTATION_TOOL, Tool.CURLY_ANNOTATION_TOOL);
  }
}
