package app.settings;

import app.ui.fonts.UIUtil;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;

import java.util.ArrayList;

import javafx.stage.Window;

/**
 * Applies the user's settings to what is on screen.
 */
public class UserSettings
{
  /**
   * Restyles every open window so the configured font size takes effect, on the UI thread (the
   * start and a restore load the settings off it); with no window open there is nothing to restyle.
   */
  public static void applyFontSizes()
  {
    if (Window.getWindows().isEmpty()) return;
    UIUtil.runOnFxThread(() -> {
      for (Window w : new ArrayList<>(Window.getWindows()))
        if (w.getScene() != null) BarSizeUtil.applyStyles(w.getScene());
    });
  }

  /** Loads the current workspace's configuration and applies its font sizes. */
  public static void loadWorkspaceSettings()
  {
    AppSettings.load();
    applyFontSizes();
  }
}
