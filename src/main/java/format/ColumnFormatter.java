package format;

import java.lang.reflect.Method;

import javax.swing.SwingConstants;

import app.columns.Column;
import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.FormatRule;
import com.melsanex.platform.databean.LiveTicker;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeTableCell;

/**
 * Makes the cells of a column and writes their text. A row that formats its own fields (a
 * format(String) method, as tickers, orders and trades have) writes the text; otherwise the value
 * is written by its kind. Numbers in profit and loss or change columns are marked as gains or
 * losses (style classes "profit" and "loss"). Subclasses make other cells for their tables.
 */
public class ColumnFormatter {

  /** The formatter of columns that name none. */
  public static final ColumnFormatter DEFAULT=new ColumnFormatter();

  /** The cell of a table column showing this column. */
  public TableCell createCell(Column column) {
    return new TableCell() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        Object row=getTableRow()==null ? null : getTableRow().getItem();
        fill(this, column, empty ? null : row, item, empty || row==null);
      }
    };
  }

  /** The cell of a tree table column showing this column. */
  public TreeTableCell createTreeCell(Column column) {
    return new TreeTableCell() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        Object row=getTableRow()==null ? null : getTableRow().getItem();
        fill(this, column, empty ? null : row, item, empty || row==null);
      }
    };
  }

  /** Sets a cell's text, alignment, marks and the colours of its custom column's rule for a row's value; an empty cell is cleared. */
  protected void fill(IndexedCell cell, Column column, Object row, Object value, boolean empty) {
    cell.getStyleClass().removeAll("profit", "loss", "ask-tick", "bid-tick");
    FormatRule rule=empty || !(row instanceof LiveTicker) ? null : ((LiveTicker)row).getFormatRule(column.getId());
    cell.setStyle(rule==null ? "" : "-fx-background-color: "+UIUtil.toCssRgb(rule.getBackground())+"; -fx-text-fill: "+UIUtil.toCssRgb(rule.getForeground())+";");
    if (empty) {
      cell.setText(null);
      cell.setGraphic(null);
      return;
    }
    cell.setAlignment(toPos(column.getAlignment()));
    cell.setText(format(column, row, value));
    style(cell, column, row, value);
  }

  /** The text of a cell: the row's own formatting of the field when it has one, else the value by its kind. */
  public String format(Column column, Object row, Object value) {
    String text=rowFormat(row, column.getId());
    if (text!=null && !text.isEmpty()) return text;
    return column.formatValue(value);
  }

  /** Marks a profit and loss or change value as a gain or a loss. */
  protected void style(Labeled cell, Column column, Object row, Object value) {
    if (!(value instanceof Number) || !isSigned(column)) return;
    double d=((Number)value).doubleValue();
    if (d>0) cell.getStyleClass().add("profit");
    else if (d<0) cell.getStyleClass().add("loss");
  }

  /** Whether a column's numbers are gains and losses: P&L and change fields. */
  protected boolean isSigned(Column column) {
    String id=column.getId().toLowerCase();
    return id.contains("pnl") || id.endsWith("pl") || id.contains("change") || id.contains("profit") || id.contains("loss");
  }

  /** What the row's format(field) method gives, or null when it has none. */
  protected static String rowFormat(Object row, String field) {
    if (row==null) return null;
    try {
      Method m=row.getClass().getMethod("format", String.class);
      if (m.getReturnType()!=String.class) return null;
      return (String)m.invoke(row, field);
    } catch (Exception e) {
      return null;
    }
  }

  /** A SwingConstants alignment as a cell alignment. */
  public static Pos toPos(int alignment) {
    switch (alignment) {
      case SwingConstants.LEFT: return Pos.CENTER_LEFT;
      case SwingConstants.RIGHT: return Pos.CENTER_RIGHT;
      default: return Pos.CENTER;
    }
  }
}
