package app.renderers;

import app.columns.Column;
import app.ladder.OrderCell;
import app.ladder.PriceLevel;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Ticker;

import format.ColumnFormatter;

import javafx.scene.control.TableCell;

/**
 * Makes the cells of the DOM ladder (LadderColumns, PriceLevel rows): order cells for the buy and
 * sell order columns, and for the others the value with its marks: the size bars of bids and asks
 * and the volume histogram, drawn against the largest on the ladder; the bid, ask and last price
 * and a flashing price; profit and loss.
 */
public class LadderFormatter extends ColumnFormatter {

  @Override
  public TableCell createCell(Column column) {
    if (column.hasId("leftOrder") || column.hasId("rightOrder")) return new OrderCell(column);
    return new TableCell() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        Object row=getTableRow()==null ? null : getTableRow().getItem();
        getStyleClass().removeAll("profit", "loss", "bid-price", "ask-price", "last-price", "flash");
        setStyle(null);
        if (empty || !(row instanceof PriceLevel)) {
          setText(null);
          return;
        }
        setAlignment(toPos(column.getAlignment()));
        PriceLevel level=(PriceLevel)row;
        setText(format(column, level, item));
        setStyle(barStyle(column, level));
        getStyleClass().addAll(marks(column, level));
      }
    };
  }

  @Override
  public String format(Column column, Object row, Object value) {
    PriceLevel level=(PriceLevel)row;
    switch (column.getId()) {
      case "price":
        Ticker t=level.getTicker();
        return t==null ? CollectionUtil.formatNumber(level.getPrice()) : t.getInstrument().formatValue(level.getPrice());
      case "pl":
        return level.getPnl()==0 ? "" : CollectionUtil.format(level.getPnl(), 2);
      case "bidSize":
        return size(level.getBidSize());
      case "askSize":
        return size(level.getAskSize());
      case "volume":
        return size(level.getVolume());
      default:
        return "";
    }
  }

  private static String size(float size) {
    return size==0 ? "" : CollectionUtil.formatMaxDecimals(size, 2);
  }

  /** A size bar behind the text, as long as the size is against the largest: bids grow from the right, asks and volume from the left. */
  static String barStyle(Column column, PriceLevel level) {
    float size, max;
    String color, direction;
    switch (column.getId()) {
      case "bidSize": size=level.getBidSize(); max=level.getMaxBidSize(); color="rgba(60,120,220,0.35)"; direction="to left"; break;
      case "askSize": size=level.getAskSize(); max=level.getMaxAskSize(); color="rgba(220,60,60,0.35)"; direction="to right"; break;
      case "volume": size=level.getVolume(); max=level.getMaxVolume(); color="rgba(128,128,128,0.35)"; direction="to right"; break;
      default: return null;
    }
    if (size<=0 || max<=0) return null;
    int pct=Math.round(Math.min(1f, size/max)*100);
    return "-fx-background-color: linear-gradient("+direction+", "+color+" "+pct+"%, transparent "+pct+"%);";
  }

  static String[] marks(Column column, PriceLevel level) {
    if (column.hasId("pl")) {
      return level.getPnl()>0 ? new String[] { "profit" } : level.getPnl()<0 ? new String[] { "loss" } : new String[0];
    }
    if (!column.hasId("price")) return new String[0];
    java.util.List<String> marks=new java.util.ArrayList<>();
    Ticker t=level.getTicker();
    if (t!=null) {
      if (t.getBidPrice()==level.getPrice()) marks.add("bid-price");
      if (t.getAskPrice()==level.getPrice()) marks.add("ask-price");
      if (t.getLastPrice()==level.getPrice()) marks.add("last-price");
    }
    if (level.isFlashing()) marks.add("flash");
    return marks.toArray(new String[0]);
  }
}
