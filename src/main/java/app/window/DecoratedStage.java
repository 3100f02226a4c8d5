package app.window;

import com.melsanex.platform.common.AppSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.animation.FadeTransition;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * The program's window frame (see Window2): its own title bar and border, message panes shown over
 * the content, a busy cursor, and the validation of the fields shown in it.
 */
public class DecoratedStage extends window.Window2
{
  private ValidationSupport validation;
  private final Map<Control, Predicate> predicates = new HashMap<>();
  private int busy;

  public DecoratedStage(Stage owner)
  {
    super(owner);
  }

  public DecoratedStage(Stage owner, boolean expand, boolean resizable)
  {
    super(owner, expand, resizable);
  }

  /** Sets up the window's icons; called once the window is built. */
  protected void initWindow() { setIcons(); }

  /** Redraws the border, e.g. after its colour changed. */
  public void refreshBorder() { updateFocusStyle(); }

  // ---- messages, shown as panes over the content

  public void showError(String titleKey, String messageKey) { showErrorMessage(titleKey, messageKey); }
  public void showWarning(String titleKey, String messageKey) { showWarningMessage(titleKey, messageKey); }
  public void showInfo(String titleKey, String messageKey) { showInfoMessage(titleKey, messageKey); }
  public void showMessage(String titleKey, String messageKey) { showInfoMessage(titleKey, messageKey); }
  /** An order the broker refused: the reason is shown as an error. */
  public void showSubmitError(String titleKey, String message) { showErrorMessage(titleKey, message); }
  /** Asks the question; the handler runs on yes. */
  public void showConfirm(String titleKey, String messageKey, EventHandler onYes) { showConfirmMessage(titleKey, messageKey, onYes); }

  /** Shows a dialog or wizard over this window. */
  public void showChildDialog(Stage dialog)
  {
    if (dialog instanceof window.Window2) showWithOwner((window.Window2)dialog);
    else dialog.show();
  }

  public void showWizard(Stage wizard) { showChildDialog(wizard); }
  public void showChild(Stage dialog) { showChildDialog(dialog); }

  // ---- busy cursor

  /** Shows the wait cursor until every startBusy has its endBusy. */
  public void startBusy()
  {
    if (busy++ == 0) showWaitCursor();
  }

  public void endBusy()
  {
    if (busy == 0) return;
    if (--busy == 0) showDefaultCursor();
  }

  public void beginBusy() { startBusy(); }
  public void showBusy() { startBusy(); }
  public void hideBusy() { endBusy(); }
  public void waitCursor() { startBusy(); }
  public boolean isBusy() { return busy > 0; }

  /** Fits the window to its content again, e.g. after rows were added. */
  public void resizeToFit() { sizeToScene(); }

  /** True when windows fade out as they close (a setting). */
  public boolean isAnimated() { return AppSettings.isEnableAnimation(); }

  /** Fades the window out, then runs done. */
  public void animateOut(Runnable done)
  {
    if (getScene() == null) { done.run(); return; }
    FadeTransition fade = new FadeTransition(Duration.millis(200), getScene().getRoot());
    fade.setToValue(0);
    fade.setOnFinished(e -> done.run());
    fade.play();
  }

  // ---- validation

  private ValidationSupport validation()
  {
    if (validation == null) {
      validation = new ValidationSupport();
      validation.invalidProperty().addListener((o, oldValue, newValue) -> onValidationChanged());
    }
    return validation;
  }

  /** Called when a field becomes valid or invalid. */
  protected void onValidationChanged() {}

  @Override
  public void addRequiredField(Control c)
  {
    validation().registerValidator(c, true, Validator.createEmptyValidator(getString("LBL_REQUIRED_FIELD")));
  }

  /** A second predicate on the same control must hold as well as the first. */
  @Override
  public void addValidator(Control c, Predicate predicate, String messageKey, boolean haltOnFailure)
  {
    Predicate p = predicates.get(c);
    if (p != null) predicate = p.and(predicate);
    predicates.put(c, predicate);
    validation().registerValidator(c, haltOnFailure, Validator.createPredicateValidator(predicate, getString(messageKey)));
  }

  @Override
  public boolean hasErrors()
  {
    return validation != null && Boolean.TRUE.equals(validation.isInvalid());
  }
}
