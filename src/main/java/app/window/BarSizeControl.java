package app.window;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.sdk.common.BarSize;

import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * The tool bar chooser of the current chart's bar size, offering the bar sizes the user keeps. It
 * is disabled while the window shows no chart.
 */
public class BarSizeControl extends ComboBox<BarSize> implements Destroyable
{
  private final ObjectProperty<BarSize> barSize;

  public BarSizeControl(ObjectProperty<BarSize> barSize, ObjectProperty graphProperty)
  {
    this.barSize = barSize;
    getStyleClass().add("bar-size-control");
    getItems().setAll(AppSettings.getActiveBarSizes());
    setValue(barSize.get());
    valueProperty().bindBidirectional(barSize);
    disableProperty().bind(graphProperty.isNull());
  }

  @Override
  public void destroy()
  {
    valueProperty().unbindBidirectional(barSize);
    disableProperty().unbind();
  }
}
