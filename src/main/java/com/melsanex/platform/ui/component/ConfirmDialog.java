package com.melsanex.platform.ui.component;

/**
 * A question with a "do not show again" box: yes and no (and cancel for CONFIRM_CANCEL). After
 * showAndWait, isConfirmed tells whether yes was pressed and isCancelled whether cancel was, or
 * the window closed without an answer.
 */
public class ConfirmDialog extends MessageDialog {

  private boolean confirmed, answered;

  public ConfirmDialog(String titleKey, String messageKey) {
    this(MessagePane.Type.CONFIRM, titleKey, messageKey);
  }

  public ConfirmDialog(MessagePane.Type type, String titleKey, String messageKey) {
    super(type, titleKey, messageKey);
    pane.setYesAction(e -> answer(true));
    pane.setNoAction(e -> answer(false));
  }

  private void answer(boolean yes) {
    confirmed=yes;
    answered=true;
    closeDialog(false);
  }

  public boolean isConfirmed() { return confirmed; }

  public boolean isCancelled() { return !answered; }
}
