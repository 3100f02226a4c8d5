/*
 * Lists strategy analyses that are modified or untitled and lets the user save the selected ones
 * or all of them, or discard after confirming. Both save buttons go through saveAnalyses, which
 * records in the saveFailed field whether any save threw. Each save button closes the dialog only
 * when that flag is clear after the call.
 */
package com.melsanex.platform.ui.console;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.ui.strategy_analysis.AnalysisNameDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;

public class UnsavedStrategiesDialog extends BaseDialog {

  /**
   * Set by saveAnalyses and read by the button handlers right after it returns, so it describes
   * only the latest call.
   */
  private boolean saveFailed;

  public UnsavedStrategiesDialog() {
    setTitle(translate("TITLE_UNSAVED_CHANGES2"));
    setIcon(Enums.Icon.SAVE);
    setMessage("MSG_UNSAVED_STRATEGY_CHANGES", 400);

    Button saveButton = createDefaultButton("BTN_SAVE", true);
    Button saveAllButton = createButton("BTN_SAVE_ALL");
    Button discardAllButton = createButton("BTN_DISCARD_ALL");
    addButtons(saveButton, saveAllButton, discardAllButton, getCloseButton());
    List<StrategyAnalysis> analyses = new ArrayList<>();
    // Modified analyses come first, then untitled ones; Save All walks this same list.
    analyses.addAll(StrategyAnalysis.getModified());
    analyses.addAll(StrategyAnalysis.getUntitled());
    ListView<StrategyAnalysis> view = new ListView<>();
    view.setPrefHeight(200);
    view.getItems().setAll(analyses);
    setContent(view);
    view.getSelectionModel().selectedItemProperty().addListener((val, oldValue, selected) -> {
      saveButton.setDisable(CollectionUtil.isEmpty(view.getSelectionModel().getSelectedItems()));
    });
    saveButton.setOnAction(e -> {
      // The live selection is passed, so exactly the highlighted rows are saved; an empty
      // selection returns at once and the dialog closes, since saveFailed was just reset.
      saveAnalyses(view.getSelectionModel().getSelectedItems());
      if (!saveFailed) closeWithState(false);
    });
    saveAllButton.setOnAction(e -> {
      saveAnalyses(analyses);
      if (!saveFailed) closeWithState(false);
    });
    discardAllButton.setOnAction(e -> showConfirmMessage("TITLE_DISCARD_ALL", "MSG_DISCARD_ALL_CONFIRM", ae -> {
      closeWithState(false);
    }));
  }

  /**
   * Null or empty input does nothing. A failure on one analysis is shown and the loop goes on to
   * the next; the dialog then stays open.
   */
  private void saveAnalyses(List<StrategyAnalysis> analyses) {
    // Cleared first so that a retry after an earlier failure can succeed and close the dialog.
    saveFailed = false;
    if (CollectionUtil.isEmpty(analyses)) return;
    for (StrategyAnalysis analysis : analyses) {
      try {
        // No failure is recorded for an untitled analysis unless the naming dialog throws,
        // whatever the user does in it.
        if (CollectionUtil.isBlank(analysis.getName())) {
          // An untitled strategy is named via a dialog instead of being saved directly
          new AnalysisNameDialog(analysis).showAndWait();
        } else {
          analysis.save();
        }
      } catch (Exception e2) {
        e2.printStackTrace();
        saveFailed = true;
        // The error shows the exception's message under a save-error title, once per failing
        // analysis.
        showError("TITLE_ERROR_SAVE_ANALYSIS", e2.getMessage());
      }
    }
  }
}
