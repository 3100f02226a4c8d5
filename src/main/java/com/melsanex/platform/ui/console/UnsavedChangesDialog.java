/*
 * Shows the cached chart definitions in a list and lets the user save the selected ones, run Save
 * All, or discard after confirming, each path ending in closeWithState(false). With withSave false
 * only Save All and Close are offered.
 */
package com.melsanex.platform.ui.console;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums;
import com.melsanex.platform.common.GlobalActions;

import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.license.AppSettings;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;

public class UnsavedChangesDialog extends BaseDialog {

  public UnsavedChangesDialog(boolean withSave) {
    setIcon(Enums.Icon.SAVE_ALL);
    setTitle(translate("TITLE_UNSAVED_CHANGES2"));
    setMessage("MSG_UNSAVED_CHANGES", 425);

    Button saveButton = createDefaultButton("BTN_SAVE", true);
    Button saveAllButton = createButton("BTN_SAVE_ALL");
    Button discardAllButton = createButton("BTN_DISCARD_ALL");
    if (withSave)
      addButtons(saveButton, saveAllButton, discardAllButton, getCloseButton());
    else addButtons(saveAllButton, getCloseButton());
    ListView<ChartDefinition> view = new ListView<>();
    view.setPrefHeight(200);
    view.getItems().setAll(AnalysisCache.getDefinitions());
    setContent(view);
    // The Save button follows the selection, turning disabled whenever nothing is selected.
    view.getSelectionModel().selectedItemProperty().addListener((val, oldValue, selected) -> {
      saveButton.setDisable(CollectionUtil.isEmpty(view.getSelectionModel().getSelectedItems()));
    });
    saveButton.setOnAction(e -> {
      // Only selected definitions that report unsaved are saved; an exception is printed and the
      // loop moves on, and the dialog closes even after a failure.
      for (ChartDefinition chartDef : view.getSelectionModel().getSelectedItems()) {
        try {
          if (!chartDef.isSaved()) chartDef.save();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      closeWithState(false);
    });
    saveAllButton.setOnAction(e -> {
      GlobalActions.stopAllTasks();
      closeWithState(false);
    });
    // Closing happens only inside the confirmation callback, so declining leaves the dialog open.
    discardAllButton.setOnAction(e -> showConfirmMessage("TITLE_DISCARD_ALL", "MSG_DISCARD_ALL_CONFIRM", ae -> {
      closeWithState(false);
    }));
    AppSettings.getIdCopy1();
    AppSettings.getCypherCopy1();
  }

}
