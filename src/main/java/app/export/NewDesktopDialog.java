/*
 * Asks for a desktop name in an editable combo prefilled with the sorted names of existing
 * desktops. OK closes with result false. Manage closes with result true and then opens
 * ManageDesktopsDialog. getName returns the normalized text.
 */
package app.export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.console.DesktopState;
import com.melsanex.platform.ui.console.DesktopWindow;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

public class NewDesktopDialog extends BaseDialog {
  private ComboBox nameCombo;

  public NewDesktopDialog() {
    super(false);
    setTitle(translate("NEW_DESKTOP_TITLE"));
    setIcon(Icon.CHART);
    setMessage("MSG_NEW_DESKTOP", 400);

    setButtons(
      createButton("BTN_OK", true, e->closeWithResult(false)),
      createTextButton("BTN_MANAGE", e->{
        // The dialog closes with result true before the management dialog opens.
        closeWithResult(true);
        new ManageDesktopsDialog().show();
      }),
      createCloseButton()
    );

    List<String> list = CollectionUtil.newList();
    for(DesktopState s : DesktopWindow.getAll()) {
      list.add(s.getName());
    }
    CollectionUtil.sort(list);
    nameCombo = createEditableCombo(list, "");
    // Enter in the combo's text editor goes through bindEnterKey.
    bindEnterKey(nameCombo.getEditor());
    nameCombo.setPrefWidth(scaled(250));

    HBox box = createRow(createLabel("LBL_NAME"), nameCombo);
    box.setPadding(insets(10, 0, 0, 20));
    setContent(box);
    setInitialFocus(nameCombo.getEditor());
  }

  public String getName() {
    return CollectionUtil.normalize((String)nameCombo.getValue());
  }

  public String getDesktopName() { return getName(); }
}
