/*
 * Builds a dialog pane with a title on top, an icon and message in the center, and a button bar
 * whose buttons depend on Type. show and showModal put the pane on a DecoratedStage, then block in
 * a nested event loop. close pops the pane and leaves that loop. Each default button handler sets
 * its pressed flag and then calls close, so once showModal returns the caller reads isConfirmed,
 * isCancelled or isDismissed. A handler set through setOkAction and the other setters replaces
 * that flag-and-close behaviour, so it must close the pane itself if that is wanted.
 */
package com.melsanex.platform.ui.component;

import app.ui.fonts.ResourceLoader;
import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.sun.javafx.tk.Toolkit;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class MessagePane extends BorderPane implements DialogHelper {

  public static enum Type {
    CONFIRM, CONFIRM_WARNING, CONFIRM_CANCEL, INFO, WARNING, ERROR, GENERIC
  }
  
  private Label titleLabel;
  private Region contentNode;
  private HBox buttonBar;
  private Button okButton, yesButton, noButton, cancelButton;
  private boolean okPressed = false;
  private boolean yesPressed = false;
  private boolean noPressed = false;
  private boolean cancelPressed = false;
  /**
   * True only between showModal entering the nested loop and close leaving it, so closing a pane
   * that was never shown modally only pops it.
   */
  private boolean nestedLoopActive = false;
  
  /**
   * Builds nothing, so every button and the button bar stay null, and the setters and getters
   * fail, until a subclass calls buildLayout.
   */
  protected MessagePane() {}
  
  public MessagePane(Type type, String title, String message) {
    // The default width of 450 is scaled in createMessageBox.
    this(type, title, message, 450);
  }
  
  public MessagePane(Type type, String title, String message, int width) {
    buildLayout(type, title, message, null, width);
  }
  
  public MessagePane(String title, String message, Node node, int width) {
    buildLayout(Type.GENERIC, title, message, node, width);
  }
  
  void buildLayout(Type type, String title, String message, Node node, int width) {
    titleLabel = new Label(getString(title));
    titleLabel.setMaxWidth(Double.POSITIVE_INFINITY);
    titleLabel.setMaxHeight(Double.POSITIVE_INFINITY);
    titleLabel.setTextAlignment(TextAlignment.CENTER);
    titleLabel.setAlignment(Pos.CENTER);
    titleLabel.getStyleClass().add("popup-pane-title");
    titleLabel.setPadding(insets(-5, 0, 5, 0));
    // Each flag is set before close, so it already holds when the blocked showModal call returns.
    okButton = createButton("BTN_OK", (e) -> { okPressed = true; close(); });
    yesButton = createButton("BTN_YES", (e) -> { yesPressed = true; close(); });
    noButton = createButton("BTN_NO", (e) -> { noPressed = true; close(); });    
    cancelButton = createButton("BTN_CANCEL", (e) -> { cancelPressed = true; close(); });

    // All four buttons are created for every type, but the switch below adds only the ones that
    // type needs.
    buttonBar = new HBox(getButtonSpacing());
    buttonBar.setAlignment(Pos.CENTER);
    
    contentNode = createMessageBox(message, width);
    contentNode.setMaxWidth(Double.MAX_VALUE); // Allow content to grow as large as needed
    ((VBox)contentNode).setAlignment(Pos.CENTER_LEFT);
    // A message counts as long when it has more than five newlines or more than 400 characters; it
    // then scrolls only vertically, and fitToWidth lets the label wrap to the viewport.
    if (CollectionUtil.countOccurrences(message, "\n") > 5 || message.length() > 400) { // If the message is long, add scrollpane
      ScrollPane scrollPane = new ScrollPane(contentNode);
      scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
      scrollPane.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
      scrollPane.setFitToWidth(true);
      contentNode = scrollPane;
    }
    
    HBox content = null;
    Insets contentMargin = insets(10,0,10,0);
    double spacing = scale(12);
    // The switch has no default, but it covers all seven Type constants, so content is never null
    // below.
    switch (type) {
    case CONFIRM: 
      buttonBar.getChildren().addAll(yesButton, noButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-confirm.png")), contentNode);
      break;
    case CONFIRM_WARNING: 
      buttonBar.getChildren().addAll(yesButton, noButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-warning.png")), contentNode);
      break;
    case CONFIRM_CANCEL: 
      buttonBar.getChildren().addAll(yesButton, noButton, cancelButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-confirm.png")), contentNode);
      break;      
    case INFO:
      buttonBar.getChildren().addAll(okButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-information.png")), contentNode);
      break;
    case WARNING:
      buttonBar.getChildren().addAll(okButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-warning.png")), contentNode);
      break;
    case ERROR:
      buttonBar.getChildren().addAll(okButton);
      content = new HBox(spacing, new ImageView(ResourceLoader.getImage("images/function/dialog-error.png")), contentNode);
      break;
    case GENERIC:
      // GENERIC has no icon and no buttons; callers supply them with setButtons or the extra node.
      content = new HBox(contentNode);
      contentMargin = insets(5, 0, 15, 5);
    }
    content.setAlignment(Pos.CENTER_LEFT);
    Pane mainPanel = content;
    // An extra node is stacked under the message and shares its margin.
    if (node != null) {
      mainPanel = new VBox(content, node);
      ((VBox)mainPanel).setAlignment(Pos.CENTER_LEFT);
    }
    BorderPane.setMargin(mainPanel, contentMargin);

    this.setBottom(buttonBar);
    this.setTop(titleLabel);

    this.setCenter(mainPanel);
    this.getStyleClass().add("popup-pane");
  }

  public void setOkAction(EventHandler handler) {
    okButton.setOnAction(handler);
  }
  
  public void setOkText(String text) {
    okButton.setText(getString(text));
  }
  
  public void setYesAction(EventHandler handler) {
    yesButton.setOnAction(handler);
  }
  
  public void setYesText(String text) {
    yesButton.setText(getString(text));
  }
  
  public void setNoAction(EventHandler handler) {
    noButton.setOnAction(handler);
  }
  
  public void setNoText(String text) {
    noButton.setText(getString(text));
  }
  
  public void setCancelAction(EventHandler handler) {
    cancelButton.setOnAction(handler);
  }
  
  public void setCancelText(String text) {
    cancelButton.setText(getString(text));
  }
  
  public Button getOkButton() {
    return okButton;
  }
  
  public Button getYesButton() {
    return yesButton;
  }

  public Button getNoButton() {
    return noButton;
  }
 
  public Button getCancelButton() {
    return cancelButton;
  }

  /**
   * Replaces the whole bar; buttons passed here set no pressed flag and do not close the pane
   * unless their own handlers do.
   */
  public void setButtons(Button ...buttons) {
    buttonBar.getChildren().setAll(buttons);
  }
  
  public void focusFirstButton() {
    if (CollectionUtil.isEmpty(buttonBar.getChildren())) return;
    ((Node)buttonBar.getChildren().get(0)).requestFocus();
  }
  
  public void show() {
    // The active stage must be a DecoratedStage, or this cast fails.
    showModal((DecoratedStage)UIUtil.getActiveStage());
  }
  
  /**
   * Must run on the FX thread; the call blocks until close exits the loop opened with this pane as
   * its key.
   */
  public void showModal(DecoratedStage stage) {
    stage.showPane(this);
    nestedLoopActive= true;
    Toolkit.getToolkit().enterNestedEventLoop(this);
  }

  public void close() {
    ((DecoratedStage)getScene().getWindow()).popPane();
    // Leaves the loop only if showModal entered it, and clears the flag first so a second close
    // does not try again. The pane must still be in a scene for the pop above.
    if (nestedLoopActive) {
      nestedLoopActive= false;
      Toolkit.getToolkit().exitNestedEventLoop(this, null);
    }
  }
  
  public boolean isOkPressed() {
    return okPressed;
  }
  
  public boolean isYesPressed() {
    return yesPressed;
  }
    
  public boolean isNoPressed() {
    return noPressed;
  }
 
  public boolean isCancelPressed() {
    return cancelPressed;
  }

  /** Yes or OK was pressed. */
  public boolean isConfirmed() {
    return yesPressed || okPressed;
  }

  public boolean isCancelled() {
    // Same flag as isCancelPressed.
    return cancelPressed;
  }

  /** No was pressed: the question is put aside without going on or cancelling. */
  public boolean isDismissed() {
    return noPressed;
  }

  public void setOnYes(EventHandler handler) {
    // setOnYes, setOnNo and setOnClose are aliases that replace the default flag-and-close
    // handlers in the same way as the setters they call.
    setYesAction(handler);
  }

  public void setOnNo(EventHandler handler) {
    setNoAction(handler);
  }

  /** The action of the button that closes an information, warning or error pane (OK). */
  public void setOnClose(EventHandler handler) {
    setOkAction(handler);
  }

  public void focusDefaultButton() {
    // Focuses the first button in bar order, e.g. Yes for the confirm types or OK for info,
    // warning and error; with an empty bar nothing is focused.
    focusFirstButton();
  }

  /** The message as wrapped text, as wide as the pane is asked to be. */
  @Override
  public VBox createMessageBox(String message, int width) {
    Label text = new Label(getString(message));
    text.setWrapText(true);
    text.setPrefWidth(scale(width));
    // Max width equals preferred width, so long text wraps instead of widening the pane.
    text.setMaxWidth(scale(width));
    return new VBox(text);
  }
    
  
}
