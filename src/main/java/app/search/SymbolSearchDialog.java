package app.search;

import app.instruments.InstrumentLookupPane;
import app.instruments.InstrumentSearchForm;
import app.instruments.InstrumentEntryPane;
import app.instruments.InstrumentSearchPane;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Searches the instruments of the connected services and returns the chosen ones. A double click
 * or Enter on a result accepts it. The instruments known here are searched on one tab; with a
 * connected service, the service itself is searched on another, which comes first.
 */
public class SymbolSearchDialog extends BaseDialog implements InstrumentSearchForm {
  private final InstrumentSearchPane searchPane;
  private InstrumentEntryPane servicePane;
  private TabPane tabs;
  private List selection = new ArrayList();

  public SymbolSearchDialog(boolean single, SearchOptions options) {
    this(getConnectedService(), single, options);
  }

  /** A search of the service's instruments beside those known here; null searches only these. */
  public SymbolSearchDialog(AbstractService service, boolean single, SearchOptions options) {
    super(true);
    setTitle(translate("TITLE_SYMBOL_SEARCH"));
    setIcon(Icon.SEARCH);
    searchPane = new InstrumentSearchPane(this, single);
    searchPane.buildLayout();
    if (service == null) setContent(searchPane);
    else {
      servicePane = new InstrumentEntryPane(service, service.getDisplayName());
      servicePane.setForm(this, single);
      tabs = new TabPane(new Tab(service.getDisplayName(), servicePane), new Tab(translate("MSG_LOCAL_SEARCH"), searchPane));
      tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
      tabs.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> { updateOkState(); getPane().focusSearch(); });
      setContent(tabs);
    }
    setButtons(createOkButton(e -> onSelectionConfirmed()), createCancelButton());
    setUpdater(() -> okButton.setDisable(!getPane().hasSelection()));
  }

  /** The default service of the first connection, while it is connected; else null. */
  static AbstractService getConnectedService() {
    ServiceConnection cs = ServiceHome.getPrimaryService();
    AbstractService service = cs == null ? null : cs.getDefaultService();
    return service != null && service.isConnected() ? service : null;
  }

  /** The pane of the tab shown. */
  private InstrumentLookupPane getPane() {
    return tabs != null && tabs.getSelectionModel().getSelectedIndex() == 0 ? servicePane : searchPane;
  }

  @Override
  protected void onShown() {
    super.onShown();
    getPane().focusSearch();
  }

  @Override
  public void onSelectionChanged() {
    updateOkState();
  }

  @Override
  public void onSelectionConfirmed() {
    if (!getPane().hasSelection()) return;
    selection = new ArrayList(getPane().getSelectedInstruments());
    closeDialog(false);
  }

  /** The chosen instruments; empty when cancelled */
  public List getSelection() { return selection; }
}
