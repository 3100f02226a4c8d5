package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.common.ui.util.FXIcon;
import com.sun.javafx.tk.Toolkit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Shows how far a long piece of work has got: a title, a message and a bar of the steps done out
 * of the total. It is a pane over a window's content: the caller shows it with the window's
 * showPaneAndWait and pops it when the work is done, or showAndWait shows it over the active
 * window until finish. The work runs on another thread and reports here (from any thread); with a
 * cancel button the work is asked to stop (isCancelled).
 */
public class ProgressDialog extends BorderPane implements DialogHelper, ProgressListener {

  private final Label titleLabel=new Label();
  private final Label messageLabel=new Label();
  private final ProgressBar bar=new ProgressBar(0);
  private double total, done;
  private volatile boolean cancelled, finished;
  private EventHandler<ActionEvent> onCancel;
  /** The window showing the pane while showAndWait waits. */
  private DecoratedStage owner;

  public ProgressDialog() {
    this(100);
  }

  public ProgressDialog(int total) {
    this(total, false);
  }

  public ProgressDialog(String titleKey, int total) {
    this(total, false);
    setTitleKey(titleKey);
  }

  public ProgressDialog(int total, boolean cancellable) {
    this.total=Math.max(1, total);
    titleLabel.setMaxWidth(Double.MAX_VALUE);
    titleLabel.setAlignment(Pos.CENTER);
    titleLabel.getStyleClass().add("popup-pane-title");
    messageLabel.setWrapText(true);
    messageLabel.setPrefWidth(scale(400));
    bar.setPrefWidth(scale(400));
    VBox body=new VBox(scale(10), messageLabel, bar);
    BorderPane.setMargin(body, insets(10, 0, 10, 0));
    setTop(titleLabel);
    setCenter(body);
    if (cancellable) {
      Button cancel=createButton("BTN_CANCEL");
      cancel.setOnAction(e -> {
        cancelled=true;
        cancel.setDisable(true);
        if (onCancel!=null) onCancel.handle(e);
      });
      HBox buttons=new HBox(cancel);
      buttons.setAlignment(Pos.CENTER);
      setBottom(buttons);
    }
    getStyleClass().add("popup-pane");
  }

  /** The title shown, a key or text. */
  public void setTitle(String title) {
    UIUtil.runOnFxThread(() -> titleLabel.setText(getString(title)));
  }

  public void setTitleKey(String key) { setTitle(key); }

  public void setIcon(FXIcon icon) {
    UIUtil.runOnFxThread(() -> titleLabel.setGraphic(icon==null ? null : icon.get()));
  }

  /** The message shown, a key or text. */
  public void setMessage(String message) {
    UIUtil.runOnFxThread(() -> messageLabel.setText(getString(message)));
  }

  public void setMessageKey(String key) { setMessage(key); }

  public synchronized void setTotal(int total) {
    this.total=Math.max(1, total);
    update();
  }

  public void setCount(int count) { setTotal(count); }

  /** Counts steps done. */
  public synchronized void advance(double steps) {
    done+=steps;
    update();
  }

  /** A message and the steps done with it. */
  @Override
  public void onMessage(String message, double steps) {
    setMessage(message);
    advance(steps);
  }

  public void setMessageAndProgress(String message, double steps) { onMessage(message, steps); }

  public void setStatus(String message, double steps) { onMessage(message, steps); }

  /** Raises the total by more steps still to come. */
  @Override
  public synchronized void onProgress(double steps) {
    total+=steps;
    update();
  }

  @Override
  public synchronized double getFraction() {
    return Math.min(1, done/total);
  }

  @Override
  public boolean isCancelled() { return cancelled; }

  public void setCancelled(boolean cancelled) { this.cancelled=cancelled; }

  /** Called when the user asks to cancel. */
  public void setOnCancel(EventHandler<ActionEvent> handler) { onCancel=handler; }

  /**
   * Shows the pane over the active window and waits until finish (or close); work that finished
   * before this call shows nothing.
   */
  public void showAndWait() {
    if (finished) return;
    owner=(DecoratedStage)UIUtil.getActiveStage();
    owner.showPane(this);
    Toolkit.getToolkit().enterNestedEventLoop(this);
  }

  public boolean isShowing() { return owner!=null; }

  /** Takes down a pane shown by showAndWait; a pane its caller showed is popped by the caller. */
  public void close() {
    if (owner==null) return;
    owner.popPane();
    owner=null;
    Toolkit.getToolkit().exitNestedEventLoop(this, null);
  }

  /** The work is done: the bar is filled and a pane shown by showAndWait closes. */
  public void finish() {
    synchronized (this) {
      done=total;
      finished=true;
    }
    UIUtil.runOnFxThread(() -> {
      bar.setProgress(1);
      close();
    });
  }

  private void update() {
    double f=getFraction();
    UIUtil.runOnFxThread(() -> bar.setProgress(f));
  }
}
