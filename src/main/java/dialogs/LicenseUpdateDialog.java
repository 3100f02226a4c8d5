package dialogs;

import app.license.FeatureGate;
import app.license.License;
import app.window.BaseDialog;

import java.io.FileNotFoundException;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;

/**
 * Puts another licence key in the licence file. The licence server validates it at the next start;
 * until then the running program keeps what it was granted.
 */
public class LicenseUpdateDialog extends BaseDialog
{
  final TextField keyField;

  public LicenseUpdateDialog()
  {
    super(false);
    setTitle(getString("TITLE_UPDATE_LICENSE"));
    setMessage("MSG_UPDATE_LICENSE", 400);
    keyField = createTextField(License.getCurrentKey(), 300, true);
    getGridPane().addRow(0, createLabel("LBL_LICENSE_KEY"), keyField);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> save()), createCancelButton() });
  }

  void save()
  {
    String key = keyField.getText() == null ? "" : keyField.getText().trim().toUpperCase();
    if (!License.isValidFormat(key))
    {
      showErrorMessage("TITLE_INVALID_LICENSE", "MSG_INVALID_LICENSE_FORMAT");
      return;
    }
    FeatureGate granted = FeatureGate.current();
    License.setCurrent(new License(key));
    try { License.save(); }
    catch (FileNotFoundException e) { e.printStackTrace(); }
    License.setCurrent(granted == null ? null : granted.getLicense());
    showInfoDialog("TITLE_UPDATE_LICENSE", "MSG_LICENSE_UPDATED_RESTART");
    closeDialog(false);
  }
}
