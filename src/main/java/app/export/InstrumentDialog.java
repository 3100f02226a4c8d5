/*
 * Builds a modal JavaFX dialog that either edits an existing MWInstrument or, when given null,
 * defines a new one, with a General tab, optional Connections and Commissions tabs, and an
 * Advanced tab. The constructor first creates every control from the instrument's values or from
 * defaults and wires their listeners. Only then does it call rebuildLayout and refreshSources,
 * which read those fields. Changing the type combo refills the source combos and rebuilds both
 * grids for that type, while refreshControls keeps OK and the service-table buttons enabled
 * according to isInputValid and the table selection. On OK, applyChanges2 writes the controls back
 * into the instrument, moves analysis files if the analysis directory changed, and switches live
 * feed subscriptions. It then creates or updates the instrument between MWInstrument.beginUpdate
 * and endUpdate.
 */
package app.export;

import static com.melsanex.common.Util.*;

import app.window.BaseDialog;
import app.window.InstrumentSelector;

import app.columns.SymbolInfoColumns;
import app.columns.ColumnSet;
import app.config.AnalysisCache;
import app.dom.DomWindow;
import app.ui.fonts.UIUtil;

import app.search.SearchOptions;
import app.search.SymbolSearchDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.IndustryGroup;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Sector;
import com.melsanex.platform.databean.SymbolInfo;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

public class InstrumentDialog extends BaseDialog {
  /**
   * Null while a new instrument is being defined, until applyChanges2 assigns it on OK; the
   * lambdas, refreshSources, rebuildLayout and isIbFutureSource read this field rather than the
   * constructor argument.
   */
  private MWInstrument instrument;
  private TextField symbolField, underlyingField, symbolDataField, symbolDisplayField, symbolDirField, titleField;
  private ComboBox typeCombo, optionTypeCombo, sectorCombo, industryGroupCombo;
  private ExchangePanel exchangePanel;
  private TradingHoursPanel tradingHoursPanel;
  private ComboBox currencyCombo;
  private TextField minTickField, pointSizeField, strikePriceField, plDivisorField, priceMagnifierField, displayMultiplierField, displayMaskField;
  private Spinner contractValueSpinner, contractSizeSpinner, pointValueSpinner;
  private DatePicker expiryDatePicker;
  private TextArea descriptionArea;
  private CheckBox localDataOnlyCheck, supportsExtendedDataCheck, showExtendedDataCheck, useContinuousDataCheck;
  /**
   * Set by any toggle of the show-extended-data box; applyChanges2 writes that setting back only
   * when this is true, so an untouched box leaves the stored value as it was.
   */
  private boolean extendedDataChanged = false;
  private InstrumentSelector historicalInstrumentPanel;
  private CheckBox historicalEnabledCheck;
  private CheckBox useDefaultCommissionCheck;
  private Spinner baseCostSpinner, unitCostSpinner, unitSizeSpinner;
  private ComboBox sourceCombo, realTimeSourceCombo, historicalSourceCombo, newsSourceCombo;
  private TableView serviceTable;
  private Button addButton, editButton, removeButton;
  /**
   * Both grids are created once and then emptied and refilled by rebuildLayout, so the tabs keep
   * the same grid nodes while their rows change with the instrument type.
   */
  private GridPane generalGrid = createGridPane(), advancedGrid = createGridPane();

  public InstrumentDialog(MWInstrument instrument) {
    super(null, true);
    setTitle(instrument == null ? translate("TITLE_DEFINE_INSTRUMENT_INFO")
        : translate("TITLE_EDIT_INSTRUMENT_INFO", instrument.getSymbolDisplay()));
    setIcon(instrument == null ? Icon.PLUS : Icon.PENCIL);
    // Editing gets one fixed message; defining picks a message by which service ServiceHome
    // reports, falling back to the generic one.
    if (instrument != null) setMessage("MSG_EDIT_INSTRUMENT_INFO", 550);
    else {
      if (ServiceHome.isCaltaRex()) setMessage("MSG_CREATE_CALTAREX_INSTR", 550);
      else if (ServiceHome.isTDA()) setMessage("MSG_DEFINE_INSTRUMENT_INFO_TDA", 550);
      else setMessage("MSG_DEFINE_INSTRUMENT_INFO", 550);
    }
    this.instrument = instrument;
    // The dialog closes only when applyChanges2 returns true; a false return, as when another
    // instrument already uses the chosen exchange, keeps it open with the entered values.
    setButtons(createDefaultButton(true, e -> {
      if (applyChanges2()) closeDialog(false);
    }));
    // Order presets and Delete exist only for an existing instrument, since both need a stored
    // object to act on.
    if (instrument != null && ServiceHome.supportsOrderPresets(instrument)) {
      addButton(createButton("LBL_ORDER_PRESETS", e -> new DomWindow(instrument).show()));
    }
    if (instrument != null) addButton(createButton("BTN_DELETE", e -> {
      // Closes only if confirmDelete reports that the deletion went ahead; a declined confirmation
      // leaves the dialog open.
      if (BarSizeUtil.confirmDelete(this, toList(LiveTicker.get(this.instrument))))
        closeDialog(false);
    }));
    addButton(createCancelButton());
    symbolField = createTextField(instrument == null ? "" : instrument.getSymbol(), 180, true);
    // The symbol can be typed only for a new instrument; an existing one keeps its symbol, which
    // applyChanges2 never writes back.
    symbolField.setEditable(instrument == null);
    underlyingField = createTextField(instrument == null ? "" : instrument.getUnderlying(), 180, false);
    // The underlying stays editable for existing instruments only when the service allows it.
    underlyingField.setEditable(instrument == null || ServiceHome.isUnderlyingEditable());
    symbolDataField = createTextField(instrument == null ? "" : toText(instrument.getSymbolData()), 180, false);
    historicalInstrumentPanel = createInstrumentSelector(instrument == null ? null : instrument.getHistoricalInstrument());
    historicalEnabledCheck = createCheckBox("LBL_ENABLED", instrument != null && instrument.getHistoricalInstrument() != null);
    // onAction fires only on user clicks, so the initial disabled state is set separately below to
    // match the stored historical instrument.
    historicalEnabledCheck.setOnAction(e -> {
      historicalInstrumentPanel.setDisable(!historicalEnabledCheck.isSelected());
    });
    historicalInstrumentPanel.setDisable(!historicalEnabledCheck.isSelected());
    descriptionArea = createTextArea(instrument == null ? "" : instrument.getDescription(), 400, 100, false);
    // Copies the service's instrument types, then makes sure INDICATOR is offered and CUSTOM is
    // not.
    List types = new ArrayList();
    for (var type : ServiceHome.getInstrumentTypes())
      types.add(type);
    if (!types.contains(Enums.InstrumentType.INDICATOR)) types.add(Enums.InstrumentType.INDICATOR);
    types.remove(Enums.InstrumentType.CUSTOM);
    typeCombo = createComboBox(types.toArray(), instrument == null ? Enums.InstrumentType.STOCK : instrument.getType());
    // Registered before symbolDisplayField exists, but it only fires on later user changes; focus
    // goes back to the display field because rebuildLayout has just re-added the rows.
    typeCombo.valueProperty().addListener((ob, ol, ne) -> {
      refreshSources((Enums.InstrumentType) ne);
      rebuildLayout();
      symbolDisplayField.requestFocus();
    });
    // With no stored option type, the combo's value is the translated prompt string rather than an
    // OptionType.
    optionTypeCombo = createComboBox(Enums.OptionType.values(), instrument == null || instrument.getOptionType() == null ?
        translate("LBL_SELECT_TYPE") : instrument.getOptionType());
    strikePriceField = createNumberField(instrument == null ? 0.0 : toDouble(instrument.getStrikePrice()), false);
    symbolDisplayField = createTextField(instrument == null ? "" : instrument.getSymbolDisplay(), 180, false);
    // A blank stored symbol directory is shown as the instrument key; applyChanges2 turns a value
    // equal to the key or the default back into null.
    symbolDirField = new TextField();
    if (instrument != null) {
      String symbolDir = instrument.getSymbolDir();
      if (isBlank(symbolDir)) symbolDir = instrument.getKey();
      symbolDirField.setText(symbolDir);
    }
    setupField(symbolDirField);
    titleField = createTextField(instrument == null ? "" : instrument.getTitle(), 250, false);
    expiryDatePicker = new DatePicker(instrument == null ? null : instrument.getExpiryLocalDate());
    exchangePanel = new ExchangePanel(instrument == null ? null : Exchange.get(instrument.getExchange()));
    tradingHoursPanel = new TradingHoursPanel(instrument == null ? null : instrument.getTradingHours());
    // The warning appears only while editing, and only when the chosen trading hours differ from
    // the stored ones, because existing data may no longer fit them.
    tradingHoursPanel.tradingHoursProperty().addListener((ob, oldTH, newTH) -> {
      // We may need to clear data when TH change
      if (this.instrument != null && !equalsSafe(newTH, this.instrument.getTradingHours()))
        showWarning("TITLE_TH_CLEAR_DATA", "MSG_TH_CLEAR_DATA");
    });
    // New instruments default to USD, a 0.01 min tick and a 0.01 point size; the decimal fields
    // keep these as text until parsed.
    currencyCombo = createComboBox(Currency.getAllSymbols(), instrument == null ? "USD" : instrument.getCurrency());
    minTickField = createDecimalField(
        instrument == null ? "0.01" : instrument.getMinTickAsString(), true);
    pointSizeField = createDecimalField(
        instrument == null ? "0.01" : instrument.getPointSizeAsString(), true);
    plDivisorField = createDecimalField(instrument == null ? 1.0 : instrument.getPLDivisor(), true);
    priceMagnifierField = createNumberField(instrument == null ? 1.0 : instrument.getPriceMagnifier(), true);
    // Contract size accepts 0 to 99999999, contract value 1 to 999999999, and point value 0 to
    // 999999999 in steps of 0.01.
    contractSizeSpinner = createIntSpinner(instrument == null ? 0 : instrument.getContractSize(), 0, 99999999, 1);
    contractValueSpinner = createDoubleSpinner(instrument == null ? 1 : instrument.getContractValue(), 1, 999999999, 1);
    contractValueSpinner.setPrefWidth(UIUtil.scaleToFont(110));
    pointValueSpinner = createDoubleSpinner(instrument == null ? 0 : instrument.getPointValue(), 0, 999999999, 0.01);
    pointValueSpinner.setPrefWidth(UIUtil.scaleToFont(110));
    displayMultiplierField = createNumberField(instrument == null ? 1.0 : instrument.getDisplayMultiplier(), true);
    displayMaskField = createTextField(instrument == null ? "" : instrument.getDisplayMask(), 100, false);
    localDataOnlyCheck = createCheckBox("LBL_LOCAL_DATA_ONLY", instrument == null ? false : instrument.isLocalDataOnly());
    // New instruments start checked; for an existing one the box is checked only if the service
    // supports extended data and the instrument's own flag is not explicitly FALSE. For example,
    // service true and flag null gives checked, while service true and flag FALSE gives unchecked.
    supportsExtendedDataCheck = createCheckBox("LBL_SUPPORTS_EXTENDED_DATA", true);
    if (instrument != null) {
      boolean supported = ServiceHome.supportsExtendedData(this.instrument);
      if (instrument.supportsExtendedData() == Boolean.FALSE) {
        supported = false;
      }
      supportsExtendedDataCheck.setSelected(supported);
    }
    showExtendedDataCheck = createCheckBox("LBL_SHOW_EXTENDED_DATA", instrument == null ? AppSettings.isShowExtendedDataDefault() : instrument.isShowExtendedData());
    showExtendedDataCheck.selectedProperty().addListener((ob, ol, ne) -> extendedDataChanged = true);
    useContinuousDataCheck = createCheckBox("LBL_USE_CONTINUOUS_DATA", instrument == null ? false : instrument.isUseContinuousData());
    // Any toggle warns, since switching to continuous data may require clearing stored data.
    useContinuousDataCheck.selectedProperty().addListener((ob, ol, ne) -> showWarning("TITLE_TH_CLEAR_DATA", "MSG_TH_CLEAR_DATA"));
    // These stay empty until refreshSources fills them at the end of the constructor.
    sourceCombo = createEmptyComboBox();
    realTimeSourceCombo = createEmptyComboBox();
    historicalSourceCombo = createEmptyComboBox();
    newsSourceCombo = createEmptyComboBox();
    // Adds a row only when some service type is still unused; the sub-dialog is given that list so
    // it cannot repeat a type.
    addButton = createButton("BTN_ADD", e -> {
      if (isEmpty(availableServiceTypes())) return;
      SymbolInfoDialog dlg = new SymbolInfoDialog(this, availableServiceTypes(), this.instrument, null);
      dlg.showAndWait();
      if (!dlg.isCancelled()) {
        SymbolInfo si = dlg.getResult();
        if (si != null) serviceTable.getItems().add(si);
      }
      refreshControls();
    });
    // The result replaces the row at the selected index, keeping the table order.
    editButton = createButton("BTN_EDIT", e -> {
      SymbolInfo si = (SymbolInfo) serviceTable.getSelectionModel().getSelectedItem();
      if (si == null) return;
      SymbolInfoDialog dlg = new SymbolInfoDialog(this, availableServiceTypes(), this.instrument, si);
      dlg.showAndWait();
      if (!dlg.isCancelled()) {
        si = dlg.getResult();
        if (si != null) serviceTable.getItems().set(serviceTable.getSelectionModel().getSelectedIndex(), si);
      }
      refreshControls();
    });
    removeButton = createButton("BTN_REMOVE", e -> {
      ObservableList selected = serviceTable.getSelectionModel().getSelectedItems();
      if (isEmpty(selected)) return;
      // All selected rows are removed at once; the instrument's service map is only rewritten on
      // OK.
      serviceTable.getItems().removeAll(selected);
      refreshControls();
    });
    // The table is created after the buttons; refreshControls returns early while it is null, so
    // calls before this point only update OK.
    serviceTable = new TableView();
    new ColumnSet(SymbolInfoColumns.ALL).apply(serviceTable);
    serviceTable.getSelectionModel().selectedItemProperty().addListener((ob, ol, ne) -> refreshControls());
    // Rows start as the stored service map's values, one per service type.
    if (instrument != null) serviceTable.getItems().setAll(instrument.getServiceMap().values());
    serviceTable.setPrefHeight(scaleSize(200));
    serviceTable.setPrefWidth(scaleSize(550));
    setDoubleClickAction(serviceTable, e -> editButton.fire());
    // Layouts
    int row = 0;
    GridPane connectionGrid = createGridPane();
    connectionGrid.addRow(row++, createLabel("LBL_SOURCE"), sourceCombo);
    connectionGrid.addRow(row++, createLabel("LBL_REALTIME_SOURCE"), realTimeSourceCombo);
    connectionGrid.addRow(row++, createLabel("LBL_HISTORICAL_SOURCE"), historicalSourceCombo);
    connectionGrid.addRow(row++, createLabel("LBL_NEWS_SOURCE"), newsSourceCombo);
    BorderPane bp = new BorderPane();
    BorderPane.setMargin(serviceTable, createInsets(5, 0, 0, 0));
    bp.setTop(createButtonRow(addButton, editButton, removeButton));
    bp.setCenter(serviceTable);
    // The button row and table go in column 0 below the four source rows and span three columns.
    connectionGrid.add(bp, 0, row, 3, 1);
    useDefaultCommissionCheck = createCheckBox("LBL_USE_DEFAULT_COMMISSION",
        instrument == null ? true : instrument.isUseDefaultCommission());
    // Base and unit cost range from 0 to 9999.99 in steps of 0.01, and unit size from 1 to 99999.
    baseCostSpinner = createDoubleSpinner(instrument == null ? 0 : instrument.getBaseCost(), 0.0, 9999.99, 0.01);
    unitCostSpinner = createDoubleSpinner(instrument == null ? 0 : instrument.getUnitCost(), 0.0, 9999.99, 0.01);
    unitSizeSpinner = createIntSpinner(instrument == null ? 0 : instrument.getUnitSize(), 1, 99999, 1);
    row = 0;
    GridPane commissionGrid = createGridPane();
    commissionGrid.addRow(row++, createLabel("LBL_BASE_COST"), baseCostSpinner);
    commissionGrid.addRow(row++, createLabel("LBL_UNIT_COST"), unitCostSpinner);
    commissionGrid.addRow(row++, createLabel("LBL_UNIT_SIZE"), unitSizeSpinner);
    commissionGrid.add(useDefaultCommissionCheck, 1, row++);
    // Each list starts with a translated prompt string, so both combos mix String and Sector or
    // IndustryGroup values; every reader checks instanceof before casting.
    List sectors = toList(translate("LBL_CHOOSE_SECTOR"));
    sectors.addAll(Sector.getAll());
    sectorCombo = createComboBox(sectors);
    List industryGroups = toList(translate("LBL_CHOOSE_INDUSTRY_GROUP"));
    industryGroups.addAll(IndustryGroup.getAll());
    industryGroupCombo = createComboBox(industryGroups);
    // The industry group is set before the listeners exist, so this assignment triggers no
    // syncing.
    industryGroupCombo.setValue(instrument != null && instrument.getIndustryGroup() != null ?
        instrument.getIndustryGroup() : translate("LBL_CHOOSE_INDUSTRY_GROUP"));
    // Narrows the industry groups to the chosen sector, or restores all groups for the prompt, and
    // keeps the current group only if it is still listed. For example, sector S with groups A and
    // B while C is chosen gives the list prompt, A, B with the prompt selected. The flag stops the
    // industry listener from reacting to the setValue calls made here.
    sectorCombo.valueProperty().addListener((ob, ol, ne) -> {
      if (syncingSectorIndustry) return;
      syncingSectorIndustry = true;
      try {
        Sector s = ne == null || !(ne instanceof Sector) ? null : (Sector) ne;
        List groups = toList(translate("LBL_CHOOSE_INDUSTRY_GROUP"));
        groups.addAll(s == null ? IndustryGroup.getAll() : IndustryGroup.getBySector(s.getId()));
        Object o = industryGroupCombo.getValue();
        industryGroupCombo.getItems().setAll(groups);
        industryGroupCombo.setValue(groups.contains(o) ? o : translate("LBL_CHOOSE_INDUSTRY_GROUP"));
      } finally {
        syncingSectorIndustry = false;
      }
    });
    // Choosing a group selects its sector, and the prompt selects the sector prompt. The flag
    // keeps the sector listener from narrowing the list again and resetting this group.
    industryGroupCombo.valueProperty().addListener((ob, ol, ne) -> {
      if (syncingSectorIndustry) return;
      syncingSectorIndustry = true;
      try {
        IndustryGroup group = ne == null || !(ne instanceof IndustryGroup) ? null : (IndustryGroup) ne;
        sectorCombo.setValue(group == null ? translate("LBL_CHOOSE_SECTOR") : group.getSector());
      } finally {
        syncingSectorIndustry = false;
      }
    });
    // Setting the sector last runs the sector listener once, narrowing the groups to that sector
    // while keeping the stored group chosen above, provided it belongs to it.
    sectorCombo.setValue(instrument != null && instrument.getSector() != null ?
        instrument.getSector() : translate("LBL_CHOOSE_SECTOR"));
    rebuildLayout();
    TabPane tp = new TabPane(new Tab(translate("LBL_GENERAL"), generalGrid));
    tp.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    // The Connections tab appears only with the feature flag and more than one connection;
    // applyChanges2 still reads its combos whenever the flag is on.
    if (FeatureFlags.isConnectionsEnabled() && ServiceHome.getConnections().size() > 1)
      tp.getTabs().add(new Tab(translate("LBL_CONNECTIONS"), connectionGrid));
    if (FeatureFlags.isCommissionsEnabled())
      tp.getTabs().add(new Tab(translate("LBL_COMMISSIONS"), commissionGrid));
    tp.getTabs().add(new Tab(translate("LBL_ADVANCED"), advancedGrid));
    setContent(tp);
    // A new instrument passes null, so no connection is filtered out by type until the user
    // changes the type.
    refreshSources(instrument == null ? null : instrument.getType());
    setContentNode(symbolField);
  }

  @Override
  public void destroy() {
    // Besides the base dialog, the three child panels are destroyed too, since they were created
    // here.
    super.destroy();
    exchangePanel.destroy();
    tradingHoursPanel.destroy();
    historicalInstrumentPanel.destroy();
  }

  public MWInstrument getInstrument() {
    return instrument;
  }

  /**
   * These setters only prefill controls after construction; nothing reaches the instrument until
   * applyChanges2 runs.
   */
  public void setExchange(Exchange exch) {
    exchangePanel.setExchange(exch);
  }

  public void setSymbol(String symbol) {
    symbolField.setText(symbol);
  }

  public void setInstrumentTitle(String title) {
    titleField.setText(title);
  }

  public void setDescription(String desc) {
    descriptionArea.setText(desc);
  }

  public void setMinTick(double tick) {
    // The value is written as formatted text and parsed back by isInputValid and applyChanges2.
    minTickField.setText(formatDouble(tick));
  }

  public void setPointSize(double size) {
    pointSizeField.setText(formatDouble(size));
  }

  public void setLocalDataOnly(boolean flag) {
    localDataOnlyCheck.setSelected(flag);
  }

  public void setSupportsExtendedData(boolean flag) {
    supportsExtendedDataCheck.setSelected(flag);
  }

  public void setTradingHours(TradingHours th) {
    tradingHoursPanel.setTradingHours(th);
  }

  /**
   * Collects each distinct service type offered by any connection's definition or its services,
   * then drops the types already in the table and the primary source's service. For example, if
   * connections offer A and B and the table holds A, the result is [B]; if the source's service is
   * B as well, the list is empty and Add is disabled.
   */
  private List availableServiceTypes() {
    List list = new ArrayList();
    for (ServiceConnection cs : (List<ServiceConnection>) ServiceHome.getConnections()) {
      Enums.ServiceType st = cs.getDefinition().getServiceType();
      if (!list.contains(st)) list.add(st);
      for (AbstractService as : (List<AbstractService>) cs.getServices()) {
        st = as.getServiceType();
        if (!list.contains(st)) list.add(st);
      }
    }
    for (SymbolInfo si : (List<SymbolInfo>) serviceTable.getItems())
      list.remove(si.getServiceType());
    ConnectionID cid = (ConnectionID) sourceCombo.getValue();
    if (cid != null) list.remove(cid.getService());
    return list;
  }

  /**
   * Keeps the connections whose definition supports the type; a null type or CFD keeps every
   * connection. Each kept connection's service definition decides which of the real-time,
   * historical and news lists it joins.
   */
  private void refreshSources(Enums.InstrumentType type) {
    List connections = new ArrayList();
    List realtime = new ArrayList();
    List historical = new ArrayList();
    List newsServices = new ArrayList();
    for (ServiceConnection cs : (List<ServiceConnection>) ServiceHome.getConnections()) {
      if (type != null && !isIn(type, Enums.InstrumentType.CFD) && !cs.getDefinition().supports(type)) continue;
      ConnectionID cid = cs.getConnection().getConnectionID();
      connections.add(cid);
      ServiceDefinition ms = ServiceHome.getDefinition(cid.getService());
      if (ms.hasRealTimeData()) realtime.add(cid);
      if (ms.hasHistoricalData()) historical.add(cid);
      if (ms.hasNews()) newsServices.add(cid);
    }
    sourceCombo.getItems().setAll(connections);
    // The main source defaults to the first connection, while the three specific combos start on a
    // prompt string at index 0.
    if (!isEmpty(connections)) sourceCombo.setValue(connections.get(0));
    realTimeSourceCombo.getItems().setAll(translate("LBL_SELECT_SOURCE"));
    realTimeSourceCombo.getItems().addAll(realtime);
    realTimeSourceCombo.getSelectionModel().select(0);
    historicalSourceCombo.getItems().setAll(translate("LBL_SELECT_SOURCE"));
    historicalSourceCombo.getItems().addAll(historical);
    historicalSourceCombo.getSelectionModel().select(0);
    newsSourceCombo.getItems().setAll(translate("LBL_SELECT_SOURCE"));
    newsSourceCombo.getItems().addAll(newsServices);
    newsSourceCombo.getSelectionModel().select(0);
    // An existing instrument overrides these defaults with its stored source, and each specific
    // source falls back to that source when not stored.
    if (!isEmpty(connections) && instrument != null) {
      ConnectionID cid = instrument.getSource();
      sourceCombo.setValue(cid);
      realTimeSourceCombo.setValue(instrument.getRealTimeSource() == null ? cid : instrument.getRealTimeSource());
      historicalSourceCombo.setValue(instrument.getHistoricalSource() == null ? cid : instrument.getHistoricalSource());
      newsSourceCombo.setValue(instrument.getNewsSource() == null ? cid : instrument.getNewsSource());
    }
  }

  @Override
  public void refreshControls() {
    // OK follows isInputValid on every refresh; Edit needs exactly one selected row, and the
    // commission spinners are disabled while the default commission is used.
    okButton.setDisable(!isInputValid());
    if (serviceTable == null) return;
    removeButton.setDisable(isEmpty(serviceTable.getSelectionModel().getSelectedItems()));
    addButton.setDisable(isEmpty(availableServiceTypes()));
    editButton.setDisable(serviceTable.getSelectionModel().getSelectedItems().size() != 1);
    baseCostSpinner.setDisable(useDefaultCommissionCheck.isSelected());
    unitCostSpinner.setDisable(useDefaultCommissionCheck.isSelected());
    unitSizeSpinner.setDisable(useDefaultCommissionCheck.isSelected());
  }

  /**
   * True only for an existing future whose source type reports isIB(), so a new instrument never
   * shows or saves the continuous-data option.
   */
  private boolean isIbFutureSource() {
    if (instrument == null || !instrument.isFuture()) return false;
    return (instrument.getSourceType() != null && instrument.getSourceType().isIB()) ? true : false;
  }

  /**
   * Returns false without writing anything when another instrument already exists under the new
   * exchange's key; otherwise it writes all fields, moves analyses if needed, updates feeds when
   * connections are enabled, and stores the instrument.
   */
  private boolean applyChanges2() {
    String exchCode = exchangePanel.getExchangeCode();
    String tradingHoursID = tradingHoursPanel.getTradingHours() == null ?
        null : tradingHoursPanel.getTradingHours().getName();
    Enums.InstrumentType type = (Enums.InstrumentType) typeCombo.getValue();
    String currency = (String) currencyCombo.getValue();
    boolean isNewInstrument = instrument == null;
    // A new instrument is built before the checks so the rest of the method works on one object in
    // both cases.
    if (isNewInstrument)
      instrument = new MWInstrument(symbolField.getText().trim(), type, exchCode, currency);
    if (!equalsSafe(exchCode, instrument.getExchange())) {
      // The key for the new exchange is looked up before any setter runs, so a clash leaves an
      // existing instrument untouched.
      if (MWInstrument.getByKey(instrument.getKey(exchCode)) != null) {
        showWarning("TITLE_INSTR_WITH_EXCHANGE_EXISTS", "MSG_INSTR_WITH_EXCHANGE_EXISTS");
        return false;
      }
    }
    // The old directory and analyses are captured before the setters below, which can change the
    // directory the instrument reports.
    File oldAnalysisDir = instrument.getAnalysisDirectory();
    List<Analysis> oldAnalyses = AnalysisDirectory.getAll(instrument);
    instrument.setSymbolData(symbolDataField.getText().trim());
    instrument.setType(type);
    instrument.setCurrency(currency);
    instrument.setTitle(cleanString(titleField.getText()));
    instrument.setSymbolDisplay(cleanString(symbolDisplayField.getText()));
    Object o = sectorCombo.getValue();
    instrument.setSector(o == null || !(o instanceof Sector) ? null : (Sector) o);
    o = industryGroupCombo.getValue();
    instrument.setIndustryGroup(o == null || !(o instanceof IndustryGroup) ? null : (IndustryGroup) o);
    instrument.setExchange(exchCode);
    String symbolDir = cleanString(symbolDirField.getText());
    // Stores a directory only when it is custom. For example, an untouched field showing the key,
    // a value equal to the default, or a blank field all become null.
    if (isSameText(symbolDir, BarSizeUtil.getDefaultSymbolDir(instrument)) || isSameText(symbolDir, instrument.getKey()))
      symbolDir = null;
    else if (isBlank(symbolDir)) symbolDir = null;
    instrument.setSymbolDir(symbolDir);
    // Check and reset analysis
    File newAnalysisDir = instrument.getAnalysisDirectory();
    // Moving means writing each analysis's data into the new directory and then deleting the whole
    // old directory. A file already in the new directory is skipped, and the old directory is then
    // kept. Per-file errors are logged, the loop continues, and the old directory is kept.
    if (!equalsSafe(oldAnalysisDir, newAnalysisDir)) {
      try {
        newAnalysisDir.mkdirs();
        boolean keepOldDir = false;
        logger.info("InstrumentDialog::applyChanges() Moving analyses: " + oldAnalyses.size() + " to: "
            + newAnalysisDir.getAbsolutePath());
        for (Analysis analysis : oldAnalyses) {
          // Copying will leave the original file but that is cleaned up below
          if (analysis == null || analysis.getData() == null) continue;
          try {
            File file = new File(newAnalysisDir, analysis.getName() + ".mwml");
            if (file.exists()) {
              keepOldDir = true;
              continue;
            }
            writeFile(file, analysis.getData());
            // Points the analysis at its copy so later saves go to the new directory.
            analysis.setSrcFile(file);
          } catch (Exception e) {
            keepOldDir = true;
            e.printStackTrace();
          }
        }
        // The cache is cleared after the loop whether or not every file moved, so analyses are
        // reread from disk.
        AnalysisCache.clearCache(instrument);
        if (oldAnalysisDir.exists() && !keepOldDir) {
          logger.info("InstrumentDialog::applyChanges() deleting old analysis directory: "
              + oldAnalysisDir.getAbsolutePath());
          deleteDirectory(oldAnalysisDir);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    instrument.setSymbolDir(symbolDir);
    instrument.setTradingHoursID(tradingHoursID);
    instrument.setLocalDataOnly(localDataOnlyCheck.isSelected());
    // Written only when the service supports extended data, matching when rebuildLayout shows the
    // box; otherwise the stored flag is kept.
    if (ServiceHome.supportsExtendedData(instrument))
      instrument.setSupportsExtendedData(supportsExtendedDataCheck.isSelected());
    if (historicalEnabledCheck.isSelected())
      instrument.setHistoricalInstrument(historicalInstrumentPanel.getInstrument());
    else
      instrument.setHistoricalInstrument(null);
    if (extendedDataChanged)
      instrument.setShowExtendedData(showExtendedDataCheck.isSelected());
    // Saved only for the futures that isIbFutureSource accepts, the same case in which the box is
    // shown.
    if (isIbFutureSource()) {
      instrument.setUseContinuousData(useContinuousDataCheck.isSelected());
    }
    // The override flag is raised when the parsed tick differs from the current one, checked
    // before the new tick is set. For example, stored 0.01 and entered 0.25 sets it; an equal
    // value leaves the flag as it was.
    double tick = parseDouble(cleanString(minTickField.getText()));
    if (tick != instrument.getMinTick()) instrument.setTickOverride(true);
    instrument.setMinTick(tick);
    double ps = parseDouble(cleanString(pointSizeField.getText()));
    instrument.setPointSize(ps);
    // These fields are saved even when rebuildLayout hides them for the current type, so their
    // shown or default values still reach the instrument.
    instrument.setPriceMagnifier(parseDouble(priceMagnifierField.getText()));
    instrument.setPLDivisor(parseDouble(plDivisorField.getText()));
    instrument.setDisplayMultiplier(parseDouble(displayMultiplierField.getText()));
    instrument.setContractSize(toInt(contractSizeSpinner.getValue()));
    instrument.setContractValue(toDouble(contractValueSpinner.getValue()));
    double pv = toDouble(pointValueSpinner.getValue());
    if (pv != instrument.getPointValue()) {
      instrument.setPointValue(pv);
    }
    instrument.setDescription(cleanString(descriptionArea.getText()));
    // Option fields and expiry are written only for option and future types; other types keep
    // whatever was stored.
    if (type.isOption()) {
      instrument.setExpiryDate(toDate((LocalDate) expiryDatePicker.getValue()));
      instrument.setOptionType((Enums.OptionType) optionTypeCombo.getValue());
      instrument.setStrikePrice(parseDouble(strikePriceField.getText()));
    }
    if (type.isFuture()) {
      instrument.setExpiryDate(toDate((LocalDate) expiryDatePicker.getValue()));
    }
    // A blank underlying field leaves the stored underlying unchanged instead of clearing it.
    if (!isBlank(cleanString(underlyingField.getText())))
      instrument.setUnderlying(cleanString(underlyingField.getText()));
    String displayMask = cleanString(displayMaskField.getText());
    // A blank mask is stored as null.
    if (isBlank(displayMask)) instrument.setDisplayMask(null);
    else instrument.setDisplayMask(displayMask);
    instrument.setUseDefaultCommission(useDefaultCommissionCheck.isSelected());
    instrument.setBaseCost(toDouble(baseCostSpinner.getValue()));
    instrument.setUnitCost(toDouble(unitCostSpinner.getValue()));
    instrument.setUnitSize(toInt(unitSizeSpinner.getValue()));
    // Connections and services
    if (FeatureFlags.isConnectionsEnabled()) {
      // Current feeds are read before any source changes, so they can be compared with the feeds
      // after the update.
      AbstractService rts1 = isNewInstrument ? null : ServiceHome.getRealTimeFeed(instrument);
      AbstractService nts1 = isNewInstrument ? null : ServiceHome.getNewsFeedForInstrument(instrument);
      AbstractService rts2 = null, nts2 = null;
      boolean dataChanged = false;
      // The instanceof checks skip the prompt strings, so a combo left on its prompt leaves that
      // stored source unchanged.
      if (sourceCombo.getValue() instanceof ConnectionID) {
        ConnectionID cid = (ConnectionID) sourceCombo.getValue();
        // The source counts as changed when the chosen connection differs from the stored one.
        if (cid != null && !equalsSafe(instrument.getSource(), cid)) {
          instrument.setSource(cid);
          dataChanged = true;
        }
      }
      if (realTimeSourceCombo.getValue() instanceof ConnectionID) {
        ConnectionID cid = (ConnectionID) realTimeSourceCombo.getValue();
        instrument.setRealTimeSource(cid);
        // If the prompt stays selected, rts2 stays null.
        rts2 = ServiceHome.getRealTimeFeed(instrument);
      }
      if (historicalSourceCombo.getValue() instanceof ConnectionID) {
        ConnectionID cid = (ConnectionID) historicalSourceCombo.getValue();
        instrument.setHistoricalSource(cid);
      }
      if (newsSourceCombo.getValue() instanceof ConnectionID) {
        ConnectionID cid = (ConnectionID) newsSourceCombo.getValue();
        instrument.setNewsSource(cid);
        nts2 = ServiceHome.getNewsFeedForInstrument(instrument);
      }
      boolean serviceDataChanged = false;
      Map m = instrument.getServiceMap();
      // The table counts as changed when its row count differs from the map or any row differs
      // from the map entry for its service type. For example, map {A: x} and table [x'] with x'
      // unequal to x counts as a change.
      if (m.size() != serviceTable.getItems().size()) serviceDataChanged = true;
      else for (SymbolInfo si : (List<SymbolInfo>) serviceTable.getItems()) {
        if (!si.equals(m.get(si.getServiceType()))) {
          serviceDataChanged = true;
          break;
        }
      }
      if (serviceDataChanged) {
        // On change the map is cleared and refilled from the table rows, and the class-wide
        // service map is cleared.
        m.clear();
        for (SymbolInfo si : (List<SymbolInfo>) serviceTable.getItems())
          m.put(si.getServiceType(), si);
        MWInstrument.clearServiceMap();
      }
      // Only existing instruments have a live ticker to move; feed objects are compared by
      // reference. Every call is wrapped in stopAll and startAll with finally, so services restart
      // even when a call throws. Errors are printed and the save continues.
      if (!isNewInstrument) {
        try {
          LiveTicker lt = LiveTicker.get(instrument);
          if (rts1 != rts2 || serviceDataChanged || dataChanged) {
            if (rts1 != null) {
              ServiceHome.stopAll();
              try {
                rts1.cancelLevel1(lt);
                rts1.cancelLevel2(lt);
              } finally {
                ServiceHome.startAll();
              }
            }
            if (rts2 != null) {
              ServiceHome.stopAll();
              try {
                rts2.requestLevel12(lt);
                // Level 2 is requested only for tickers that already use it.
                if (lt.isLevel2()) rts2.requestLevel22(lt);
              } finally {
                ServiceHome.startAll();
              }
            }
          }
          // A change of news feed removes the ticker from the old feed and adds it to the new one.
          if (nts1 != nts2) {
            if (nts1 != null) {
              ServiceHome.stopAll();
              try {
                nts1.removeTradeTicker(lt);
              } finally {
                ServiceHome.startAll();
              }
            }
            if (nts2 != null) {
              ServiceHome.stopAll();
              try {
                nts2.addTradeTicker(lt);
              } finally {
                ServiceHome.startAll();
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // create returns the stored instance, which replaces the field so callers of getInstrument
    // receive it.
    MWInstrument.beginUpdate();
    if (isNewInstrument)
      instrument = MWInstrument.create(instrument);
    else
      MWInstrument.update(instrument);
    MWInstrument.endUpdate();
    return true;
  }

  /**
   * Requires a symbol, a currency, and a positive min tick and point size; options also need an
   * option type and a non-zero strike. The single & parses both fields, and any parse failure
   * makes the input invalid; for example, a min tick of "abc" or "0" disables OK.
   */
  private boolean isInputValid() {
    boolean valid = true;
    Enums.InstrumentType type = (Enums.InstrumentType) typeCombo.getValue();
    valid &= !isBlank(symbolField.getText());
    valid &= !isBlank((String) currencyCombo.getValue());
    try {
      valid &= parseDouble(minTickField.getText()) > 0 & parseDouble(pointSizeField.getText()) > 0;
      if (type.isOption()) {
        valid &= !isNullValue(optionTypeCombo.getValue());
        valid &= parseDouble(strikePriceField.getText()) != 0;
      }
    } catch (Exception e) {
      e.printStackTrace();
      valid = false;
    }
    return valid;
  }

  /**
   * Shared by the sector and industry listeners so a change made by one does not trigger the
   * other.
   */
  private boolean syncingSectorIndustry = false;

  /**
   * Rebuilds both grids from the current type, reusing the same controls so entered values survive
   * a type change; rows only appear or disappear.
   */
  private void rebuildLayout() {
    generalGrid.getChildren().clear();
    Enums.InstrumentType type = (Enums.InstrumentType) typeCombo.getValue();
    int row = 0;
    generalGrid.addRow(row++, createLabel("LBL_TYPE"), typeCombo);
    if (type.isOption() || type.isFuture())
      generalGrid.addRow(row++, createLabel("LBL_UNDERLYING"), underlyingField);
    generalGrid.addRow(row++, createLabel("LBL_SYMBOL"), symbolField);
    // The symbol-data row needs a connection; it offers a search button when the connection has
    // more than one service or when its stock-search flag is set for an existing stock or index.
    ServiceConnection cs = ServiceHome.getConnection(instrument);
    if (cs != null) {
      boolean addGoogleStocksSearch = cs.getConnection().isGoogleStocks() &&
          instrument != null && (instrument.isStock() || instrument.isIndex());
      if (cs.getServices().size() > 1 || addGoogleStocksSearch)
        generalGrid.addRow(row++, createLabel("LBL_SYMBOL_DATA"), createButtonRow(symbolDataField, createIconButton(Icon.SEARCH, e -> {
          // The search uses either the symbol search dialog or the primary service's instrument
          // list, and the first result's symbol fills the symbol-data field; an empty result
          // changes nothing.
          List instruments = null;
          AbstractService svc = ServiceHome.getPrimaryService().getDefaultService();
          if (addGoogleStocksSearch) {
            SymbolSearchDialog ssd = new SymbolSearchDialog(true, new SearchOptions());
            ssd.showAndWait();
            instruments = ssd.getSelection();
          } else if (svc != null) {
            instruments = BarSizeUtil.getInstruments(svc, true);
          }
          if (isEmpty(instruments)) return;
          MWInstrument selected = MWInstrument.create((MWInstrument) instruments.get(0));
          symbolDataField.setText(selected.getSymbol());
        })));
    }
	generalGrid.addRow(row++, createLabel("LBL_HISTORICAL_INSTRUMENT"),
        createButtonRow(historicalInstrumentPanel, historicalEnabledCheck));
	if (type.isOption()) {
      generalGrid.addRow(row++, createLabel("LBL_OPTION_TYPE"), optionTypeCombo);
      generalGrid.addRow(row++, createLabel("LBL_STRIKE_PRICE"), strikePriceField);
    }
    generalGrid.addRow(row++, createLabel("LBL_SYMBOL_DISPLAY"), symbolDisplayField);
    Workspace ws = ServiceHome.getWorkspace();
    // The directory row is hidden only when the workspace uses a database and has no analysis
    // sources.
    if (!ws.isUseDatabase() || !isEmpty(ws.getAnalysisSources()))
      generalGrid.addRow(row++, createLabel("LBL_SYMBOL_DIR"), symbolDirField);
    generalGrid.addRow(row++, createLabel("LBL_TITLE"), titleField);
    if (type.hasExpiry()) generalGrid.addRow(row++, createLabel("LBL_EXPIRY_DATE"), expiryDatePicker);
    if (ServiceHome.showExchangeSelector())
      generalGrid.addRow(row++, createLabel("LBL_EXCHANGE"), exchangePanel);
    if (ServiceHome.showCurrencySelector())
      generalGrid.addRow(row++, createLabel("LBL_CURRENCY"), currencyCombo);
    // Sector and industry rows appear only for STOCK, but applyChanges2 saves their values for
    // every type.
    if (typeCombo.getValue() == Enums.InstrumentType.STOCK) {
      generalGrid.addRow(row++, createLabel("LBL_SECTOR"), sectorCombo);
      generalGrid.addRow(row++, createLabel("LBL_INDUSTRY_GROUP"), industryGroupCombo);
    }
    generalGrid.addRow(row++, createBoldLabel("LBL_DESC"), descriptionArea);
    row = 0;
    advancedGrid.getChildren().clear();
    advancedGrid.addRow(row++, createLabel("LBL_TRADING_HOURS"), tradingHoursPanel);
    advancedGrid.addRow(row++, createLabel("LBL_MIN_TICK"), minTickField);
    advancedGrid.addRow(row++, createLabel("LBL_POINT_SIZE"), pointSizeField);
    // Price magnifier and P/L divisor appear only for CASH and PRECMTL, point value for futures
    // and CFDs, and display multiplier for those plus INDEX.
    if (isIn(type, Enums.InstrumentType.CASH, Enums.InstrumentType.PRECMTL)) {
      advancedGrid.addRow(row++, createLabel("LBL_PRICE_MAGNIFIER"), priceMagnifierField);
      advancedGrid.addRow(row++, createLabel("LBL_PL_DIVISOR"), plDivisorField);
    }
    if (type.isOption()) {
      advancedGrid.addRow(row++, createLabel("LBL_CONTRACT_SIZE"), contractSizeSpinner);
    }
    if (isIn(type, Enums.InstrumentType.FUTURE, Enums.InstrumentType.CONT_FUTURE, Enums.InstrumentType.CFD)) {
      advancedGrid.addRow(row++, createLabel("LBL_POINT_VALUE"), pointValueSpinner);
    }
    if (isIn(type, Enums.InstrumentType.FUTURE, Enums.InstrumentType.CONT_FUTURE, Enums.InstrumentType.CFD, Enums.InstrumentType.INDEX)) {
      advancedGrid.addRow(row++, createLabel("LBL_DISPLAY_MULTIPLIER"), displayMultiplierField);
    }
    advancedGrid.addRow(row++, createLabel("LBL_DISPLAY_MASK"), displayMaskField);
    advancedGrid.add(localDataOnlyCheck, 1, row++);
    // Shown only when the service supports extended data, the same condition under which
    // applyChanges2 saves it.
    if (ServiceHome.supportsExtendedData(instrument))
      advancedGrid.add(supportsExtendedDataCheck, 1, row++);
    advancedGrid.add(showExtendedDataCheck, 1, row++);
    if (isIbFutureSource())
      advancedGrid.add(useContinuousDataCheck, 1, row++);
  }
}
