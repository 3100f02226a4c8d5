/*
 * Provides a BorderPane that either runs its own ControlsFX ValidationSupport or forwards all
 * validation to a parent DialogHelper. Validators are registered per control, and predicates added
 * for the same control are ANDed together. A change in the invalid state or the disabled state
 * calls notifyListeners, which forwards to the parent first and then invalidates each local
 * listener.
 */
package app.window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Control;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

import app.util.ListenerList;

public class ValidatedPane extends BorderPane implements DialogHelper {
  protected ValidationSupport validation;
  /**
   * Maps each control to its combined predicate; it exists only when there is no parent, like
   * validation.
   */
  protected Map predicateMap;
  protected ListenerList listeners = new ListenerList();
  private DialogHelper parent;

  /**
   * When a parent (DialogHelper) is passed, all validation is delegated to it. Otherwise this pane
   * creates and uses its own ValidationSupport.
   */
  public ValidatedPane(DialogHelper parent) {
    this.parent = parent;
    if (parent==null) {
      validation = new ValidationSupport();
      predicateMap = new HashMap<Control, Predicate>();
      validation.invalidProperty().addListener((ChangeListener)(a, b, val)-> onValidationChanged());
    }
    // Registered even when a parent handles validation, so enabling or disabling the pane always
    // notifies listeners.
    disableProperty().addListener((ChangeListener)(a, b, val) ->onValidationChanged());
  }

  /** Clears the registered listeners. */
  @Override
  public void destroy() {
    listeners.clear();
  }

  public void refreshValidation() {}

  public boolean isValidationEnabled() { return true; }

  public void onInit() {}

  /** Adds a validator that will ensure that a control is not empty */
  @Override
  public void addRequiredField(Control c) {
    if (parent==null) validation.registerValidator(c, true, Validator.createEmptyValidator(getString("LBL_REQUIRED_FIELD")));
    else parent.addRequiredField(c);
  }

  @Override
  public void addValidator(Control c, Predicate predicate, String message, boolean haltOnFailure) {
    // A second validator on the same control is ANDed with the first. For example, a non-empty
    // check followed by a numeric check registers a predicate requiring both, and the message
    // shown is that of the latest call.
    if (parent==null) {
      Predicate p = (Predicate)predicateMap.get(c);
      if (p!=null) predicate = p.and(predicate);
      predicateMap.put(c, predicate);
      validation.registerValidator(c, haltOnFailure, Validator.createPredicateValidator(predicate, getString(message)));
    }
    else parent.addValidator(c, predicate, message, haltOnFailure);
  }

  @Override
  public boolean hasErrors() {
    // A null invalid state counts as no errors.
    return parent==null ? (validation.isInvalid()!=null && validation.isInvalid()) : parent.hasErrors();
  }

  /** Validation changed: the listeners hear of it. */
  protected void onValidationChanged() {
    notifyListeners();
  }

  public void addInvalidationListener(InvalidationListener listener) {
    listeners.add(listener);
  }

  public void removeInvalidationListener(InvalidationListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void notifyListeners() {
    if (parent != null) parent.notifyListeners();
    // Local listeners receive null as the observable, so they cannot tell which source changed.
    for (InvalidationListener listener : (List<InvalidationListener>)listeners.getListeners()) listener.invalidated(null);
  }
}
