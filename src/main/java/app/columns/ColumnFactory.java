package app.columns;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import format.ColumnFormatter;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;

/**
 * Makes the table and tree table columns of one Column. A cell's value follows its row: a row's
 * JavaFX property for the field (fieldProperty()) is used as it is; a row that fires property
 * changes (tickers, orders, positions) is listened to until the table lets it go (detach); any
 * other row gives its value once.
 */
public class ColumnFactory {

  private final Column column;
  private final Map<Object, Object[]> followed=new WeakHashMap<>();

  public ColumnFactory(Column column) {
    this.column=column;
  }

  public TableColumn createTableColumn(Object owner) {
    if (owner!=null) column.setOwner(owner);
    TableColumn tc=new TableColumn(column.getLabel());
    tc.setId(column.getId());
    tc.setUserData(column);
    tc.setPrefWidth(column.getWidth());
    tc.setVisible(column.isVisible());
    if (column.getComparator()!=null) tc.setComparator(column.getComparator());
    tc.setCellValueFactory(f -> valueOf(((TableColumn.CellDataFeatures)f).getValue()));
    ColumnFormatter formatter=formatter();
    tc.setCellFactory(c -> formatter.createCell(column));
    return tc;
  }

  public TreeTableColumn createTreeColumn(Object owner) {
    if (owner!=null) column.setOwner(owner);
    TreeTableColumn tc=new TreeTableColumn(column.getLabel());
    tc.setId(column.getId());
    tc.setUserData(column);
    tc.setPrefWidth(column.getWidth());
    tc.setVisible(column.isVisible());
    if (column.getComparator()!=null) tc.setComparator(column.getComparator());
    tc.setCellValueFactory(f -> {
      TreeItem item=((TreeTableColumn.CellDataFeatures)f).getValue();
      return valueOf(item==null ? null : item.getValue());
    });
    ColumnFormatter formatter=formatter();
    tc.setCellFactory(c -> formatter.createTreeCell(column));
    return tc;
  }

  /** Stops following a row's changes. */
  public void detach(Object row) {
    Object[] f;
    synchronized (followed) {
      f=followed.remove(row);
    }
    if (f!=null) invoke(row, "removePropertyChangeListener", column.getId(), f[1]);
  }

  private ColumnFormatter formatter() {
    return column.getFormatter()!=null ? column.getFormatter() : ColumnFormatter.DEFAULT;
  }

  /** The observable value of this column's field in a row. */
  ObservableValue valueOf(Object row) {
    if (row==null) return new ReadOnlyObjectWrapper(null);
    try {
      Method m=row.getClass().getMethod(column.getId()+"Property");
      Object v=m.invoke(row);
      if (v instanceof ObservableValue) return (ObservableValue)v;
    } catch (Exception e) {
      // no JavaFX property for the field
    }
    synchronized (followed) {
      Object[] f=followed.get(row);
      if (f!=null) return (ObservableValue)f[0];
    }
    SimpleObjectProperty value=new SimpleObjectProperty(column.getValue(row));
    WeakReference<Object> rowRef=new WeakReference<>(row);
    PropertyChangeListener l=e -> {
      Object r=rowRef.get();
      if (r==null) return;
      Object v=column.getValue(r);
      if (Platform.isFxApplicationThread()) value.set(v);
      else Platform.runLater(() -> value.set(v));
    };
    if (invoke(row, "addPropertyChangeListener", column.getId(), l)) {
      synchronized (followed) {
        followed.put(row, new Object[] { value, l });
      }
    }
    return value;
  }

  private static boolean invoke(Object row, String method, String property, Object listener) {
    try {
      row.getClass().getMethod(method, String.class, PropertyChangeListener.class).invoke(row, property, listener);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
