package com.melsanex.platform.ui.draw;

import java.util.function.Predicate;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Whether a toggle action shows as selected: a condition on the chart's first selected figure, or
 * that figure's boolean attribute, judged again whenever the chart or its selection changes. The
 * action may also set it after it changed the figures.
 */
public class ToggleState<T extends CompositeGraph> extends SimpleBooleanProperty
{
  private final ObservableValue<T> graph;
  private final Predicate<Figure> condition;
  private final ChangeListener selectionListener = (o, a, b) -> update();

  public ToggleState(ObservableValue<T> graph, Predicate<Figure> condition)
  {
    this.graph = graph;
    this.condition = condition;
    graph.addListener((o, old, g) -> {
      if (old != null) old.selectedFigureProperty().removeListener(selectionListener);
      if (g != null) g.selectedFigureProperty().addListener(selectionListener);
      update();
    });
    if (graph.getValue() != null) graph.getValue().selectedFigureProperty().addListener(selectionListener);
    update();
  }

  public ToggleState(ObservableValue<T> graph, String attribute)
  {
    this(graph, f -> f.getAttributes() != null && f.getAttributes().getBoolean(attribute));
  }

  public void update()
  {
    Figure f = ActionEnabler.firstSelected(graph.getValue());
    try {
      set(f != null && condition.test(f));
    }
    catch (RuntimeException e) {
      set(false);
    }
  }
}
