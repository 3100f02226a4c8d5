package app.window;

import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.ui.component.ProgressDialog;

import app.ui.fonts.UIUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal dialog: an optional message at the top, the content, and a row of buttons. OK closes it
 * with a result, Cancel (or Escape, or closing the window) closes it cancelled; isCancelled tells
 * which after showAndWait. Updaters run whenever the user changes something, to keep the buttons'
 * states current.
 */
public class BaseDialog extends DecoratedStage
{
  protected Button okButton;
  protected Button cancelButton;
  protected Button defaultButton;
  private Button closeButton;
  private Button applyButton;
  private final Label messageLabel = new Label();
  private final BorderPane body = new BorderPane();
  private final HBox extraButtons = new HBox();
  private final HBox buttons = new HBox();
  private GridPane grid;
  private Node initialFocus;
  private final List<Runnable> updaters = new ArrayList<>();

  public BaseDialog() { this(UIUtil.getActiveStage(), false); }
  public BaseDialog(boolean resizable) { this(UIUtil.getActiveStage(), resizable); }
  public BaseDialog(Stage owner) { this(owner, false); }

  /** A dialog owned by the window showing node. */
  public BaseDialog(Node node) { this(node != null && node.getScene() != null ? ownerOf(node.getScene().getWindow()) : UIUtil.getActiveStage(), false); }

  public BaseDialog(Stage owner, boolean resizable)
  {
    super(owner, false, resizable);
    setModal(true);
    getContentPane().getStyleClass().add("dialog");
    messageLabel.setWrapText(true);
    messageLabel.getStyleClass().add("dialog-message");
    messageLabel.setManaged(false);
    messageLabel.setVisible(false);
    extraButtons.setSpacing(getSpacing());
    buttons.setSpacing(getSpacing());
    buttons.setAlignment(Pos.CENTER_RIGHT);
    HBox bar = new HBox(getSpacing(), extraButtons, UIUtil.createVerticalSpacer(), buttons);
    bar.getStyleClass().add("button-bar");
    bar.setPadding(insets(10, 0, 0, 0));
    VBox.setVgrow(body, Priority.ALWAYS);
    getContentPane().getChildren().setAll(messageLabel, body, bar);
    // Closing the window any other way than OK counts as cancelling.
    setDismissable(true);
    // Anything the user does may change what the buttons allow.
    addEventFilter(KeyEvent.KEY_RELEASED, e -> updateOkState());
    addEventFilter(MouseEvent.MOUSE_RELEASED, e -> updateOkState());
    addEventFilter(ActionEvent.ACTION, e -> UIUtil.runLaterOnFx(this::updateOkState));
    addEventHandler(KeyEvent.KEY_PRESSED, e -> {
      if (e.getCode() == KeyCode.ESCAPE && cancelButton == null && isShowing()) closeDialog(true);
    });
  }

  private static Stage ownerOf(Window w) { return w instanceof Stage ? (Stage)w : UIUtil.getActiveStage(); }

  @Override
  protected void onShown()
  {
    updateOkState();
    sizeToScene();
    if (initialFocus != null) UIUtil.requestFocusLater(initialFocus);
  }

  @Override
  protected void onValidationChanged() { updateOkState(); }

  // ---- content

  public void setContent(Node node) { body.setCenter(node); }
  /** The node that takes the focus when the dialog opens, below the content already set. */
  public void setContentNode(Node node) { setInitialFocus(node); }

  /** A grid laid out as the dialog's content, made on first use. */
  public GridPane getGridPane()
  {
    if (grid == null) {
      grid = createGridPane();
      setContent(grid);
    }
    return grid;
  }

  public GridPane getGrid() { return getGridPane(); }
  public GridPane getContentGrid() { return getGridPane(); }

  /** The text of key, wrapped at width points, shown above the content. */
  public void setMessage(String key, int width)
  {
    messageLabel.setText(getString(key));
    messageLabel.setMaxWidth(scale(width));
    messageLabel.setPrefWidth(scale(width));
    messageLabel.setMinHeight(Label.USE_PREF_SIZE);
    messageLabel.setManaged(true);
    messageLabel.setVisible(true);
    messageLabel.setPadding(insets(0, 0, 10, 0));
  }

  public void setMessageKey(String key, int width) { setMessage(key, width); }

  /** The icon of the window, also shown beside the message. */
  public void setIcon(FXIcon icon)
  {
    if (icon == null) return;
    applyIcon(icon);
    messageLabel.setGraphic(icon.get(32));
  }

  public void setInitialFocus(Node node) { initialFocus = node; }

  /** Enter in the field fires the default (OK) button. */
  public void bindEnterKey(Node node)
  {
    node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
      if (e.getCode() != KeyCode.ENTER) return;
      Button b = defaultButton != null ? defaultButton : okButton;
      if (b != null && !b.isDisable()) {
        e.consume();
        b.fire();
      }
    });
  }

  // ---- buttons

  /** The buttons of the dialog, left to right at its bottom right. */
  public void setButtons(ButtonBase... list) { buttons.getChildren().setAll(list); }
  public void addButtons(ButtonBase... list) { buttons.getChildren().addAll(list); }
  public void addButton(ButtonBase b) { buttons.getChildren().add(b); }
  /** The dialog's OK button under its own name (Update...), laid out by the caller with addButtons. */
  public Button addButton(String key, EventHandler handler)
  {
    okButton = createButton(key, true, handler);
    return okButton;
  }

  /** More buttons at the bottom left, e.g. for actions that keep the dialog open. */
  public void addButtonRow(List<? extends ButtonBase> list) { extraButtons.getChildren().setAll(list); }

  public Button createOkButton() { return createOkButton(true, null); }
  public Button createOkButton(EventHandler handler) { return createOkButton(true, handler); }

  /** The OK button; without a handler it closes the dialog with a result. */
  public Button createOkButton(boolean isDefault, EventHandler handler)
  {
    okButton = createButton("BTN_OK", isDefault, handler != null ? handler : e -> closeDialog(false));
    return okButton;
  }

  /** The Cancel button, also fired by Escape; it closes the dialog cancelled. */
  public Button createCancelButton() { return createCancelButton("BTN_CANCEL", e -> closeDialog(true)); }

  @Override
  public Button createCancelButton(String key, EventHandler handler)
  {
    cancelButton = super.createCancelButton(key, handler);
    return cancelButton;
  }

  /** A Close button: it closes the dialog without a result. */
  public Button createCloseButton() { return createCancelButton("BTN_CLOSE", e -> closeDialog(true)); }

  @Override
  public Button createDefaultButton(String key, EventHandler handler)
  {
    defaultButton = super.createDefaultButton(key, handler);
    // The default action's button is the dialog's OK button unless it has one already.
    if (okButton == null) okButton = defaultButton;
    return defaultButton;
  }

  /** The OK button for the dialog's default action. */
  public Button createDefaultButton(boolean isDefault, EventHandler handler) { return createOkButton(isDefault, handler); }

  /** The dialog's action (OK) button under its own name, e.g. Import or Save. */
  @Override
  public Button createActionButton(String key, boolean isDefault, EventHandler handler) { return okButton = createButton(key, isDefault, handler); }
  @Override
  public Button createPrimaryButton(String key, boolean isDefault, EventHandler handler) { return okButton = createButton(key, isDefault, handler); }

  public Button getOkButton() { return okButton != null ? okButton : createOkButton(); }
  public Button getCancelButton() { return cancelButton != null ? cancelButton : createCancelButton(); }

  public Button getCloseButton()
  {
    if (closeButton == null) closeButton = createCloseButton();
    return closeButton;
  }

  /** An Apply button, the dialog's OK button (okButton); its action is the caller's. */
  public Button getApplyButton()
  {
    if (applyButton == null) okButton = applyButton = createButton("BTN_APPLY");
    return applyButton;
  }

  // ---- closing

  /** Closes the dialog, cancelled or with a result. */
  public void closeDialog(boolean cancelled) { closeWithState(cancelled); }
  public void closeWithResult(boolean cancelled) { closeDialog(cancelled); }
  public void dismiss(boolean cancelled) { closeDialog(cancelled); }
  public void dismiss() { closeDialog(true); }
  public void hideDialog(boolean cancelled) { closeDialog(cancelled); }
  public void setAccepted(boolean cancelled) { closeDialog(cancelled); }
  public void close(boolean cancelled) { closeDialog(cancelled); }

  /** True when the dialog was closed without a result (Cancel, Escape, the window's close box). */
  public boolean isCancelled() { return isDismissable(); }

  /** The OK and Cancel buttons of the dialog, shown in its button row. */
  public void setDefaultButtons(Button ok, Button cancel)
  {
    okButton = ok;
    cancelButton = cancel;
    buttons.getChildren().clear();
    if (ok != null) { ok.setDefaultButton(true); buttons.getChildren().add(ok); }
    if (cancel != null) { cancel.setCancelButton(true); buttons.getChildren().add(cancel); }
  }

  // ---- progress

  private ProgressDialog progress;
  private boolean progressDone;

  /**
   * Shows the progress pane of work running in the background over the dialog and waits (called
   * on the FX thread) until closeProgress takes it down. Work that finished before this call shows
   * nothing.
   */
  public void showProgress(ProgressDialog pane)
  {
    synchronized (this) {
      if (progressDone) { progressDone = false; return; }
      progress = pane;
    }
    showPaneAndWait(pane);
  }

  public void showDialog(ProgressDialog pane) { showProgress(pane); }

  /** The background work is done (callable from any thread): its progress pane goes. */
  public void closeProgress()
  {
    synchronized (this) {
      if (progress == null) { progressDone = true; return; }
      progress = null;
    }
    // Queued on the FX thread, so it runs after the pane was put up.
    UIUtil.runLaterOnFx(this::popPane);
  }

  // ---- updaters

  /** Runs when the dialog shows and whenever something in it changes. */
  public void addUpdater(Runnable r) { updaters.add(r); }

  public void setUpdater(Runnable r) { addUpdater(r); }
  public void setStateUpdater(Runnable r) { addUpdater(r); }
  public void setValidator(Runnable r) { addUpdater(r); }
  public void bindDisableState(Runnable r) { addUpdater(r); }
  public void addStateListener(Runnable r) { addUpdater(r); }

  /** Runs every updater, then updateControls. */
  public void updateOkState()
  {
    for (Runnable r : new ArrayList<>(updaters)) r.run();
    updateControls();
  }

  /**
   * Brings the controls' and buttons' states up to date; a dialog overrides this or one of the
   * hooks it calls, under the name it uses.
   */
  public void updateControls()
  {
    refreshControls();
    updateControlStates();
    updateButtonStates();
    refreshEnabled();
    refreshEnabledState();
    updateEnabledState();
    updateOkButton();
  }

  protected void updateEnabledState() {}

  public void refreshControls() {}
  public void updateControlStates() {}
  public void updateButtonStates() {}
  public void refreshEnabled() {}
  public void refreshEnabledState() {}
  public void updateOkButton() {}

  /** Called when a field told the dialog it changed (notifyChanged), before the states update. */
  public void onChange() {}

  public void updateState() { updateOkState(); }
  public void refreshState() { updateOkState(); }
  public void refresh() { updateOkState(); }

  @Override
  public void notifyListeners()
  {
    onChange();
    updateOkState();
  }

  @Override
  public void destroy()
  {
    updaters.clear();
    super.destroy();
  }
}
