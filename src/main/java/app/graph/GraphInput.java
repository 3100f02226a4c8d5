package app.graph;

import com.melsanex.platform.ui.draw.Graph;

/**
 * A study input that reads a value the chart shows (another study's output or a quote field),
 * by the key of the value on the graph.
 */
public class GraphInput
{
  private final String key;

  public GraphInput(String key) { this.key = key; }

  public String getKey() { return key; }

  /** Whether the graph has the value, so a study can read it there. */
  public boolean isValidFor(Graph graph) { return graph != null && key != null && graph.getValueSource(key) != null; }

  @Override
  public String toString() { return key; }
}
