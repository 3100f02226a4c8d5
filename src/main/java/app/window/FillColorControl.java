package app.window;

import com.melsanex.platform.ui.draw.CompositeGraph;

import app.ui.fonts.UIUtil;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ColorPicker;

/**
 * The tool bar colour picker that fills the selected drawings with the chosen colour. It offers the recently used colours, and is disabled while the window
 * shows no chart.
 */
public class FillColorControl extends ColorPicker
{
  public FillColorControl(ObjectProperty<CompositeGraph> graphProperty)
  {
    getCustomColors().setAll(RecentColors.getColors());
    disableProperty().bind(graphProperty.isNull());
    setOnAction(e -> {
      RecentColors.add(getValue());
      FigureStyles.apply(graphProperty, s -> s.setFillColor(UIUtil.toAwtColor(getValue())));
    });
  }
}
