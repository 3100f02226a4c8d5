package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * A message in a window of its own, with a "do not show again" box; any of its buttons closes it.
 */
public class MessageDialog extends BaseDialog {

  protected final MessagePane pane;
  private final CheckBox doNotShowAgain;

  /** An information message. */
  public MessageDialog(String title, String message) {
    this(MessagePane.Type.INFO, title, message);
  }

  public MessageDialog(MessagePane.Type type, String titleKey, String messageKey) {
    super(UIUtil.getActiveStage());
    setTitle(getString(titleKey));
    pane=new MessagePane(type, titleKey, messageKey);
    pane.setOkAction(e -> closeDialog(false));
    pane.setYesAction(e -> closeDialog(false));
    pane.setNoAction(e -> closeDialog(false));
    pane.setCancelAction(e -> closeDialog(true));
    doNotShowAgain=new CheckBox(getString("LBL_DO_NOT_SHOW_AGAIN"));
    setContent(new VBox(10, pane, doNotShowAgain));
  }

  /** Shows the message over a window. */
  public void show(Window owner) {
    if (getOwner()==null && owner!=null) initOwner(owner);
    show();
  }

  public boolean isDoNotShowAgain() { return doNotShowAgain.isSelected(); }
}
