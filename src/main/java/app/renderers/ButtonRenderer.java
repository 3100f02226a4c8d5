package app.renderers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.columns.Column;

import format.ColumnFormatter;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

/**
 * A column of buttons, as the alert tables have to open a chart or cancel an alert: the button
 * bears the column's label and runs the row's method of the column's id (chart(), cancel()...).
 */
public class ButtonRenderer extends ColumnFormatter {

  @Override
  public TableCell createCell(Column column) {
    return new TableCell() {
      private final Button button=new Button(column.getLabel());
      {
        setAlignment(toPos(column.getAlignment()));
        button.setOnAction(e -> {
          Object row=getTableRow()==null ? null : getTableRow().getItem();
          if (row!=null) run(row, column.getId());
        });
      }

      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(empty ? null : button);
      }
    };
  }

  static void run(Object row, String action) {
    try {
      Method m=row.getClass().getMethod(action);
      m.invoke(row);
    } catch (InvocationTargetException e) {
      Throwable c=e.getCause()==null ? e : e.getCause();
      new Alert(Alert.AlertType.ERROR, c.getMessage()!=null ? c.getMessage() : c.toString()).show();
    } catch (Exception e) {
      // the row has no such action
    }
  }
}
