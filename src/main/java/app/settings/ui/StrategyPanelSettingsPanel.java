/*
 * Shows one check box per strategy-panel display option, seeded from the study's
 * StrategyPanelSettings, and lets the dialog compare, apply or store those choices as defaults.
 * The constructor builds all nine boxes but adds to the layout only those the study header says it
 * supports. isDirty compares the boxes with the held settings object, and differsFromDefaults
 * compares them with the application defaults. applyChanges writes the boxes into the held
 * settings, and saveAsDefault writes them into the defaults object. setSettings swaps the held
 * object, which changes what later comparisons and writes use.
 */
package app.settings.ui;

import app.selsarix.StudyWrapper;

import app.window.BasePanel;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.sdk.study.StudyHeader;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

public class StrategyPanelSettingsPanel extends BasePanel {
  /**
   * Each box mirrors one boolean of StrategyPanelSettings; all boxes exist even when hidden, so
   * the comparison and write methods can read every one without null checks.
   */
  private CheckBox showPosition;
  private CheckBox showEntryPrice;
  private CheckBox showUnrealizedPL;
  private CheckBox showCurrentPL;
  private CheckBox showStopPL;
  private CheckBox showTargetPL;
  private CheckBox showRiskRatio;
  private CheckBox showRealizedPL;
  private CheckBox showTotalPL;

  /**
   * The settings object that applyChanges edits and isDirty compares against; it starts as the
   * study config's own object.
   */
  private StrategyPanelSettings settings;
  private StudyHeader header;

  public StrategyPanelSettingsPanel(StudyWrapper study) {
    super("TAB_STRATEGY_PANEL");
    this.settings = study.getConfig().getStrategyPanelSettings();
    this.header = study.getStudy().getHeader();
    // Each box starts from the stored value, so right after construction isDirty returns false as
    // long as the settings object is unchanged.
    showPosition = createCheckBox("LBL_SHOW_POSITION", settings.isShowPosition());
    showEntryPrice = createCheckBox("LBL_SHOW_ENTRY_PRICE", settings.isShowEntryPrice());
    showUnrealizedPL = createCheckBox("LBL_SHOW_UNREALIZED_PL", settings.isShowUnrealizedPnL());
    showCurrentPL = createCheckBox("LBL_SHOW_CURRENT_PL", settings.isShowCurrentPnL());
    showStopPL = createCheckBox("LBL_SHOW_STOP_PL", settings.isShowStopPnL());
    showTargetPL = createCheckBox("LBL_SHOW_TARGET_PL", settings.isShowTargetPnL());
    showRiskRatio = createCheckBox("LBL_SHOW_RISK_RATIO", settings.isShowRiskRatio());
    showRealizedPL = createCheckBox("LBL_SHOW_REALIZED_PL", settings.isShowRealizedPnL());
    showTotalPL = createCheckBox("LBL_SHOW_TOTAL_PL", settings.isShowTotalPnL());

    VBox box = createVBox();
    setCenter(box);
    // A box the header does not support stays out of the VBox, so the user can't toggle it; it
    // keeps its loaded value, and applyChanges writes that value back unchanged.
    if (header.supportsPosition()) box.getChildren().add(showPosition);
    if (header.supportsEntryPrice()) box.getChildren().add(showEntryPrice);
    if (header.supportsUnrealizedPL()) box.getChildren().add(showUnrealizedPL);
    if (header.supportsCurrentPL()) box.getChildren().add(showCurrentPL);
    if (header.supportsStopPL()) box.getChildren().add(showStopPL);
    if (header.supportsTargetPL()) box.getChildren().add(showTargetPL);
    if (header.supportsRiskRatio()) box.getChildren().add(showRiskRatio);
    if (header.supportsRealizedPL()) box.getChildren().add(showRealizedPL);
    if (header.supportsTotalPL()) box.getChildren().add(showTotalPL);
  }

  @Override
  public void reset() { resetToDefaults(); }

  @Override
  public boolean isDirty() {
    // Returns true as soon as any one box differs from the held settings; for example, ticking
    // showRiskRatio while the stored value is false makes it true whatever the other eight hold.
    return showPosition.isSelected() != settings.isShowPosition()
        || showEntryPrice.isSelected() != settings.isShowEntryPrice()
        || showUnrealizedPL.isSelected() != settings.isShowUnrealizedPnL()
        || showCurrentPL.isSelected() != settings.isShowCurrentPnL()
        || showStopPL.isSelected() != settings.isShowStopPnL()
        || showTargetPL.isSelected() != settings.isShowTargetPnL()
        || showRiskRatio.isSelected() != settings.isShowRiskRatio()
        || showRealizedPL.isSelected() != settings.isShowRealizedPnL()
        || showTotalPL.isSelected() != settings.isShowTotalPnL();
  }

  @Override
  public boolean differsFromDefaults() {
    // Fetches the defaults afresh on each call, so a saveAsDefault made since the last call is
    // seen here.
    StrategyPanelSettings defaults = AppSettings.getStrategyPanelDefaults();
    return showPosition.isSelected() != defaults.isShowPosition()
        || showEntryPrice.isSelected() != defaults.isShowEntryPrice()
        || showUnrealizedPL.isSelected() != defaults.isShowUnrealizedPnL()
        || showCurrentPL.isSelected() != defaults.isShowCurrentPnL()
        || showStopPL.isSelected() != defaults.isShowStopPnL()
        || showTargetPL.isSelected() != defaults.isShowTargetPnL()
        || showRiskRatio.isSelected() != defaults.isShowRiskRatio()
        || showRealizedPL.isSelected() != defaults.isShowRealizedPnL()
        || showTotalPL.isSelected() != defaults.isShowTotalPnL();
  }

  /**
   * Only replaces the reference; the boxes keep their current selections and are not reloaded from
   * the new object.
   */
  public void setSettings(StrategyPanelSettings settings) { this.settings = settings; }

  @Override
  public void saveAsDefault() {
    // Writes the selections into the object AppSettings hands back; this method does nothing else
    // to store them.
    StrategyPanelSettings defaults = AppSettings.getStrategyPanelDefaults();
    defaults.setShowPosition(showPosition.isSelected());
    defaults.setShowEntryPrice(showEntryPrice.isSelected());
    defaults.setShowUnrealizedPnL(showUnrealizedPL.isSelected());
    defaults.setShowCurrentPnL(showCurrentPL.isSelected());
    defaults.setShowStopPnL(showStopPL.isSelected());
    defaults.setShowTargetPnL(showTargetPL.isSelected());
    defaults.setShowRiskRatio(showRiskRatio.isSelected());
    defaults.setShowRealizedPnL(showRealizedPL.isSelected());
    defaults.setShowTotalPnL(showTotalPL.isSelected());
  }

  @Override
  public void applyChanges() {
    // All nine values are written, hidden boxes included.
    settings.setShowPosition(showPosition.isSelected());
    settings.setShowEntryPrice(showEntryPrice.isSelected());
    settings.setShowUnrealizedPnL(showUnrealizedPL.isSelected());
    settings.setShowCurrentPnL(showCurrentPL.isSelected());
    settings.setShowStopPnL(showStopPL.isSelected());
    settings.setShowTargetPnL(showTargetPL.isSelected());
    settings.setShowRiskRatio(showRiskRatio.isSelected());
    settings.setShowRealizedPnL(showRealizedPL.isSelected());
    settings.setShowTotalPnL(showTotalPL.isSelected());
  }
}
