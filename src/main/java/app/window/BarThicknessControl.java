package app.window;

import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * Chooses a line thickness in pixels: the thickness of a chart's bars, or, on a tool bar, of the
 * lines of the selected drawings.
 */
public class BarThicknessControl extends ComboBox<Integer>
{
  /** The thicknesses offered. */
  static final int MAX = 10;

  public BarThicknessControl(int value)
  {
    for (int i = 1; i <= MAX; i++) getItems().add(i);
    setValue(Math.max(1, Math.min(MAX, value)));
  }

  /** Sets the line width of the drawings selected on the current graph. */
  public BarThicknessControl(ObjectProperty<CompositeGraph> graphProperty)
  {
    this(1);
    disableProperty().bind(graphProperty.isNull());
    setOnAction(e -> { if (getValue() != null) FigureStyles.apply(graphProperty, s -> s.getLineStyle().setWidth(getValue())); });
  }
}
