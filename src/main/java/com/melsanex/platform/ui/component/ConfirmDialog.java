package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * A question with a "do not show again" box: yes and no (and cancel for CONFIRM_CANCEL). After
 * showAndWait, isConfirmed tells whether yes was pressed and isCancelled whether cancel was, or
 * the window closed without an answer.
 */
public class ConfirmDialog extends BaseDialog {

  private final MessagePane pane;
  private final CheckBox doNotShowAgain;
  private boolean confirmed, answered;

  public ConfirmDialog(String titleKey, String messageKey) {
    this(MessagePane.Type.CONFIRM, titleKey, messageKey);
  }

  public ConfirmDialog(MessagePane.Type type, String titleKey, String messageKey) {
    super(UIUtil.getActiveStage());
    setTitle(getString(titleKey));
    pane=new MessagePane(type, titleKey, messageKey);
    pane.setYesAction(e -> answer(true));
    pane.setNoAction(e -> answer(false));
    pane.setCancelAction(e -> closeDialog(true));
    doNotShowAgain=new CheckBox(getString("LBL_DO_NOT_SHOW_AGAIN"));
    setContent(new VBox(10, pane, doNotShowAgain));
  }

  private void answer(boolean yes) {
    confirmed=yes;
    answered=true;
    closeDialog(false);
  }

  public boolean isConfirmed() { return confirmed; }

  public boolean isCancelled() { return !answered; }

  public boolean isDoNotShowAgain() { return doNotShowAgain.isSelected(); }
}
