/*
 * Lists ScanInfo.getAll() and reloads it after each new, edit or delete action returns, so the
 * list shows what those dialogs registered or removed. Edit, delete and open are disabled while
 * nothing is selected. Opening, by OK or a double click, closes the dialog and hands the selected
 * scan to the scanner panel.
 */
package com.melsanex.platform.ui.scanner;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.ui.console.dock.ScannerPanel;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

/** The saved scans: a new one is made, one is changed, removed, or chosen for the scanner panel. */
public class ScanManagerDialog extends BaseDialog
{
  final ScannerPanel panel;
  final ListView<ScanInfo> list;

  public ScanManagerDialog(ScannerPanel panel)
  {
    super(false);
    this.panel = panel;
    setTitle(getString("TITLE_MANAGE_SCANS"));
    list = createListView(300, 250, false);
    reload();
    Button add = createButton("BTN_NEW", e -> {
      ScannerWizard wiz = new ScannerWizard();
      // showAndWait blocks, so reload runs only after the wizard has closed.
      wiz.showAndWait();
      reload();
    });
    Button edit = createButton("BTN_EDIT", e -> {
      // With no selection ScanEditDialog would start a new scan; the updater disables this button
      // in that case.
      new ScanEditDialog(getSelected()).showAndWait();
      reload();
    });
    Button remove = createButton("BTN_DELETE", e -> {
      ScanInfo scan = getSelected();
      // Nothing is removed without a selection and a confirmed prompt naming the scan.
      if (scan == null || !confirm("TITLE_DELETE_SCAN", localize("MSG_DELETE_SCAN", scan.getName()))) return;
      ScanInfo.remove(scan);
      reload();
    });
    Button open = createOkButton(e -> open());
    list.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) open(); });
    setContent(list);
    setButtons(new ButtonBase[] { add, edit, remove, open, createCloseButton() });
    setUpdater(() -> {
      edit.setDisable(getSelected() == null);
      remove.setDisable(getSelected() == null);
      open.setDisable(getSelected() == null);
    });
  }

  ScanInfo getSelected() { return list.getSelectionModel().getSelectedItem(); }

  void reload() { list.getItems().setAll(ScanInfo.getAll()); }

  void open()
  {
    ScanInfo scan = getSelected();
    if (scan == null) return;
    // The dialog closes before the panel receives the scan.
    closeDialog(false);
    panel.setSelectedScan(scan);
  }
}
