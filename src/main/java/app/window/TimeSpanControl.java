package app.window;

import com.melsanex.platform.common.Enums.TimeSpan;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * The tool bar menu of preset time spans (today, one week, one year...): choosing one shows that
 * span on the current chart.
 */
public class TimeSpanControl extends MenuButton implements Localized
{
  public TimeSpanControl(ObjectProperty<CompositeGraph> graphProperty)
  {
    setText(getString("LBL_TIME_SPAN"));
    disableProperty().bind(graphProperty.isNull());
    for (TimeSpan ts : TimeSpan.values()) {
      MenuItem item = new MenuItem(getString(ts.name()));
      item.setOnAction(e -> { CompositeGraph g = graphProperty.get(); if (g != null) g.applyTimeSpan(ts); });
      getItems().add(item);
    }
  }
}
