package app.columns;

/** Ids of columns that tables name, e.g. to sort by at the start. */
@SuppressWarnings("nls")
public interface ColumnId {

  String EXEC_TIME = "execTime";
}
