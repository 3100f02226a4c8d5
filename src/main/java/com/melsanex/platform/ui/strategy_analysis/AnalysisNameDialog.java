package com.melsanex.platform.ui.strategy_analysis;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.StrategyAnalysis;

import javafx.scene.control.TextField;

/**
 * Names an untitled strategy analysis and saves it. A name another open analysis has is refused;
 * when the save fails the error is shown and the dialog stays open.
 */
public class AnalysisNameDialog extends BaseDialog {
  private final TextField nameField;

  public AnalysisNameDialog(StrategyAnalysis analysis) {
    super(false);
    setTitle(translate("TITLE_SAVE_STRATEGY_ANALYSIS"));
    setIcon(Icon.SAVE_AS);
    setMessage("MSG_SAVE_STRATEGY_ANALYSIS", 400);
    nameField = createTextField(analysis.getName() == null ? "" : analysis.getName(), 250, true);
    setContent(createRow(createLabel("LBL_NAME"), nameField));
    setButtons(createOkButton(e -> {
      analysis.setName(getName());
      try {
        analysis.save();
        closeDialog(false);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        showError("TITLE_ERROR_SAVE_ANALYSIS", ex.getMessage());
      }
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(getName()) || isTaken(analysis, getName())));
    setInitialFocus(nameField);
  }

  /** The trimmed name typed */
  public String getName() { return CollectionUtil.trim(nameField.getText()); }

  private static boolean isTaken(StrategyAnalysis analysis, String name) {
    for (StrategyAnalysis a : StrategyAnalysis.getAll())
      if (a != analysis && name.equals(a.getName())) return true;
    return false;
  }
}
