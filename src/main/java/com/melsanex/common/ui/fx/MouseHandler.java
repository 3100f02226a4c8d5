package com.melsanex.common.ui.fx;

import javafx.animation.PauseTransition;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Turns mouse clicks into single, double and right clicks. When double clicks are detected, a
 * single click is reported only once the double-click time has passed without a second click, so
 * a double click never also gives a single one.
 */
public abstract class MouseHandler implements EventHandler<MouseEvent>
{
  public enum ClickType { SINGLE, DOUBLE, RIGHT }

  /** The time within which a second click makes a double click. */
  static final Duration DOUBLE_CLICK_TIME = Duration.millis(300);

  private final boolean detectDoubleClick;
  private PauseTransition pending;

  protected MouseHandler(boolean detectDoubleClick)
  {
    this.detectDoubleClick = detectDoubleClick;
  }

  protected abstract void handleClick(MouseEvent e, ClickType clickType);

  @Override
  public void handle(MouseEvent e)
  {
    if (e.getEventType() != MouseEvent.MOUSE_CLICKED) return;
    if (e.getButton() == MouseButton.SECONDARY) {
      handleClick(e, ClickType.RIGHT);
      return;
    }
    if (e.getButton() != MouseButton.PRIMARY) return;
    if (!detectDoubleClick) {
      handleClick(e, ClickType.SINGLE);
      return;
    }
    if (e.getClickCount() >= 2) {
      if (pending != null) pending.stop();
      pending = null;
      handleClick(e, ClickType.DOUBLE);
      return;
    }
    pending = new PauseTransition(DOUBLE_CLICK_TIME);
    pending.setOnFinished(done -> {
      pending = null;
      handleClick(e, ClickType.SINGLE);
    });
    pending.play();
  }
}
