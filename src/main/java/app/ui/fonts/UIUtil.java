/*
 * Provides static helpers for a JavaFX desktop interface that also draws and measures with AWT.
 * Dialogs, snapshots and focus requests hop onto the FX thread through runAndWait, runOnFxThread
 * and runLaterDelayed, so callers on other threads can use them. Sizes are given in points and
 * turned into pixels by scale, which multiplies ems (12 points each) by baseFontSize or, until
 * setBaseFontSize is called, by the JavaFX default font size. Colors, paints, fonts and points are
 * converted between AWT and JavaFX, and fonts and their metrics are kept in synchronized static
 * caches that the text-measuring methods read. The remaining helpers find nodes, rows, cells and
 * columns by walking the scene graph or by CSS lookups, and build menus, spinners and combo boxes,
 * with the public static flags useLightIcons and macOverride steering colors, icons and platform
 * styling.
 */
package app.ui.fonts;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.NameValuePair;
import com.melsanex.common.ui.fx.IconNode;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.common.ui.util.ValueConverterFX;
import com.sun.glass.ui.Application;
import com.sun.javafx.menu.MenuBase;
import com.sun.javafx.scene.control.GlobalMenuAdapter;
import com.sun.javafx.tk.TKSystemMenu;
import com.sun.javafx.tk.Toolkit;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.FontWeight;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import action.ActionItem;
import action.KeyShortcuts;
import app.geometry.GeometryUtils;
import app.util.Destroyable;
import app.util.Holder;
import util.ShellCommand;

public class UIUtil {
  public static final String DEFAULT_NAME = "Default";
  /**
   * Each shape is three x,y pairs forming a triangle: two points share a negative x and mirror
   * each other in y, and the third lies on the x axis to their right, so the triangle points along
   * +x. createPolygon places that third point at the requested location.
   */
  public final static double[] SHAPE_SMALL = {-3, -4,  -3, 4,  2, 0};
  public final static double[] SHAPE_MEDIUM = {-6, -4,  -6, 4,  5, 0};
  public final static double[] SHAPE_LARGE = {-7, -5,  -7, 5,  6, 0};
  public final static double[] SHAPE_XLARGE = {-9, -7,  -9, 7,  8, 0};

  public static boolean darkMode = false;
  /** Set once the program's windows can be built; before that themes are applied without them. */
  public static boolean initialized = false;
  /** The font family the program found on this system at start-up. */
  public static String defaultFontFamily = DEFAULT_NAME;
  /**
   * When true, isMacStyle reports Mac styling on every platform, not only on a Mac.
   */
  public static boolean macOverride = false;
  public static String emptyText = "";

  /**
   * Ascending ladder of font sizes used by nextFontSize, previousFontSize and stepFontSize. A size
   * between two entries is treated as the larger one, because findFontSizeIndex returns the first
   * entry that is not below it.
   */
  private static final float[] FONT_SIZES = new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 38, 42, 48, 56, 62, 68, 74, 80, 88, 96, 102, 110 };

  /**
   * Cache for isDarkMode on a Mac: darkCached holds the last shell result and darkCheckTime the
   * clock reading in milliseconds when it was taken. Both start at false and 0, so the first call
   * always runs the command.
   */
  private static boolean darkCached = false;
  private static long darkCheckTime = 0;
  /**
   * Selects the light drawing palette and the _light icon variants. The no-argument color getters
   * and getLightIconPath read it, and off a Mac isDarkMode returns it directly.
   */
  public static boolean useLightIcons = true;

  /**
   * Sorts only when the table has at least one sort column. Any exception thrown while sorting is
   * swallowed, and the call returns normally.
   */
  public static void sortTable(TableView table) {
    if (table == null) return;
    if (CollectionUtil.isEmpty(table.getSortOrder())) return;
    try {
      table.sort();
    }
    catch (Exception e) {
      // ignored
    }
  }

  public static void sortTable(TreeTableView table) {
    if (table == null) return;
    if (CollectionUtil.isEmpty(table.getSortOrder())) return;
    try {
      table.sort();
    }
    catch (Exception e) {
      // ignored
    }
  }

  /**
   * Off a Mac the answer is simply the useLightIcons flag. On a Mac the defaults command reads the
   * global AppleInterfaceStyle key, and its exit code is 0 only when the key is set, which happens
   * in dark mode. The answer is reused for 5000 ms, so repeated calls do not start a process each
   * time.
   */
  public static boolean isDarkMode() {
    if (!CollectionUtil.isMac()) {
      return useLightIcons;
    }
    // only run this every 5 seconds
    if (System.currentTimeMillis() - darkCheckTime < 5000) return darkCached;
    darkCheckTime = System.currentTimeMillis();

    ShellCommand sc = new ShellCommand();
    darkCached = sc.execute("defaults read -g AppleInterfaceStyle") == 0;
    return darkCached;
  }

  /**
   * Builds a modal error alert and shows it through runAndWait. A caller off the FX thread
   * therefore blocks until the user closes the alert; with no owner, JavaFX chooses where it
   * appears.
   */
  public static void showErrorDialog(String header, String msg) {
    Runnable run = () -> {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle(header);
      alert.setHeaderText(header);
      alert.setContentText(msg);
      alert.showAndWait();
    };
    UIUtil.runAndWait(run);
  }

  /**
   * Centers w over parent, then keeps it at least 25 px right of and below the parent's top-left
   * corner. It then pulls the window back inside the visual bounds of the first screen the parent
   * overlaps, leaving 5 px at the right and bottom. Example: a parent at (100,100) sized 800x600
   * and a 400x300 window give x = 100+400-200 = 300 and y = 100+300-150 = 250. Without a parent
   * the window is centered on the screen.
   */
  public static void positionWindow(Window parent, Window w) {
    if (parent != null) {
      double x = parent.getX() + parent.getWidth()/2 - w.getWidth()/2;
      double y = parent.getY() + parent.getHeight()/2 - w.getHeight()/2;
      if (x < parent.getX() + 25) {
         x = parent.getX() + 25;
      }
      if (y < parent.getY() + 25) {
        y = parent.getY() + 25;
      }
      ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
      if (screensForRectangle.size() > 0) {
        Rectangle2D bounds = screensForRectangle.get(0).getVisualBounds();
        if (y + w.getHeight() > bounds.getMaxY()) {
          y = bounds.getMaxY() - w.getHeight() - 5;
        }
        if (x + w.getWidth() > bounds.getMaxX()) {
          x = bounds.getMaxX() - w.getWidth() - 5;
        }
        // The top and left clamps run after the bottom and right ones, so a window larger than the
        // screen ends flush with the top-left corner of the visible area.
        if (y < bounds.getMinY()) {
          y = bounds.getMinY();
        }
        if (x < bounds.getMinX()) {
          x = bounds.getMinX();
        }
      }
      w.setX(x);
      w.setY(y);
    }
    else {
      w.centerOnScreen();
    }
  }

  /**
   * Places the alert the same way positionWindow does. An alert that has not been laid out yet
   * reports NaN for its width and height, so 400 by 300 is used in the clamping math instead. With
   * no parent the alert's position is left untouched.
   */
  public static void positionAlert(Window parent, Alert a) {
    if (parent != null) {
      double w = a.getWidth();
      double h = a.getHeight();
      if (Double.isNaN(w)) w = 400;
      if (Double.isNaN(h)) h = 300;
      double x = parent.getX() + parent.getWidth()/2 - w/2;
      double y = parent.getY() + parent.getHeight()/2 - h/2;
      if (x < parent.getX() + 25) {
        x = parent.getX() + 25;
      }
      if (y < parent.getY() + 25) {
        y = parent.getY() + 25;
      }
      ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
      if (screensForRectangle.size() > 0) {
        Rectangle2D bounds = screensForRectangle.get(0).getVisualBounds();
        if (y + h > bounds.getMaxY()) {
          y = bounds.getMaxY() - h - 5;
        }
        if (x + w > bounds.getMaxX()) {
          x = bounds.getMaxX() - w - 5;
        }
        if (y < bounds.getMinY()) {
          y = bounds.getMinY();
        }
        if (x < bounds.getMinX()) {
          x = bounds.getMinX();
        }
      }
      a.setX(x);
      a.setY(y);
    }
  }

  public static void showErrorDialog(Stage stage, String header, String msg) {
    showErrorDialog(stage, header, msg, null);
  }

  /**
   * Positions the alert relative to stage before showAndWait. The handler is called with a fresh
   * ActionEvent only after the alert closes. All of this runs on the FX thread while the caller
   * waits.
   */
  public static void showErrorDialog(Stage stage, String header, String msg, EventHandler handler) {
    Runnable run = () -> {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle(header);
      alert.setHeaderText(header);
      alert.setContentText(msg);
      positionAlert(stage, alert);
      alert.showAndWait();
      if (handler != null) handler.handle(new ActionEvent());
    };
    UIUtil.runAndWait(run);
  }

  /**
   * Same flow for an information alert: position it over stage, wait for it to close, then run the
   * optional handler.
   */
  public static void showInfoDialog(Stage stage, String header, String msg, EventHandler handler) {
    Runnable run = () -> {
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle(header);
      alert.setHeaderText(header);
      alert.setContentText(msg);
      positionAlert(stage, alert);
      alert.showAndWait();
      if (handler != null) handler.handle(new ActionEvent());
    };
    UIUtil.runAndWait(run);
  }

  /**
   * Warning alert with no owner, shown modally on the FX thread while the caller waits.
   */
  public static void showWarningDialog(String header, String msg) {
    Runnable run = () -> {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.setTitle(header);
      alert.setHeaderText(header);
      alert.setContentText(msg);
      alert.showAndWait();
    };
    UIUtil.runAndWait(run);
  }

  public static void showWarningDialog(Stage stage, String header, String msg) {
    showWarningDialog(stage, header, msg, null);
  }

  public static void showWarningDialog(Stage stage, String header, String msg, EventHandler handler) {
    Runnable run = () -> {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.setTitle(header);
      alert.setHeaderText(header);
      alert.setContentText(msg);
      positionAlert(stage, alert);
      alert.showAndWait();
      if (handler != null) handler.handle(new ActionEvent());
    };
    UIUtil.runAndWait(run);
  }

  /**
   * Each time the mouse enters, the cursor becomes a crosshair, and runLaterDelayed sets it back
   * to the default cursor 25 ms later.
   */
  public static void setHoverCrosshair(Node node) {
    node.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
      node.setCursor(Cursor.CROSSHAIR);
      // Set back to the default cursor after a short delay
      runLaterDelayed(() -> node.setCursor(Cursor.DEFAULT), 25);
    });
  }

  /**
   * Reaches into the JavaFX toolkit's system menu by reflection. The private glassSystemMenuBar
   * field is replaced with a freshly created glass menu bar, and the private insertMenu method
   * then puts the adapted menu at position 0. Any Throwable along the way is printed and not
   * rethrown.
   */
  public static void installSystemMenu(Menu menu) {
    TKSystemMenu nativeMenu = Toolkit.getToolkit().getSystemMenu();
    try {
      Field structF = CollectionUtil.findField(nativeMenu, "glassSystemMenuBar");
      MethodHandle structHandle = MethodHandles.lookup().unreflectSetter(structF);
      MethodHandle insertHandle1 = CollectionUtil.findMethod(nativeMenu, "insertMenu", new Class[]{com.sun.glass.ui.Menu.class, MenuBase.class, int.class});
      structHandle.invoke(nativeMenu, Application.GetApplication().createMenuBar());
      insertHandle1.invoke(nativeMenu, null, GlobalMenuAdapter.adapt(menu), 0);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Decides whether a key event is passed on. Alt combinations and function keys pass. Ctrl or
   * Meta combinations pass unless the character is C, X, V or A, which stay with the focused
   * control. The character is upper-cased first, so Ctrl+c matches just like Ctrl+C, while Ctrl+S
   * passes. A plain key does not pass.
   */
  public static boolean isPassThroughKey(KeyEvent event) {
    if (event.isAltDown()) return true;
    if (event.isControlDown() || event.isMetaDown()) {
      return !CollectionUtil.isOneOf(event.getCharacter().toUpperCase(), new String[]{"C", "X", "V", "A"});
    }
    if (event.getCode().isFunctionKey()) return true;
    return false;
  }

  /**
   * Works only on a Mac. Each IconNode graphic, in the given items and recursively in submenus, is
   * replaced by an ImageView of the icon drawn for the light or dark palette. Icons drawn in the
   * standard colors are first rebuilt with the text, accent and warning colors of that palette;
   * all others keep their own colors. A node with no width yet is resized to 16x16 before its
   * image is taken.
   */
  public static void updateMenuIcons(List<MenuItem> items, boolean light) {
    if (!CollectionUtil.isMac()) return;
    // Regenerates the menu icons in the given colors and swaps them in.
    for (var mi : items) {
      if (mi.getGraphic() instanceof IconNode) {
        var node = (IconNode)mi.getGraphic();
        if (node.getIcon() != null && node.getIcon().isStandardColors()) {
          Color primary = getTextColor(light);
          Color accent = getAccentColor(light);
          Color warn = getWarningColor(light);
          node = (IconNode)node.getIcon().get(primary, accent, warn);
        }
        if (node.getWidth() <= 0) node.resize(16, 16);
        mi.setGraphic(new ImageView(node.getImage(light)));
      }
      if (mi instanceof Menu) {
        updateMenuIcons(((Menu)mi).getItems(), light);
      }
    }
  }

  /**
   * Resizes n to w by h, takes a snapshot on the FX thread with a transparent fill, and converts
   * it to an AWT image. The Holder carries the result out of the lambda, and runAndWait makes sure
   * it is filled before it is read. The node stays at the new size afterwards.
   */
  public static BufferedImage snapshotNode(Node n, int w, int h) {
    Holder img = new Holder();
    Runnable run = () -> {
      SnapshotParameters sp = new SnapshotParameters();
      sp.setFill(Color.TRANSPARENT);
      n.resize(w, h);
      WritableImage snapshot = n.snapshot(sp, null);
      img.value = SwingFXUtils.fromFXImage(snapshot, null);
    };
    runAndWait(run);
    return (BufferedImage)img.value;
  }

  /**
   * Fonts made by getCachedFont, keyed as "name:style:size". Every access is synchronized on the
   * map itself.
   */
  static Map fontCache = new HashMap<String, java.awt.Font>();
  /**
   * Metrics are cached per AWT font here and per JavaFX font in fxMetricsCache. They are measured
   * through the Graphics2D of the small scratch image, which is created on first use.
   */
  private static Map metricsCache = new HashMap<java.awt.Font, FontMetrics>();
  private static Map fxMetricsCache = new HashMap<javafx.scene.text.Font, FontMetrics>();
  private static BufferedImage scratchImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
  private static java.awt.Graphics2D scratchGraphics;

  public static Color getTextColor() {
    return getTextColor(UIUtil.useLightIcons);
  }

  public static Color getAccentColor() {
    return getAccentColor(UIUtil.useLightIcons);
  }

  public static Color getWarningColor() {
    return getWarningColor(UIUtil.useLightIcons);
  }

  /**
   * Light palette: near-white text, a coral accent and an amber warning. Dark palette: grey text,
   * the darker() shade of the same accent, and plain orange.
   */
  public static Color getTextColor(boolean light) {
    return light ? Color.rgb(240, 240, 240) : Color.rgb(80, 80, 80);
  }

  public static Color getAccentColor(boolean light) {
    return light ? Color.rgb(235, 107, 86) : Color.rgb(235, 107, 86).darker();
  }

  public static Color getWarningColor(boolean light) {
    return light ? Color.rgb(255, 193, 83) : Color.ORANGE;
  }

  /**
   * Spacing in pixels, derived from points at 12 points per em. With a 13 px base font, 5 pt is
   * 0.4167 em and scales to round(5.42) = 5 px; the large spacing of 8 pt scales to round(8.67) =
   * 9 px.
   */
  public static int getSmallSpacing() { return scale(toEm(5)); }

  public static int getLargeSpacing() {
    return scale(toEm(8));
  }

  public static int scaleToFont(int pt) {
    return scale(toEm(pt));
  }

  /** Converts the size in points to size in ems */
  public static double toEm(int pt) {
    // 0.083333 is about 1/12, so 12 points make one em (12 * 0.083333 = 0.999996) and 6 points
    // make half an em.
    return pt * .083333;
  }

  /**
   * Each side goes through scaleToFont, so the insets grow with the font. makeInset uses one value
   * for all four sides.
   */
  public static Insets makeInsets(int t, int r, int b, int l) {
    return new Insets(scaleToFont(t), scaleToFont(r), scaleToFont(b), scaleToFont(l));
  }

  public static Insets makeInset(int pt) {
    return new Insets(scaleToFont(pt));
  }

  /**
   * Base font size in pixels that scale multiplies by. While it is negative, as it is at start,
   * scale reads the JavaFX default font size on every call; setBaseFontSize stores a fixed value.
   */
  static double baseFontSize = -1;
  private static int iconSize = 16;

  /**
   * Writes an AWT font as a JavaFX -fx-font declaration. Bold 12-point Arial becomes -fx-font:
   * bold 12.0pt "Arial"; and because the size comes from getSize2D, fractional sizes are kept. A
   * null font gives an empty string.
   */
  public static String toCssFont(Font f) {
    if (f == null) return "";
    var css = "-fx-font:";
    if (f.isBold()) css += " bold";
    if (f.isItalic()) css += " italic";
    css += " " + f.getSize2D() + "pt";
    css += " \"" + f.getFamily() + "\";";
    return css;
  }

  public static String toCssRgb(java.awt.Color c) {
    if (c == null) return "";
    return "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
  }

  /**
   * JavaFX color channels run from 0 to 1; each is multiplied by 255 and truncated, so 0.5 becomes
   * 127. Opacity is not written.
   */
  public static String toCssRgb(Color c) {
    if (c == null) return "";
    return "rgb(" + (int)(c.getRed()*255) + "," + (int)(c.getGreen()*255) + "," + (int)(c.getBlue()*255) + ")";
  }

  /**
   * When the target is a Label, the menu opens on the label's parent, at the event's screen
   * position. A ContextMenuHider for the menu is added to the original target as a mouse-pressed
   * handler, and each call adds another one.
   */
  public static void showContextMenu(ContextMenu menu, Node target, MouseEvent event) {
    // Labels show the menu on their parent
    Node control = target;
    if (control instanceof Label) {
      control = target.getParent();
    }
    menu.show(control, event.getScreenX(), event.getScreenY());
    target.addEventHandler(MouseEvent.MOUSE_PRESSED, new ContextMenuHider(menu, target));
  }

  /**
   * Same as the mouse form, except that the target comes from the context-menu event, which must
   * be a Node for the cast to succeed.
   */
  public static void showContextMenu(ContextMenu menu, ContextMenuEvent event) {
    // Labels show the menu on their parent
    Node target = (Node)event.getTarget();
    Node control = target;
    if (control instanceof Label) {
      control = target.getParent();
    }
    menu.show(control, event.getScreenX(), event.getScreenY());
    target.addEventHandler(MouseEvent.MOUSE_PRESSED, new ContextMenuHider(menu, target));
  }

  /**
   * Depth-first search through each unmodifiable child list, matching by identity. A null parent
   * or node gives false.
   */
  public static boolean containsNode(Parent parent, Node find) {
    if (parent == null || find == null) return false;
    for (var child : parent.getChildrenUnmodifiable()) {
      if (child == find) return true;
      if (child instanceof Parent && containsNode((Parent)child, find)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Turns pixel sizes into the 0..1 divider fractions a SplitPane uses, where size is the pane's
   * length along its orientation. An item that does not resize with its parent and is a Region
   * with a positive preferred size counts as fixed. Every other item gets an equal share of what
   * remains after the fixed sizes and the 5 px dividers. A size of 0 or less does nothing.
   */
  public static void setDividerPositions(SplitPane split, double size) {
    if (size <= 0) return;
    var items = split.getItems();
    double cpd = 5; // divider size
    double totalSize = 0;
    int resizeCount = 0;
    if (split.getOrientation() == Orientation.VERTICAL) {
      // Fixed panels keep their size, the resizable ones share the rest
      for (var item : items) {
        if (!SplitPane.isResizableWithParent(item) && item instanceof Region && ((Region)item).getPrefHeight() > 0) {
          // A fixed item that is already laid out taller than 40 px counts its current height;
          // otherwise its preferred height is used.
          var inSize = ((Region)item).getHeight() > 40 ? ((Region)item).getHeight() : ((Region)item).getPrefHeight();
          totalSize += inSize;
        } else {
          resizeCount++;
        }
      }
      double previous = 0;
      double spots = items.size() - 1;
      double factor = cpd / size;
      double cpdTotal = spots * cpd;
      double fixedItemsSize = totalSize + cpdTotal;
      // Vertical example: size 400, a fixed 100 px item followed by two resizable ones. factor =
      // 5/400 = 0.0125 and fixedItemsSize = 100 + 2*5 = 110. Divider 0 = 0.25 + 0.00625 = 0.25625,
      // after which previous = 0.2625. Divider 1 = 0.2625 + (400-110)/2/400 + 0.00625 = 0.63125.
      // The last item has no divider of its own and takes the rest.
      for (int i = 0; i < items.size() - 1; i++) {
        var item = items.get(i);
        double panelSize = 0;
        if (!SplitPane.isResizableWithParent(item) && item instanceof Region && ((Region)item).getPrefHeight() > 0) {
          panelSize = ((Region)item).getHeight();
          if (panelSize < 40)
            panelSize = ((Region)item).getPrefHeight();
          panelSize = panelSize / size;
        }
        else {
          panelSize = (size - fixedItemsSize)/resizeCount / size;
        }
        // Half a divider's share is added before each position and half after it, so each panel's
        // span includes one full divider width.
        double pos = previous + (panelSize + factor/2);
        split.setDividerPosition(i, pos);
        previous = pos + factor/2;
      }
    }
    else {
      // The horizontal layout follows the same steps with widths. Here a fixed item counts its
      // current width from 40 px up, and in the second loop it always uses its preferred width.
      for (var item : items) {
        if (!SplitPane.isResizableWithParent(item) && item instanceof Region && ((Region)item).getPrefWidth() > 0) {
          var inSize = ((Region)item).getWidth() >= 40 ? ((Region)item).getWidth() : ((Region)item).getPrefWidth();
          totalSize += inSize;
        } else {
          resizeCount++;
        }
      }
      double previous = 0;
      double spots = items.size() - 1;
      double factor = cpd / size;
      double cpdTotal = spots * cpd;
      double fixedItemsSize = totalSize + cpdTotal;
      for (int i = 0; i < items.size() - 1; i++) {
        var item = items.get(i);
        double panelSize = 0;
        if (!SplitPane.isResizableWithParent(item) && item instanceof Region && ((Region)item).getPrefWidth() > 0) {
          panelSize = ((Region)item).getPrefWidth() / size;
        }
        else {
          double avail = size - fixedItemsSize;
          panelSize = avail/resizeCount / size;
        }
        double pos = previous + (panelSize + factor/2);
        split.setDividerPosition(i, pos);
        previous = pos + factor/2;
      }
    }
  }

  /**
   * Estimates a button's width without a layout pass. It tries, in order: the computed preferred
   * width, then the preferred-width property. A graphic-only button gets the graphic's width plus
   * 10 scaled points, or 24 for a MenuButton. Any other button gets the text width from the font
   * metrics, plus insets, padding, and any graphic with its gap.
   */
  public static double getButtonWidth(ButtonBase button) {
    double w = button.prefWidth(-1);
    if (w > 0) return w;
    if (button.getPrefWidth() > 0) {
      return button.getPrefWidth();
    }
    if (button.getContentDisplay() == ContentDisplay.GRAPHIC_ONLY) {
      w = button.getGraphic() == null ? 0 : button.getGraphic().prefWidth(-1);
      if (button instanceof MenuButton) return w + scaleToFont(24);
      return w + scaleToFont(10);
    }
    w = getStringWidth(button.getText(), button.getFont());
    var inset = button.getInsets();
    // The insets and then the padding are added to the text width; the insets already hold the
    // padding, so it is counted twice, which leaves some room to spare.
    if (inset != null) w += inset.getLeft() + inset.getRight();
    var pad = button.getPadding();
    if (pad != null) w += pad.getLeft() + pad.getRight();
    if (button.getContentDisplay() != ContentDisplay.TEXT_ONLY && button.getGraphic() != null) {
      double iconWidth = button.getGraphic().prefWidth(-1) + scaleToFont(10);
      w += iconWidth + button.getGraphicTextGap();
    }
    return w;
  }

  /**
   * Adds up estimated widths of the toolbar's Region items. Buttons go through getButtonWidth;
   * other items use their preferred width, or 20 scaled points when they have none. Nodes that are
   * not Regions add nothing. Because w is an int, each += truncates the added width. Six scaled
   * points are added at the end.
   */
  public static double getToolBarWidth(ToolBar toolBar) {
    int w = 0;
    for (var n : toolBar.getItems()) {
      if (!(n instanceof Region)) continue;
      var control = (Region)n;
      if (control instanceof ButtonBase) {
        w += getButtonWidth((ButtonBase)control);
      }
      else if (control.getPrefWidth() > 0) {
        w += control.getPrefWidth();
      }
      else {
        w += scaleToFont(20);
      }
    }
    return w + scaleToFont(6);
  }

  /**
   * Scales the size based on the font size.
   */
  public static int scale(double size) {
    // Example: with baseFontSize 13, scale(1.5) gives Math.round(19.5) = 20.
    double fs = baseFontSize;
    if (fs < 0) {
       fs = javafx.scene.text.Font.getDefault().getSize();
    }
    return (int)Math.round(fs * size);
  }

  /** Scales a size in points (12pt is 1 em) to the font, as scaleToFont; the double form takes ems. */
  public static int scale(int pt) { return scaleToFont(pt); }

  /**
   * Sets the pixel size that scale multiplies ems by. Sizes computed before this call keep the old
   * base.
   */
  public static void setBaseFontSize(double size) {
    baseFontSize = size;
  }

  public static int getIconSize() {
    return iconSize;
  }

  public static void setIconSize(int iconSize) {
    UIUtil.iconSize = iconSize;
  }

  /** Selects the tab associated with the node in the specified tabPane. */
  public static void selectTabFor(TabPane tp, Node node) {
    // Matches the tab whose content is this exact node and selects only the first match. If no tab
    // holds the node, the selection does not change.
    for (Tab t : tp.getTabs()) {
      if (t.getContent() == node) {
        tp.getSelectionModel().select(t);
        break;
      }
    }
  }

  /**
   * AWT channels run from 0 to 255; alpha is divided by 255 to give JavaFX opacity, so 128 becomes
   * about 0.502.
   */
  public static Color toFxColor(java.awt.Color c) {
    if (c == null) return null;
    return Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()/255.0f);
  }

  public static Color convertColor(java.awt.Color c) { return toFxColor(c); }

  /**
   * The reverse of toFxColor, truncating as it scales, so 0.5 opacity becomes alpha 127. A round
   * trip can therefore lose one step per channel.
   */
  public static java.awt.Color toAwtColor(Color c) {
    if (c == null) return null;
    return new java.awt.Color((int)(c.getRed()*255), (int)(c.getGreen()*255), (int)(c.getBlue()*255), (int)(c.getOpacity()*255));
  }

  /**
   * Converts AWT gradient paints into JavaFX ones that use absolute coordinates (proportional is
   * false) and no cycling. A two-color GradientPaint becomes a linear gradient with stops at 0 and
   * 1. A multi-stop paint copies each fraction and color pair into a Stop. A radial paint uses the
   * distance from center to focus as the focus distance and the direction of the focus for the
   * focus angle. Solid colors and any other paint give null.
   */
  public static Paint toFxPaint(java.awt.Paint p) {
    if (p == null) return null;
    if (p instanceof java.awt.GradientPaint) {
      java.awt.GradientPaint gp = (java.awt.GradientPaint)p;
      var stops = new Stop[] { new Stop(0, toFxColor(gp.getColor1())), new Stop(1, toFxColor(gp.getColor2())) };
      var start = gp.getPoint1();
      var end = gp.getPoint2();
      return new LinearGradient(start.getX(), start.getY(), end.getX(), end.getY(), false, CycleMethod.NO_CYCLE, stops);
    }
    if (p instanceof java.awt.MultipleGradientPaint) {
      java.awt.MultipleGradientPaint mp = (java.awt.MultipleGradientPaint)p;
      var cc = mp.getColors();
      var fr = mp.getFractions();
      var stops = new Stop[cc.length];
      for (int i = 0; i < cc.length; i++) {
        stops[i] = new Stop(fr[i], toFxColor(cc[i]));
      }

      if (p instanceof java.awt.RadialGradientPaint) {
        java.awt.RadialGradientPaint rgp = (java.awt.RadialGradientPaint)p;
        var center = rgp.getCenterPoint();
        var focus = rgp.getFocusPoint();
        double dist = focus.distance(center);
        double angle = 0;
        if (!focus.equals(center)) {
          angle = Math.atan2(focus.getY() - center.getY(), focus.getX() - center.getX());
        }
        double radius = rgp.getRadius();
        return new RadialGradient(angle*Math.PI/180, dist, center.getX(), center.getY(), radius, false, CycleMethod.NO_CYCLE, stops);
      }
      else if (p instanceof java.awt.LinearGradientPaint) {
        java.awt.LinearGradientPaint lgp = (java.awt.LinearGradientPaint)p;
        var start = lgp.getStartPoint();
        var end = lgp.getEndPoint();
        return new LinearGradient(start.getX(), start.getY(), end.getX(), end.getY(), false, CycleMethod.NO_CYCLE, stops);
      }
    }
    return null;
  }

  public static javafx.geometry.Point2D toFxPoint(Point2D p) {
    return new javafx.geometry.Point2D(p.getX(), p.getY());
  }

  public static java.awt.geom.Point2D toAwtPoint(javafx.geometry.Point2D p) {
    return new java.awt.geom.Point2D.Double(p.getX(), p.getY());
  }

  /**
   * Adds a TableWidthListener for the table to its width property. Each call adds another
   * listener.
   */
  public static void installWidthListener(TableView tv) {
    tv.widthProperty().addListener(new TableWidthListener(tv));
  }

  /** Controls the visibility of the vertical scroll bar on a tableview. */
  public static void setVerticalScrollHidden(TableView tv, boolean hidden) {
    // Works through the hidden-vscroll style class, which a stylesheet has to define. Adding
    // checks first, so the class is present at most once.
    if (hidden) {
      if (!tv.getStyleClass().contains("hidden-vscroll")) {
        tv.getStyleClass().add("hidden-vscroll");
      }
    }
    else {
      tv.getStyleClass().removeAll("hidden-vscroll");
    }
  }

  /**
   * Only events with y of 25 or less count as header clicks. A Label under the pointer is matched
   * to a column by its text, so two columns with the same title resolve to the first one. Without
   * a label, the enclosing TableColumnHeader gives the column directly.
   */
  public static TableColumn getColumnAt(TableView table, MouseEvent evt) {
    // Only the header area is considered
    if (evt.getY() > 25) return null;
    Label label = findAncestor(evt.getTarget(), Label.class);
    if (label == null) {
      var header = findAncestor(evt.getTarget(), TableColumnHeader.class);
      if (header == null) {
        return null;
      }
      else {
        var hdr = (TableColumnHeader)header;
        return (TableColumn)hdr.getTableColumn();
      }
    }
    String title = label.getText();
    for (var col : (List<TableColumn>)table.getColumns()) {
      if (CollectionUtil.isEqual(col.getText(), title)) {
        return col;
      }
    }
    return null;
  }

  /**
   * Unlike getColumnAt, there is no header-height check here. A label anywhere under the pointer
   * is matched by column title; otherwise the enclosing tree table cell gives the column.
   */
  public static TreeTableColumn getTreeColumnAt(TreeTableView table, MouseEvent evt) {
    Label label = findAncestor(evt.getTarget(), Label.class);
    if (label == null) {
      var cell = findAncestor(evt.getTarget(), TreeTableCell.class);
      if (cell == null) {
        return null;
      }
      else {
        var ttc = (TreeTableCell)cell;
        return ttc.getTableColumn();
      }
    }
    String title = label.getText();
    for (var col : (List<TreeTableColumn>)table.getColumns()) {
      if (CollectionUtil.isEqual(col.getText(), title)) {
        return col;
      }
    }
    return null;
  }

  public static TreeTableColumn getTreeColumnAt(TreeTableView table, ContextMenuEvent evt) {
    if (table == null) return null;
    Label label = findAncestor(evt.getTarget(), Label.class);
    if (label == null) {
      TreeTableCell cell = findAncestor(evt.getTarget(), TreeTableCell.class);
      if (cell == null) {
        return null;
      }
      else {
        var ttc = cell;
        return ttc.getTableColumn();
      }
    }
    String title = label.getText();
    for (var col : (List<TreeTableColumn>)table.getColumns()) {
      if (CollectionUtil.isEqual(col.getText(), title)) {
        return col;
      }
    }
    return null;
  }

  /**
   * Clearing the items and setting the same list again makes the list rebuild its cells, but it
   * also drops the selection. The saved indices are therefore selected again afterwards, with the
   * selection model's selected index passed first.
   */
  public static void refreshList(ListView lv) {
    if (lv == null) return;
    int defIdx = lv.getSelectionModel().getSelectedIndex();
    List<Integer> indices = new ArrayList<>(lv.getSelectionModel().getSelectedIndices());
    // Reset the items to refresh the list, then restore the selection
    var samesies = lv.getItems();
    lv.setItems(null);
    lv.setItems(samesies);
    if (!CollectionUtil.isEmpty(indices)) {
      int idx [] = new int[indices.size()];
      for (int i = 0; i < indices.size(); i++) {
        idx[i] = indices.get(i);
      }
      lv.getSelectionModel().selectIndices(defIdx, idx);
    }
  }

  public static int getFirstSelectedIndex(ListView list) {
    // The item count is used as the start value, since no index can reach it, and the loop keeps
    // the smallest selected index. Example: selection {4,1,3} among 6 items gives 1. An empty
    // selection leaves 6, which is reported as -1.
    int idx = list.getItems().size();
    for (var index : (List<Integer>)list.getSelectionModel().getSelectedIndices()) {
      if (index < idx)
        idx = index;
    }
    if (idx < list.getItems().size()) {
      return idx;
    }
    return -1;
  }

  /**
   * Scrolls only when the row lies outside the cells the VirtualFlow currently shows, so a visible
   * row does not jump. The flow is taken as the first child of the ListViewSkin, so the list needs
   * its skin, which it gets once shown. When no cell is visible, nothing happens.
   */
  public static void ensureVisible(ListView table, int index) {
    VirtualFlow flow = (VirtualFlow)(((ListViewSkin)table.getSkin()).getChildren().get(0));
    if (flow == null || flow.getFirstVisibleCell() == null) return;
    int first = flow.getFirstVisibleCell().getIndex();
    int last = flow.getLastVisibleCell().getIndex();
    if (index >= first && index <= last) {
      return;
    }
    table.scrollTo(index);
  }

  /**
   * Finds the row object's index first. A row that is not among the items gives -1, which lies
   * outside any visible range, so -1 is passed to scrollTo.
   */
  public static void ensureVisible(ListView table, Object row) {
    int index = table.getItems().indexOf(row);
    ensureVisible(table, index);
  }

  /**
   * Works like the list form, except that the flow is the second child of the TableViewSkin, so
   * the table needs its skin.
   */
  public static void ensureVisible(TableView table, int index) {
    // The virtual flow is read from the skin to find the visible rows
    VirtualFlow flow = (VirtualFlow)(((TableViewSkin)table.getSkin()).getChildren().get(1));
    if (flow == null || flow.getFirstVisibleCell() == null) return;
    int first = flow.getFirstVisibleCell().getIndex();
    int last = flow.getLastVisibleCell().getIndex();
    if (index >= first && index <= last) {
      return;
    }
    table.scrollTo(index);
  }

  public static void ensureVisible(TableView table, Object row) {
    int index = table.getItems().indexOf(row);
    ensureVisible(table, index);
  }

  /**
   * Both Delete and Backspace count as a delete key.
   */
  public static boolean isDeleteKey(KeyEvent event) {
    return UIUtil.matchesAnyKey(event, KeyCode.DELETE, KeyCode.BACK_SPACE);
  }

  public static boolean matchesAnyKey(KeyEvent event, KeyCode... codes) {
    for (var key : codes) {
      if (event.getCode().equals(key)) return true;
    }
    return false;
  }

  public static boolean isDoubleClick(MouseEvent me) {
    // Exactly two clicks. A third click in the same sequence reports 3 and does not match.
    return me.getClickCount() == 2;
  }

  public static boolean isPopupClick(MouseEvent me) {
    // Any one of three tests is enough: the platform's popup trigger, the secondary button held
    // down, or the secondary button as the event's button.
    return me.isPopupTrigger() || me.isSecondaryButtonDown() || me.getButton() == MouseButton.SECONDARY;
  }

  /**
   * Measures with AWT metrics derived from the JavaFX font through getFxFontMetrics, not with the
   * JavaFX text engine. Null or empty text has width 0.
   */
  public static float getStringWidth(String s, javafx.scene.text.Font f) {
    if (CollectionUtil.isNullOrEmpty(s)) return 0;
    var fm = UIUtil.getFxFontMetrics(f);
    return fm.stringWidth(s);
  }

  /**
   * Splits on CRLF, CR or LF and returns the width of the widest line.
   */
  public static float getMaxLineWidth(String s, javafx.scene.text.Font f) {
    if (CollectionUtil.isNullOrEmpty(s)) return 0;
    float w = 0;
    var lines = s.split("\r\n|\r|\n");
    for (var line : lines) {
      var w2 = UIUtil.getStringWidth(line, f);
      if (w2 > w) w = w2;
    }
    return w;
  }

  /**
   * Counts lines as newline characters plus one and adds two scaled points of spacing per line.
   * With a 15 px line height and 2 px spacing, "a\nb" gives 2 * 17 = 34.
   */
  public static float getTextHeight(String s, javafx.scene.text.Font f) {
    if (CollectionUtil.isNullOrEmpty(s)) return 0;
    float offset = 1; // first line is counted by default
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\n') offset++;
    }
    return offset*(UIUtil.getLineHeight(f) + scaleToFont(2));
  }

  /**
   * Line height and, in getAscent, maximum ascent both come from the cached AWT metrics for the
   * JavaFX font.
   */
  public static int getLineHeight(javafx.scene.text.Font f) {
    var fm = UIUtil.getFxFontMetrics(f);
    return fm.getHeight();
  }

  public static int getAscent(javafx.scene.text.Font f) {
    var fm = UIUtil.getFxFontMetrics(f);
    return fm.getMaxAscent();
  }

  /** Sets the horizontal alignment for the specified nodes. */
  public static void setHAlignment(HPos pos, Node... nodes) {
    for (var n : nodes) {
      GridPane.setHalignment(n, pos);
    }
  }

  /**
   * Runs inline when already on the FX thread and queues the task otherwise. runLaterOnFx always
   * queues, even from the FX thread, so its task runs after the current event.
   */
  public static void runOnFxThread(Runnable run) {
    if (Platform.isFxApplicationThread()) {
      run.run();
    }
    else {
      Platform.runLater(run);
    }
  }

  public static void runLaterOnFx(Runnable run) {
    Platform.runLater(run);
  }

  public static void runLaterDelayed(Runnable run, long delayMs) {
    // The hop to the FX thread is wrapped inside the task passed to CommonContext.putCached with
    // the delay, so run itself executes on the FX thread whenever that task fires.
    CommonContext.putCached(() -> Platform.runLater(run), delayMs);
  }

  /**
   * Both focus requests run on the FX thread. The first goes through runAndWait, so the caller
   * returns only after it; the second is posted through runLaterDelayed to run 100 ms later.
   */
  public static void requestFocusLater(Node n) {
    if (n == null) return;
    // First we call now
    runAndWait(() -> n.requestFocus());
    // Then again after a short delay
    runLaterDelayed(() -> n.requestFocus(), 100);
  }

  /**
   * Runs the task on the FX thread and blocks until it finishes. On the FX thread itself the task
   * simply runs inline, so the thread never waits on itself. Otherwise the caller takes the lock
   * before posting the task, and the task cannot reach signal until await has released that lock,
   * so the signal cannot be missed. Exceptions from the task are printed on the FX thread and not
   * passed back.
   */
  public static void runAndWait(Runnable run) {
    if (Platform.isFxApplicationThread()) {
      run.run();
    }
    else {
      final Lock lock = new ReentrantLock();
      final Condition wakeUp = lock.newCondition();
      lock.lock();
      try {
        Platform.runLater(() -> {
          lock.lock();
          try {
            run.run();
          } catch (Throwable e) {
            e.printStackTrace();
          } finally {
            try {
              wakeUp.signal();
            } finally {
              lock.unlock();
            }
          }
        });
        // await returns once the signal arrives, or ends with an exception such as an interrupt,
        // which is printed. In either case the finally block releases the lock.
        try {
          wakeUp.await();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Makes Enter and Space fire each button on key press. Press and release are both consumed, so
   * the key goes no further. The handlers are set through setOnKeyPressed and setOnKeyReleased,
   * which replace any handlers set that way before.
   */
  public static void bindEnterToButtons(Button... buttons) {
    for (Button b : buttons) {
      b.setOnKeyReleased(e -> {
        if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) {
          e.consume();
        }
      });

      b.setOnKeyPressed(e -> {
        if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) {
          e.consume();
          b.fire();
        }
      });
    }
  }

  /**
   * Enter pressed in the control fires the button. addEventHandler leaves the control's other key
   * handlers in place. Consuming both press and release stops Enter from bubbling to parent nodes.
   */
  public static void bindEnterToButton(Control node, Button button) {
    node.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
      if (e.getCode() == KeyCode.ENTER) {
        e.consume();
      }
    });

    node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
      if (e.getCode() == KeyCode.ENTER) {
        e.consume();
        button.fire();
      }
    });
  }

  /**
   * Like bindEnterToButton, but runs the action directly and uses the setOn properties, which
   * replace earlier onKeyPressed and onKeyReleased handlers on the control. A null action leaves
   * the control untouched.
   */
  public static void bindEnterAction(Control node, Runnable action) {
    if (action == null) return;
    node.setOnKeyReleased(e -> {
      if (e.getCode() == KeyCode.ENTER) {
        e.consume();
      }
    });

    node.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ENTER) {
        e.consume();
        action.run();
      }
    });
  }

  /**
   * Escape version of bindEnterToButton: the press fires the button, and both press and release
   * are consumed.
   */
  public static void bindEscapeToButton(Control node, Button button) {
    node.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
      if (e.getCode() == KeyCode.ESCAPE) {
        e.consume();
      }
    });

    node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
      if (e.getCode() == KeyCode.ESCAPE) {
        e.consume();
        button.fire();
      }
    });
  }


  /**
   * Binds Enter in each of the controls to the same button.
   */
  public static void bindEnterToButton(Button button, Control... nodes) {
    for (Control n : nodes) {
      bindEnterToButton(n, button);
    }
  }

  /** Returns true if this is Mac or if the Mac style override is set */
  public static boolean isMacStyle() {
    return CollectionUtil.isMac() || macOverride;
  }

  public static Node findNodeAt(Parent root, MouseEvent evt) {
    return findNodeAt(root, evt.getScreenX(), evt.getScreenY());
  }

  public static Node findNodeAt(Parent root, double screenX, double screenY) {
    return findNodeAt(root, null, screenX, screenY);
  }

  /**
   * Walks up from the event target to the enclosing TableRow and returns its item. If there is
   * none, it tries a TreeTableRow and returns that row's value. A click outside any row gives
   * null.
   */
  public static Object getRowItemAt(MouseEvent evt) {
    TableRow row = findAncestor(evt.getTarget(), TableRow.class);
    if (row == null) {
      var trow = findAncestor(evt.getTarget(), TreeTableRow.class);
      if (trow == null) return null;
      else return trow.getItem();
    }
    return row.getItem();
  }

  /**
   * The context-menu form looks only for table rows, never tree table rows.
   */
  public static Object getRowItemAt(ContextMenuEvent evt) {
    TableRow row = findAncestor(evt.getTarget(), TableRow.class);
    if (row == null) return null;
    return row.getItem();
  }

  /**
   * Returns the column of the table cell that encloses the event target, or null when the target
   * is not inside a cell.
   */
  public static TableColumn getCellColumnAt(MouseEvent evt) {
    TableCell cell = findAncestor(evt.getTarget(), TableCell.class);
    if (cell == null) return null;
    return cell.getTableColumn();
  }

  public static TableColumn getCellColumnAt(ContextMenuEvent evt) {
    TableCell cell = findAncestor(evt.getTarget(), TableCell.class);
    if (cell == null) return null;
    return cell.getTableColumn();
  }

  /**
   * Reads the pointer position in screen coordinates from a new JavaFX Robot, which has to be
   * created on the FX thread.
   */
  public static javafx.geometry.Point2D getMouseLocation() {
    javafx.scene.robot.Robot robot = new javafx.scene.robot.Robot();
    return new javafx.geometry.Point2D(robot.getMouseX(), robot.getMouseY());
  }

  public static javafx.geometry.Point2D getMouseLocalLocation(Node n) {
    javafx.scene.robot.Robot robot = new javafx.scene.robot.Robot();
    // Convert to local coordinates
    return n.screenToLocal(robot.getMouseX(), robot.getMouseY());
  }

  /**
   * Builds a synthetic MOUSE_MOVED event aimed at the node under screenLoc. It carries local
   * coordinates for that node and the Shift, Ctrl, Alt and Meta states copied from keyEvent, all
   * false when there is no key event. No button, zero clicks and no pick result are set. The
   * result is null when root or location is missing, no node lies under the point, or the local
   * conversion fails. Firing the event is left to the caller.
   */
  public static MouseEvent createMouseMoveEvent(Parent root, javafx.geometry.Point2D screenLoc, KeyEvent keyEvent) {
    if (screenLoc == null || root == null) return null;
    Node targetControl = findNodeAt(root, screenLoc.getX(), screenLoc.getY());
    if (targetControl == null) return null;

    // Convert to local coordinates
    javafx.geometry.Point2D localCoordinates = targetControl.screenToLocal(screenLoc.getX(), screenLoc.getY());

    if (localCoordinates == null) {
      return null;
    }

    MouseEvent movedEvent = new MouseEvent(targetControl, targetControl, MouseEvent.MOUSE_MOVED,
            localCoordinates.getX(),
            localCoordinates.getY(),
            screenLoc.getX(),
            screenLoc.getY(),
            null,
            0,
            keyEvent == null ? false : keyEvent.isShiftDown(),
            keyEvent == null ? false : keyEvent.isControlDown(),
            keyEvent == null ? false : keyEvent.isAltDown(),
            keyEvent == null ? false : keyEvent.isMetaDown(),
            false,
            false,
            false,
            true, // synthesized
            false,
            false,
            null);
    return movedEvent;
  }

  /**
   * Finds the label inside each column header with a CSS lookup. Only headers that exist in the
   * scene graph are found, so the table has to have been laid out first.
   */
  public static List getHeaderLabels(TableView table) {
    Set<Node> nodes = table.lookupAll(".column-header > .label");
    List<Label> labels = new ArrayList<>();
    for (Node n : nodes) {
      labels.add((Label)n);
    }
    return labels;
  }

  /**
   * Collects the TableRow nodes present in the scene graph, which are the rows the table has
   * created cells for.
   */
  public static List getRows(TableView table) {
    List<TableRow> rows = new ArrayList<>();
    Set<Node> nodes = table.lookupAll("TableRow");
    for (Node n : nodes) {
      rows.add((TableRow)n);
    }
    return rows;
  }

  public static void setDefaultRowHeight(TableView table) {
    if (table == null) return;
    // 24 px is the same value getRowHeight falls back to.
    table.setFixedCellSize(24);
  }

  /**
   * Takes the first TableRow found as the sample: its laid-out height, else its preferred height,
   * truncated to an int. With no rows, or no positive height, the result is 24.
   */
  public static int getRowHeight(TableView table) {
    List<TableRow> rows = new ArrayList<>();
    Set<Node> nodes = table.lookupAll("TableRow");
    for (Node n : nodes) {
      rows.add((TableRow)n);
    }
    if (!CollectionUtil.isEmpty(rows)) {
      double h = rows.get(0).getHeight();
      if (h <= 0) h = rows.get(0).getPrefHeight();
      if (h > 0) {
        return (int)h;
      }
    }
    return 24;
  }

  /**
   * Sizes the table to fit every item plus 30 px. Example: 5 items at 24 px give 150. An empty
   * table is sized for one row, which is 54 px.
   */
  public static void fitHeightToItems(TableView table) {
    int items = table.getItems().size();
    if (items == 0) items = 1;
    // Use the first row height as a good guess
    int rowHeight = getRowHeight(table);
    table.setPrefHeight(items * rowHeight + 30);
  }

  /**
   * Returns the first vertical ScrollBar among the table's .scroll-bar nodes, or null when none is
   * in the scene graph.
   */
  public static ScrollBar getVerticalScrollBar(TableView table) {
    Set<Node> nodes = table.lookupAll(".scroll-bar");
    for (Node n : nodes) {
      if (n instanceof ScrollBar) {
        ScrollBar sb = (ScrollBar)n;
        var orientation = sb.getOrientation();
        if (orientation.equals(Orientation.VERTICAL)) {
          return sb;
        }
      }
    }
    return null;
  }

  /**
   * Hit-tests every .table-cell against the event's scene position and returns the first cell
   * whose bounds contain it. The Point2D form below takes screen coordinates instead.
   */
  public static TableCell getCellAt(TableView table, MouseEvent evt) {
    double x = evt.getSceneX();
    double y = evt.getSceneY();
    Set<Node> nodes = table.lookupAll(".table-cell");
    for (Node n : nodes) {
      var cell = (TableCell)n;
      var loc = cell.sceneToLocal(x, y);
      if (loc != null && cell.contains(loc))  {
        return cell;
      }
    }
    return null;
  }

  public static TableCell getCellAt(TableView table, javafx.geometry.Point2D location) {
    double x = location.getX();
    double y = location.getY();
    Set<Node> nodes = table.lookupAll(".table-cell");
    for (Node n : nodes) {
      var cell = (TableCell)n;
      var loc = cell.screenToLocal(x, y);
      if (loc != null && cell.contains(loc))  {
        return cell;
      }
    }
    return null;
  }

  /**
   * Hit-tests .table-row-cell nodes against a point in screen coordinates. The mouse and
   * context-menu forms that follow use the event's scene coordinates.
   */
  public static TableRow getRowAt(TableView table, javafx.geometry.Point2D location) {
    double x = location.getX();
    double y = location.getY();
    Set<Node> nodes = table.lookupAll(".table-row-cell");
    for (Node n : nodes) {
      var row = (TableRow)n;
      var loc = row.screenToLocal(x, y);
      if (loc != null && row.contains(loc))  {
        return row;
      }
    }
    return null;
  }

  public static TableRow getRowAt(TableView table, MouseEvent evt) {
    double x = evt.getSceneX();
    double y = evt.getSceneY();
    Set<Node> nodes = table.lookupAll(".table-row-cell");
    for (Node n : nodes) {
      var row = (TableRow)n;
      var loc = row.sceneToLocal(x, y);
      if (loc != null && row.contains(loc))  {
        return row;
      }
    }
    return null;
  }

  public static TableRow getRowAt(TableView table, ContextMenuEvent evt) {
    double x = evt.getSceneX();
    double y = evt.getSceneY();
    Set<Node> nodes = table.lookupAll(".table-row-cell");
    for (Node n : nodes) {
      var row = (TableRow)n;
      var loc = row.sceneToLocal(x, y);
      if (loc != null && row.contains(loc))  {
        return row;
      }
    }
    return null;
  }

  public static TableCell findClickedCell(MouseEvent evt) {
    return findAncestor(evt.getTarget(), TableCell.class);
  }

  public static TableCell findClickedTableCell(MouseEvent evt) {
    return findAncestor(evt.getTarget(), TableCell.class);
  }

  /**
   * Returns the target itself when it already is of the type, and otherwise walks up the parent
   * chain. A Skin target is first replaced by the control it skins. This lets an event target deep
   * inside a cell resolve to the cell. A null type returns the target unchanged. Reaching the top
   * of the chain, or a target that is neither a Node nor a Skin, gives null.
   */
  public static <T> T findAncestor(Object target, Class<? extends T> type) {
    if (target == null) return null;
    if (type == null) return (T)target;
    if (CollectionUtil.isInstance(target, type)) {
       return (T)target;
    }
    if (CollectionUtil.isAssignable(target.getClass(), type)) {
       return (T)target;
    }
    Node node = null;
    Object controlTarget = target;
    if (controlTarget instanceof Skin) {
      node = ((Skin)controlTarget).getNode();
      controlTarget = node;
    }
    if (controlTarget instanceof Node) {
      return (T)findAncestor(((Node)controlTarget).getParent(), type);
    }
    return null;
  }

  /** Gathers all nodes under the specified parent. */
  public static List getAllDescendants(Parent parent) {
    // Lists every node below parent in pre-order, each one after its parent; parent itself is not
    // included.
    List nodes = new ArrayList();
    var children = parent.getChildrenUnmodifiable();
    for (Node child : children) {
      nodes.add(child);
      if (child instanceof Parent) {
        collectDescendants((Parent)child, nodes);
      }
    }
    return nodes;
  }

  /** Calls destroy on any Destroyable children of the target parent. */
  public static void destroyChildren(Parent parent) {
    // Calls destroy on Destroyable descendants at any depth, handling each parent before its
    // children.
    if (parent == null) return;
    List<Node> children = getAllDescendants(parent);
    for (var child : children) {
      if (child instanceof Destroyable) {
        ((Destroyable)child).destroy();
      }
    }
  }

  private static void collectDescendants(Parent parent, List nodes) {
    var children = parent.getChildrenUnmodifiable();
    for (Node child : children) {
      nodes.add(child);
      if (child instanceof Parent) {
        collectDescendants((Parent)child, nodes);
      }
    }
  }

  /** Looks for the specified type in the target's parents. */
  public static <T> T findOwnerOf(Object target, Class<? extends T> type) {
    // Same climb as findAncestor, but it starts at the target's parent, so a target that is itself
    // of the type is not returned.
    if (target == null) return null;
    if (type == null) return (T)target;
    Node node = null;
    Object controlTarget = target;
    if (controlTarget instanceof Skin) {
      node = ((Skin)controlTarget).getNode();
      controlTarget = node;
    }
    if (controlTarget instanceof Node) {
      return (T)findAncestor(((Node)controlTarget).getParent(), type);
    }
    return null;
  }

  /**
   * Descends from parent toward the point, and parent must contain it. At each level only the
   * first child in list order whose bounds contain the point is followed, even when a later
   * sibling also contains it. With a type, the first node on that path that is an instance of it
   * is returned, or null. When no typed match ends the search, a null type returns the parent
   * where the descent stopped.
   */
  public static <T> Node findNodeAt(Parent parent, Class<? extends T> type, double screenX, double screenY) {
    var loc = parent.screenToLocal(screenX, screenY);
    if (loc == null || !parent.contains(loc)) return null;
    if (type != null && CollectionUtil.isInstance(parent, type)) return parent;
    var children = parent.getChildrenUnmodifiable();
    for (var n : children) {
      var loc2 = n.screenToLocal(screenX, screenY);
      if (loc2 == null || !n.contains(loc2)) continue;
      if (CollectionUtil.isInstance(n, type)) return n;
      if (n instanceof Parent) return findNodeAt((Parent)n, type, screenX, screenY);
    }
    if (type != null) return null;
    return parent;
  }

  /**
   * Collects matching nodes below parent in tree order. A node that matches is added, and its own
   * children are not searched.
   */
  public static <T> List<T> findAllOfType(Parent parent, Class<? extends T> type) {
    ArrayList<T> matches = new ArrayList<>();
    collectOfType(parent, type, matches);
    return matches;
  }

  /**
   * Moves focus to the next enabled control in scene-graph order, wrapping to the first after the
   * last. A control that is not in the list starts the search from index 0. Nothing happens when
   * the scene has one focusable control or none.
   */
  public static void focusNextControl(Control current) {
    if (current.getScene() == null) return;
    List<Control> focusable = getFocusableControls(current.getScene());
    if (focusable.size() <= 1) return;
    int idx = focusable.indexOf(current);
    idx += 1;
    if (idx >= focusable.size() || idx < 0) {
      idx = 0;
    }
    var next = focusable.get(idx);
    // Skip disabled controls
    while (next.isDisable()) {
      idx = focusable.indexOf(next);
      idx += 1;
      if (idx >= focusable.size() || idx < 0) {
        idx = 0;
      }
      next = focusable.get(idx);
    }
    next.requestFocus();
  }

  static List<Control> getFocusableControls(Scene scene) {
    var controls = new ArrayList<Control>();
    collectFocusable(controls, scene.getRoot());
    return controls;
  }

  /**
   * Gathers controls in tree order. A Control is taken as a whole without looking inside it, while
   * a non-Control Parent, such as a layout pane, is searched recursively. Labels never count.
   */
  static void collectFocusable(List<Control> list, Parent parent) {
    var children = parent.getChildrenUnmodifiable();
    for (Node child : children) {
      // Title buttons are excluded
      if (child instanceof Control && !(child instanceof Label) && !child.getStyleClass().contains("title-button")) {
        list.add((Control)child);
      }
      else if (child instanceof Parent) {
        collectFocusable(list, (Parent)child);
      }
    }
  }

  /**
   * A SplitPane is searched through its items rather than its children; any other parent is
   * searched through its unmodifiable children.
   */
  static <T> void collectOfType(Parent parent, Class<? extends T> type, List<T> list) {
    if (parent == null) return;
    if (parent instanceof SplitPane) {
      SplitPane sp = (SplitPane)parent;
      for (Node child : sp.getItems()) {
        if (CollectionUtil.isInstance(child, type) || type == null)
          list.add((T)child);
        else if (child instanceof Parent) {
          collectOfType((Parent)child, type, list);
        }
      }
    }
    else {
      var children = parent.getChildrenUnmodifiable();
      for (Node child : children) {
        if (CollectionUtil.isInstance(child, type) || type == null)
          list.add((T)child);
        else if (child instanceof Parent) {
          collectOfType((Parent)child, type, list);
        }
      }
    }
  }

  public static javafx.geometry.Point2D convertPoint(Node source, Node target) {
    return convertPoint(0, 0, source, target);
  }
  /**
   * Maps a point from source's local coordinates to target's by way of scene coordinates. The
   * one-point form converts source's origin. Both nodes must be in the same scene for the result
   * to mean anything.
   */
  public static javafx.geometry.Point2D convertPoint(double x, double y, Node source, Node target) {
    return target.sceneToLocal(source.localToScene(new javafx.geometry.Point2D(x, y)));
  }

  /**
   * Prefers the stage that has focus, then any stage that is showing and not minimized, in
   * window-list order. The result is null when neither exists.
   */
  public static Stage getActiveStage() {
    for (var stage : (List<Stage>)getStages()) {
      if (stage.isFocused()) return stage;
    }
    for (var stage : (List<Stage>)getStages()) {
      if (stage.isShowing() && !stage.isIconified()) return stage;
    }
    return null;
  }

  /**
   * Prefers the screen whose full bounds contain the stage's top-left corner, then the first
   * screen the stage overlaps. A stage that lies on no screen gives null.
   */
  public static Screen getScreenFor(Stage stage) {
    var screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    for (var scr : screens) {
      if (scr.getBounds().contains(stage.getX(), stage.getY())) {
        return scr;
      }
    }
    if (CollectionUtil.isEmpty(screens)) return null;
    return screens.get(0);
  }

  /**
   * Filters the open windows down to Stages, skipping null entries and other kinds of window.
   */
  public static List getStages() {
    var stages = new ArrayList<Stage>();
    var windows = Window.getWindows();
    for (var w : windows) {
      if (w == null) continue;
      if (w instanceof Stage) {
        stages.add((Stage)w);
      }
    }
    return stages;
  }

  /**
   * The label-titled style class gives the look, and the unbounded maximum width lets the label
   * stretch across its container.
   */
  public static Label createTitleLabel(String text) {
    var lbl = new Label(text);
    lbl.getStyleClass().add("label-titled");
    lbl.setMaxWidth(Double.MAX_VALUE);
    return lbl;
  }

  /**
   * Goes through an AWT color, so the JavaFX opacity is truncated to 0..255 and then converted
   * back. A null color clears the background.
   */
  public static void setLabelBackground(Label lbl, Color color) {
    setLabelBackground(lbl, toAwtColor(color));
  }

  public static void setLabelBackground(Label lbl, java.awt.Color color) {
    if (color == null) {
      lbl.setBackground(null);
    }
    else {
      lbl.setBackground(new Background(new BackgroundFill(UIUtil.toFxColor(color), null, null)));
    }
  }

  public static void setLabelTextColor(Label lbl, java.awt.Color color) {
    setLabelTextColor(lbl, toFxColor(color));
  }

  public static void setLabelTextColor(Label lbl, Color color) {
    lbl.setTextFill(color);
  }

  /**
   * A null value selects the first item. Otherwise the first pair whose value string equals the
   * value's string, ignoring case, is selected. If no pair matches, the selection does not change.
   */
  public static void selectComboItem(ComboBox combo, List<NameValuePair> items, Object value) {
    if (value == null) {
      combo.getSelectionModel().select(0);
    }
    else {
      for (var nvp : items) {
        if (nvp.getValue().toString().equalsIgnoreCase(value.toString())) {
          combo.getSelectionModel().select(nvp);
          break;
        }
      }
    }
  }

  public static void resizeWindowToScene(Node n) {
    if (n == null || n.getScene() == null || n.getScene().getWindow() == null) return;
    n.getScene().getWindow().sizeToScene();
  }

  /**
   * Compares the channel sums, 0 to 765, of the two colors. When both exceed 700, black is
   * returned; when both are below 50, white. Example: white on (250,250,250) sums to 765 and 750,
   * which gives black. In every other case, including a null color, the foreground is returned.
   */
  public static java.awt.Color contrastColor(java.awt.Color foreground, java.awt.Color background) {
    if (background == null || foreground == null) {
      return foreground;
    }
    int rgb = background.getBlue() + background.getRed() + background.getGreen();
    int rgbFore = foreground.getBlue() + foreground.getRed() + foreground.getGreen();

    if ((rgb > 700) && (rgbFore > 700)) {
      return java.awt.Color.BLACK;
    }
    if ((rgb < 50) && (rgbFore < 50)) {
      return java.awt.Color.WHITE;
    }
    return foreground;
  }

  public static String getDefaultFontFamily() {
     // Linux uses the DEFAULT_NAME family and every other platform uses Arial.
     if (CollectionUtil.isLinux()) return DEFAULT_NAME;
     return "Arial";
  }

  /**
   * Chooses the Linux name, style and size on Linux and the general ones elsewhere, both through
   * the font cache.
   */
  public static java.awt.Font getPlatformFont(String fontName, int style, int size, String linuxName, int linuxStyle, int linuxSize) {
    if (CollectionUtil.isLinux()) {
      return getCachedFont(linuxName, linuxStyle, linuxSize);
    }
    return getCachedFont(fontName, style, size);
  }

  /**
   * Bold maps to FontWeight.BOLD and italic to FontPosture.ITALIC. The float size is kept.
   */
  public static javafx.scene.text.Font toFxFont(java.awt.Font font) {
    if (font == null) return null;
    javafx.scene.text.FontWeight weight = FontWeight.NORMAL;
    if (font.isBold()) weight = FontWeight.BOLD;
    javafx.scene.text.FontPosture posture = javafx.scene.text.FontPosture.REGULAR;
    if (font.isItalic()) posture = javafx.scene.text.FontPosture.ITALIC;
    javafx.scene.text.Font f = javafx.scene.text.Font.font(font.getFamily(), weight, posture, font.getSize2D());
    return f;
  }

  /**
   * Style is read from the JavaFX font's style name. The int-sized font is then re-derived at the
   * float size, so 10.5 stays 10.5.
   */
  public static java.awt.Font toAwtFont(javafx.scene.text.Font font) {
    if (font == null) return null;
    int style = 0;
    if (isBold(font)) style |= java.awt.Font.BOLD;
    if (isItalic(font)) style |= java.awt.Font.ITALIC;
    java.awt.Font f = new java.awt.Font(font.getFamily(), style, (int)font.getSize());
    f = f.deriveFont((float)font.getSize());
    return f;
  }

  /**
   * Posture is always regular, so italic is dropped here and in toPlainFont.
   */
  public static javafx.scene.text.Font toBoldFont(javafx.scene.text.Font font) {
    return javafx.scene.text.Font.font(font.getFamily(), FontWeight.BOLD, javafx.scene.text.FontPosture.REGULAR, font.getSize());
  }

  public static javafx.scene.text.Font toPlainFont(javafx.scene.text.Font font) {
    return javafx.scene.text.Font.font(font.getFamily(), FontWeight.NORMAL, javafx.scene.text.FontPosture.REGULAR, font.getSize());
  }

  /**
   * Three-way choice: the Linux arguments on Linux, the Mac arguments on a Mac, and the general
   * ones elsewhere.
   */
  public static java.awt.Font getPlatformFont(String name, int style, int size, String macName, int macStyle, int macSize,
                                              String linuxName, int linuxStyle, int linuxSize) {
    if (CollectionUtil.isLinux()) {
      return getCachedFont(linuxName, linuxStyle, linuxSize);
    }
    else if (CollectionUtil.isMac()) {
      return getCachedFont(macName, macStyle, macSize);
    }
    return getCachedFont(name, style, size);
  }

  /**
   * The key joins name, style and size, for example Arial:1:12 for bold 12. Lookup and creation
   * happen under one lock, so each key is created once.
   */
  public static java.awt.Font getCachedFont(String name, int style, int size) {
    String key = name + ":" + style + ":" + size;
    synchronized (fontCache) {
      java.awt.Font font = (java.awt.Font)fontCache.get(key);
      if (font != null) return font;

      font = new java.awt.Font(name, style, size);
      fontCache.put(key, font);
      return font;
    }
  }

  /**
   * Moves each selected row up by one and restores the selection. A row at the top, or directly
   * below a row that could not move, stays where it is, so a block against the top keeps its
   * order. Example: selection {0,1,3} -> 0 and 1 stay, 3 -> 2. An empty selection moves nothing.
   */
  public static void moveSelectedUp(ListView table) {
    var rows = new ArrayList<Integer>(table.getSelectionModel().getSelectedIndices());
    int last = -1;
    List<Integer> selectedIndices = new ArrayList<>();
    for (int row : rows) {
      if (row > 0 && row > last+1) { // > last+1 prevents multiselection from all collapsing upwards
        var obj = table.getItems().remove(row);
        row--;
        table.getItems().add(row, obj);
        selectedIndices.add(row);
      }
      else {
        selectedIndices.add(row);
      }
      // last holds the final index of the row just handled. The next row may move only when the
      // slot above it is not taken by that row.
      last = row;
    }
    // The selection is cleared and rebuilt from the new indices, and then the first of them is
    // scrolled into view.
    table.getSelectionModel().clearSelection();
    for (int row : selectedIndices) {
      table.getSelectionModel().select(row);
    }
    if (!selectedIndices.isEmpty()) ensureVisible(table, selectedIndices.get(0).intValue());
  }

  /**
   * Table version of the same move, with the same rules and the same result for a given selection.
   */
  public static void moveSelectedUp(TableView table) {
    var rows = new ArrayList<Integer>(table.getSelectionModel().getSelectedIndices());
    int last = -1;
    List<Integer> selectedIndices = new ArrayList<>();
    for (int row : rows) {
      if (row > 0 && row > last+1) { // > last+1 prevents multiselection from all collapsing upwards
        var obj = table.getItems().remove(row);
        row--;
        table.getItems().add(row, obj);
        selectedIndices.add(row);
      }
      else {
        selectedIndices.add(row);
      }
      last = row;
    }
    table.getSelectionModel().clearSelection();
    for (int row : selectedIndices) {
      table.getSelectionModel().select(row);
    }
    if (!selectedIndices.isEmpty()) ensureVisible(table, selectedIndices.get(0).intValue());
  }

  /**
   * Mirror of moveSelectedUp working from the bottom. Rows are visited in reverse selection order,
   * and a row moves down only when it is not the last item and the slot below is not taken by the
   * row just handled, tracked in used. Example with 5 items: from {2,4}, 4 stays and 2 moves to 3;
   * from {3,4}, both stay.
   */
  public static void moveSelectedDown(ListView table) {
    var rows = new ArrayList<Integer>(table.getSelectionModel().getSelectedIndices());
    Collections.reverse(rows);
    int last = table.getItems().size()-1;
    int used = last+1;
    List<Integer> selectedIndices = new ArrayList<>();
    for (int row : rows) {
      if (row < last && row < used-1) { // < used-1 prevents multiselection from all collapsing down
        var obj = table.getItems().remove(row);
        row++;
        table.getItems().add(row, obj);
        selectedIndices.add(row);
      }
      else {
        selectedIndices.add(row);
      }
      used = row;
    }
    table.getSelectionModel().clearSelection();
    for (int row : selectedIndices) {
      table.getSelectionModel().select(row);
    }
    if (!selectedIndices.isEmpty()) ensureVisible(table, selectedIndices.get(0).intValue());
  }

  /**
   * Table version of moveSelectedDown, with the same rules.
   */
  public static void moveSelectedDown(TableView table) {
    var rows = new ArrayList<Integer>(table.getSelectionModel().getSelectedIndices());
    Collections.reverse(rows);
    int last = table.getItems().size()-1;
    int used = last+1;
    List<Integer> selectedIndices = new ArrayList<>();
    for (int row : rows) {
      if (row < last && row < used-1) { // < used-1 prevents multiselection from all collapsing down
        var obj = table.getItems().remove(row);
        row++;
        table.getItems().add(row, obj);
        selectedIndices.add(row);
      }
      else {
        selectedIndices.add(row);
      }
      used = row;
    }
    table.getSelectionModel().clearSelection();
    for (int row : selectedIndices) {
      table.getSelectionModel().select(row);
    }
    if (!selectedIndices.isEmpty()) ensureVisible(table, selectedIndices.get(0).intValue());
  }

  /**
   * Centers the visible vertical scroll bars of the table view.
   */
  public static void centerScrollBars(TableView table) {
    // Sets each visible scroll bar that is not horizontal to the middle of its range; with min 0
    // and max 1 the value becomes 0.5.
    if (table == null) return;

    Set<Node> nodes = table.lookupAll(".scroll-bar");
    for (Node n : nodes) {
      if (!(n instanceof ScrollBar)) continue;
      ScrollBar sb = (ScrollBar)n;
      var orientation = sb.getOrientation();
      if (!orientation.equals(Orientation.HORIZONTAL) && sb.isVisible()) {
        double max = sb.getMax();
        sb.setValue((max+sb.getMin())/2);
      }
    }
  }

  /**
   * Grows in both VBox and HBox, so it can take up spare space in either kind of box.
   */
  public static Region createVerticalSpacer() {
    Region verticalSpacer = new Region();
    verticalSpacer.setMaxWidth(Double.MAX_VALUE);
    VBox.setVgrow(verticalSpacer, Priority.ALWAYS);
    HBox.setHgrow(verticalSpacer, Priority.ALWAYS);
    return verticalSpacer;
  }

  /**
   * Grows only inside an HBox, and its minimum width follows its preferred width.
   */
  public static Region createHorizontalSpacer() {
    Region horizontalSpacer = new Region();
    HBox.setHgrow(horizontalSpacer, Priority.ALWAYS);
    horizontalSpacer.setMinWidth(Region.USE_PREF_SIZE);
    return horizontalSpacer;
  }

  public static void openUrl(String str) {
    try {
      if (CollectionUtil.isNullOrEmpty(str)) return;
      str = str.trim();

      if (!str.startsWith("mailto") && !CollectionUtil.startsWith(str, "http://", true)
              && !CollectionUtil.startsWith(str, "https://", true)) {
        str = "http://" + str;
      }

      if (CollectionUtil.isMac()) {
        java.awt.Desktop.getDesktop().browse(new java.net.URI(str));
      }
      else {
        // An argument list, so the URL reaches the opener whole; off Windows, xdg-open opens it.
        final String[] cmd = CollectionUtil.isWindows() ? new String[] { "rundll32", "url.dll,FileProtocolHandler", str }
                : new String[] { "xdg-open", str };
        Runtime.getRuntime().exec(cmd);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the color with its alpha scaled by alpha/255.
   */
  public static java.awt.Color withAlphaScaled(java.awt.Color color, int alpha) {
    if (color == null) return null;
    // Example: alpha 200 scaled by 128 gives 200 * 128/255 = 100.4, truncated to 100.
    return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(color.getAlpha() * (alpha/(double)255)));
  }

  /**
   * Returns the color with the given alpha.
   */
  public static java.awt.Color withAlpha(java.awt.Color color, int alpha) {
    if (color == null) return null;
    return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  /**Creates a lighter shade of the given color value.*/
  public static java.awt.Color lighten(java.awt.Color color)
  {
    // Divides each channel by 0.7 and caps it at 255. Channels of 1 or 2 are first raised to the
    // minimal brightness of 3, from (int)(1/(1-0.7)), so small values still grow; pure black
    // becomes an opaque (3,3,3). Example: (100,0,200) gives (142,0,255) with the alpha kept.
    int red = color.getRed(), green = color.getGreen(), blue = color.getBlue();
    double LIGHT_FACTOR = .70;
    int minimalBrightness = (int)(1.0/(1.0-LIGHT_FACTOR));
    if (red==0 && green==0 && blue==0) return new java.awt.Color(minimalBrightness, minimalBrightness, minimalBrightness);
    if (red>0 && red<minimalBrightness) red=minimalBrightness;
    if (green>0 && green<minimalBrightness) green=minimalBrightness;
    if (blue>0 && blue<minimalBrightness) blue=minimalBrightness;
    return new java.awt.Color(Math.min((int)(red/LIGHT_FACTOR), 255),
            Math.min((int)(green/LIGHT_FACTOR), 255),
            Math.min((int)(blue/LIGHT_FACTOR), 255), color.getAlpha());
  }

  /**Creates a darker shade of the given color value.*/
  public static java.awt.Color darken(java.awt.Color color)
  {
    // Multiplies each channel by 0.7 with truncation and keeps alpha, so (100,200,50) becomes
    // (70,140,35).
    double DARK_FACTOR=0.7;
    return new java.awt.Color(Math.max((int)(color.getRed()*DARK_FACTOR), 0),
            Math.max((int)(color.getGreen()*DARK_FACTOR), 0),
            Math.max((int)(color.getBlue()*DARK_FACTOR), 0), color.getAlpha());
  }

  /**
   * Scales each channel by 0.95. The three-argument constructor makes the result opaque, whatever
   * the input's alpha.
   */
  public static java.awt.Color darkenSlightly(java.awt.Color color) {
    double DARK_FACTOR = 0.95;
    return new java.awt.Color(Math.max((int)(color.getRed()*DARK_FACTOR), 0),
            Math.max((int)(color.getGreen()*DARK_FACTOR), 0),
            Math.max((int)(color.getBlue()*DARK_FACTOR), 0));
  }

  /**
   * Averages the channels with integer division and returns an opaque color: (255,0,0) and
   * (0,0,255) give (127,0,127).
   */
  public static java.awt.Color blend(java.awt.Color c1, java.awt.Color c2) {
    return new java.awt.Color((c1.getRed() + c2.getRed()) / 2,
            (c1.getGreen() + c2.getGreen()) / 2, (c1.getBlue() + c2.getBlue()) / 2);
  }


  public static java.awt.Stroke thickenStroke(java.awt.Stroke stroke) {
    return thickenStroke(stroke, true);
  }

  /**
   * Only a BasicStroke is widened, by one unit, keeping its caps, joins, miter limit and dash
   * pattern. Other strokes, and any call with thicken false, return the stroke unchanged.
   */
  public static java.awt.Stroke thickenStroke(java.awt.Stroke stroke, boolean thicken) {
    if (!thicken) return stroke;
    if (!(stroke instanceof BasicStroke)) return stroke;
    BasicStroke bs = (BasicStroke)stroke;
    float width = bs.getLineWidth()+1f; // give a bit more spread
    if (width < 1) width = 1;
    return new BasicStroke(width, bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
  }

  /**
   * A negative width becomes 1. Without a dash array the stroke is solid with default caps; with
   * one it uses round caps and miter joins starting at phase 0.
   */
  public static java.awt.BasicStroke createDashedStroke(float stroke, float[] dash) {
    if (stroke < 0) stroke = 1;
    if (dash == null || dash.length == 0) return new java.awt.BasicStroke(stroke);
    return new java.awt.BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, dash, 0f);
  }

  public static java.awt.BasicStroke createDashedStroke(float[] dash, float stroke) { return createDashedStroke(stroke, dash); }

  /**
   * Checks whether the stage's top-left and bottom-right corners each fall on some screen it
   * overlaps. If neither does, it shrinks the stage to the primary screen and centers it there. If
   * only the bottom-right does, it moves the stage to that screen's top-left and shrinks it to
   * fit. If only the top-left does, it moves the stage to that screen's top-left and gives it the
   * screen's full size. When both corners are on screen, nothing changes.
   */
  public static void keepStageOnScreen(Stage s) {
    // Look for scenarios where top, left or bottom, right moved off the current screen
    var screens = Screen.getScreensForRectangle(s.getX(), s.getY(), s.getWidth(), s.getHeight());

    boolean topLeftValid = false;
    boolean bottomRightValid = false;
    Screen topLeftScreen = null;
    Screen bottomRightScreen = null;
    // Now see if the top left and bottom right corner are each valid on any screen
    for (var scr : screens) {
      if (scr.getBounds().contains(s.getX(), s.getY())) {
        topLeftValid = true;
        topLeftScreen = scr;
      }
      if (scr.getBounds().contains(s.getX()+s.getWidth(), s.getY()+s.getHeight())) {
        bottomRightValid = true;
        bottomRightScreen = scr;
      }
    }

    if (!topLeftValid && !bottomRightValid) {
      Rectangle2D bounds = Screen.getPrimary().getBounds();
      if (bounds.getWidth() < s.getWidth()) {
        s.setWidth(bounds.getWidth());
      }
      if (bounds.getHeight() < s.getHeight()) {
        s.setHeight(bounds.getHeight());
      }
      s.setX(bounds.getMinX());
      s.setY(bounds.getMinY());
      s.centerOnScreen();
    }
    else if (!topLeftValid) { // top left is off screen so move it onto the screen of the bottom right corner
      Rectangle2D bounds = bottomRightScreen.getBounds();
      s.setX(bounds.getMinX());
      s.setY(bounds.getMinY());
      if (s.getWidth() > bounds.getWidth())
        s.setWidth(bounds.getWidth());
      if (s.getHeight() > bounds.getHeight())
        s.setHeight(bounds.getHeight());
    }
    else if (!bottomRightValid) {
      Rectangle2D bounds = topLeftScreen.getBounds();
      s.setX(bounds.getMinX());
      s.setY(bounds.getMinY());
      s.setWidth(bounds.getMaxX()-s.getX());
      s.setHeight(bounds.getMaxY()-s.getY());
    }
  }

  /**
   * When light icons are on, inserts _light before the extension, so icons/save.png becomes
   * icons/save_light.png. That name is used only if it exists as a resource or file; otherwise the
   * given path is returned.
   */
  public static String getLightIconPath(String path) {
    if (CollectionUtil.isNullOrEmpty(path)) return path;
    if (!UIUtil.useLightIcons) return path;
    String alt = path.substring(0, path.lastIndexOf('.')) + "_light" + path.substring(path.lastIndexOf('.'));
    if (resourceExists(alt)) {
      return alt;
    }
    return path;
  }

  /**
   * Looks the path up first as a classpath resource from the root, adding a leading slash when
   * needed, and then as a file on disk.
   */
  private static boolean resourceExists(String path) {
    if (CollectionUtil.isNullOrEmpty(path)) return false;
    String p = path;
    if (!p.startsWith("/")) p = "/" + p;
    if (ResourceLoader.class.getResource(p) != null) return true;
    if (new File(path).exists()) return true;
    return false;
  }

  /** Makes a basic menu entry with no icon. */
  public static void addMenuItem(Object menu, String name, EventHandler eh) {
    addMenuItem(menu, name, null, eh);
  }

  /** Makes a menu item with a key combination and no icon. */
  public static void addMenuItem(Object menu, KeyCombination key, String name, EventHandler eh) {
    // The accelerator is set on the item before it is added to the menu.
    var item = createMenuItem(name, (FXIcon)null, eh);
    item.setAccelerator(key);
    getMenuItems(menu).add(item);
  }

  /** Adds a check menu item with no icon. */
  public static void addMenuItem(Object menu, String name, boolean selected, EventHandler eh) {
    addCheckMenuItem(menu, name, null, selected, eh);
  }

  public static void addMenuItem(Object menu, String name, FXIcon icon, EventHandler eh) {
    getMenuItems(menu).add(createMenuItem(name, icon, eh));
  }

  public static void addMenuItem(Object menu, ActionItem action, EventHandler eh) {
    getMenuItems(menu).add(createMenuItem(action, eh));
  }

  public static void addCheckMenuItem(Object menu, String name, FXIcon icon, boolean selected, EventHandler eh) {
    getMenuItems(menu).add(createCheckMenuItem(name, icon, selected, eh));
  }

  public static void addCheckMenuItem(Object menu, ActionItem action, boolean selected, EventHandler eh) {
    getMenuItems(menu).add(createCheckMenuItem(action, selected, eh));
  }

  /**
   * Accepts a Menu, a ContextMenu, or a List, which is used as the item list itself. Any other
   * object gives null, so the add helpers need one of these three.
   */
  public static List getMenuItems(Object menu) {
    if (menu instanceof Menu) {
      return ((Menu)menu).getItems();
    }
    else if (menu instanceof ContextMenu) {
      return ((ContextMenu)menu).getItems();
    }
    else if (menu instanceof List) {
      return (List)menu;
    }
    return null;
  }

  public static void addSeparator(Object menu) {
    getMenuItems(menu).add(new SeparatorMenuItem());
  }

  public static MenuItem createMenuItem(String name, EventHandler eh) {
    return createMenuItem(name, (FXIcon)null, eh);
  }

  public static MenuItem createCheckMenuItem(String name, boolean selected, EventHandler eh) {
    return createCheckMenuItem(name, (FXIcon)null, selected, eh);
  }

  public static MenuItem createMenuItem(String name, FXIcon icon, EventHandler eh) {
    // A null icon leaves the item with no graphic.
    var item = new MenuItem(name, icon == null ? null : icon.get());
    item.setOnAction(eh);
    return item;
  }

  public static MenuItem createMenuItem(boolean enabled, String name, FXIcon icon, EventHandler eh) {
    var item = new MenuItem(name, icon == null ? null : icon.get());
    item.setOnAction(eh);
    item.setDisable(!enabled);
    return item;
  }

  public static MenuItem createCheckMenuItem(String name, FXIcon icon, boolean selected, EventHandler eh) {
    var item = new CheckMenuItem(name, icon == null ? null : icon.get());
    item.setSelected(selected);
    item.setOnAction(eh);
    return item;
  }

  public static MenuItem createCheckMenuItem(String name, FXIcon icon, boolean enabled, boolean selected, EventHandler eh) {
    var item = new CheckMenuItem(name, icon == null ? null : icon.get());
    item.setSelected(selected);
    item.setOnAction(eh);
    item.setDisable(!enabled);
    return item;
  }

  public static MenuItem createCheckMenuItem(ActionItem action, boolean selected, EventHandler eh) {
    var item = new CheckMenuItem(action.getName(), action.getGraphic());
    item.setSelected(selected);
    item.setOnAction(eh);
    return item;
  }

  /**
   * The accelerator comes from KeyShortcuts for the action, so the menu shows the same shortcut. A
   * null handler leaves onAction unset.
   */
  public static MenuItem createMenuItem(ActionItem action, EventHandler eh) {
    var item = new MenuItem(action.getName(), action.getGraphic());
    if (eh != null) item.setOnAction(eh);
    var key = KeyShortcuts.getKeyCombination(action);
    if (key != null) {
      item.setAccelerator(key);
    }
    return item;
  }

  public static MenuItem createMenuItem(ActionItem action) {
    return createMenuItem(action, null);
  }

  /**
   * A double factory takes the value as it is; any other factory gets it through
   * CollectionUtil.toInteger.
   */
  public static void setSpinnerValue(Spinner spinner, double value) {
    if (spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
      spinner.getValueFactory().setValue(value);
    }
    else {
      spinner.getValueFactory().setValue(CollectionUtil.toInteger(value));
    }
  }

  /**
   * Clamps the arguments before building. A min above max is lowered to max, and value is pulled
   * into the range, so value 20, min 10, max 5 becomes min 5 and value 5. That clamped value is
   * the fallback when the editor loses focus: empty text is replaced by it, and text the converter
   * rejects sets it back, with a logged warning.
   */
  public static Spinner createIntSpinner(int value, int min, int max, int step) {
    if (min > max) min = max;
    if (value < min) value = min;
    if (value > max) value = max;
    Spinner spinner = new Spinner(min, max, value, step);
    spinner.getEditor().setAlignment(Pos.CENTER_RIGHT);
    spinner.setEditable(true);
    // Handle bad values gracefully
    final int def = value;
    spinner.getEditor().focusedProperty().addListener((ChangeListener<Boolean>)(observableValue, aBoolean, otherVal) -> {
      if (!otherVal) {
        if (CollectionUtil.isNullOrEmpty(spinner.getEditor().getText())) spinner.getEditor().setText("" + def);
        // Handle bad values gracefully
        try {
          spinner.getValueFactory().setValue(spinner.getValueFactory().getConverter().fromString(spinner.getEditor().getText()));
        }
        catch (Throwable e) {
          CollectionUtil.logger.warning("UIUtil::spinner() bad text value: "  + spinner.getEditor().getText() + " " + e.getMessage());
          spinner.getValueFactory().setValue(def);
        }
      }
    });
    return spinner;
  }

  /**
   * Expects the spinner to already have a DoubleSpinnerValueFactory. The converter is set before
   * the range and value, so the value written last is shown through the new converter. A null
   * spinner is ignored.
   */
  public static void configureDoubleSpinner(Spinner spinner, double value, double min, double max, double step) {
    if (spinner == null) return;
    SpinnerValueFactory.DoubleSpinnerValueFactory factory = (SpinnerValueFactory.DoubleSpinnerValueFactory)spinner.getValueFactory();
    factory.setConverter(new ValueConverterFX(step));
    factory.setMin(min);
    factory.setMax(max);
    factory.setValue(value);
  }

  /**
   * Clamped the same way as createIntSpinner. For steps below 1, a SpinnerDecimalConverter for the
   * step is installed.
   */
  public static Spinner createDoubleSpinner(double value, double min, double max, double step) {
    if (min > max) min = max;
    if (value < min) value = min;
    if (value > max) value = max;
    Spinner spinner = new Spinner(min, max, value, step);
    spinner.getEditor().setAlignment(Pos.CENTER_RIGHT);
    spinner.setEditable(true);
    double defaultValue = value;
    if (step < 1) {
      spinner.getValueFactory().setConverter(new SpinnerDecimalConverter(step));
      // force an update
      double tmp = step;
      // Setting the value the spinner already holds fires no change, so the editor would keep text
      // from the old converter. The value is therefore set to something different first and then
      // set back. tmp starts as the step and falls to min, then max, if it equals the value.
      // Example: value 0.5, step 0.5, min 0 sets 0 and then 0.5.
      if (tmp == defaultValue) tmp = min;
      if (tmp == defaultValue) tmp = max;
      spinner.getValueFactory().setValue(tmp);
      spinner.getValueFactory().setValue(defaultValue);
    }
    // Handle bad values gracefully
    final double def = defaultValue;
    // On focus loss the editor text is parsed with the factory's converter. A failure logs a
    // warning and sets the starting value again.
    spinner.getEditor().focusedProperty().addListener((ChangeListener<Boolean>)(observableValue, aBoolean, otherVal) -> {
      if (!otherVal) {
        if (CollectionUtil.isNullOrEmpty(spinner.getEditor().getText())) {
          // blank text does not parse (ValueConverterFX, a price's MWInstrument.parseDouble): the value it kept is shown again
          if (spinner.getValue() != null) spinner.cancelEdit();
          else spinner.getEditor().setText(CollectionUtil.formatNumber(def));
        }
        // Handle bad values gracefully
        try {
          spinner.getValueFactory().setValue(spinner.getValueFactory().getConverter().fromString(spinner.getEditor().getText()));
        }
        catch (Exception e) {
          CollectionUtil.logger.warning("UIUtil::spinner2() bad text value: "  + spinner.getEditor().getText());
          spinner.getValueFactory().setValue(def);
        }
      }
    });
    return spinner;
  }

  /**
   * Sets a new double value factory with the value clamped to the range. The spinner's converter
   * stays, so a price keeps its instrument's decimals (the factory's own writes at most 2).
   */
  public static void setDoubleSpinnerFactory(Spinner spinner, double value, double min, double max, double step) {
    if (min > max) min = max;
    if (value < min) value = min;
    if (value > max) value = max;
    SpinnerValueFactory.DoubleSpinnerValueFactory f = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, value, step);
    if (spinner.getValueFactory() != null) f.setConverter(spinner.getValueFactory().getConverter());
    spinner.setValueFactory(f);
  }

  /**
   * Same clamping as the double form; the new integer factory brings its own converter.
   */
  public static void setIntSpinnerFactory(Spinner spinner, int value, int min, int max, int step) {
    if (min > max) min = max;
    if (value < min) value = min;
    if (value > max) value = max;
    spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, value, step));
  }

  /**
   * A null or empty list clears both the selection and the items. Otherwise def is selected, or
   * the first item when def is not in the list.
   */
  public static void setComboItems(ComboBox combo, List items, Object def) {
    if (CollectionUtil.isEmpty(items)) {
      combo.getSelectionModel().clearSelection();
      combo.getItems().clear();
    }
    else {
      int idx = items.indexOf(def);
      if (idx < 0) idx = 0;
      combo.getItems().setAll(items);
      combo.getSelectionModel().select(idx);
    }
  }

  /**
   * The array form compares items with CollectionUtil.isEqual and also falls back to index 0.
   */
  public static void setComboItems(ComboBox combo, Object[] items, Object def) {
    if (CollectionUtil.isEmptyArray(items)) {
      combo.getSelectionModel().clearSelection();
      combo.getItems().clear();
    }
    else {
      int idx = 0;
      if (def != null) {
        for (int i = 0; i < items.length; i++) {
          if (CollectionUtil.isEqual(items[i], def)) {
            idx = i;
            break;
          }
        }
      }
      combo.getItems().setAll(items);
      combo.getSelectionModel().select(idx);
    }
  }

  public static ComboBox createComboBox(Collection listItems) {
    return createComboBox(listItems, (Object)null);
  }

  public static ComboBox createComboBox(Collection listItems, Object def) {
    return createComboBox(listItems.toArray(), def);
  }

  public static ComboBox createComboBox(Object... listItems) {
    return createComboBox(listItems, (Object)null);
  }

  /**
   * With NameValuePair items and a default that is not a pair, the default is matched against each
   * pair's value, and the first pair is used when none matches. Any other default is selected as
   * an item, after being inserted at the top if the list lacks it. With no default the first item
   * is selected. A null or empty array gives an empty combo.
   */
  public static ComboBox createComboBox(Object[] listItems, Object def) {
    var combo = new ComboBox();
    if (listItems == null || listItems.length == 0)
      return combo;
    combo.getItems().setAll(listItems);

    if (listItems[0] instanceof NameValuePair && def != null && !(def instanceof NameValuePair)) {
       NameValuePair best = (NameValuePair)listItems[0];
       for (var obj : listItems) {
         if (obj instanceof NameValuePair) {
           NameValuePair nvp = (NameValuePair)obj;
           if (CollectionUtil.isEqual(nvp.getValue(), def)) {
             best = (NameValuePair)obj;
             break;
           }
         }
       }
       combo.getSelectionModel().select(best);
       combo.setValue(best);
    }
    else {
      if (def != null) {
        if (!CollectionUtil.isOneOf(def, listItems)) {
          combo.getItems().add(0, def);
        }
        combo.getSelectionModel().select(def);
        combo.setValue(def);
      }
      else {
        combo.getSelectionModel().select(0);
      }
    }
    return combo;
  }

  public static CheckBox createCheckBox(String text, boolean selected) {
    var cb = new CheckBox(text);
    cb.setSelected(selected);
    return cb;
  }

  /**
   * Returns cached metrics when present. Otherwise it measures with the shared scratch Graphics2D,
   * created on first use from the 100x100 image, and caches the result. The cache is read and
   * written under its lock, but the measuring runs outside it. A failure gives null and caches
   * nothing.
   */
  public static FontMetrics getFontMetrics(Font font) {
    if (font == null) return null;
    synchronized(metricsCache) {
      FontMetrics fm = (FontMetrics)metricsCache.get(font);
      if (fm != null) return fm;
    }
    if (scratchGraphics == null) {
      scratchGraphics = scratchImage.createGraphics();
    }
    try {
      FontMetrics fm = scratchGraphics.getFontMetrics(font);
      if (fm != null) {
        synchronized(metricsCache) {
          metricsCache.put(font, fm);
        }
      }
      return fm;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Converts the JavaFX font with toAwtFont, measures it through getFontMetrics, and keeps the
   * result under the JavaFX font, so each font is converted only once.
   */
  public static FontMetrics getFxFontMetrics(javafx.scene.text.Font font) {
    if (font == null) return null;
    synchronized(fxMetricsCache) {
      FontMetrics fm = (FontMetrics) fxMetricsCache.get(font);
      if (fm != null) return fm;
      fm = getFontMetrics(toAwtFont(font));
      fxMetricsCache.put(font, fm);
      return fm;
    }
  }

  /**
   * Width in pixels from the cached AWT metrics; null or empty text is 0.
   */
  public static int getStringWidth(String s, java.awt.Font f) {
    if (CollectionUtil.isNullOrEmpty(s)) return 0;
    var fm = UIUtil.getFontMetrics(f);
    return fm.stringWidth(s);
  }

  /**
   * Moves to the ladder entry after the one the size rounds up to. So 12 gives 14, but 13 counts
   * as 14 and gives 16. Sizes above 110 give 110, and 110 stays 110.
   */
  public static float nextFontSize(float fontSize) {
    int idx = findFontSizeIndex(fontSize);
    if (idx == -1) {
      return FONT_SIZES[FONT_SIZES.length-1];
    }
    if (idx < FONT_SIZES.length-1) {
      idx++;
    }
    return FONT_SIZES[idx];
  }

  /**
   * Steps down from the entry the size rounds up to. So 14 gives 12, and 13, which counts as 14,
   * also gives 12. Sizes of 1 or less give 1.
   */
  public static float previousFontSize(float fontSize) {
    int idx = findFontSizeIndex(fontSize);
    if (idx == -1) {
      return FONT_SIZES[0];
    }
    if (idx > 0) {
      idx--;
    }
    return FONT_SIZES[idx];
  }

  /**
   * Returns a new gradient shifted by (x, y): both points move and the colors are kept.
   */
  public static java.awt.Paint translatePaint(java.awt.GradientPaint gp, int x, int y) {
    Point2D p0 = gp.getPoint1();
    Point2D p1 = gp.getPoint2();
    return new java.awt.GradientPaint((float)p0.getX()+x, (float)p0.getY()+y, gp.getColor1(),
            (float)p1.getX()+x, (float)p1.getY()+y, gp.getColor2());
  }

  /**
   * Applies nextFontSize or previousFontSize once per step. stepFontSize(12, 2) gives 14 and then
   * 16, and stepFontSize(12, -1) gives 11.
   */
  public static float stepFontSize(float fontSize, int steps) {
    if (steps == 0) return fontSize;
    if (steps > 0) {
      for (int i = 0; i < steps; i++) {
        fontSize = nextFontSize(fontSize);
      }
    }
    else if (steps < 0) {
      for (int i = 0; i > steps; i--) {
        fontSize = previousFontSize(fontSize);
      }
    }
    return fontSize;
  }

  /**
   * Index of the first ladder entry at or above the size, or -1 when the size is above the largest
   * entry.
   */
  private static int findFontSizeIndex(float fontSize) {
    for (int i = 0; i < FONT_SIZES.length; i++) {
      if (fontSize <= FONT_SIZES[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Copies the font's attributes into a mutable map, adds or removes the underline attribute, and
   * builds a new font from the map.
   */
  public static java.awt.Font withUnderline(java.awt.Font f, boolean enabled) {
    Map<TextAttribute, Object> map = new HashMap<>();
    Map<TextAttribute, ?> attrs = f.getAttributes();
    Set<TextAttribute> keys = attrs.keySet();
    for (var k : keys) {
      map.put(k, attrs.get(k));
    }
    if (enabled) {
      map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }
    else {
      map.remove(java.awt.font.TextAttribute.UNDERLINE);
    }
    return new java.awt.Font(map);
  }

  public static java.awt.Font toBold(java.awt.Font f) {
    return f.deriveFont(java.awt.Font.BOLD);
  }

  /**
   * Adds a medium weight attribute; deriveFont keeps the font's other attributes.
   */
  public static java.awt.Font toMediumWeight(java.awt.Font f) {
    Map<TextAttribute, Object> map = new HashMap<>();
    map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_MEDIUM);
    return f.deriveFont(map);
  }

  /**
   * A color is dark when its channel sum is below 220: (60,60,60) sums to 180 and is dark, while
   * (80,80,80) sums to 240 and is not.
   */
  public static boolean isDarkColor(java.awt.Color color) {
    if (color == null) return false;
    return (color.getBlue() + color.getGreen() + color.getRed()) < 220;
  }

  public static boolean isUnderlined(java.awt.Font f) {
    if (f == null) return false;
    var attr = f.getAttributes().get(TextAttribute.UNDERLINE);
    if (CollectionUtil.isEqual(attr, TextAttribute.UNDERLINE_ON)) {
      return true;
    }
    return false;
  }

  /**
   * Looks for BOLD in the font's style name, ignoring case, so styles such as Bold Italic match.
   * isItalic does the same with ITALIC.
   */
  public static boolean isBold(javafx.scene.text.Font font) {
    if (font == null) return false;
    return CollectionUtil.indexOfIgnoreCase(font.getStyle(), "BOLD") >= 0;
  }

  public static boolean isItalic(javafx.scene.text.Font font) {
    if (font == null) return false;
    return CollectionUtil.indexOfIgnoreCase(font.getStyle(), "ITALIC") >= 0;
  }

  /**
   * Grows the rectangle by extend on every side, so (10,10,20,20) with 5 gives (5,5,30,30). A null
   * rectangle gives null.
   */
  public static java.awt.geom.Rectangle2D expandRectangle(java.awt.geom.Rectangle2D r, double extend) {
    if (r == null) return null;
    return new java.awt.geom.Rectangle2D.Double(r.getX()-extend, r.getY()-extend, r.getWidth()+extend*2, r.getHeight()+extend*2);
  }

  public static Polygon createPolygon(double[] poly, double scale, double xLoc, double yLoc) {
    // After scaling, the third point (pg[4], pg[5]) is moved to the origin and then to (xLoc,
    // yLoc). For the SHAPE arrays, the tip therefore lands exactly on the location.
    var pg = GeometryUtils.scale(poly, scale);
    // undo the pivot point movement (x,y) = polygon[4], polygon[5]
    GeometryUtils.translate(pg, -pg[4], -pg[5]);
    GeometryUtils.translate(pg, xLoc, yLoc);
    return GeometryUtils.toPolygon(pg);
  }

  /**
   * Lists the installed JavaFX font families with any installed favorites moved to the front, in
   * favorites order. The Mac list leaves out Arial Narrow. The first entry is selected, and the
   * width is fixed at 140 scaled points.
   */
  public static ComboBox createFontChooser() {
    var fx = new ArrayList<String>(javafx.scene.text.Font.getFamilies());
    var combo = new ComboBox();
    combo.setPrefWidth(scaleToFont(140));
    combo.setMaxWidth(scaleToFont(140));
    String[] favorites = new String[]{"Arial", "Arial Narrow", "Calibri", "Courier New", "Dialog", "Times New Roman", "Tahoma", "Verdana"};
    if (CollectionUtil.isMac()) {
      favorites = new String[]{"Arial", "Calibri", "Courier New", "Dialog", "Times New Roman", "Tahoma", "Verdana"};
    }
    // Favorite families come first, followed by the rest
    java.util.List<String> families = new ArrayList<String>();
    for (var favorite: favorites) {
      if (fx.contains(favorite)) {
        families.add(favorite);
        fx.remove(favorite);
      }
    }
    families.addAll(fx);
    combo.getItems().setAll(families);
    combo.getSelectionModel().select(0);
    return combo;
  }

  public static java.awt.Font parseFont(org.w3c.dom.Element ele) {
    if (ele == null) return null;
    String family = ele.getAttribute("family");
    String style = ele.getAttribute("style");
    float size = CollectionUtil.parseFloat(ele.getAttribute("size"));
    int s = java.awt.Font.PLAIN;
    if (style.indexOf("B") != -1) s |= java.awt.Font.BOLD;
    if (style.indexOf("I") != -1) s |= java.awt.Font.ITALIC;
    java.awt.Font f = new java.awt.Font(family, s, (int)size);
    f = f.deriveFont(size);
    if (style.indexOf("U") != -1) {
      f = UIUtil.withUnderline(f, true);
    }
    return f;
  }

  /** The font of chart labels: the default family, plain, 11 points. */
  public static java.awt.Font getChartLabelFont() {
    return getCachedFont(defaultFontFamily, java.awt.Font.PLAIN, 11);
  }

  /**
   * Alternative names that forward to the methods above unchanged.
   */
  public static double gap() { return getSmallSpacing(); }
  public static Insets insets(int pt) { return makeInset(pt); }
  public static Region verticalSpacer() { return createVerticalSpacer(); }
  public static void runLater(Runnable run) { runLaterOnFx(run); }
  public static void runOnUiThread(Runnable run) { runOnFxThread(run); }
  public static Object getClickedItem(MouseEvent evt) { return getRowItemAt(evt); }
  public static void moveSelectedRowsUp(TableView table) { moveSelectedUp(table); }
  public static void moveSelectedRowsDown(TableView table) { moveSelectedDown(table); }
  public static java.awt.Font readFont(org.w3c.dom.Element ele) { return parseFont(ele); }
  public static MouseEvent createMouseEvent(Parent root, javafx.geometry.Point2D screenLoc, KeyEvent keyEvent) { return createMouseMoveEvent(root, screenLoc, keyEvent); }

}
