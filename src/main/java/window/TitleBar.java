/*
 * Builds the title bar for a Window2 stage: a label bound to the stage's title, an optional
 * minimize button, an optional maximize button, and a close button. Every button is graphic-only,
 * styled as a title button and skipped by focus traversal. Pressing anywhere on the bar records
 * where the pointer is relative to the window. A primary-button drag then places the window so
 * that this offset is kept, unless the window is maximized or full screen. The maximize button and
 * a primary double click both go through toggleMaximized.
 */
package window;

import com.melsanex.common.ui.dock.DockIcon;

import app.ui.fonts.UIUtil;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

/**
 * The title bar of an undecorated window: its title, and buttons to minimize, maximize or restore
 * and close it. Dragging the bar moves the window; a double click maximizes or restores it.
 */
public class TitleBar extends HBox
{
  private final Window2 stage;
  private final Label title = new Label();
  private final Button maximizeButton;
  private double dragX, dragY;

  public TitleBar(Window2 stage, boolean maximizable, boolean iconifiable)
  {
    this.stage = stage;
    getStyleClass().add("title-bar");
    setAlignment(Pos.CENTER_LEFT);
    title.textProperty().bind(stage.titleProperty());
    title.getStyleClass().add("title-label");
    getChildren().addAll(title, UIUtil.createVerticalSpacer());

    if (iconifiable) {
      Rectangle line = new Rectangle(10, 2);
      line.setFill(UIUtil.getTextColor());
      getChildren().add(button(line, e -> stage.setIconified(true)));
    }
    maximizeButton = maximizable ? button(DockIcon.MAXIMIZE.get(10), e -> toggleMaximized()) : null;
    if (maximizeButton != null) {
      getChildren().add(maximizeButton);
      // The icon follows the stage's maximized property rather than the button's own clicks, so it
      // also changes when the bar is double-clicked or other code maximizes the window.
      stage.maximizedProperty().addListener((o, oldValue, max) -> maximizeButton.setGraphic((max ? DockIcon.RESTORE : DockIcon.MAXIMIZE).get(10)));
    }
    getChildren().add(button(DockIcon.CLOSE.get(12), e -> stage.close()));

    addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
      // The offset from the window's top-left corner is kept so that a drag moves the window with
      // the pointer instead of jumping its corner to the pointer.
      dragX = e.getScreenX() - stage.getX();
      dragY = e.getScreenY() - stage.getY();
    });
    addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
      if (e.getButton() != MouseButton.PRIMARY || stage.isMaximized() || stage.isFullScreen()) return;
      stage.setX(e.getScreenX() - dragX);
      stage.setY(e.getScreenY() - dragY);
    });
    addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
      if (maximizable && e.getButton() == MouseButton.PRIMARY && UIUtil.isDoubleClick(e)) toggleMaximized();
    });
  }

  private Button button(javafx.scene.Node graphic, javafx.event.EventHandler<javafx.event.ActionEvent> action)
  {
    Button b = new Button("", graphic);
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    b.setFocusTraversable(false);
    b.getStyleClass().add("title-button");
    b.setOnAction(action);
    return b;
  }

  /**
   * Only the maximize button and a double click call this, and both exist only when the bar was
   * built maximizable.
   */
  private void toggleMaximized()
  {
    stage.setMaximized(!stage.isMaximized());
  }
}
