package popup;

import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;

/** Tells the user, over the active window, that the program's licence could not be confirmed. */
public class PopupTask implements Runnable
{
  @Override
  public void run()
  {
    if (UIUtil.getActiveStage() instanceof DecoratedStage)
      ((DecoratedStage)UIUtil.getActiveStage()).showWarningMessage("TITLE_LICENSE_INVALID", "MSG_LICENSE_INVALID");
  }
}
