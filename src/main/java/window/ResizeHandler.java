package window;

import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets the user resize an undecorated window by dragging its edges and corners: near an edge the
 * cursor shows the direction, and dragging keeps the window at least its minimum size.
 */
public class ResizeHandler
{
  /** How close to an edge, in pixels, the pointer starts a resize. */
  static final double BORDER = 5;

  private final Stage stage;
  private Cursor cursor = Cursor.DEFAULT;
  private double startX, startY, startW, startH, startStageX, startStageY;

  public ResizeHandler(Stage stage)
  {
    this.stage = stage;
    stage.sceneProperty().addListener((o, oldScene, scene) -> install(scene));
    install(stage.getScene());
  }

  private void install(Scene scene)
  {
    if (scene == null) return;
    scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
      cursor = cursorAt(e.getSceneX(), e.getSceneY(), scene.getWidth(), scene.getHeight());
      if (cursor != Cursor.DEFAULT) scene.setCursor(cursor);
      else if (isResizeCursor(scene.getCursor())) scene.setCursor(Cursor.DEFAULT);
    });
    scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
      if (cursor == Cursor.DEFAULT) return;
      startX = e.getScreenX();
      startY = e.getScreenY();
      startW = stage.getWidth();
      startH = stage.getHeight();
      startStageX = stage.getX();
      startStageY = stage.getY();
      e.consume();
    });
    scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
      if (cursor == Cursor.DEFAULT || stage.isMaximized()) return;
      resize(e.getScreenX() - startX, e.getScreenY() - startY);
      e.consume();
    });
    scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
      if (cursor == Cursor.DEFAULT) return;
      cursor = Cursor.DEFAULT;
      scene.setCursor(Cursor.DEFAULT);
      e.consume();
    });
  }

  private static boolean isResizeCursor(Cursor c)
  {
    return c == Cursor.N_RESIZE || c == Cursor.S_RESIZE || c == Cursor.E_RESIZE || c == Cursor.W_RESIZE
        || c == Cursor.NE_RESIZE || c == Cursor.NW_RESIZE || c == Cursor.SE_RESIZE || c == Cursor.SW_RESIZE;
  }

  /** The resize cursor for a point of a w x h scene, or DEFAULT away from the edges. */
  static Cursor cursorAt(double x, double y, double w, double h)
  {
    boolean left = x < BORDER, right = x > w - BORDER, top = y < BORDER, bottom = y > h - BORDER;
    if (top && left) return Cursor.NW_RESIZE;
    if (top && right) return Cursor.NE_RESIZE;
    if (bottom && left) return Cursor.SW_RESIZE;
    if (bottom && right) return Cursor.SE_RESIZE;
    if (left) return Cursor.W_RESIZE;
    if (right) return Cursor.E_RESIZE;
    if (top) return Cursor.N_RESIZE;
    if (bottom) return Cursor.S_RESIZE;
    return Cursor.DEFAULT;
  }

  /** Applies a drag of dx, dy from where it started, moving the left or top edge when dragged. */
  private void resize(double dx, double dy)
  {
    boolean west = cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE;
    boolean east = cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE;
    boolean north = cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE;
    boolean south = cursor == Cursor.S_RESIZE || cursor == Cursor.SW_RESIZE || cursor == Cursor.SE_RESIZE;
    if (east) stage.setWidth(Math.max(stage.getMinWidth(), startW + dx));
    if (south) stage.setHeight(Math.max(stage.getMinHeight(), startH + dy));
    if (west) {
      double w = Math.max(stage.getMinWidth(), startW - dx);
      stage.setX(startStageX + startW - w);
      stage.setWidth(w);
    }
    if (north) {
      double h = Math.max(stage.getMinHeight(), startH - dy);
      stage.setY(startStageY + startH - h);
      stage.setHeight(h);
    }
  }
}
