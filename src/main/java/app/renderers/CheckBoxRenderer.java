package app.renderers;

import java.lang.reflect.Method;

import app.columns.Column;

import format.ColumnFormatter;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/**
 * A check box column that changes the row: ticking it sets the row's boolean field of the
 * column's id (setHidden, setShow...).
 */
public class CheckBoxRenderer extends ColumnFormatter {

  @Override
  public TableCell createCell(Column column) {
    return new TableCell() {
      private final CheckBox box=new CheckBox();
      {
        setAlignment(toPos(column.getAlignment()));
        box.setOnAction(e -> {
          Object row=getTableRow()==null ? null : getTableRow().getItem();
          if (row!=null) modify(row, column.getId(), box.isSelected());
        });
      }

      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
          setGraphic(null);
          return;
        }
        box.setSelected(Boolean.TRUE.equals(item));
        setGraphic(box);
      }
    };
  }

  /** Sets the row's boolean field; false when the row has no setter for it. */
  static boolean modify(Object row, String field, boolean value) {
    try {
      Method m=row.getClass().getMethod("set"+Character.toUpperCase(field.charAt(0))+field.substring(1), boolean.class);
      m.invoke(row, value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
