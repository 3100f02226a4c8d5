package app.ui.fonts;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * Hides a context menu when its target is pressed again, then takes itself off the target.
 */
class ContextMenuHider implements EventHandler<MouseEvent>
{
  final ContextMenu menu;
  final Node target;

  ContextMenuHider(ContextMenu menu, Node target)
  {
    this.menu = menu;
    this.target = target;
  }

  @Override
  public void handle(MouseEvent event)
  {
    menu.hide();
    target.removeEventHandler(MouseEvent.MOUSE_PRESSED, this);
  }
}
