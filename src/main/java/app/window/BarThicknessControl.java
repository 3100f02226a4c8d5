package app.window;

import javafx.scene.control.ComboBox;

/**
 * Chooses the thickness of a chart's bars, in pixels.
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
}
