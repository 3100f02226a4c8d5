package app.ui.fonts;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Keeps a table's visible columns filling its width: when the width changes, each column is
 * resized in proportion to its share of the old total. For example columns of 100 and 300 in a
 * table grown to 800 become 200 and 600.
 */
class TableWidthListener implements ChangeListener<Number>
{
  final TableView table;

  TableWidthListener(TableView table)
  {
    this.table = table;
  }

  @Override
  public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
  {
    double total = 0;
    for (Object o : table.getVisibleLeafColumns()) total += ((TableColumn)o).getWidth();
    double width = newValue.doubleValue();
    if (total <= 0 || width <= 0) return;
    for (Object o : table.getVisibleLeafColumns()) {
      TableColumn col = (TableColumn)o;
      col.setPrefWidth(col.getWidth() * width / total);
    }
  }
}
