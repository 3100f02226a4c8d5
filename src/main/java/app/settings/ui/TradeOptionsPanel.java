/*
 * Edits a study's trading options in a two-tab panel: order values and flag check boxes on one
 * tab, and per-session time frames with a time zone and session open/close flags on the other.
 * Each control is seeded from the StudyConfig and its Settings, and only the options the StudyInfo
 * supports are laid out. isDirty compares the controls with the config, and applyChanges writes
 * them back and hands each SessionPanel its own apply. updateEnabledState ties the controls to the
 * panel's disabled state and enables the session-only controls only while some session differs
 * from its defaults. It runs at construction, on each session change and on each change of the
 * disabled state.
 */
package app.settings.ui;

import app.config.StudyConfig;

import app.selsarix.StudyWrapper;

import app.window.BasePanel;
import app.window.TimeZoneCombo;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.TimeFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

import callback.ChangeCallback;

import com.melsanex.common.CollectionUtil;

public class TradeOptionsPanel extends BasePanel {
  private Spinner tradeLots;
  private CheckBox enterOnActivate;
  private CheckBox closeOnDeactivate;
  private ComboBox timeInForce;
  private ComboBox positionType;
  /**
   * Holds one SessionPanel per session TimeFrame, in settings order; it stays empty when sessions
   * are unsupported.
   */
  private List sessionPanels = new ArrayList();
  private CheckBox enterOnSessionStart;
  private CheckBox closeOnSessionEnd;
  private TimeZoneCombo timeZone;
  private CheckBox liveUpdates;
  private CheckBox useAccountPosition;
  private CheckBox underlay;

  /**
   * The config that isDirty, applyChanges and updateEnabledState read; setStudy can replace it.
   */
  private StudyConfig study;

  /**
   * Takes the config and the draw context's defaults from the wrapper; the defaults are passed on
   * to each SessionPanel.
   */
  public TradeOptionsPanel(StudyWrapper study) { this(study.getConfig(), study.getDrawContext().getDefaults()); }

  public TradeOptionsPanel(StudyConfig config, Defaults defaults) {
    super("TAB_TRADE_OPTIONS");
    this.study = config;
    Settings settings = config.getSettings();
    StudyInfo info = config.getStudyInfo();
    GridPane priceLv = createGridPane();
    GridPane sessionLv = createGridPane();
    setCenter(createTabPane(getString("TAB_TRADE_OPTIONS"), priceLv, this.getString("TAB_TRADE_SESSIONS"), sessionLv));
    tradeLots = createSpinner(settings.getTradeLots(), 1, 999999, 1);
    timeInForce = createComboBox(Enums.TIF.values(), settings.getTimeInForce());
    positionType = createComboBox(Enums.PositionType.values(), settings.getPositionType());
    useAccountPosition = createCheckBox("LBL_USE_ACCOUNT_POSITION", config.isUseAccountPosition());
    enterOnActivate = createCheckBox("LBL_ENTER_ON_ACTIVATE", settings.isEnterOnActivate());
    closeOnDeactivate = createCheckBox("LBL_CLOSE_ON_DEACTIVATE", settings.isCloseOnDeactivate());
    liveUpdates = createCheckBox("LBL_LIVE_UPDATES", config.isLiveUpdates());
    underlay = createCheckBox("LBL_UNDERLAY", config.isUnderlay());
    enterOnSessionStart = createCheckBox("LBL_ENTER_ON_SESSION_OPEN", settings.isEnterOnSessionStart());
    closeOnSessionEnd = createCheckBox("LBL_EXIT_ON_SESSION_CLOSE", settings.isCloseOnSessionEnd());
    timeZone = createTimeZoneCombo(settings.getTimeZone());

    // Counts only the rows actually added, so rows pack without gaps; if TIF is unsupported,
    // position type goes to row 1, directly under trade lots.
    int gridRow = 0;
    if (info.isSupportsTradeLots()) priceLv.addRow(gridRow++, createLabel("LBL_TRADE_LOTS"), (Node) tradeLots);
    if (info.isSupportsTIF()) priceLv.addRow(gridRow++, createLabel("LBL_TIF"), (Node) timeInForce);
    if (info.isSupportsPositionType()) priceLv.addRow(gridRow++, createLabel("LBL_POSITION_TYPE"), (Node) positionType);

    List checks = new ArrayList();
    // When the study requires account position the box is hidden, yet applyChanges still writes
    // its loaded value back; liveUpdates below follows the same rule for bar updates.
    if (info.isSupportsUseAccountPosition() && !info.isRequiresUseAccountPosition()) checks.add(useAccountPosition);
    if (info.isSupportsEnterOnActivate()) checks.add(enterOnActivate);
    if (info.isSupportsCloseOnDeactivate()) checks.add(closeOnDeactivate);
    if (info.isSupportsBarUpdates() && !info.isRequiresBarUpdates()) checks.add(liveUpdates);
    if (info.isOverlay()) checks.add(underlay);
    // The check grid is added only if at least one box qualifies, as one cell spanning both
    // columns on the next free row.
    if (!CollectionUtil.isEmpty((Collection) checks)) {
      GridPane gridpane = createGridPane();
      fillGrid(gridpane, checks, 15);
      priceLv.add(gridpane, 0, gridRow++, 2, 1);
    }

    // One SessionPanel is made per session TimeFrame, in the settings' list order. Labels are
    // numbered from 1, so the first session is shown as session 1.
    if (info.isSupportsSessions()) {
      List list = settings.getSessions();
      for (Object aList : list) {
        TimeFrame tf = (TimeFrame) aList;
        SessionPanel panel = new SessionPanel(tf, defaults);
        // Any edit in a session re-runs updateEnabledState, so the time zone and session flags
        // become enabled as soon as a session differs from its defaults.
        panel.setOnChange((ChangeCallback) (value) -> updateEnabledState());
        sessionPanels.add(panel);
      }
      int sessionRow = 0;
      for (int i = 0; i < sessionPanels.size(); i++) {
        sessionLv.addRow(sessionRow++, createLabel(formatString("LBL_SESSION") + " " + (i + 1)),
            (Node) sessionPanels.get(i));
      }
      // The time zone row follows the numbered sessions; with two sessions it lands on row 2.
      sessionLv.addRow(sessionRow++, createLabel("LBL_TIME_ZONE"), (Node) timeZone);
      if (info.isSupportsEnterOnSessionStart())
        sessionLv.add(enterOnSessionStart, 0, sessionRow++, 2, 1);
      if (info.isSupportsCloseOnSessionEnd())
        sessionLv.add(closeOnSessionEnd, 0, sessionRow++, 2, 1);
    }
    // This keeps the child controls in step when the panel's disabled state changes, and then
    // re-runs updateEnabledState so the session-only controls follow the session rule.
    disabledProperty().addListener((value, oldValue, newValue) -> {
      tradeLots.setDisable(newValue);
      enterOnActivate.setDisable(newValue);
      closeOnDeactivate.setDisable(newValue);
      timeInForce.setDisable(newValue);
      positionType.setDisable(newValue);
      for (Object sessionPanel : sessionPanels) {
        SessionPanel panel = (SessionPanel) sessionPanel;
        panel.setDisable(newValue);
      }
      updateEnabledState();
    });
    // Sets the first enabled state, since the listeners fire only on later changes.
    updateEnabledState();
  }

  @Override
  public void reset() { resetToDefaults(); }

  @Override
  public boolean isDirty() {
    Settings settings = study.getSettings();
    // Checks the fields in order and returns at the first difference; the spinner value goes
    // through CollectionUtil.toInt before it is compared with the stored int.
    if (CollectionUtil.toInt(tradeLots.getValue()) != settings.getTradeLots()) return true;
    if (enterOnActivate.isSelected() != settings.isEnterOnActivate()) return true;
    if (closeOnDeactivate.isSelected() != settings.isCloseOnDeactivate()) return true;
    // Enum constants are singletons, so an identity comparison is enough here.
    if (timeInForce.getValue() != settings.getTimeInForce()) return true;
    if (positionType.getValue() != settings.getPositionType()) return true;
    for (Object sessionPanel : sessionPanels) {
      SessionPanel panel = (SessionPanel) sessionPanel;
      if (panel.isDirty()) return true;
    }
    if (enterOnSessionStart.isSelected() != settings.isEnterOnSessionStart()) return true;
    if (closeOnSessionEnd.isSelected() != settings.isCloseOnSessionEnd()) return true;
    if (liveUpdates.isSelected() != study.isLiveUpdates()) return true;
    if (useAccountPosition.isSelected() != study.isUseAccountPosition()) return true;
    if (underlay.isSelected() != study.isUnderlay()) return true;
    // Time zones are compared with CollectionUtil.isEqual instead of by identity.
    if (!CollectionUtil.isEqual(timeZone.getTimeZone(), settings.getTimeZone())) return true;
    return false;
  }

  @Override
  public void applyChanges() {
    // Writes every control, hidden ones included, to Settings or to the StudyConfig; session times
    // are left to each SessionPanel's own applyChanges.
    Settings settings = study.getSettings();
    settings.setTradeLots(CollectionUtil.toInt(tradeLots.getValue()));
    settings.setEnterOnActivate(enterOnActivate.isSelected());
    settings.setCloseOnDeactivate(closeOnDeactivate.isSelected());
    settings.setTimeInForce((Enums.TIF) timeInForce.getValue());
    settings.setPositionType((Enums.PositionType) positionType.getValue());
    for (Object sessionPanel : sessionPanels) {
      SessionPanel panel = (SessionPanel) sessionPanel;
      panel.applyChanges();
    }
    settings.setEnterOnSessionStart(enterOnSessionStart.isSelected());
    settings.setCloseOnSessionEnd(closeOnSessionEnd.isSelected());
    study.setLiveUpdates(liveUpdates.isSelected());
    study.setUseAccountPosition(useAccountPosition.isSelected());
    study.setUnderlay(underlay.isSelected());
    settings.setTimeZone(timeZone.getTimeZone());
  }

  @Override
  public void updateEnabledState() {
    // First, every control follows the panel's own disabled flag.
    tradeLots.setDisable(isDisable());
    enterOnActivate.setDisable(isDisable());
    closeOnDeactivate.setDisable(isDisable());
    timeInForce.setDisable(isDisable());
    positionType.setDisable(isDisable());
    enterOnSessionStart.setDisable(isDisable());
    closeOnSessionEnd.setDisable(isDisable());
    timeZone.setDisable(isDisable());
    liveUpdates.setDisable(isDisable());
    useAccountPosition.setDisable(isDisable());
    underlay.setDisable(isDisable());
    // Without sessions, the three session controls keep the panel's disabled flag and nothing
    // below runs.
    if (!study.getStudyInfo().isSupportsSessions()) return;
    // Session options are only enabled when at least one session panel differs from its defaults
    boolean enabled = false;
    // Stops at the first panel that differs; with no panels, enabled stays false, so all three
    // session controls are disabled.
    for (Object sessionPanel : sessionPanels) {
      SessionPanel panel = (SessionPanel) sessionPanel;
      if (panel.differsFromDefaults()) {
        enabled = true;
        break;
      }
    }
    enterOnSessionStart.setDisable(!enabled);
    closeOnSessionEnd.setDisable(!enabled);
    timeZone.setDisable(!enabled);
  }

  /**
   * Only swaps the config reference; the controls keep their values and are not reloaded from the
   * new config.
   */
  public void setStudy(StudyConfig step) { this.study = step; }
}
