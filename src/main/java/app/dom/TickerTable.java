/*
 * Table of quote rows for one instrument or a given list. Each display method replaces every row
 * and then fits the table height to the new row count.
 */
package app.dom;

import app.columns.QuoteFields;
import app.columns.ColumnSet;

import app.window.DialogHelper;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.service.ServiceHome;

import app.ui.fonts.UIUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class TickerTable extends TableView implements DialogHelper {

  public TickerTable() {
    // The column set and preferred width both follow this check. Full quotes give QUOTE_ALL
    // columns at 625 scaled pixels; otherwise QUOTE_BA_ONLY columns are used at 525.
    boolean fullQuotes = ServiceHome.supportsFullQuotes((MWInstrument) null);
    ColumnSet cols = new ColumnSet(fullQuotes ? QuoteFields.QUOTE_ALL : QuoteFields.QUOTE_BA_ONLY);

    setStyle("-fx-border-width: 0;");
    getStyleClass().add("hidden-hscroll");
    setPlaceholder(new Label());
    cols.attachTo(this);
    setPrefWidth(scaled(fullQuotes ? 625 : 525));
    UIUtil.fitHeightToItems(this);
  }

  public void showItems(List items) {
    getItems().setAll(items);
    UIUtil.fitHeightToItems(this);
  }

  /**
   * Same as showTicker: both only delegate to showInstrument.
   */
  public void setTicker(LiveTicker ticker) {
    showInstrument(ticker);
  }

  public void showTicker(LiveTicker ticker) {
    showInstrument(ticker);
  }

  public void showInstrument(Instrument inst) {
    List items = new ArrayList();
    items.add(inst);

    // Options also show their underlying instrument first
    if (inst instanceof LiveTicker) {
      MWInstrument instrument = ((LiveTicker)inst).getInstrument();
      if (instrument.isOption()) {
        try {
          // Index 0 puts the underlying row ahead of the option. If the lookup throws, the trace
          // is printed and only the option row is shown.
          items.add(0, LiveTicker.get(instrument.getUnderlyingInstrument()));
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }

    getItems().setAll(items);
    UIUtil.fitHeightToItems(this);
  }

}
