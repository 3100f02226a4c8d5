package app.window;

import javafx.scene.input.MouseEvent;

/**
 * A panel that acts on key chords while the mouse is over it (see Window2): it gets a mouse event
 * at the pointer carrying the keys' modifiers, or one without modifiers when the keys are released,
 * and updates its cursor for them. Panels implement it under the name they use.
 */
public interface KeyActionHandler
{
  default void handleKeyAction(MouseEvent event) { onMouseMoved(event); }
  default void onMouseMoved(MouseEvent event) { updateCursor(event); }
  default void updateCursor(MouseEvent event) {}
}
