/*
 * Lets the user browse, filter and act on the instrument list held by MWInstrument. The
 * constructor builds the buttons, the filter controls and a table whose columns depend on the
 * primary service. It ends by registering the dialog as an MWInstrument listener, which destroy
 * removes. Every control change, instrument change and action funnels into filterInstruments,
 * which rebuilds the table rows and the total label from MWInstrument.getAll. The edit action
 * opens a chart for the selected instrument, while the delete button and the delete key both run
 * subscribeSelected.
 */
package app.export;

import app.columns.ColumnSet;
import app.columns.SymbolColumns;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;
import app.window.WindowManagerDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

public class ManageInstrumentsDialog extends BaseDialog implements InvalidationListener {
  private TextField symbolField;
  private ComboBox typeCombo;
  private ComboBox exchangeCombo;
  private CheckBox includeOptionsBox, includeExpiredBox;
  private TableView instrumentTable;
  private Label totalLabel;

  public ManageInstrumentsDialog() {
    super(null, true);
    setTitle(translate("TITLE_MANAGE_INSTRUMENTS"));
    setMessage("MSG_MANAGE_INSTRUMENTS", 750);
    setIcon(Icon.MANAGE_INSTRUMENTS);

    Button searchButton = createIconButton("BTN_SEARCH", Icon.SEARCH, e->{
      // Searched instruments are added with MWInstrument.create between beginUpdate and endUpdate;
      // the table picks them up through invalidated rather than here.
      List<MWInstrument> instruments = BarSizeUtil.searchInstruments();
      if (CollectionUtil.isEmpty(instruments)) return;

      MWInstrument.beginUpdate();
      for(MWInstrument i : instruments) MWInstrument.create(i);
      MWInstrument.endUpdate();
    });

    // Only the first selected instrument is charted, though the selection listener below enables
    // this button only when exactly one row is selected.
    Button editButton = createIconButton("BTN_EDIT", Icon.PENCIL, true, e->{
      List<MWInstrument> instruments = instrumentTable.getSelectionModel().getSelectedItems();
      if (CollectionUtil.isEmpty(instruments)) return;

      GlobalActions.showInstrumentChart(instruments.get(0));
    });

    Button deleteButton = createIconButton("BTN_DELETE", Icon.DELETE, true, e->subscribeSelected());
    Button advancedButton = createTextButton("BTN_ADVANCED", e->new WindowManagerDialog().show());


    // Button order: search, then the optional import, define and custom buttons, then edit,
    // delete, advanced and close.
    List<ButtonBase> extraButtons = CollectionUtil.newList(searchButton);
    if (ServiceHome.anyProviderHasFutures() && FeatureFlags.isEnabled(Feature.DATA_EXPORT))
      extraButtons.add(createIconButton("BTN_IMPORT", Icon.IMPORT_DATA, e->new ImportInstrumentsDialog().showAndWait()));
    if (ServiceHome.isDefineAllowed())
      extraButtons.add(createTextButton("BTN_DEFINE", e->showChildDialog(new InstrumentDialog(null))));
    if (FeatureFlags.isCustomEnabled())
      extraButtons.add(createTextButton("BTN_CUSTOM", e->showChildDialog(new CustomInstrumentWizard(null))));
    CollectionUtil.addAll(extraButtons, new ButtonBase[]{editButton, deleteButton, advancedButton, createCloseButton()});
    addButtonRow(extraButtons);

    symbolField = createTextField("", 250, false);
    // DOWN or TAB moves the selection to the first row and focuses the table; any other key
    // re-filters on the new text.
    symbolField.setOnKeyReleased(e->{
      if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.TAB) {
        instrumentTable.getSelectionModel().select(0);
        instrumentTable.requestFocus();
      }
      else filterInstruments();
    });

    // INDICATOR is added only when missing; CUSTOM is appended when custom instruments are
    // enabled.
    List<Object> types = CollectionUtil.newList(ServiceHome.getSupportedTypes());
    if (!types.contains(InstrumentType.INDICATOR)) types.add(InstrumentType.INDICATOR);
    if (FeatureFlags.isCustomEnabled()) types.add(InstrumentType.CUSTOM);

    typeCombo = createComboBox(types, translate("LBL_ALL"));
    typeCombo.valueProperty().addListener((obs, oldVal, newVal)->filterInstruments());
    exchangeCombo = createComboBox(Exchange.getAll(), translate("LBL_ALL"));
    exchangeCombo.setMaxWidth(scaled(200));
    exchangeCombo.valueProperty().addListener((obs, oldVal, newVal)->filterInstruments());
    includeOptionsBox = createCheckBox("LBL_INCLUDE_OPTIONS", false);
    includeOptionsBox.selectedProperty().addListener((obs, oldVal, newVal)->filterInstruments());
    includeExpiredBox = createCheckBox("LBL_INCLUDE_EXPIRED", false);
    includeExpiredBox.selectedProperty().addListener((obs, oldVal, newVal)->filterInstruments());

    HBox instrumentBox = createRow(createLabel("LBL_SYMBOL"), symbolField);
    // The type filter is shown only with more than two entries in the list.
    if (types.size() > 2) instrumentBox.getChildren().addAll(createLabel("LBL_TYPE"), typeCombo);
    if (ServiceHome.isMultiExchange()) instrumentBox.getChildren().addAll(createLabel("LBL_EXCHANGE"), exchangeCombo);

    // Column layout depends on what the primary service supports
    ColumnSet colSet = null;
    // The first matching capability wins: option columns, then the description column, then
    // primary exchange, else a default layout; a null primary service gets the default.
    ServiceConnection settings = ServiceHome.getPrimaryService();
    if (settings != null && settings.showsOptionColumns())
      colSet = new ColumnSet(SymbolColumns.UNDERLYING, SymbolColumns.SYMBOL, SymbolColumns.TYPE, SymbolColumns.SEARCH_DESC3, SymbolColumns.OPTION_TYPE, SymbolColumns.STRIKE_PRICE, SymbolColumns.EXPIRY_DATE, SymbolColumns.EXCHANGE);
    else if (settings != null && settings.showsDescriptionColumn())
      colSet = new ColumnSet(SymbolColumns.SYMBOL, SymbolColumns.TYPE, SymbolColumns.CURRENCY, SymbolColumns.EXCHANGE, SymbolColumns.DESCRIPTION);
    else if (settings != null && settings.showsPrimaryExchange()) {
      colSet = new ColumnSet(SymbolColumns.UNDERLYING, SymbolColumns.SYMBOL, SymbolColumns.TYPE, SymbolColumns.SEARCH_DESC3, SymbolColumns.EXPIRY_DATE, SymbolColumns.CURRENCY, SymbolColumns.EXCHANGE, SymbolColumns.PRIMARY_EXCHANGE);
    }
    else
      colSet = new ColumnSet(SymbolColumns.UNDERLYING, SymbolColumns.SYMBOL, SymbolColumns.TYPE, SymbolColumns.SEARCH_DESC3, SymbolColumns.EXPIRY_DATE, SymbolColumns.CURRENCY, SymbolColumns.EXCHANGE);

    // A service-name column is added only when more than one service is configured.
    if (ServiceHome.getServices().size() > 1)
      colSet.addColumn(SymbolColumns.SERVICE_NAME);
    // Sorts on the first column of whichever set was chosen; filterInstruments reapplies this sort
    // after each rebuild.
    colSet.sortBy(0, true);

    instrumentTable = this.createTable(800, 400, true);
    instrumentTable.setOnKeyReleased(e->{
      if (UIUtil.isDeleteKey(e)) subscribeSelected();
    });
    instrumentTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    instrumentTable.setOnContextMenuRequested(e->{
      // The click target may be a cell's child node, so the enclosing row is searched for; empty
      // rows get no menu.
      TableRow row = (TableRow)UIUtil.findAncestor(e.getTarget(), TableRow.class);
      if (row == null || row.getItem() == null) return;
      MWInstrument instr = (MWInstrument)row.getItem();

      ContextMenu menu = new ContextMenu();
      // Opens the exchange picker preset to the clicked instrument's exchange; a cancel or an
      // exchange without a symbol changes nothing.
      addMenuItem(menu, "LBL_CHOOSE_EXCHANGE", evt->{
        ExchangeDialog selector = new ExchangeDialog();
        if (instr != null) selector.setInitialExchange(Exchange.get(instr.getExchange()));
        selector.showAndWait();

        Exchange ex = selector.getSelectedExchange();
        String code = (ex == null ? null : ex.getSymbol());
        if (selector.isCancelled() || code == null) return;

        MWInstrument.beginUpdate();
        List<MWInstrument> instrs = instrumentTable.getSelectionModel().getSelectedItems();
        try {
          // If the clicked row is part of the selection, every selected instrument gets the new
          // exchange; otherwise only the clicked one does.
          if (instrs.contains(instr)) for(MWInstrument i : instrs) i.setExchange(code);
          else instr.setExchange(code);
        }
        catch(Exception ex2) {ex2.printStackTrace();}
        // Reached even when setExchange throws an Exception, because the catch above swallows it.
        MWInstrument.endUpdate();
      });
      UIUtil.showContextMenu(menu, e);
    });
    instrumentTable.setOnMouseClicked(e->{
      // A disabled button ignores fire, so double-clicking does nothing unless exactly one row is
      // selected.
      if (UIUtil.isDoubleClick(e)) editButton.fire();
    });


    instrumentTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal)->{
      // Example: with two rows selected, edit is disabled and delete is enabled; with none, both
      // are disabled.
      int count = instrumentTable.getSelectionModel().getSelectedItems().size();
      editButton.setDisable(count != 1);
      deleteButton.setDisable(count == 0);
    });
    colSet.applyTo(instrumentTable);
    colSet.installWidthListeners(instrumentTable);

    // The label must exist before filterInstruments runs, since that method writes the real count
    // into it.
    totalLabel = createStatusLabel(translate("LBL_TOTAL_INSTRUMENTS", ""+instrumentTable.getItems().size()));

    filterInstruments();

    // The options checkbox is offered only when some provider has depth; otherwise options stay
    // hidden unless a type is chosen.
    if (ServiceHome.anyProviderHasDepth())
      setContent(createVBox(instrumentBox, instrumentTable, createSpacer(3), createRow(includeOptionsBox, includeExpiredBox), totalLabel));
    else
      setContent(createVBox(instrumentBox, instrumentTable, includeExpiredBox, totalLabel));

    MWInstrument.addListener(this);
    setInitialFocus(symbolField);
  }

  @Override
  public void destroy() {
    super.destroy();
    MWInstrument.removeListener(this);
  }

  @Override
  public void invalidated(Observable obs) {
    // Deferred with Platform.runLater so the table is rebuilt on the JavaFX application thread.
    Platform.runLater(()->filterInstruments());
  }

  @Override
  public void refreshControls() {
    // The options checkbox has no effect once a specific type is chosen, because filterInstruments
    // then lets options through anyway.
    includeOptionsBox.setDisable(getSelectedType() != null);
  }

  /**
   * Builds a LiveTicker for each selected instrument, passes them all to BarSizeUtil.subscribe in
   * one call, then re-filters the table.
   */
  private void subscribeSelected() {
    List<MWInstrument> instruments = instrumentTable.getSelectionModel().getSelectedItems();
    if (CollectionUtil.isEmpty(instruments)) return;
    List<LiveTicker> tickers = new ArrayList<>();
    for(MWInstrument instr : instruments) {
      LiveTicker ticker = LiveTicker.get(instr);
      tickers.add(ticker);
    }

    BarSizeUtil.subscribe(this, tickers);

    filterInstruments();
  }

  private InstrumentType getSelectedType() {
    Object obj = typeCombo.getValue();
    // The "All" entry is not an InstrumentType, so it maps to null, meaning no type filter.
    return (obj instanceof InstrumentType ? (InstrumentType)obj : null);
  }

  private void filterInstruments() {
    InstrumentType selectedType = getSelectedType();
    Object obj = exchangeCombo.getValue();
    String exchange = null;
    if (obj instanceof Exchange) exchange = ((Exchange)obj).getSymbol().toUpperCase();
    // The typed text is normalized and upper-cased, so "es" and "ES" filter alike.
    String sym = CollectionUtil.normalize(symbolField.getText()).toUpperCase();

    List<MWInstrument> all = MWInstrument.getAll();
    List<MWInstrument> list = new ArrayList<>();
    for(MWInstrument i : all) {
      String s = i.getSymbol().toUpperCase();
      // A row must pass all five tests: the symbol or its stripSpecial form starts with the text
      // (or the text is blank); options appear only if a type is chosen or the box is ticked;
      // expired instruments only if that box is ticked; the type matches any chosen one; and the
      // exchange passes valueMatches unless it is blank.
      if ((CollectionUtil.isBlank(sym) || s.startsWith(sym) || CollectionUtil.stripSpecial(s).startsWith(sym)) &&
          (selectedType != null || includeOptionsBox.isSelected() || !i.isOption()) &&
          (includeExpiredBox.isSelected() || !i.isExpired()) &&
          (selectedType == null || i.getType() == selectedType) &&
          (CollectionUtil.isBlank(exchange) || CollectionUtil.valueMatches(exchange, i.getExchange()))
         )
        list.add(i);
    }

    // setAll replaces the rows wholesale, which drops any custom order, so the table is sorted
    // again right after.
    instrumentTable.getItems().setAll(list);
    instrumentTable.sort();
    totalLabel.setText(translate("LBL_TOTAL_INSTRUMENTS", list.size()));
  }
}
