/*
 * Builds a dialog that edits an alert's trigger condition, notification options, time limits,
 * display options and an optional attached order, then writes the results back to the alert. The
 * constructor loads every starting value from the alert into controls. It wires listeners that
 * recompute the target value, operator list and enabled states, and lays the controls out on Alert
 * and Advanced tabs, plus a Trade tab when trading is enabled. updateControls and updateOkButton
 * return early while orderPanel is still null, so they do nothing until the constructor has built
 * it. On OK, saveToAlert copies each control back into the same alert object and passes it to
 * AlertDirectory.update; Delete removes the alert instead.
 */
package app.alert;

import app.chart2.ValueSource;

import app.dom.OrderEntryPanel;
import app.dom.TickerTable;

import app.settings.ui.SessionControl;

import app.ui.fonts.UIUtil;

import app.window.BaseDialog;
import app.window.InstrumentSelector;
import app.window.TimeZoneCombo;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.NameValuePair;
import com.melsanex.common.ui.fx.TimeField;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Enums.ValueType;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.MessageDialog;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.FeatureComponent;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;
import com.melsanex.platform.ui.draw.component.graph.VolumePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Dialog for editing or creating and alert
 *
 */
public class AlertEditor extends BaseDialog {
  /**
   * Shared Yes/No choices for the show, sound and email combo boxes; the is...Enabled helpers read
   * the boolean value of whichever pair is selected.
   */
  private static NameValuePair yesChoice = new NameValuePair(Messages.getString("BTN_YES"), true);
  private static NameValuePair noChoice = new NameValuePair(Messages.getString("BTN_NO"), false);

  private InstrumentSelector instrumentSelector;
  private TabPane tabPane;
  private Button saveDefaultsButton;
  /**
   * When true, isModified always reports a change so OK stays enabled, and the instrument selector
   * can be edited.
   */
  private boolean createMode;
  /**
   * Set after the send-email box first shows the SMTP warning, so that listener warns at most once
   * per dialog; the OK handler checks SMTP separately each time.
   */
  private boolean smtpWarned = false;
  /**
   * The alert being edited; saveToAlert writes into this object, and setDefaultTargetValue may set
   * its instrument before OK is pressed.
   */
  private Alert alert;
  private ComboBox inputBox;
  private ComboBox operatorBox;
  /**
   * Holds the feature component's points when the alert has a component with points, otherwise it
   * is empty; its selection drives the operator list through getOperators.
   */
  private ComboBox componentBox;
  private ComboBox targetInputBox;
  /**
   * Holds the fixed target used when useTargetCheck is off; updateTargetRange or
   * setDefaultTargetValue sets its range, step and starting value.
   */
  private Spinner targetValueSpinner;
  private CheckBox useTargetCheck;
  private CheckBox triggerMultipleCheck;
  private TextField labelField;
  private TextArea commentsArea;
  private ComboBox showAlertBox;
  private ComboBox playSoundBox;
  private ComboBox sendEmailBox;
  private CheckBox presetSoundCheck;
  private CheckBox attachImageCheck;
  /**
   * Read through getFile and written through setFile rather than as a typed field.
   */
  private Control soundFileControl;
  private Control emailControl;
  private Button browseButton;
  private Button playButton;
  private TimeZoneCombo timeZoneControl;
  private TimeField expiresControl;
  private CheckBox expiresCheck;
  private SessionControl session1Control;
  private SessionControl session2Control;
  private ComboBox alignBox;
  private CheckBox showButtonCheck;
  private CheckBox showLabelCheck;
  private CheckBox showLineCheck;
  private InstrumentSelector tradeInstrumentBox;
  private CheckBox tradeEnabledCheck;
  private OrderEntryPanel orderPanel;

  /**
   * Constructor
   *
   * @param alert        The alert to edit
   * @param createMode   If in create mode or not
   * @param showSymbol   If the instrument section should be shown (true) or not (false)
   */
  public AlertEditor(Alert alert, boolean createMode, boolean showSymbol) {
    super(true);
    setTitle(createMode ? getMessage("TITLE_CREATE_ALERT") : getMessage("TITLE_EDIT_ALERT"));
    setIcon(createMode ? Icon.CREATE_ALERT : Icon.EDIT_ALERT);

    this.alert = alert;
    this.createMode = createMode;

    // The email address and attach-image defaults are stored only when email is on and an address
    // is entered, so an empty address never replaces the stored default address.
    saveDefaultsButton = createButton("BTN_SAVE_DEFAULTS", e -> {
      AppSettings.setDefaultAlign((Align)alignBox.getValue());
      AppSettings.setDefaultShowLine(showLineCheck.isSelected());
      AppSettings.setDefaultShowLabel(showLabelCheck.isSelected());
      AppSettings.setDefaultShowBtn(showButtonCheck.isSelected());
      AppSettings.setDefaultSendEmail(isSendEmailEnabled());
      AppSettings.setDefaultPlaySound(isPlaySoundEnabled());
      AppSettings.setDefaultUsePresetSound(presetSoundCheck.isSelected());
      AppSettings.setDefaultSoundFile(getFile(soundFileControl));
      AppSettings.setDefaultShowAlert(isShowAlertEnabled());
      if (isSendEmailEnabled() && !CollectionUtil.isBlank(getFieldText(emailControl))) {
        AppSettings.setDefaultEmailAddress(getFieldText(emailControl));
        AppSettings.setDefaultAttachImage(attachImageCheck.isSelected());
      }
      updateControls();
    });

    // Warnings come before saveToAlert. buildOrder is called here only to see whether an order
    // will be attached, and saveToAlert calls it again.
    setButtons(createOkButton(e -> {
      if (isSendEmailEnabled() && !AppSettings.isSmtpConfigured()) {
        showWarning("TITLE_SMTP_NOT_CONFIGURED", "MSG_SMTP_NOT_CONFIGURED");
      }
      if (buildOrder() != null && AppSettings.isShowAlertOrderWarning()) {
        MessageDialog warning = new MessageDialog(MessagePane.Type.WARNING, "TITLE_ALERT_ORDER_WARNING", "MSG_ALERT_ORDER_WARNING");
        warning.show(getOwnerWindow());
        // The flag is stored inverted: ticking do-not-show-again turns the warning off for later
        // saves.
        AppSettings.setShowAlertOrderWarning(!warning.isDoNotShowAgain());
      }
      saveToAlert();
      closeDialog(false);
    }), saveDefaultsButton,
    createButton("BTN_DELETE", e -> {
      // Removes the alert from the directory and closes, with no confirmation and no call to
      // saveToAlert.
      AlertDirectory.remove(alert);
      closeDialog(false);
    }),
    createCancelButton());

    TickerTable instrumentTicker = new TickerTable();
    instrumentSelector = new InstrumentSelector(alert.getInstrument());
    // A new instrument updates the ticker view and the default target value. It fills the trade
    // instrument only when that is still empty, so a trade instrument the user has chosen is kept.
    instrumentSelector.instrumentProperty().addListener((obs, old, inst) -> {
      instrumentTicker.setTicker(LiveTicker.get(inst));
      setDefaultTargetValue();
      if (tradeInstrumentBox.getInstrument() == null) {
        tradeInstrumentBox.setInstrument(inst);
      }
      refresh();
    });
    if (alert.getInstrument() != null)
      instrumentTicker.setTicker(alert.getTicker());
    // The instrument can be changed only while creating.
    instrumentSelector.setDisable(!createMode);

    // Candidate inputs come from the graph's DOUBLE-typed value sources when there is a graph.
    // Otherwise they are every AlertInput that the alert's instrument supports. Both the input and
    // target-input boxes share this list.
    List<ValueSource> values = new ArrayList<>();
    if (alert.getGraph() != null) {
      Graph g = alert.getGraph();
      List<ValueSource> sources = g.getValueSources();
      for (ValueSource vs : sources)
        if (vs.getValueType() == ValueType.DOUBLE)
          values.add(vs);
    }
    else {
      for (AlertInput type : AlertInput.values())
        if (type.isSupported(alert.getInstrument()))
          values.add(new ValueSource(type));
    }

    ValueSource input = null;
    ValueSource targetInput = null;

    // With a graph, the stored keys are resolved through it. Without one, the stored input is
    // parsed as an AlertInput name; a name that does not parse is printed and leaves the input
    // unselected.
    Graph g = alert.getGraph();
    if (g != null) {
      input = g.getValueSource(alert.getInput());
      targetInput = g.getValueSource(alert.getTargetInput());
    }
    else if (!CollectionUtil.isBlank(alert.getInput())) {
      try {
        input = new ValueSource(AlertInput.valueOf(alert.getInput()));
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    inputBox = createComboBox(values, input);
    targetInputBox = createComboBox(values, targetInput);
    // The spinner is created with a temporary range. updateTargetRange then reconfigures it and
    // may overwrite its value, so the alert's stored target is applied afterwards in order to win.
    targetValueSpinner = createDoubleSpinner(0, -99, 99, 1);
    updateTargetRange();
    targetValueSpinner.getValueFactory().setValue(alert.getTargetValue());
    // The first point is preselected unless a point's value equals the stored target option. The
    // loop does not stop on a match, so among duplicates the last one is selected.
    if (alert.getComponent() != null && !CollectionUtil.isEmpty(alert.getComponent().getPoints())) {
      List<NVP> components = alert.getComponent().getPoints();
      NVP selected = components.get(0);
      if (alert.getTargetOption() != null) {
        for (NVP c : components)
          if (CollectionUtil.isEqual(alert.getTargetOption(), c.getValue()))
            selected = c;

      }
      componentBox = createComboBox(components, selected);
    }
    else {
      componentBox = createEmptyComboBox();
    }
    triggerMultipleCheck = createCheckBox("LBL_TRIGGER_MULTIPLE", alert.isTriggerMultiple());

    useTargetCheck = createCheckBox("LBL_INDICATOR", alert.isUseTargetInput());
    // A new alert with no operator starts on CROSSES.
    operatorBox = createComboBox(getOperators(), alert.getOperator() == null ? AlertOperator.CROSSES : alert.getOperator());
    labelField = createTextField(alert.getLabel(), 300, false);
    commentsArea = createTextArea(alert.getComments(), 300, 50, false);

    // Changing the input recomputes the spinner's range and default, replacing any target the user
    // typed.
    inputBox.valueProperty().addListener((obs, old, item) -> {
      updateTargetRange();
      refresh();
    });
    // A new component output can have its own operator set. If the current operator is not in it,
    // the first operator in the new list is selected.
    componentBox.valueProperty().addListener((obs, old, item) -> {
      List operators = getOperators();
      operatorBox.getItems().setAll(operators);
      if (!operators.contains(operatorBox.getValue())) {
        operatorBox.setValue(operators.get(0));
      }
    });

    NameValuePair[] yesno = new NameValuePair[] {yesChoice, noChoice};
    showAlertBox = createChoiceComboBox(yesno, alert.isShowAlert() ? yesChoice : noChoice);
    playSoundBox = createChoiceComboBox(yesno, alert.isPlaySound() ? yesChoice : noChoice);

    presetSoundCheck = createCheckBox("LBL_USE_PRESET_SOUND", alert.isUsePresetSound());
    soundFileControl = createFileField(alert.getSoundFile());
    // Plays whatever file the sound field holds; a failure is only printed.
    playButton = createIconButton(Icon.PLAY, e -> {
      try {
        CollectionUtil.playSound(getFile(soundFileControl));
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    });
    // Cancelling the chooser leaves the current file. Choosing one enables Play right away,
    // without waiting for updateControls.
    browseButton = createButton("BTN_BROWSE", e -> {
      File file = chooseFile(getFile(soundFileControl));
      if (file == null) return;
      setFile(soundFileControl, file);
      playButton.setDisable(false);
    });

    sendEmailBox = createChoiceComboBox(yesno, alert.isSendEmail() ? yesChoice : noChoice);
    attachImageCheck = createCheckBox("LBL_ATTACH_IMAGE", alert.isAttachImage());
    emailControl = createEmailField(alert.getEmailAddress());
    // Any change warns once when SMTP is not configured. Switching to Yes moves focus to the
    // address field.
    sendEmailBox.valueProperty().addListener((obs, old, item) -> {
      if (!AppSettings.isSmtpConfigured() && !smtpWarned) {
        getOwnerWindow().showWarning("TITLE_SMTP_NOT_CONFIGURED", "MSG_SMTP_NOT_CONFIGURED");
        smtpWarned = true;
      }
      if (isSendEmailEnabled())
        emailControl.requestFocus();
    });

    // Passing null selects the default time zone; saveToAlert turns a null zone back into the
    // use-default flag.
    timeZoneControl = new TimeZoneCombo(alert.isUseDefaultTimeZone() ? null : alert.getTimeZone());

    // Without an expiry, default to one day after the current time
    expiresControl = new TimeField(alert.getExpires() > 0 ? alert.getExpires() : CollectionUtil.roundTime(alert.getCurrentTime() + 86400000L));
    // An expiry greater than zero means expiry is on; saveToAlert stores -1 when the box is
    // unticked.
    expiresCheck = createCheckBox("LBL_ENABLED", alert.getExpires() > 0);

    session1Control = new SessionControl(alert.getSession1Start(), alert.getSession1End(), alert.isSession1Enabled());
    // Session 2 is enabled only while session 1 is, so toggling session 1 must rerun
    // updateControls.
    session1Control.sessionEnabledProperty().addListener((obs, old, item) -> {
      updateControls();
    });
    session2Control = new SessionControl(alert.getSession2Start(), alert.getSession2End(), alert.isSession2Enabled());

    alignBox = createChoiceComboBox(new Object[] {Align.LEFT, Align.MIDDLE, Align.RIGHT}, alert.getAlign());
    showButtonCheck = createCheckBox("LBL_SHOW_CANCEL_BTN", alert.isShowBtn());
    showLabelCheck = createCheckBox("LBL_SHOW_ALERT_LABEL", alert.isShowLabel());
    showLineCheck = createCheckBox("LBL_SHOW_ALERT_LINE", alert.isShowLine());

    // The trade instrument starts as the existing order's instrument, or else the alert's
    // instrument.
    MWOrder order = alert.getOrder();
    tradeInstrumentBox = new InstrumentSelector(order == null ? alert.getInstrument() : order.getInstrument());
    TickerTable tradeInstrumentTicker = new TickerTable();
    if (tradeInstrumentBox.getInstrument() != null)
      tradeInstrumentTicker.setTicker(alert.getTicker());
    tradeEnabledCheck = createCheckBox("LBL_ALERT_TRADE_ENABLED", order != null);
    // An existing order is loaded into the panel. Otherwise only the graph's account is preset,
    // and an order is made later by createDefaultOrder.
    orderPanel = new OrderEntryPanel();
    if (order != null)
      orderPanel.setOrder(order);
    else if (alert.getGraph() != null)
      orderPanel.setAccount(alert.getGraph().getAccount());
    // Picking the instrument the panel already holds keeps the current order. Any other instrument
    // replaces it with a fresh default order. The check compares by reference.
    tradeInstrumentBox.instrumentProperty().addListener((obs, old, inst) -> {
      updateControls();
      tradeInstrumentTicker.setTicker(LiveTicker.get(inst));

      if (inst == orderPanel.getInstrument())
        return;

      createDefaultOrder();
    });
    // A default order is created only when the panel has none, so unticking and ticking again
    // keeps earlier edits.
    tradeEnabledCheck.selectedProperty().addListener((obs, old, item) -> {
      if (item && orderPanel.getOrder() == null) {
        createDefaultOrder();
      }
    });

    // Now assemble with tabs
    GridPane grid = createGridPane();
    // Row index shared by the grid; each add with row++ puts the next control on a new row.
    int row = 0;
    if (showSymbol) {
      grid.add(createSectionLabel("LBL_INSTRUMENT"), 0, row++, 2, 1);
      grid.add(createVBox(createHBox(createLabel("LBL_SYMBOL"), instrumentSelector), instrumentTicker), 0, row++, 2, 1);
    }
    Label label = createSectionLabel("LBL_PARAMETERS");
    label.setPrefWidth(scale(600));
    grid.add(label, 0, row++, 2, 1);
    // The slot after the operator shows the indicator box or the spinner, whichever useTargetCheck
    // selects. For an alert with a component, only the component box is shown at first.
    HBox box = createHBox(useTargetCheck.isSelected() ? targetInputBox : targetValueSpinner, useTargetCheck);
    if (alert.getComponent() != null) {
      box.getChildren().setAll(componentBox);
    }
    useTargetCheck.selectedProperty().addListener((obs, old, item) -> {
      box.getChildren().setAll(item ? targetInputBox : targetValueSpinner, useTargetCheck);
    });
    grid.addRow(row++, createLabel("LBL_CONDITION"), createHBox(inputBox, operatorBox, box));
    grid.addRow(row++, createPlainLabel(""), triggerMultipleCheck);
    grid.addRow(row++, createLabel("LBL_LABEL"), labelField);
    grid.addRow(row++, createTopLabel("LBL_COMMENTS"), commentsArea);

    grid.add(createSectionLabel("LBL_NOTIFICATION"), 0, row++, 2, 1);
    grid.addRow(row++, createLabel("LBL_SHOW_ALERT"), showAlertBox);
    grid.addRow(row++, createLabel("LBL_PLAY_SOUND"), createHBox(playSoundBox, presetSoundCheck));

    grid.addRow(row++, createLabel("LBL_SOUND_FILE"), createHBox(soundFileControl, playButton, browseButton));

    grid.addRow(row++, createLabel("LBL_SEND_EMAIL"), createHBox(sendEmailBox, emailControl, attachImageCheck));

    // The Advanced tab holds the time-in-force and display options; row restarts at zero for this
    // grid.
    GridPane advanced = createGridPane();
    row = 0;
    advanced.add(createSectionLabel("LBL_TIF"), 0, row++, 2, 1);
    advanced.addRow(row++, createLabel("LBL_TIME_ZONE"), timeZoneControl);
    advanced.addRow(row++, createLabel("LBL_EXPIRES"), createHBox(expiresControl, expiresCheck));
    advanced.addRow(row++, createLabel("LBL_SESSION1"), session1Control);
    advanced.addRow(row++, createLabel("LBL_SESSION2"), session2Control);
    advanced.add(createSectionLabel("LBL_DISPLAY"), 0, row++, 2, 1);
    advanced.addRow(row++, createLabel("LBL_ALERT_ALIGN"), alignBox);
    advanced.addRow(row++, createPlainLabel(""), showButtonCheck);
    advanced.addRow(row++, createPlainLabel(""), showLabelCheck);
    advanced.addRow(row++, createPlainLabel(""), showLineCheck);

    // The Trade tab grid; the order panel spans both columns and is indented on the left.
    GridPane orderGrid = createGridPane();
    row = 0;
    orderGrid.add(tradeEnabledCheck, 0, row++, 2, 1);
    orderGrid.addRow(row++, createLabel("LBL_SYMBOL"), tradeInstrumentBox);
    orderGrid.add(tradeInstrumentTicker, 0, row++, 2, 1);
    orderPanel.setPadding(createInsets(5, 5, 5, 20));
    orderGrid.add(orderPanel, 0, row++, 2, 1);

    tabPane = new TabPane(new Tab(getMessage("TAB_ALERT"), grid),
                          new Tab(getMessage("TAB_ADVANCED"), advanced));
    tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
    // The Trade tab is added only when trading is enabled; isModified and buildOrder check the
    // same flag.
    if (FeatureFlags.isTradingEnabled())
      tabPane.getTabs().add(new Tab(getMessage("TAB_TRADE"), orderGrid));
    setContent(tabPane);

    if (createMode && showSymbol)
      setInitialFocus(instrumentSelector);
  }

  /**
   * Builds a market buy order for the trade instrument, lets setFromDefaults fill in its settings,
   * and loads it into the order panel. It does nothing when no trade instrument is chosen or no
   * account can be found.
   */
  private void createDefaultOrder() {
    MWInstrument inst = tradeInstrumentBox.getInstrument();
    if (inst == null)
      return;

    Account acct = ServiceHome.getDefaultAccountForInstrument(inst);
    Ticker ticker = LiveTicker.get(inst);
    // Whenever an alert is present, its graph's account is used in place of the default account,
    // and its own ticker replaces the live ticker when the trade instrument is the alert's. An
    // order is created only when some account is found.
    if (alert != null) {
      if (CollectionUtil.isEqual(inst, alert.getInstrument()))
        ticker = alert.getTicker();
      if (alert.getGraph() != null)
        acct = alert.getGraph().getAccount();
    }
    if (acct == null)
      return;

    MWOrder order = new MWOrder(acct.getAccountID(), ticker, OrderAction.BUY, OrderType.MKT);
    order.setFromDefaults();
    orderPanel.setInstrument(inst);
    orderPanel.setOrder(order);
  }

  /**
   * Sets the spinner's default from the chosen input. It starts at the tick size. With a graph, it
   * uses the graph's current value for the input key, but falls back to the tick size when that
   * value lies outside plus or minus a fixed multiple of the tick size. Without a graph, price
   * inputs take the matching ticker field, and other inputs keep the tick size. Example:
   * LAST_PRICE with a last price of 4512.37 sets the spinner to the instrument-rounded 4512.37.
   */
  private void setDefaultTargetValue() {
    MWInstrument inst = instrumentSelector.getInstrument();
    if (inst == null)
      return;

    Graph g = alert.getGraph();
    Ticker ticker = alert.getTicker();
    // With no ticker yet, the chosen instrument is written into the alert so that the alert can
    // supply one.
    if (ticker == null) {
      alert.setInstrument(inst);
      ticker = alert.getTicker();
    }

    double defValue = ticker.getTickSize();
    double maxDefault = defValue*9.9999999E07;
    double minDefault = -maxDefault;

    // With no input selected, the method returns before the spinner is configured, leaving its
    // previous range and value.
    ValueSource vs = (ValueSource)inputBox.getValue();
    if (vs == null)
      return;
    if (g != null) {
      Object value = g.getValue(vs.getKey());
      if (value != null)
        defValue = CollectionUtil.toDouble(value);
      if (defValue > maxDefault || defValue < minDefault)
        defValue = ticker.getTickSize();
    }
    else if (vs.getAlertInput() != null) {
      switch (vs.getAlertInput()) {
        case LAST_PRICE: defValue = ticker.getLastPrice(); break;
        case BID_PRICE: defValue = ticker.getBidPrice(); break;
        case ASK_PRICE: defValue = ticker.getAskPrice(); break;
        case DAY_CLOSE: defValue = ticker.getPreviousClose(); break;
        case DAY_OPEN: defValue = ticker.getOpen(); break;
        case DAY_HIGH: defValue = ticker.getHigh(); break;
        case DAY_LOW: defValue = ticker.getLow(); break;
        case HIGH_YEAR: defValue = ticker.getHighCalendarYear(); break;
        case LOW_YEAR: defValue = ticker.getLowCalendarYear(); break;
        case HIGH_52_WEEK: defValue = ticker.getHigh52Week(); break;
        case LOW_52_WEEK: defValue = ticker.getLow52Week(); break;
        case HIGH_26_WEEK: defValue = ticker.getHigh26Week(); break;
        case LOW_26_WEEK: defValue = ticker.getLow26Week(); break;
        case HIGH_13_WEEK: defValue = ticker.getHigh13Week(); break;
        case LOW_13_WEEK: defValue = ticker.getLow13Week(); break;
      }
    }

    // The spinner's range and step follow the ticker, and the value is rounded by the instrument
    // before it is set.
    BarSizeUtil.configureSpinner(targetValueSpinner, ticker);
    targetValueSpinner.getValueFactory().setValue((double)inst.round(defValue));
  }

  /**
   * Without a graph, and for the main panel of a percent chart, the ticker-based
   * setDefaultTargetValue is used. Otherwise the panel that draws the input sets the step and
   * range: plus or minus a fixed multiple of its tick size, or 0 to 999999999 for a volume panel.
   * The starting value is the graph's current numeric value if it has one. Example: panel tick
   * 0.01 and graph value 101.5 start the spinner at 101.5 with a step of 0.01.
   */
  private void updateTargetRange() {
    ValueSource vs = (ValueSource)inputBox.getValue();
    Graph g = alert.getGraph();
    if (g == null) {
      setDefaultTargetValue();
      return;
    }

    GraphPane panel = g.getPanel(vs);
    if (g.isPercentChart() && g.getMainPanel() == panel) {
      setDefaultTargetValue();
      return;
    }

    double defValue = panel.getTickSize();
    double maxDefault = defValue*9.9999999E07; // Try to keep away from very large numbers
    double minDefault = -maxDefault;
    if (panel instanceof VolumePanel) {
      minDefault = 0;
      maxDefault = 999999999;
    }
    // See if we can get an input value
    Object value = g.getValue(vs.getKey());
    // A non-numeric or missing value leaves the tick size as the start value.
    if (value != null && value instanceof Number)
      defValue = CollectionUtil.toDouble(value);

    UIUtil.configureDoubleSpinner(targetValueSpinner, defValue, minDefault, maxDefault, panel.getTickSize());
  }

  /**
   * Uses the component's operators for the selected output when it has any. With no component, or
   * an empty list, it uses the general AlertOperator conditions.
   */
  private List getOperators() {
    NVP output = (NVP)componentBox.getValue();
    FeatureComponent fc = alert.getComponent();
    List operators = new ArrayList();
    if (fc == null || CollectionUtil.isEmpty(fc.getValues(output))) {
      for (AlertOperator op : AlertOperator.getConditions())
        operators.add(op);
    }
    else {
      for (AlertOperator op : alert.getComponent().getValues(output))
        operators.add(op);
    }
    return operators;
  }

  /**
   * These assume the box has a selection; the constructor always preselects Yes or No.
   */
  private boolean isPlaySoundEnabled() {
    return CollectionUtil.isTrue(((NameValuePair)playSoundBox.getValue()).getValue());
  }
  private boolean isShowAlertEnabled() {
    return CollectionUtil.isTrue(((NameValuePair)showAlertBox.getValue()).getValue());
  }
  private boolean isSendEmailEnabled() {
    return CollectionUtil.isTrue(((NameValuePair)sendEmailBox.getValue()).getValue());
  }

  /**
   * Every control is disabled until an instrument is chosen. Dependent controls also follow their
   * parent: the expiry time follows its checkbox, session 2 follows session 1, and the sound-file
   * controls need Play Sound on and the preset unticked, with Play also needing a file. The email
   * fields follow Send Email. The trade instrument is also locked for replay alerts.
   */
  @Override
  public void updateControls() {
    super.updateControls();
    if (orderPanel == null) return;  // Not built yet
    boolean enabled = instrumentSelector.getInstrument() != null;

    useTargetCheck.setDisable(!enabled);
    triggerMultipleCheck.setDisable(!enabled);
    operatorBox.setDisable(!enabled);
    inputBox.setDisable(!enabled);
    componentBox.setDisable(!enabled);
    targetValueSpinner.setDisable(!enabled);
    targetInputBox.setDisable(!enabled);
    labelField.setDisable(!enabled);
    commentsArea.setDisable(!enabled);
    expiresCheck.setDisable(!enabled);
    expiresControl.setDisable(!enabled || !expiresCheck.isSelected());
    session1Control.setDisable(!enabled);
    session2Control.setDisable(!enabled || !session1Control.isSessionEnabled());
    timeZoneControl.setDisable(!enabled);
    presetSoundCheck.setDisable(!isPlaySoundEnabled() || !enabled);
    browseButton.setDisable(!isPlaySoundEnabled() || presetSoundCheck.isSelected() || !enabled);
    playButton.setDisable(!isPlaySoundEnabled() || presetSoundCheck.isSelected() || getFile(soundFileControl) == null || !enabled);
    soundFileControl.setDisable(!isPlaySoundEnabled() || presetSoundCheck.isSelected() || !enabled);
    attachImageCheck.setDisable(!isSendEmailEnabled() || !enabled);
    emailControl.setDisable(!isSendEmailEnabled() || !enabled);
    saveDefaultsButton.setDisable(!enabled);
    showAlertBox.setDisable(!enabled);
    playSoundBox.setDisable(!enabled);
    sendEmailBox.setDisable(!enabled);
    alignBox.setDisable(!enabled);
    showButtonCheck.setDisable(!enabled);
    showLabelCheck.setDisable(!enabled);
    showLineCheck.setDisable(!enabled);

    tradeEnabledCheck.setDisable(!enabled);
    tradeInstrumentBox.setDisable(!enabled || !tradeEnabledCheck.isSelected() || alert.isReplay());
    orderPanel.setDisable(!enabled || tradeInstrumentBox.getInstrument() == null || !tradeEnabledCheck.isSelected());
  }

  @Override
  public void updateOkButton() {
    if (orderPanel == null) return;  // Not built yet
    // OK stays disabled until some control differs from the alert.
    okButton.setDisable(!isModified());
  }

  /**
   * Compares each control with the alert, using the same rules saveToAlert applies. The target key
   * counts only when indicator mode is on. The expiry time counts only when expiry is ticked.
   * Label, comments and email go through asString before comparison. For the order, only whether
   * one would be attached is compared, using the same conditions as buildOrder.
   */
  private boolean isModified() {
    if (createMode) return true;
    File soundFile = getFile(soundFileControl);
    Alert al = alert;
    ValueSource input = (ValueSource)inputBox.getValue();
    ValueSource targetInput = (ValueSource)targetInputBox.getValue();
    String sourceInput = input == null ? null : input.getKey();
    String sourceTarget = targetInput == null ? null : targetInput.getKey();
    if (!useTargetCheck.isSelected())
      sourceTarget = null;

    return !CollectionUtil.isEqual(al.getInput(), sourceInput)
        || !CollectionUtil.isEqual(al.getTargetInput(), sourceTarget)
        || al.getOperator() != operatorBox.getValue()
        || CollectionUtil.toDouble(targetValueSpinner.getValue())!= al.getTargetValue()
        || !CollectionUtil.isEqual(timeZoneControl.getTimeZone(), al.getTimeZone())
        || al.getSession1Start() != session1Control.getSessionStart()
        || al.getSession1End() != session1Control.getSessionEnd()
        || al.isSession1Enabled() != session1Control.isSessionEnabled()
        || al.getSession2Start() != session2Control.getSessionStart()
        || al.getSession2End() != session2Control.getSessionEnd()
        || al.isSession2Enabled() != session2Control.isSessionEnabled()
        || al.isUseTargetInput() != useTargetCheck.isSelected()
        || al.isTriggerMultiple() != triggerMultipleCheck.isSelected()
        || (al.getExpires() > 0) != expiresCheck.isSelected()
        || (expiresCheck.isSelected() && al.getExpires() != expiresControl.getTime())
        || !CollectionUtil.isEqual(CollectionUtil.asString(al.getLabel()), labelField.getText())
        || !CollectionUtil.isEqual(CollectionUtil.asString(al.getComments()), commentsArea.getText())
        || (al.getComponent() != null && componentBox.getValue() != null
            && !CollectionUtil.isEqual(al.getTargetOption(), CollectionUtil.asString(((NVP)componentBox.getValue()).getValue())))
        || (al.getOrder() != null) != (FeatureFlags.isTradingEnabled() && tradeEnabledCheck.isSelected() && tradeInstrumentBox.getInstrument() != null)
        || al.isShowAlert() != isShowAlertEnabled()
        || al.isSendEmail() != isSendEmailEnabled()
        || al.isAttachImage() != attachImageCheck.isSelected()
        || !CollectionUtil.isEqual(CollectionUtil.asString(al.getEmailAddress()), getFieldText(emailControl))
        || al.isPlaySound() != isPlaySoundEnabled()
        || !CollectionUtil.isEqual(soundFile, al.getSoundFile())
        || al.isUsePresetSound() != presetSoundCheck.isSelected()
        || !CollectionUtil.isEqual(al.getAlign(), alignBox.getValue())
        || al.isShowLine() != showLineCheck.isSelected()
        || al.isShowLabel() != showLabelCheck.isSelected()
        || al.isShowBtn() != showButtonCheck.isSelected();
  }

  /**
   * Returns null unless trading is enabled, the trade box is ticked and an instrument is chosen.
   * Otherwise it commits and returns the panel's order, which is null if the panel has none.
   */
  private MWOrder buildOrder() {
    if (!FeatureFlags.isTradingEnabled() || !tradeEnabledCheck.isSelected() || tradeInstrumentBox.getInstrument() == null)
      return null;

    MWOrder order = orderPanel.getOrder();
    if (order != null)
      order.commitChanges();
    return order;
  }

  /**
   * Copies and saves the editor values to the alert
   */
  private void saveToAlert() {
    Alert al = alert;
    ValueSource input = (ValueSource)inputBox.getValue();
    ValueSource targetInput = (ValueSource)targetInputBox.getValue();
    // Turning indicator mode off drops the target input, so the stored target key becomes null.
    if (!useTargetCheck.isSelected())
      targetInput = null;
    // Example for the global flag below: a replay alert with no owned inputs and no component
    // matches neither branch, so its previous flag is kept. Any owned input or a component makes
    // the alert non-global.
    String sourceTarget = targetInput == null ? null : targetInput.getKey();

    // Update the global flag
    if (input.getOwner() == null && al.getComponent() == null
        && (targetInput == null || targetInput.getOwner() == null) && !al.isReplay())
      al.setGlobal(true);
    else if (input.getOwner() != null || al.getComponent() != null
    || (targetInput != null && targetInput.getOwner() != null))
      al.setGlobal(false);


    al.setTimeZone(timeZoneControl.getTimeZone());
    // A null zone from the combo means the default zone.
    al.setUseDefaultTimeZone(timeZoneControl.getTimeZone() == null);
    // -1 marks no expiry, matching the greater-than-zero test used when loading.
    al.setExpires(expiresCheck.isSelected() ? expiresControl.getTime() : -1);
    al.setSession1Start(session1Control.getSessionStart());
    al.setSession1End(session1Control.getSessionEnd());
    al.setSession1Enabled(session1Control.isSessionEnabled());
    al.setSession2Start(session2Control.getSessionStart());
    al.setSession2End(session2Control.getSessionEnd());
    al.setSession2Enabled(session2Control.isSessionEnabled());
    al.setInstrument(instrumentSelector.getInstrument());
    al.setInput(input.getKey());
    // The operator box's value is stored through setCondition and read back through getOperator
    // when the dialog opens.
    al.setCondition((AlertOperator)operatorBox.getValue());
    al.setTargetValue(CollectionUtil.toDouble(targetValueSpinner.getValue()));
    al.setTargetInput(sourceTarget);
    al.setUseTargetInput(useTargetCheck.isSelected());
    al.setLabel(labelField.getText());
    al.setComments(commentsArea.getText());
    al.setShowAlert(isShowAlertEnabled());
    al.setPlaySound(isPlaySoundEnabled());
    al.setUsePresetSound(presetSoundCheck.isSelected());
    al.setSoundFile(getFile(soundFileControl));
    al.setSendEmail(isSendEmailEnabled());
    al.setAttachImage(attachImageCheck.isSelected());
    al.setEmailAddress(getFieldText(emailControl));
    al.setAlign((Align)alignBox.getValue());
    al.setShowLabel(showLabelCheck.isSelected());
    al.setShowLine(showLineCheck.isSelected());
    al.setShowBtn(showButtonCheck.isSelected());
    al.setTriggerMultiple(triggerMultipleCheck.isSelected());
    // Stores the selected point's value as the target option and its name as the signal name. With
    // no selection, the previous values stay.
    if (al.getComponent() != null) {
      NVP output = (NVP)componentBox.getValue();
      if (output != null) {
        al.setTargetOption(CollectionUtil.asString(output.getValue()));
        al.setSignalName(output.getName());
      }
    }

    // Panel edits are applied to the order before buildOrder commits and returns it; reversing
    // these two would attach the order without the latest panel values.
    orderPanel.applyToOrder();
    al.setOrder(buildOrder());

    // The name is rebuilt only after every field is set, and the directory is updated last.
    al.updateName();
    AlertDirectory.update(al);

    // The address and sound file are recorded as recent entries only when present, reading them
    // back from the saved alert.
    if (!CollectionUtil.isBlank(al.getEmailAddress()))
      AppSettings.addRecentEmailAddress(al.getEmailAddress());

    if (al.getSoundFile() != null)
      AppSettings.addRecentSoundFile(al.getSoundFile());
  }
}
