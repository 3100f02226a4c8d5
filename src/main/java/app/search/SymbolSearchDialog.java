package app.search;

import app.instruments.ConnectionListener;
import app.instruments.InstrumentSearchPane;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the instruments of the connected services and returns the chosen ones. A double click
 * or Enter on a result accepts it.
 */
public class SymbolSearchDialog extends BaseDialog implements ConnectionListener {
  private final InstrumentSearchPane searchPane;
  private List selection = new ArrayList();

  public SymbolSearchDialog(boolean single, SearchOptions options) {
    super(true);
    setTitle(translate("TITLE_SYMBOL_SEARCH"));
    setIcon(Icon.SEARCH);
    searchPane = new InstrumentSearchPane(this, single);
    searchPane.buildLayout();
    setContent(searchPane);
    setButtons(createOkButton(e -> onSelectionConfirmed()), createCancelButton());
    setUpdater(() -> okButton.setDisable(!searchPane.hasSelection()));
  }

  @Override
  protected void onShown() {
    super.onShown();
    searchPane.focusSearch();
  }

  @Override
  public void onSelectionChanged() {
    updateOkState();
  }

  @Override
  public void onSelectionConfirmed() {
    if (!searchPane.hasSelection()) return;
    selection = new ArrayList(searchPane.getSelectedInstruments());
    closeDialog(false);
  }

  /** The chosen instruments; empty when cancelled */
  public List getSelection() { return selection; }
}
