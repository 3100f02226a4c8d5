package notice;

import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;

import javafx.stage.Stage;

/**
 * Tells the user, on the active window, that this copy's licence could not be validated. Runs on
 * the FX thread; while one notice is open another is not shown.
 */
public class LicenseNotice implements Runnable
{
  private static boolean showing;

  @Override
  public void run()
  {
    if (showing) return;
    Stage stage = UIUtil.getActiveStage();
    if (!(stage instanceof DecoratedStage)) return;
    showing = true;
    try { ((DecoratedStage)stage).showInfoDialog("TITLE_LICENSE_NOTICE", "MSG_LICENSE_NOTICE"); }
    finally { showing = false; }
  }
}
