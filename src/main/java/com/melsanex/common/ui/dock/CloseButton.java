/*
 * A graphic-only JavaFX button that switches among a blank icon, the close cross, and an orange
 * close cross. Listeners on the active, pressed and hover properties each rerun updateGraphic, so
 * the icon follows all three. Nothing in this class sets pressed; callers reach it through
 * pressedStateProperty.
 */
package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.util.ScalableGraphic;

import app.ui.fonts.UIUtil;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.paint.Color;

public class CloseButton extends Button
{
  public CloseButton()
  {
    getStyleClass().add("close-button");
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    active.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> updateGraphic());
    pressed.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> updateGraphic());
    hoverProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> updateGraphic());
    setGraphic(emptyIcon.get(iconSize()));
    closeIcon.setId("BTN;CLOSE");
    emptyIcon.setId("BTN;EMPTY");
  }

  public void setActive(boolean value) { active.set(value); }
  public boolean isActive() { return active.get(); }
  public BooleanProperty activeProperty() { return active; }
  public BooleanProperty pressedStateProperty() { return pressed; }

  private void updateGraphic()
  {
    // Hover wins over the other states, so a hovered button is orange even when inactive.
    // Otherwise either active or pressed shows the plain cross; for example, pressed true with
    // active false still shows it.
    setGraphic(hoverProperty().get() ? closeIcon.withColor(Color.ORANGE, iconSize()) : (isActive() || pressed.get() ? closeIcon.get(iconSize()) : emptyIcon.get(iconSize())));
  }

  private int iconSize() 
  {
    // Maps the UI icon size to the glyph size; for example, 24 gives 16. Sizes outside the table,
    // such as 22, fall back to 10, as 16 does.
    return switch(UIUtil.getIconSize()) 
    {
      case 16 -> 10;
      case 20 -> 12;
      case 24 -> 16;
      case 28 -> 18;
      case 32 -> 20;
      default -> 10;
    };
  }
  
  private BooleanProperty active = new SimpleBooleanProperty(false);
  private BooleanProperty pressed = new SimpleBooleanProperty(false);

  /**
   * These are static, so one pair of graphics drawn in a 10 by 10 box serves every close button,
   * and the ids set in each constructor land on these shared objects.
   */
  private static ScalableGraphic closeIcon = new ScalableGraphic("M 1.484 0.4414 C 1.237 0.4414 0.9895 0.5476 0.7773 0.7598 C 0.3531 1.184 0.3531 1.75 0.7773 2.174 L 3.605 5.004 L 0.7773 7.832 C 0.3531 8.256 0.3531 8.822 0.7773 9.246 C 1.202 9.67 1.767 9.67 2.191 9.246 L 5.02 6.418 L 7.85 9.246 C 8.274 9.67 8.839 9.67 9.264 9.246 C 9.688 8.822 9.688 8.256 9.264 7.832 L 6.434 5.004 L 9.264 2.174 C 9.688 1.75 9.688 1.184 9.264 0.7598 C 8.839 0.3355 8.274 0.3355 7.85 0.7598 L 5.02 3.59 L 2.191 0.7598 C 1.979 0.5476 1.732 0.4414 1.484 0.4414 z ", 10, 10);
  private static ScalableGraphic emptyIcon = new ScalableGraphic("", 10, 10);
}
