/*
 * Asks for one exchange through an ExchangePanel; OK only closes the dialog, and the caller then
 * reads the choice with getSelectedExchange.
 */
package app.export;

import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.Exchange;

/** Asks for an exchange, e.g. to move instruments to it. */
class ExchangeDialog extends BaseDialog {
  private final ExchangePanel exchangePanel = new ExchangePanel();

  ExchangeDialog() {
    super(false);
    setTitle(translate("TITLE_CHOOSE_EXCHANGE"));
    setIcon(Icon.PENCIL);
    getGrid().addRow(0, createLabel("LBL_EXCHANGE"), exchangePanel);
    setContent(getGrid());
    setButtons(createOkButton(e -> closeDialog(false)), createCancelButton());
    // OK stays disabled while the none entry is chosen, because the panel reports it as null.
    setUpdater(() -> okButton.setDisable(exchangePanel.getSelectedExchange() == null));
  }

  void setInitialExchange(Exchange exchange) { exchangePanel.setExchange(exchange); }

  Exchange getSelectedExchange() { return exchangePanel.getSelectedExchange(); }
}
