package app.format;

import app.columns.Column;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.TimeSalesColors;
import com.melsanex.platform.databean.Tick2;

import format.ColumnFormatter;

import javafx.scene.control.Labeled;

/**
 * Formats the time and sales table (QuoteColumns, Tick2 rows): the time of day, prices as the
 * instrument writes them, sizes, and which side traded ("A" at the ask, "B" at the bid). When the
 * table's panel colours by bid and ask (TimeSalesColors), each cell is marked "ask-tick" or
 * "bid-tick" by the side of its trade.
 */
public class TimeSalesFormatter extends ColumnFormatter {

  @Override
  public String format(Column column, Object row, Object value) {
    if (!(row instanceof Tick2)) return super.format(column, row, value);
    Tick2 tick=(Tick2)row;
    switch (column.getId()) {
      case "time":
        return CollectionUtil.formatTime(tick.getTime());
      case "price":
      case "askPrice":
      case "bidPrice":
        float price=((Number)value).floatValue();
        if (price==0) return "";
        return tick.getTicker()==null ? CollectionUtil.formatNumber(price) : tick.getTicker().getInstrument().formatValue(price);
      case "askTick":
        return tick.getSide()>0 ? "A" : tick.getSide()<0 ? "B" : "";
      case "exchange":
        return CollectionUtil.toText(tick.getExchangeCode());
      default:
        return super.format(column, row, value);
    }
  }

  @Override
  protected void style(Labeled cell, Column column, Object row, Object value) {
    if (!(row instanceof Tick2) || !(column.getOwner() instanceof app.dom.TimeSalesPanel)) return;
    if (((app.dom.TimeSalesPanel)column.getOwner()).getColors()!=TimeSalesColors.BID_ASK_VOLUME) return;
    int side=((Tick2)row).getSide();
    if (side>0) cell.getStyleClass().add("ask-tick");
    else if (side<0) cell.getStyleClass().add("bid-tick");
  }
}
