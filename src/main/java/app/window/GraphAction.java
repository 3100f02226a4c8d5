package app.window;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** What a chart action does to the current graph. */
public interface GraphAction
{
  void exec(CompositeGraph graph);
}
