package app.window;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * The status bar along the bottom of a window; a right click on it opens the window's menu of
 * bars and window actions (set by the window).
 */
public class StatusBar extends HBox
{
  public StatusBar()
  {
    getStyleClass().add("status-bar");
    setAlignment(Pos.CENTER_LEFT);
  }
}
