package fx;

import java.util.List;

import javafx.application.Platform;
import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.SplitPane;
import javafx.util.Duration;

import app.ui.fonts.UIUtil;

/** JavaFX helpers of the charts: threads, mouse position, nodes under a point, split panes. */
public class FxUtil
{
  /** Runs now when on the FX thread, else later on it. */
  public static void runOnFxThread(Runnable r) { UIUtil.runOnFxThread(r); }

  /** Runs on the FX thread after the delay in milliseconds. */
  public static void runLater(Runnable r, long delay)
  {
    if (delay <= 0) {
      Platform.runLater(r);
      return;
    }
    Platform.runLater(() -> {
      PauseTransition p = new PauseTransition(Duration.millis(delay));
      p.setOnFinished(e -> r.run());
      p.play();
    });
  }

  public static Insets insets(int all) { return UIUtil.insets(all); }

  /** The mouse position on screen. */
  public static Point2D getMouseScreenLocation() { return UIUtil.getMouseLocation(); }

  /** The mouse position in the node's coordinates. */
  public static Point2D getMouseLocation(Node node)
  {
    Point2D p = getMouseScreenLocation();
    if (node == null || p == null) return p;
    Point2D local = node.screenToLocal(p);
    return local == null ? p : local;
  }

  public static Point2D toFxPoint(java.awt.geom.Point2D p) { return p == null ? null : new Point2D(p.getX(), p.getY()); }

  /** The deepest node of the type under the screen point, inside root; null when none. */
  public static Node findNodeAt(Parent root, Class type, double screenX, double screenY)
  {
    if (root == null) return null;
    Node found = null;
    for (Node n : root.getChildrenUnmodifiable()) {
      if (!n.isVisible()) continue;
      Bounds b = n.localToScreen(n.getBoundsInLocal());
      if (b == null || !b.contains(screenX, screenY)) continue;
      if (type.isInstance(n)) found = n;
      if (n instanceof Parent) {
        Node deeper = findNodeAt((Parent)n, type, screenX, screenY);
        if (deeper != null) found = deeper;
      }
    }
    return found;
  }

  /**
   * Places the dividers so that every item after the first keeps its preferred height; the first
   * (the price graph) takes what is left of the total height.
   */
  public static void setDividerPositions(SplitPane pane, double totalHeight)
  {
    List<Node> items = pane.getItems();
    int n = items.size();
    if (n < 2 || totalHeight <= 0) return;
    double[] pos = new double[n - 1];
    double below = 0;
    // A position is the middle of its divider over the height inside the pane's insets: the
    // dividers' own size (known once the pane is styled in its scene; the pane takes their
    // preferred width in either orientation) comes off the items'
    pane.applyCss();
    Node divider = pane.lookup(".split-pane-divider");
    double d = divider == null ? 0 : pane.snapSizeY(divider.prefWidth(-1));
    double inside = totalHeight - pane.snappedTopInset() - pane.snappedBottomInset();
    for (int i = n - 1; i >= 1; i--) {
      double h = items.get(i).prefHeight(-1);
      if (h <= 0 || Double.isNaN(h)) h = totalHeight / (n + 1);
      below += h + d;
      pos[i - 1] = Math.max(0.1, 1 - (below - d / 2) / inside);
    }
    pane.setDividerPositions(pos);
  }
}
