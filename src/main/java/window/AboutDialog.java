/*
 * Builds the About dialog entirely in its constructor: a title and message from resource keys, one
 * label joining the version string with the build number in parentheses, and a close button.
 */
package window;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.EditionInfo;

import app.window.BaseDialog;

import javafx.scene.control.Label;

/**
 * Shows the program's version and build.
 */
public class AboutDialog extends BaseDialog
{
  public AboutDialog()
  {
    super(false);
    setTitle(getString("TITLE_ABOUT"));
    setMessage("MSG_ABOUT", 350);
    Label version = new Label(getString("LBL_VERSION") + " " + EditionInfo.getVersionString() + " (" + CollectionUtil.getBuildNumber() + ")");
    setContent(createVBox(version));
    setButtons(createCloseButton());
  }
}
