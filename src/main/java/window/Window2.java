/*
 * Builds an owned, window-modal stage with its own key and cursor handling in the scene, a stack
 * of message panes drawn over a blurred content pane, and saving and restoring of its bounds. The
 * constructor installs the property listeners first, so the scene it sets right after is
 * registered, styled and given the wrapping event dispatcher. Panes pushed through addPane or
 * showPane raise paneDepth. popPane lowers it, and at zero it restores the content, leaves any
 * nested event loop opened by showPaneAndWait and runs the one-shot close action. The message
 * methods suppress duplicate title and message pairs through activeMessageKeys, and they show a
 * separate dialog instead of an in-window pane while a nested loop is running.
 */
package window;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.ui.component.MessagePane;
import com.sun.javafx.tk.Toolkit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import action.ActionItem;
import action.ActionItem2;
import action.ActionRegistry;
import action.KeyShortcuts;
import app.ui.fonts.ResourceLoader;
import app.ui.fonts.UIUtil;
import app.util.JsonPersistable;
import app.window.DecoratedStage;
import app.window.DialogHelper;
import app.window.KeyActionHandler;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeTableView;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import impl.org.controlsfx.skin.DecorationPane;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Subclasses adjust behaviour through the protected hooks. The constructor calls getPadding and
 * createContentPane before any subclass field initializers have run, so overrides of those two
 * must not depend on subclass fields.
 */
public class Window2 extends Stage implements DialogHelper, MWJsonUtil, JsonPersistable {
   protected TitleBar titleBar;
   private BorderPane rootPane;
   private StackPane decorationPane;
   private Pane contentPane;
   private Pane overlayPane;
   /**
    * Only set and read through the accessors and closeWithState; no other code in this class acts
    * on it.
    */
   private boolean dismissable = true;
   /**
    * Number of panes stacked over the content. Content is blurred when it goes from 0 to 1 and
    * restored when it returns to 0; popPane never lets it go below zero.
    */
   private int paneDepth = 0;
   private boolean closed = false;
   private boolean destroyed = false;
   /**
    * True from the moment showPaneAndWait enters the nested event loop until popPane leaves it at
    * depth zero.
    */
   private boolean inNestedLoop = false;
   private boolean modal = false;
   /**
    * One-shot action that popPane runs and then clears; see setCloseAction.
    */
   private Runnable closeAction = null;
   /**
    * Set when bounds come from fromJSON or loadBounds, so the next positionRelativeTo keeps them
    * instead of placing the window against its owner.
    */
   private boolean boundsRestored = false;
   protected boolean autoSize = true;
   private Stage owner;
   /**
    * The same key object is passed to enterNestedEventLoop in showPaneAndWait and to
    * exitNestedEventLoop in popPane.
    */
   private String nestedLoopKey = new String("MXStage: "+System.currentTimeMillis());
   
   // Action Support
   public ActionRegistry actionRegistry = new ActionRegistry();
  
   
   /**
    * Holds title:message keys of error, warning and info messages now on screen; keys are added
    * while holding a lock on this list.
    */
   private List activeMessageKeys = new ArrayList();
   
  public Window2(Stage owner) {
    this(owner,false,false);
  }
  
  /**
   * The expand flag is passed to TitleBar for both of its flags, and a ResizeHandler is attached
   * only when the window is resizable and not in Mac style.
   */
  public Window2(Stage owner, boolean expand, boolean resizable) {
    this.owner=owner;
    
    // For each new scene, the old scene is unregistered and the new one is registered, styled and
    // wrapped with the key and cursor dispatcher. This also covers the scene set later by
    // reparentScene.
    sceneProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
      Scene oldScene = (Scene)oldValue;
      Scene newScene = (Scene)newValue;
      SceneRegistry.getInstance().unregister(oldScene);
      SceneRegistry.getInstance().register(newScene);
      if(newScene==null) return;
      BarSizeUtil.applyStyles(newScene);
      if(!UIUtil.useLightIcons) BarSizeUtil.addStylesheet(newScene, "white_snake.css");
      // The dispatcher present on the new scene is captured and every path hands the event to it,
      // except where a handled shortcut returns null, which ends dispatch as consumed.
      EventDispatcher oldDispatcher = newScene.getEventDispatcher();
      EventDispatcher newDispatcher = (event,tail) -> {
        // Only non-modal windows take the shortcut path; key events in a modal window skip it and
        // reach the original dispatcher unchanged.
        if(!isModal() && event instanceof KeyEvent) {
          KeyEvent kevent = (KeyEvent)event;
          // Keys aimed at editable controls go straight to the original dispatcher
          if(!UIUtil.isPassThroughKey(kevent) && 
            (UIUtil.findAncestor(kevent.getTarget(), TextInputControl.class)!=null || 
            UIUtil.findAncestor(kevent.getTarget(), ComboBoxBase.class)!=null ||
            UIUtil.findAncestor(kevent.getTarget(), TableView.class)!=null ||
            UIUtil.findAncestor(kevent.getTarget(), TreeTableView.class)!=null ||
            UIUtil.findAncestor(kevent.getTarget(), Spinner.class)!=null)) {
            return oldDispatcher.dispatchEvent(kevent, tail);
          }
          // On a key press with a modifier held, the handler under the mouse is told first, and
          // then action shortcuts are tried. For example, Ctrl+S bound to a registered action is
          // swallowed here.
          if(kevent.getEventType().equals(KeyEvent.KEY_PRESSED)) {
            if(kevent.isAltDown() || kevent.isShiftDown() || kevent.isControlDown() || kevent.isMetaDown() || kevent.isShortcutDown()) 
              handleKeyEvent(kevent);
            if(KeyShortcuts.handleActionShortcut((KeyEvent)event, actionRegistry)) return null;
          }
          else if(event.getEventType().equals(KeyEvent.KEY_RELEASED)) {
            // Any key release calls the handler under the mouse with no key event, the same call
            // made when the window regains focus.
            handleKeyEvent((KeyEvent)null);
          }
          else if(KeyShortcuts.handleGlobalShortcut((KeyEvent)event)) return null;
        }
        else if(event.getTarget()==getScene() && event instanceof MouseEvent && !((MouseEvent)event).isPrimaryButtonDown() && !((MouseEvent)event).isSecondaryButtonDown()) {
          // With no mouse button held, entering or leaving the scene resets the cursor. Setting
          // null first makes the DEFAULT assignment a real change even if DEFAULT was already set.
          if(CollectionUtil.isOneOf(event.getEventType(), new Object[] { MouseEvent.MOUSE_EXITED_TARGET, MouseEvent.MOUSE_EXITED })) {
            getScene().setCursor(null);
            getScene().setCursor(Cursor.DEFAULT);
          }
          else if(CollectionUtil.isOneOf(event.getEventType(), new Object[] { MouseEvent.MOUSE_ENTERED_TARGET, MouseEvent.MOUSE_ENTERED })) {
            getScene().setCursor(null);
            getScene().setCursor(Cursor.DEFAULT);
          }
        }
        return oldDispatcher.dispatchEvent(event, tail);
      };
      newScene.setEventDispatcher(newDispatcher);
    });  
    
    // Regaining focus calls the handler under the mouse with no key event, so it sees no key
    // activity.
    focusedProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
      if((Boolean)newValue) {
        handleKeyEvent((KeyEvent)null);
      }
    });  
    
    // Toggling off and on after leaving full screen always leaves resizable true, even for a
    // window built as not resizable.
    fullScreenProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
      if(isFullScreen()) return;
      // Reset resizable after leaving full screen
      setResizable(false);
      setResizable(true);
    });
    
    // initOwner, initModality and initStyle throw once a stage has been shown, so they must stay
    // in the constructor, before any show.
    initOwner(owner);
    initModality(Modality.WINDOW_MODAL);
    // decorationPane is a stack in which later children draw over earlier ones. Every rebuild of
    // it puts contentPane first, so overlay and panes sit above the content.
    decorationPane = new DecorationPane();
    decorationPane.setPadding(getPadding());
    contentPane = createContentPane();
    decorationPane.getChildren().setAll(contentPane);
    setMinimumSize(200, 100);
    
    // A lone Alt press is consumed at the decoration pane, so it does not bubble on to the root or
    // the scene.
    decorationPane.setOnKeyPressed(e -> { if(e.getCode()==KeyCode.ALT) e.consume(); });
    
    // Outside Mac style, the stage is undecorated and draws its own title bar and focus-dependent
    // border. In Mac style the platform frame is kept and the root is a plain BorderPane around
    // decorationPane.
    if(!UIUtil.isMacStyle()) {
      initStyle(StageStyle.UNDECORATED);
      rootPane = new BorderPane();
      focusedProperty().addListener((InvalidationListener)(observable -> { updateFocusStyle(); }));
      titleBar = new TitleBar(this, expand, expand);
      rootPane.setTop(titleBar);
      rootPane.setUserData("ROOT_PANE");
      rootPane.setCenter(decorationPane);
      rootPane.setMinSize(200, 100);
   
      
      Scene scene = new Scene(rootPane);
      setScene(scene);
      if(resizable) {
        // The handler is constructed with this stage and no reference to it is kept here.
        new ResizeHandler(this);
      }
    }
    else {
      setScene(new Scene(new BorderPane(decorationPane)));
    }
    // The stage is not showing yet, so this call only installs the onShown handler that positions
    // it against the owner.
    showRelativeTo(owner);
    setResizable(resizable);
    
    // Setup a default action registry
    actionRegistry.addActions(GlobalActions.getActions());
    // Platform close requests are consumed and routed through close, so onClosing and destroy also
    // run for the window's close button.
    setOnCloseRequest(e -> { e.consume(); close(); });
  }
  
  /**
   * Finds the nearest KeyActionHandler at or above the node under the mouse, and passes it a
   * mouse-move event built at the current mouse location that carries the key event, which may be
   * null.
   */
  private void handleKeyEvent(KeyEvent kevent) {
    KeyActionHandler handler = (KeyActionHandler)UIUtil.findAncestor(findNodeUnderMouse(), KeyActionHandler.class);
    if(handler!=null) handler.handleKeyAction(UIUtil.createMouseMoveEvent(getScene()==null ? null:getScene().getRoot(), UIUtil.getMouseLocation(), kevent));
  }
  
  /**
   * Null keeps the stylesheet border; a colour returned by a subclass becomes an inline border
   * while the window is focused.
   */
  protected Color getBorderColor() {
    return null;
  }
  
  /**
   * The Mac check is needed because rootPane exists only outside Mac style. A border colour of red
   * 200, green 0, blue 0 gives the style -fx-border-color: rgb(200,0,0).
   */
  protected void updateFocusStyle() {
    if(UIUtil.isMacStyle()) return;
    if(isFocused()) {
      rootPane.getStyleClass().remove("window-pane-inactive");
      rootPane.getStyleClass().add("window-pane-active");
      Color color = getBorderColor();
      if(color!=null) {
        rootPane.setStyle("-fx-border-color: rgb("+color.getRed()+","+color.getGreen()+","+color.getBlue()+");");
      }
      else {
        rootPane.setStyle("");
      }
    }
    else {
      rootPane.getStyleClass().remove("window-pane-active");
      rootPane.getStyleClass().add("window-pane-inactive");
      rootPane.setStyle("");
    }
  }
  
  /**
   * Moves the five regions of the current root into a fresh BorderPane inside a new Scene. Setting
   * that scene fires the scene listener, which re-registers, restyles and rewraps it. The current
   * root must be a BorderPane or the cast fails.
   */
  protected void reparentScene() {
    BorderPane border = (BorderPane)getScene().getRoot();
    setScene(new Scene(new BorderPane(border.getCenter(), border.getTop(), border.getRight(), border.getBottom(), border.getLeft())));
  }
  
  /**
   * Marks the window destroyed, unregisters its scene and tears down the content children, without
   * closing the stage; close calls it.
   */
  @Override
  public void destroy() {
    destroyed = true;
    SceneRegistry.getInstance().unregister(getScene());
    UIUtil.destroyChildren(getContentPane());
  }
  
  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * A width or height below 20 returns before the maximized flag is read, so width 15 with height
   * 300 changes nothing. Otherwise saveBounds pulls the window onto the screen and boundsRestored
   * stops the pending positioning from moving it.
   */
  @Override
  public void fromJSON(JSONObject root) {
    JSONObject bounds = root.obj("bounds");
    if(bounds!=null) {
      int width = bounds.getInt("width");
      int height = bounds.getInt("height");
      if(width<20 || height<20) return;
      setWidth(width);
      setHeight(height);
      setX(bounds.getInt("x"));
      setY(bounds.getInt("y"));
      saveBounds();
      boundsRestored = true;
    }
    if(root.is("maximized", false)) setMaximized(true);
  }
  
  /**
   * Written as the type entry by getNVPs; subclasses override it to tag their saved state.
   */
  protected String getType() {
    return "";
  }

  /**
   * Writes the same x, y, width and height keys that fromJSON reads, truncated to int, so an x of
   * 10.7 is saved as 10.
   */
  @Override
  public List getNVPs() {
    return CollectionUtil.asList(new String[] { jsonString("type", getType()),
        jsonBoolean("maximized", isMaximized(), false),
        jsonValue("bounds", jsonObject(new String[] { jsonInt("x", (int)getX()),
                                 jsonInt("y", (int)getY()),
                                 jsonInt("width", (int)getWidth()),
                                 jsonInt("height", (int)getHeight()) })) });
  }

  /**
   * Each value is truncated to a whole number before the rectangle is built.
   */
  public Rectangle2D getBounds() {
    return new Rectangle2D((int)getX(), (int)getY(), (int)getWidth(), (int)getHeight());
  }
  
  /**
   * Sizes pass through scale before they reach the stage, as the constructor's 200 by 100 minimum
   * does.
   */
  public void setMinimumSize(int w, int h) {
    setMinWidth(scale(w));
    setMinHeight(scale(h));
  }
  
  public void setSize(int w, int h) {
    setWidth(scale(w));
    setHeight(scale(h));
  }
  
  public void setMaximumSize(int w, int h) {
    setMaxWidth(scale(w));
    setMaxHeight(scale(h));
  }
  
  /**
   * A null rectangle is ignored. Unlike loadBounds, this leaves boundsRestored unset, so if the
   * stage is not yet shown, the pending positioning still moves it.
   */
  public void setBounds(Rectangle2D bounds) {
    if(bounds==null) return;
    setX(bounds.getMinX());
    setY(bounds.getMinY());
    setWidth(bounds.getWidth());
    setHeight(bounds.getHeight());
    saveBounds();
  }
  
  /**
   * A blank x attribute aborts the load; y, width and height are parsed without that check.
   */
  public void loadBounds(Element root) {
    if(root==null || CollectionUtil.isBlank(root.getAttribute("x"))) return;
    setX(CollectionUtil.parseNumber(root.getAttribute("x")));
    setY(CollectionUtil.parseNumber(root.getAttribute("y")));
    setWidth(CollectionUtil.parseNumber(root.getAttribute("width")));
    setHeight(CollectionUtil.parseNumber(root.getAttribute("height")));
    saveBounds();
    boundsRestored = true;
  }
  
  /**
   * Lets the other window place itself against this one once it shows, then shows it.
   */
  public void showWithOwner(Window2 window) {
    window.showRelativeTo(this);
    window.show();
  }
  
  /**
   * Setting onShown replaces any handler installed before it, so only the window from the latest
   * call before showing is used.
   */
  public void showRelativeTo(Window window) {
    if(isShowing()) {
      positionRelativeTo(window);
    }
    else {
      setOnShown(e -> {
        onShown();
        positionRelativeTo(window);
      });
    }
  }
  
  /**
   * Only asks UIUtil to keep the stage on screen; nothing is stored.
   */
  public void saveBounds() {
    UIUtil.keepStageOnScreen(this);
  }
  
  /**
   * Skips exactly one positioning after bounds were restored, and a null window falls back to the
   * owner given to the constructor.
   */
  private void positionRelativeTo(Window window) {
    if(boundsRestored) {
      boundsRestored=false;
      return;
    }
    if(window==null) window = owner;
    UIUtil.positionWindow(window, this);
  }
  
  /**
   * Called from the onShown handler set by showRelativeTo, before positioning.
   */
  protected void onShown() {
  }
  
  /**
   * Skipped for a bundled build in Mac style; otherwise adds four images loaded from resources.
   */
  protected void setIcons() {
    if(UIUtil.isMacStyle() && CollectionUtil.isBundled()) return;
    getIcons().removeAll();
    getIcons().add(ResourceLoader.getImage("images/mwave_icon_small.png"));
    getIcons().add(ResourceLoader.getImage("images/mwave_icon_large2.png"));
    getIcons().add(ResourceLoader.getImage("images/mwave_icon_large.png"));
    getIcons().add(ResourceLoader.getImage("images/mwave_icon_very_large.png"));
  }
  
  /**
   * Both cursor methods move the change onto the FX thread, so they can be called from any thread.
   */
  public void showWaitCursor() {
    UIUtil.runOnFxThread(() -> getScene().setCursor(Cursor.WAIT));
  }
  
  public void showDefaultCursor() {
   UIUtil.runOnFxThread(() -> getScene().setCursor(Cursor.DEFAULT));
  }
  
  /**
   * onClosing runs while the window is still intact, destroy then clears the content, full screen
   * is left before the stage closes, and closed is set last.
   */
  @Override
  public void close() {
    onClosing();
    destroy();
    setFullScreen(false);
    super.close();
    closed = true;
  }
  
  protected void onClosing() {
    
  }
 
  public void closeWithState(boolean dismissable) {
    setDismissable(dismissable);
    close();
  }
  
  /**
   * Deferred with runLater, so changes made in the current handler are in the scene when
   * sizeToScene measures it.
   */
  public void sizeToContent() {
    Platform.runLater(() -> sizeToScene());
  }
  
  /**
   * Applied to decorationPane once, during construction.
   */
  protected Insets getPadding() {
    return UIUtil.makeInsets(5,10,5,10);
  }
  
  /**
   * Renders the icon at the UI icon size and at 32, 64 and 128 pixels as transparent snapshots,
   * and replaces the stage icons with them.
   */
  public void applyIcon(FXIcon icon) {
    if(UIUtil.isMacStyle() && CollectionUtil.isBundled()) return;
    SnapshotParameters params = new SnapshotParameters();
    params.setFill(javafx.scene.paint.Color.TRANSPARENT);
    List<Image> images = new ArrayList<Image>();
    Node i32 = icon.get(UIUtil.getIconSize());
    i32.resize(UIUtil.getIconSize(), UIUtil.getIconSize());
    images.add(i32.snapshot(params, null));
    i32 = icon.get(32);
    i32.resize(32, 32);
    images.add(i32.snapshot(params, null));
    i32 = icon.get(64);
    i32.resize(64, 64);
    images.add(i32.snapshot(params, null));
    i32 = icon.get(128);
    i32.resize(128, 128);
    images.add(i32.snapshot(params, null));
    
    getIcons().setAll(images);
  }
    
  protected Pane createContentPane() {
    return new VBox();
  }
  
  public Pane getContentPane() {
    return contentPane;
  }
  
  /**
   * Created on first request and added above the current children. It is mouse transparent, so
   * clicks reach what lies beneath it. Later rebuilds of the stack re-add it after contentPane.
   */
  public Pane getOverlayPane() {
    if(overlayPane==null) {
      overlayPane = new Pane();
      overlayPane.setMouseTransparent(true);
      decorationPane.getChildren().add(overlayPane);
    }
    return overlayPane;
  }
  
  public boolean isDismissable() {
    return dismissable;
  }

  public void setDismissable(boolean dismissable) {
    this.dismissable = dismissable;
  }
  
  public void showPane(final Pane pane) {
    UIUtil.runOnFxThread(() -> { addPane(pane); });
  }
  
  /**
   * Adds the pane and then blocks inside a nested event loop on the FX thread, so events keep
   * flowing; only popPane reaching depth zero ends the loop.
   */
  public void showPaneAndWait(final Pane pane) {    
    UIUtil.runAndWait(() -> {
      addPane(pane);
      inNestedLoop=true;
      Toolkit.getToolkit().enterNestedEventLoop(nestedLoopKey);
    });
  }
  
  /**
   * The first pane blurs the content and blocks its mouse input; every pane is centred and added
   * on top. It touches the scene graph directly, so callers off the FX thread use showPane.
   */
  public void addPane(final Pane pane) {
    if(pane==null) return;
    paneDepth++;
    if(paneDepth==1) {
      contentPane.setEffect(new BoxBlur(5,5,3));
      contentPane.setMouseTransparent(true);
    }
    decorationPane.getChildren().add(wrapInCenter(pane));
    if(pane instanceof MessagePane) {
      ((MessagePane)pane).focusDefaultButton();
    }
  }
  
  /**
   * Four growing spacers centre the node: top and bottom grow inside the VBox, left and right
   * inside the HBox, both by the grow settings made here.
   */
  protected Pane wrapInCenter(Node node) {
    Region top = UIUtil.createVerticalSpacer();
    Region bot = UIUtil.createVerticalSpacer();
    Region left = UIUtil.createVerticalSpacer();
    Region right = UIUtil.createVerticalSpacer();
    VBox.setVgrow(top, Priority.ALWAYS);
    VBox.setVgrow(bot, Priority.ALWAYS);
    HBox.setHgrow(left, Priority.ALWAYS);
    HBox.setHgrow(right, Priority.ALWAYS);
    VBox vbox = new VBox(top, new HBox(left, node, right), bot);
    vbox.setAlignment(Pos.CENTER);
    return vbox;
  }
  
  /**
   * Zeroing before the pop drives popPane down its floor-at-zero path. For example, a depth of 3
   * clears every pane, restores the content and exits any nested loop in one call.
   */
  public void resetPaneStack() {
    paneDepth=0;
    popPane();
  }
  
  /**
   * At zero, the children are rebuilt as content plus overlay, which drops every stacked pane at
   * once. Above zero, only the topmost child is removed, and the caller waits for the FX thread to
   * do it.
   */
  public void popPane() {
    paneDepth--;
    if(paneDepth<0) paneDepth=0;
    if(paneDepth==0) {
      UIUtil.runOnFxThread(() -> {
        contentPane.setEffect(null);
        contentPane.setMouseTransparent(false);
        decorationPane.getChildren().setAll(contentPane);
        if(overlayPane!=null) decorationPane.getChildren().add(overlayPane);
        if(inNestedLoop) {
          Toolkit.getToolkit().exitNestedEventLoop(nestedLoopKey, null);
          inNestedLoop=false;
        }
      });     
    }
    else {
      UIUtil.runAndWait(() -> decorationPane.getChildren().remove(decorationPane.getChildren().size()-1)); 
    }
    // Runs on every pop, not only the last, on the calling thread, and is cleared so it fires
    // once.
    if(closeAction!=null) {
      closeAction.run();
      closeAction=null;
    }
  }
  
  /**
   * Replaces all stacked panes with one layer holding the node, then maps the screen point into
   * that layer to place the node; paneDepth is left unchanged. With pickOnBounds off, empty parts
   * of the layer pass clicks through.
   */
  public void showNodeAt(Node node, double x, double y) {
    Pane insert = new Pane(new Node[] {node});
    insert.setPickOnBounds(false);
    if(overlayPane!=null) 
      decorationPane.getChildren().setAll(new Pane[] {contentPane, overlayPane, insert});
    else 
      decorationPane.getChildren().setAll(contentPane, insert);
    Point2D local = insert.screenToLocal(x, y);
    node.relocate(local.getX(), local.getY());
  }
  
  /**
   * Unlike popPane, leaves paneDepth and any nested loop untouched. The effect and mouse flags
   * change on the calling thread, while the children rebuild moves to the FX thread when needed.
   */
  public void restoreContent() {
    contentPane.setEffect(null);
    contentPane.setMouseTransparent(false);
    if(Platform.isFxApplicationThread()) {
      decorationPane.getChildren().setAll(new Pane[] { contentPane });
      if(overlayPane!=null) decorationPane.getChildren().add(overlayPane);
    }
    else {
      Platform.runLater(() -> {
        decorationPane.getChildren().setAll(new Pane[] { contentPane });
        if(overlayPane!=null) decorationPane.getChildren().add(overlayPane);
      });
    }
  }
  
  public boolean hasPanes() {
    return paneDepth>0;
  }
  
  public boolean isClosed() {
    return closed;
  }

  /**
   * The Runnable will only be run once after the next pane is removed
   */
  public void setCloseAction(Runnable closeAction) {
    this.closeAction=closeAction;
  }
  
  public void showErrorMessage(String title, String message) {
    showErrorMessageWithHandler(title, message, null);
  }
  
  /**
   * Both sides must exceed 100, so 101 by 400 passes and 100 by 400 does not.
   */
  private boolean isBigEnough() {
    return getWidth()>100 && getHeight()>100;
  }

  /**
   * In a nested loop, the dialog call is made and the key is released as soon as that call
   * returns. Otherwise a 450-wide pane is stacked, and its close handler releases the key, pops
   * the pane and then calls the listener.
   */
  public void showErrorMessageWithHandler(String title, String message, EventHandler listener) {
    if(!isBigEnough()) return;
    // Identical title and message pairs are suppressed while one is open; the key is removed when
    // the pane or, during a nested loop, the dialog closes.
    String key = title+":"+message;
    synchronized(activeMessageKeys) {
      if(activeMessageKeys.contains(key)) return;
      activeMessageKeys.add(key);
    }
    if(inNestedLoop) {
      UIUtil.showErrorDialog(this, getString(title), getString(message), listener);
      activeMessageKeys.remove(key);
    }
    else {
      MessagePane pane = new MessagePane(MessagePane.Type.ERROR, title, message, 450);
      pane.setOnClose(evt -> {
        activeMessageKeys.remove(key);
        popPane();
        if(listener!=null) listener.handle(evt);
      });
      showPane(pane);
    }
  }
  
  public void showWarningMessage(String title, String message) {
    showWarningMessageWithHandler(title, message, null);
  }
  
  /**
   * Same flow as the error variant, with a warning pane or dialog.
   */
  public void showWarningMessageWithHandler(String title, String message, EventHandler listener) {
    if(!isBigEnough()) return;
    String key = title+":"+message;
    synchronized(activeMessageKeys) {
      if(activeMessageKeys.contains(key)) return;
      activeMessageKeys.add(key);
    }
    if(inNestedLoop) {
      UIUtil.showWarningDialog(this, getString(title), getString(message), listener);
      activeMessageKeys.remove(key);
    }
    else {
      MessagePane pane = new MessagePane(MessagePane.Type.WARNING, title, message, 450);
      pane.setOnClose(evt -> {
        activeMessageKeys.remove(key);
        popPane();
        if(listener!=null) listener.handle(evt);
      });
      showPane(pane);
    }
  }
  
  public void showInfoMessage(String title, String message) {
    showInfoMessageWithHandler(title, message, null);
  }
  
  /**
   * Same flow as the error variant; the dialog path passes only the title through getString.
   */
  public void showInfoMessageWithHandler(String title, String message, EventHandler listener) {
    if(!isBigEnough()) return;
    String key = title+":"+message;
    synchronized(activeMessageKeys) {
      if(activeMessageKeys.contains(key)) return;
      activeMessageKeys.add(key);
    }
    if(inNestedLoop) {
      UIUtil.showInfoDialog(this, getString(title), message, listener);
      activeMessageKeys.remove(key);
    }
    else {
      MessagePane pane = new MessagePane(MessagePane.Type.INFO, title, message, 450);
      pane.setOnClose(evt -> {
        activeMessageKeys.remove(key);
        popPane();
        if(listener!=null) listener.handle(evt);
      });
      showPane(pane);
    }
  }
  
  /**
   * Has no duplicate suppression and returns at once: Yes pops the pane and then calls the
   * listener, No only pops it.
   */
  public void showConfirmMessage(String title, String message, EventHandler listener) {
    if(!isBigEnough()) return;
    MessagePane pane = new MessagePane(MessagePane.Type.CONFIRM, title, message, 450);
    pane.setYesText(getString("BTN_YES"));
    pane.setNoText(getString("BTN_NO"));
    pane.setOnYes(evt -> {
      popPane();
      if(listener!=null) listener.handle(evt);
    });
    pane.setOnNo(evt -> {
      popPane();
    });
    showPane(pane);
  }
  
  /**
   * Blocks until the modal pane closes, calling it directly on the FX thread or through runAndWait
   * elsewhere. A window of 100 or less on a side answers false without asking. This instance must
   * be a DecoratedStage for the cast to succeed.
   */
  @Override
  public boolean confirmSynchronously(String title, String message) {
    if(!isBigEnough()) return false;
    MessagePane pane = new MessagePane(MessagePane.Type.CONFIRM, title, message, 450);
    pane.setYesText(getString("BTN_YES"));
    pane.setNoText(getString("BTN_NO"));
    if(Platform.isFxApplicationThread()) pane.showModal((DecoratedStage)this);
    else UIUtil.runAndWait(() -> pane.showModal((DecoratedStage)Window2.this));
    return pane.isConfirmed();
  }
  
  /**
   * Modal and blocking like confirmSynchronously, with no pane stack or duplicate check.
   */
  public void showInfoDialog(String title, String message) {
    if(!isBigEnough()) return;
    MessagePane mp = new MessagePane(MessagePane.Type.INFO, title, message, 450);
    if(Platform.isFxApplicationThread()) mp.showModal((DecoratedStage)this);
    else UIUtil.runAndWait(() -> mp.showModal((DecoratedStage)Window2.this));
  }
  
  public void showErrorDialog(String title, String message) {
    if(!isBigEnough()) return;
    MessagePane mp = new MessagePane(MessagePane.Type.ERROR, title, message, 450);
    if(Platform.isFxApplicationThread()) mp.showModal((DecoratedStage)this);
    else UIUtil.runAndWait(() -> mp.showModal((DecoratedStage)Window2.this));
  }

  public Stage getOwnerStage() {
    return owner;
  }

  
  public ActionRegistry getActionRegistry() {
    return actionRegistry;
  }

  /**
   * Empty hook; no code in this class calls it.
   */
  protected void onInitialized() {
    
  }

  // Action Support
  public void addContextMenuAction(ContextMenu menu, ActionItem ai) {
    addListAction(menu.getItems(), ai);
  }
  
  public void addMenuAction(Menu menu, ActionItem ai) {
    addListAction(menu.getItems(), ai);
  }
  
  /**
   * Resolves the item through the registry and appends a new menu item. An action missing from the
   * registry logs a warning and adds nothing.
   */
  public void addListAction(List popupItems, ActionItem ai) {
    ActionItem2 item = actionRegistry.getAction(ai);
    if(item==null) {
      CollectionUtil.log.warning("MXStage::add() action not defined: "+ai);
      return;
    }
    popupItems.add(item.createMenuItem());
  }

  public void addMenuActions(Menu menu, ActionItem ...items) {
    for(ActionItem ai : items) addMenuAction(menu, ai);
  }
  
  public void addListActions(ObservableList popupItems, ActionItem ...items) {
    for(ActionItem ai : items) addListAction(popupItems, ai);
  }
  
  // Key Action Support
  public Node findNodeUnderMouse() {
    // Hit-tests from the scene root at the current mouse position, so the scene must be set.
    return findNodeAt(getScene().getRoot(), UIUtil.getMouseLocation());
  }
  /**
   * Walks children from last to first, because later children draw on top. The first one that is
   * visible, not mouse transparent and contains the point is searched further, giving the deepest
   * such node, or the parent when no child qualifies. Null comes back only when the starting node
   * misses the point.
   */
  private static Node findNodeAt(Node node, Point2D screen) {
    if(!node.contains(node.screenToLocal(screen))) return null;
    if(node instanceof Parent) {
      Node child = null;
      List<Node> children = ((Parent)node).getChildrenUnmodifiable();
      for(int i=children.size()-1;i>=0;i--) {
        Node test = children.get(i);
        Point2D localMouse = test.screenToLocal(screen);
        if(test.isVisible() && !test.isMouseTransparent() && test.contains(localMouse)) {
          child = test;
          break;
        }
      }
      if(child!=null) return findNodeAt(child, screen);
      else return node;
    }
    else {
      return node;
    }
  }
  
  /**
   * This flag only turns off shortcut handling in the scene dispatcher; the stage modality set in
   * the constructor is separate from it.
   */
  public void setModal(boolean modal) {
    this.modal = modal;
  }

  public boolean isModal() {
    return modal;
  }
}
