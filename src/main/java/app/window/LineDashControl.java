/*
 * Lists false for solid and true for dashed, drawn by DashCell as localized labels; picking one
 * sets the dashed flag of each selected drawing's line style through FigureStyles.
 */
package app.window;

import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * The tool bar chooser that draws the lines of the selected drawings solid or dashed.
 */
public class LineDashControl extends ComboBox<Boolean> implements Localized
{
  public LineDashControl(ObjectProperty<CompositeGraph> graphProperty)
  {
    getItems().setAll(false, true);
    setCellFactory(lv -> new DashCell());
    setButtonCell(new DashCell());
    setValue(false);
    disableProperty().bind(graphProperty.isNull());
    // Boolean.TRUE.equals turns a null value into solid instead of failing on unboxing.
    setOnAction(e -> FigureStyles.apply(graphProperty, s -> s.getLineStyle().setDashed(Boolean.TRUE.equals(getValue()))));
  }

  private class DashCell extends ListCell<Boolean>
  {
    @Override
    protected void updateItem(Boolean dashed, boolean empty)
    {
      super.updateItem(dashed, empty);
      // Empty cells and null items get no text; the labels come from Localized's getString.
      setText(empty || dashed == null ? "" : getString(dashed ? "LBL_DASHED" : "LBL_SOLID"));
    }
  }
}
