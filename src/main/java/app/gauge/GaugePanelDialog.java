/*
 * A single text field, filled with the panel's name, feeds the OK handler. That handler writes the
 * name to the target panel, saves it with updateOrCreate and closes the dialog.
 */
package app.gauge;

import app.window.BaseDialog;

import com.melsanex.common.Enums;
import com.melsanex.platform.databean.GaugePanelInfo;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;

/** Creates a gauge panel, or renames one: its name, saved on OK. */
class GaugePanelDialog extends BaseDialog {

  GaugePanelDialog(GaugePanelInfo panel) {
    super(false);
    // A null panel means create: the title, icon and empty name follow from it, and OK saves a new
    // GaugePanelInfo.
    GaugePanelInfo target=panel==null ? new GaugePanelInfo() : panel;
    setTitle(getString(panel==null ? "TITLE_CREATE_GAUGE_PANEL" : "TITLE_EDIT_GAUGE_PANEL"));
    setIcon(panel==null ? Enums.Icon.PLUS : Enums.Icon.PENCIL);
    TextField name=createTextField(panel==null ? "" : panel.getName(), 350, true);
    setContent(createRow(createLabel("LBL_NAME"), name));
    setButtons(new ButtonBase[] { createOkButton(event -> {
      target.setName(name.getText());
      target.updateOrCreate();
      dismiss(false);
    }), createCancelButton() });
    setInitialFocus(name);
  }
}
