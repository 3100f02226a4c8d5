package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.platform.common.Messages;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Shows how far a long piece of work has got: a message and a bar of the steps done out of the
 * total. The work runs on another thread and reports here (from any thread); finish closes the
 * dialog. With a cancel button the work is asked to stop (isCancelled).
 */
public class ProgressDialog extends BaseDialog implements ProgressListener {

  private final Label messageLabel=new Label();
  private final ProgressBar bar=new ProgressBar(0);
  private double total, done;
  private volatile boolean cancelled, finished;
  private EventHandler<ActionEvent> onCancel;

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
    super(UIUtil.getActiveStage());
    this.total=Math.max(1, total);
    messageLabel.setWrapText(true);
    messageLabel.setPrefWidth(400);
    bar.setPrefWidth(400);
    setContent(new VBox(10, messageLabel, bar));
    if (cancellable) {
      Button cancel=new Button(getString("BTN_CANCEL"));
      cancel.setOnAction(e -> {
        cancelled=true;
        cancel.setDisable(true);
        if (onCancel!=null) onCancel.handle(e);
      });
      setButtons(new ButtonBase[] { cancel });
    }
    setOnShown(e -> {
      if (finished) close();
    });
  }

  public void setTitleKey(String key) {
    runOnFx(() -> setTitle(Messages.getString(key)));
  }

  /** The message shown, a key or text. */
  public void setMessage(String message) {
    runOnFx(() -> messageLabel.setText(Messages.getString(message)));
  }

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

  public void setProgress(double steps) { advance(steps); }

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

  /** The work is done: the bar is filled and the dialog closes. */
  public void finish() {
    synchronized (this) {
      done=total;
      finished=true;
    }
    runOnFx(() -> {
      bar.setProgress(1);
      if (isShowing()) close();
    });
  }

  private void update() {
    double f=getFraction();
    runOnFx(() -> bar.setProgress(f));
  }

  private static void runOnFx(Runnable r) {
    if (Platform.isFxApplicationThread()) r.run();
    else Platform.runLater(r);
  }
}
