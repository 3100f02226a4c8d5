package app.window;

import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * The tool bar menu of chart templates: choosing one applies it to the current chart. The list is
 * read each time the menu opens, so new templates show up.
 */
public class TemplateChooser extends MenuButton implements Localized
{
  public TemplateChooser(ObjectProperty<CompositeGraph> graphProperty)
  {
    super();
    setText(getString("LBL_TEMPLATE"));
    getStyleClass().add("template-chooser");
    disableProperty().bind(graphProperty.isNull());
    setOnShowing(e -> {
      getItems().clear();
      for (ChartTemplate t : ChartTemplate.getAll()) {
        MenuItem item = new MenuItem(t.getName());
        item.setOnAction(a -> GlobalActions.applyTemplate(t, graphProperty.get()));
        getItems().add(item);
      }
    });
  }
}
