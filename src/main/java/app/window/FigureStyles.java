package app.window;

import app.config.ComponentSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;

/**
 * Applies a style change from a tool bar control to the drawings selected on the current graph.
 */
final class FigureStyles
{
  private FigureStyles() {}

  /** Changes the settings of every selected drawing, then redraws the graph. */
  static void apply(ObjectProperty<CompositeGraph> graphProperty, Consumer<ComponentSettings> change)
  {
    CompositeGraph graph = graphProperty.get();
    if (graph == null) return;
    for (Object f : graph.getSelectedFigures()) {
      if (f instanceof DrawComponent) ((DrawComponent)f).applyChange(() -> change.accept(((DrawComponent)f).getAttributes()));
    }
    graph.redraw();
  }
}
