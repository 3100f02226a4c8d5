/*
 * Builds the update dialog from an UpdateInfo: the mandatory flag picks the required or available
 * message, the version label shows nothing after its text when there is no version, and the notes
 * are read-only.
 */
package app.window;

import app.license.UpdateInfo;
import app.ui.fonts.UIUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/**
 * Tells of a new version: its number and notes, with a button that opens its download page.
 */
public class UpdateAvailableDialog extends BaseDialog
{
  public UpdateAvailableDialog(UpdateInfo info)
  {
    super(false);
    setTitle(getString("TITLE_UPDATE_AVAILABLE"));
    setMessage(info.mandatory ? "MSG_UPDATE_REQUIRED" : "MSG_UPDATE_AVAILABLE", 400);
    Label version = new Label(getString("LBL_VERSION") + " " + (info.version == null ? "" : info.version));
    TextArea notes = createTextArea(info.notes, 400, 150, false);
    notes.setEditable(false);
    setContent(createVBox(version, notes));
    // A null or blank URL leaves only the close button; Download opens the URL and then closes the
    // dialog.
    if (info.url != null && !info.url.isBlank()) setButtons(createButton("BTN_DOWNLOAD", true, e -> { UIUtil.openUrl(info.url); closeDialog(false); }), createCloseButton());
    else setButtons(createCloseButton());
  }
}
