package app.settings;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;

import javafx.stage.Window;

/**
 * Applies the user's settings to what is on screen.
 */
public class UserSettings
{
  /** Restyles every open window so the configured font size takes effect. */
  public static void applyFontSizes()
  {
    for (Window w : Window.getWindows())
      if (w.getScene() != null) BarSizeUtil.applyStyles(w.getScene());
  }

  /** Loads the current workspace's configuration and applies its font sizes. */
  public static void loadWorkspaceSettings()
  {
    AppSettings.load();
    applyFontSizes();
  }
}
