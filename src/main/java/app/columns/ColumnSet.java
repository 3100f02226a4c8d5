package app.columns;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The columns a table shows, in order, with the column it is sorted by. Applied to a table it
 * makes one TableColumn per Column (the Column is the TableColumn's user data), each as wide and
 * as visible as its Column says.
 */
public class ColumnSet {

  private List<Column> columns=new ArrayList<>();
  private boolean sortEnabled=true;
  private int sortIndex=-1;
  private boolean sortAscending=true;
  private boolean customizable=true;
  private boolean reorderable=true;

  public ColumnSet() {
  }

  public ColumnSet(Column... columns) {
    for(Column c:columns) this.columns.add(c);
  }

  public ColumnSet(List columns) {
    if (columns!=null) this.columns.addAll(columns);
  }

  /** A set sorted at the start by the column with that id. */
  public ColumnSet(List columns, String sortId, boolean ascending) {
    this(columns);
    for(int i=0; i<this.columns.size(); i++) {
      if (this.columns.get(i).hasId(sortId)) {
        sortBy(i, ascending);
        break;
      }
    }
  }

  public List<Column> getColumns() { return columns; }

  public void setColumns(List<Column> columns) {
    this.columns=new ArrayList<>(columns);
  }

  public void add(Column column) { addColumn(column); }

  public void addColumn(Column column) {
    columns.add(column);
  }

  public void setSortEnabled(boolean enabled) { sortEnabled=enabled; }
  public void setSortIndex(int index) { sortIndex=index; }
  public void setSortAscending(boolean ascending) { sortAscending=ascending; }

  /** Sorts by the column at that index. */
  public void sortBy(int index, boolean ascending) {
    sortEnabled=true;
    sortIndex=index;
    sortAscending=ascending;
  }

  public void setSortColumn(int index, boolean ascending) { sortBy(index, ascending); }

  /** Whether the user may choose the columns shown; when not, the table hides its column menu. */
  public void setCustomizable(boolean customizable) { this.customizable=customizable; }

  /** Whether the user may drag the columns into another order. */
  public void setReorderable(boolean reorderable) { this.reorderable=reorderable; }

  /** Puts this set's columns into a table, replacing the columns it had, and sorts it. */
  public void attachColumns(TableView table) {
    List<TableColumn> tcs=new ArrayList<>();
    for(Column c:columns) {
      TableColumn tc=c.getColumnFactory().createTableColumn(null);
      tc.setReorderable(reorderable);
      tcs.add(tc);
    }
    table.getSortOrder().clear();
    table.getColumns().setAll(tcs);
    if (!customizable) table.setTableMenuButtonVisible(false);
    applySort(table);
  }

  public void apply(TableView table) { attachColumns(table); }
  public void applyTo(TableView table) { attachColumns(table); }
  public void attachTo(TableView table) { attachColumns(table); }
  public void createColumns(TableView table) { attachColumns(table); }
  public void setTable(TableView table) { attachColumns(table); }

  /** Keeps each Column's width and visibility in step with the table's columns as the user changes them. */
  public void bindColumns(TableView table) {
    for(TableColumn tc:(List<TableColumn>)table.getColumns()) {
      if (!(tc.getUserData() instanceof Column)) continue;
      Column c=(Column)tc.getUserData();
      tc.widthProperty().addListener((p, o, w) -> c.setWidth(w.intValue()));
      tc.visibleProperty().addListener((p, o, v) -> c.setVisible(v));
    }
  }

  public void installWidthListeners(TableView table) { bindColumns(table); }

  /** Sets the table's columns back to the widths, visibility and sort this set holds. */
  public void restoreLayout(TableView table) {
    for(TableColumn tc:(List<TableColumn>)table.getColumns()) {
      if (!(tc.getUserData() instanceof Column)) continue;
      Column c=(Column)tc.getUserData();
      if (c.getWidth()>0) tc.setPrefWidth(c.getWidth());
      tc.setVisible(c.isVisible());
    }
    applySort(table);
  }

  public void restoreTo(TableView table) { restoreLayout(table); }

  /** Sorts the table by this set's sort column, when sorting is on and that column is shown. */
  public void applySort(TableView table) {
    if (!sortEnabled || sortIndex<0 || sortIndex>=columns.size()) return;
    Column sortColumn=columns.get(sortIndex);
    for(TableColumn tc:(List<TableColumn>)table.getColumns()) {
      if (tc.getUserData()!=sortColumn) continue;
      tc.setSortType(sortAscending ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
      table.getSortOrder().setAll(tc);
      return;
    }
  }
}
