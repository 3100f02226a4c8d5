/*
 * Saves a copy of a gauge panel under a new name. The name field is prefilled with the source name
 * plus " - Copy" and checked against every existing panel name. OK clones the panel, gives the
 * clone a fresh id and the entered name, stores it and closes the dialog.
 */
package app.gauge;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums;
import com.melsanex.platform.databean.GaugePanelInfo;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;

class CopyGaugePanelDialog extends BaseDialog {

  public CopyGaugePanelDialog(final GaugePanelInfo panel) {
    super(false);
    setTitle(getString("TITLE_COPY_GAUGE_PANEL", panel.getName()));
    setMessage("MSG_COPY_GAUGE_PANEL", 450);
    setIcon(Enums.Icon.COPY);

    final TextField newName =
        createTextField(panel.getName() + " - Copy", 350, true);
    // The new name is checked for uniqueness against GaugePanelInfo names.
    addUniqueNameValidator(newName, GaugePanelInfo.getAll().stream().map(GaugePanelInfo::getName).collect(java.util.stream.Collectors.toList()), "E_GAUGE_PANEL_EXISTS");
    setContent(createRow(createLabel("LBL_NAME"), newName));

    setButtons(new ButtonBase[]{createOkButton(event -> {
      // Changing the id and name on the clone leaves the source panel untouched, and the fresh id
      // keeps the copy from reusing the source's id in updateOrCreate.
      GaugePanelInfo newPanel = panel.clone();
      newPanel.setId(CollectionUtil.newId());
      newPanel.setName(newName.getText());
      newPanel.updateOrCreate();
      dismiss(false);
    }), createCancelButton()});
    setInitialFocus(newName);
  }
}
