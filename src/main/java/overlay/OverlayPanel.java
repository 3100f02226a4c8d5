/*
 * A padded, styled vertical box that moves when the user presses and drags on it. The press stores
 * the offset from the box's layout corner to the pointer, and each drag puts the corner at the
 * pointer minus that offset.
 */
package overlay;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.layout.VBox;

/**
 * A small box floating over a chart that the user drags by its body; its place is saved with the
 * chart.
 */
public class OverlayPanel extends VBox
{
  private double dragX, dragY;

  public OverlayPanel()
  {
    setSpacing(2);
    setPadding(new Insets(4));
    getStyleClass().add("chart-overlay");
    setOnMousePressed(e -> {
      // Keeping this offset stops the box from jumping so that its corner sits under the pointer
      // when the drag starts.
      dragX = e.getSceneX() - getLayoutX();
      dragY = e.getSceneY() - getLayoutY();
      // Consumed so the press does not also reach handlers on the nodes under the box.
      e.consume();
    });
    setOnMouseDragged(e -> {
      // Clamped at zero so the box cannot go past the left or top edge; pointer x 30 with dragX 50
      // gives x 0, not -20.
      relocate(Math.max(0, e.getSceneX() - dragX), Math.max(0, e.getSceneY() - dragY));
      e.consume();
    });
  }

  public Point2D getPosition() { return new Point2D(getLayoutX(), getLayoutY()); }

  public void setPosition(Point2D p) { if (p != null) relocate(p.getX(), p.getY()); }

  public Point2D getLocation() { return getPosition(); }

  public void setLocation(double x, double y) { relocate(x, y); }

  public void setWidth(int w) { setPrefWidth(w); }
  public void setHeight(int h) { setPrefHeight(h); }

  public void destroy() { getChildren().clear(); }
}
