package tools;

import java.awt.geom.Point2D;

import app.chart.tools.TextEditor;
import edits.ComponentEdit;

import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * Typing on a selected text figure: an editor opens over the figure with the typed character, and
 * the change can be undone as one edit.
 */
public class TextEntry
{
  private final Graph graph;
  private final Figure figure;
  private final ComponentEdit edit;

  public TextEntry(Graph graph, Figure figure, ComponentEdit edit)
  {
    this.graph = graph;
    this.figure = figure;
    this.edit = edit;
  }

  /** Opens the editor at the point, starting with the text typed so far. */
  public void start(Point2D p, String text)
  {
    new TextEditor(graph, figure, null).show(p, text);
    if (edit != null && graph.getUndoSupport() != null) graph.getUndoSupport().addEdit(edit);
  }
}
