/*
 * Offers the exchanges from Exchange.listByName in a combo box, with a translated none text as the
 * first entry. The getters turn that text back into null, so callers only ever see an Exchange or
 * null.
 */
package app.export;

import app.window.DialogHelper;

import com.melsanex.platform.databean.Exchange;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/** Picks one of the known exchanges, or none (the first entry). */
public class ExchangePanel extends HBox implements DialogHelper {
  private final ComboBox combo = new ComboBox();
  private final String noneText = translate("LBL_NONE");

  public ExchangePanel() { this(null); }

  public ExchangePanel(Exchange exchange) {
    // A raw list, because it mixes the none String with Exchange items.
    List items = new ArrayList();
    items.add(noneText);
    items.addAll(Exchange.listByName());
    combo.getItems().setAll(items);
    combo.setPrefWidth(scale(200));
    setExchange(exchange);
    getChildren().add(combo);
  }

  /** The chosen exchange, null for none */
  public Exchange getSelectedExchange() {
    // Any value that is not an Exchange, which here means the none text, reads as null.
    return combo.getValue() instanceof Exchange ? (Exchange)combo.getValue() : null;
  }

  public Exchange getExchange() { return getSelectedExchange(); }

  /** The symbol of the chosen exchange, null for none */
  public String getExchangeCode() {
    Exchange exchange = getSelectedExchange();
    return exchange == null ? null : exchange.getSymbol();
  }

  public void setExchange(Exchange exchange) {
    // An exchange missing from the list is appended so that it can be shown as selected; null
    // selects the none entry.
    if (exchange != null && !combo.getItems().contains(exchange)) combo.getItems().add(exchange);
    combo.setValue(exchange == null ? noneText : exchange);
  }

  @Override
  public void destroy() {
    combo.getItems().clear();
  }
}
