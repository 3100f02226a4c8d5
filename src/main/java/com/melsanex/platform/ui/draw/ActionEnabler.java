package com.melsanex.platform.ui.draw;

import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Whether an action is enabled, judged on the current chart again whenever the chart or its
 * selected figure changes. The judge is a condition on the chart, on its first selected figure, or
 * the presence of a figure attribute on that figure.
 */
public class ActionEnabler<T extends CompositeGraph> extends SimpleBooleanProperty
{
  private final ObservableValue<T> graph;
  private final Predicate<T> condition;
  private final ChangeListener selectionListener = (o, a, b) -> update();

  public ActionEnabler(ObservableValue<T> graph, GraphCondition condition)
  {
    this(graph, (Predicate<T>)g -> g != null && condition.test(g));
  }

  public ActionEnabler(ObservableValue<T> graph, FigureCondition condition)
  {
    this(graph, (Predicate<T>)g -> g != null && condition.test(g, firstSelected(g)));
  }

  /** Enabled when the first selected figure has the attribute */
  public ActionEnabler(ObservableValue<T> graph, String attribute)
  {
    this(graph, (Predicate<T>)g -> {
      Figure f = firstSelected(g);
      return f != null && f.getAttributes() != null && f.getAttributes().isKnown(attribute);
    });
  }

  private ActionEnabler(ObservableValue<T> graph, Predicate<T> condition)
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

  /** Judges the condition again */
  public void update()
  {
    try {
      set(condition.test(graph.getValue()));
    }
    catch (RuntimeException e) {
      set(false);
    }
  }

  static Figure firstSelected(CompositeGraph g)
  {
    List<Figure> l = g == null ? null : g.getSelectedFigures();
    return l == null || l.isEmpty() ? null : l.get(0);
  }
}
