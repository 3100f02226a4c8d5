/*
 * Lists all gauge panels so the user can pick one to open, or create, edit, copy or delete panels.
 * The dialog registers as a GaugePanelInfo listener when built and unregisters in destroy. Every
 * created, updated or deleted callback reloads the whole list on the UI thread. The state updater
 * decides which buttons are usable from the current selection. After Open closes the dialog,
 * getSelectedPanel returns the chosen panel.
 */
package app.gauge;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.DirectoryListener;
import com.melsanex.platform.databean.GaugePanelInfo;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;

import app.ui.fonts.UIUtil;

public class GaugePanelListDialog extends BaseDialog implements DirectoryListener {
  private ListView<GaugePanelInfo> panelList;
  /**
   * Written only by the Open handler; it stays null until Open runs with a non-empty selection.
   */
  private GaugePanelInfo selectedPanel;

  public GaugePanelListDialog() {
    setTitle(getString("TITLE_OPEN_GAUGE_PANEL"));
    setIcon(Enums.Icon.GAUGE);
    setMessage("MSG_OPEN_GAUGE_PANEL", 600);
    GaugePanelInfo.addListener(this);

    // Buttons
    final Button openBtn = createButton("BTN_OPEN", event -> {
      final List<GaugePanelInfo> selected = getSelectedPanels();
      // An empty selection yields null here rather than an index error on get(0).
      if (CollectionUtil.isEmpty(selected))
        selectedPanel = null;
      else
        selectedPanel = selected.get(0);
      dismiss(false);
    });

    Button createBtn = createButton("BTN_CREATE", event -> showChild(new GaugePanelDialog(null)));
    final Button editBtn = createButton("BTN_EDIT", event -> {
      final List<GaugePanelInfo> selected = getSelectedPanels();
      if (CollectionUtil.isEmpty(selected)) return;
      showChild(new GaugePanelDialog(selected.get(0)));
    });
    final Button copyBtn = createButton("BTN_COPY", event -> {
      final List<GaugePanelInfo> selected = getSelectedPanels();
      if (CollectionUtil.isEmpty(selected)) return;
      new CopyGaugePanelDialog(selected.get(0)).show();
    });

    final Button deleteBtn = createButton("BTN_DELETE", event -> {
      final List<GaugePanelInfo> selected = getSelectedPanels();
      if (CollectionUtil.isEmpty(selected)) return;
      // Panels are deleted only inside the confirm callback, and only the button state is
      // refreshed afterwards; the list content is reloaded through the listener callbacks, not
      // here.
      showConfirm("TITLE_DELETE_GAUGE_PANELS",
          getString("MSG_DELETE_GAUGE_PANELS", CollectionUtil.join(selected, ",")), confirmEvent -> {
            for (GaugePanelInfo panel : selected) 
              panel.delete();
            updateState();
          });
    });

    // Now add the buttons to a row
    setButtons(new ButtonBase[]{openBtn, createBtn, editBtn, copyBtn, deleteBtn, createCancelButton()});

    // List of the available gauge panels
    panelList = createListView(true);
    panelList.setMaxWidth(Double.MAX_VALUE);
    panelList.setPrefHeight(scale(250));
    setContent(panelList);
    panelList.setCellFactory(view -> new GaugePanelListCell(this));
    panelList.setOnMousePressed(event -> {
      // A double-click reuses the Open handler and is ignored while Open is disabled, so it
      // follows the same single-selection rule as the button.
      if (UIUtil.isDoubleClick(event) && !openBtn.isDisabled()) openBtn.fire();
    });
    // This is the initial load; later reloads come only from the listener callbacks.
    refreshPanels();

    setStateUpdater(() -> {
      List<GaugePanelInfo> selected = getSelectedPanels();
      // sel is true only when exactly one panel is selected. For example, selecting two panels
      // disables open, edit and copy but leaves delete enabled.
      boolean sel = !CollectionUtil.isEmpty(selected) && selected.size() == 1;
      // With one panel selected but the gauge panel feature flag off, ddxReq disables open, edit
      // and copy even though the selection itself is valid.
      boolean ddxReq = sel && !FeatureFlags.isGaugePanelEnabled();
      openBtn.setDisable(!sel || ddxReq);
      editBtn.setDisable(!sel || ddxReq);
      copyBtn.setDisable(!sel || ddxReq);
      deleteBtn.setDisable(CollectionUtil.isEmpty(selected));
    });
  }

  public GaugePanelInfo getSelectedPanel() {
    return selectedPanel;
  }

  @Override
  public void destroy() {
    super.destroy();
    // Without removing the listener, the destroyed dialog would keep receiving change callbacks
    // and reloading its list.
    GaugePanelInfo.removeListener(this);
  }

  private void refreshPanels() {
    // Replaces every item with a fresh getAll() result, marshalled to the UI thread so the
    // listener callbacks can call it from any thread.
    UIUtil.runOnUiThread(() -> panelList.getItems().setAll(GaugePanelInfo.getAll()));
  }

  private List<GaugePanelInfo> getSelectedPanels() {
    MultipleSelectionModel<GaugePanelInfo> model = panelList.getSelectionModel();
    // JavaFX returns the live selected-items list rather than a snapshot, so callers see later
    // selection changes.
    return model.getSelectedItems();
  }

  // Implement DirectoryListener

  public void onPanelCreated(GaugePanelInfo panel) {
    refreshPanels();
  }

  public void onPanelUpdated(GaugePanelInfo panel) {
    refreshPanels();
  }

  public void onPanelDeleted(GaugePanelInfo panel) {
    refreshPanels();
  }

  /**
   * The generic DirectoryListener callbacks cast their argument to GaugePanelInfo and forward it
   * to the typed handlers, and each of those just reloads the list.
   */
  @Override
  public void deleted(Object panel) {
    onPanelDeleted((GaugePanelInfo) panel);
  }

  @Override
  public void updated(Object panel) {
    onPanelUpdated((GaugePanelInfo) panel);
  }

  @Override
  public void created(Object panel) {
    onPanelCreated((GaugePanelInfo) panel);
  }
}
