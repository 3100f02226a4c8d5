package app.ladder;

import app.columns.Column;

import com.melsanex.platform.databean.MWOrder;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/**
 * A DOM ladder cell of the buy orders (leftOrder) or sell orders (rightOrder) column. It shows the
 * working order's quantity and type, with a cancel mark on the outer side of the ladder: a click
 * there cancels the order, a drag from the rest of the cell moves it to another price.
 */
public class OrderCell extends TableCell {

  static final double BUTTON_WIDTH=16;

  private final boolean left;
  private final Label cancelMark=new Label("\u2715");

  public OrderCell(Column column) {
    left="leftOrder".equals(column.getId());
    cancelMark.setMinWidth(BUTTON_WIDTH);
    cancelMark.setPrefWidth(BUTTON_WIDTH);
    cancelMark.setAlignment(Pos.CENTER);
    cancelMark.getStyleClass().add("cancel-order");
    setAlignment(left ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
    setContentDisplay(left ? javafx.scene.control.ContentDisplay.LEFT : javafx.scene.control.ContentDisplay.RIGHT);
    getStyleClass().add(left ? "buy-order" : "sell-order");
  }

  @Override
  protected void updateItem(Object item, boolean empty) {
    super.updateItem(item, empty);
    MWOrder order=empty ? null : (MWOrder)item;
    if (order==null) {
      setText(null);
      setGraphic(null);
      return;
    }
    setText(order.getQuantity()+" "+order.getType());
    setGraphic(cancelMark);
  }

  /** The order this cell shows, or null. */
  public MWOrder getOrder() {
    return isEmpty() ? null : (MWOrder)getItem();
  }

  /** Whether x (in the cell's coordinates) is over the cancel mark of a shown order. */
  public boolean isOverButton(double x) {
    if (getOrder()==null) return false;
    return left ? x<=BUTTON_WIDTH : x>=getWidth()-BUTTON_WIDTH;
  }
}
