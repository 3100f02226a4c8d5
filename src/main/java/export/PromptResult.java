package export;

import app.license.License;
import app.window.BaseDialog;

import java.io.FileNotFoundException;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;

/**
 * The start's prompt for a licence key, shown as soon as it is made (on the FX thread). A key in
 * the licence's form is kept in the licence file and the start validates it again; cancelling
 * ends the start.
 */
public class PromptResult extends BaseDialog
{
  final TextField keyField;

  public PromptResult()
  {
    super(false);
    setTitle(getString("TITLE_ENTER_LICENSE"));
    setMessage("MSG_ENTER_LICENSE", 400);
    keyField = createTextField(License.getCurrentKey(), 300, true);
    keyField.setPromptText("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
    getGridPane().addRow(0, createLabel("LBL_LICENSE_KEY"), keyField);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> accept()), createCancelButton() });
    setInitialFocus(keyField);
    showAndWait();
  }

  void accept()
  {
    String key = keyField.getText() == null ? "" : keyField.getText().trim().toUpperCase();
    if (!License.isValidFormat(key))
    {
      showErrorMessage("TITLE_INVALID_LICENSE", "MSG_INVALID_LICENSE_FORMAT");
      return;
    }
    License.setCurrent(new License(key));
    try { License.save(); }
    catch (FileNotFoundException e) { e.printStackTrace(); }
    closeDialog(false);
  }
}
