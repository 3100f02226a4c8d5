/*
 * Modal prompt for a quantity, seeded with amount and stepping by qtyIncrement, with OK and
 * Cancel; getQuantity reads the spinner value back as a Float.
 */
package app.dom;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;

import app.ui.fonts.UIUtil;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

public class AddQuantityDialog extends BaseDialog {
  private Spinner quantitySpinner;

  public AddQuantityDialog(float amount, float qtyIncrement) {
    super(UIUtil.getActiveStage());
    setTitle(getString("TITLE_ADD_QUANTITY"));
    setMessage("MSG_ADD_QUANTITY", 350);
    setIcon(Icon.PLUS);

    setButtons(createOkButton(), createCancelButton());

    // Increments of 1 or more use a whole-number spinner, so amount and increment are rounded
    // first.
    if (qtyIncrement >= 1) {
      quantitySpinner = createIntSpinner(Math.round(amount), Math.round(qtyIncrement), 9999999, Math.round(qtyIncrement));
    }
    else {
      // Finer increments allow a larger upper bound
      float max = 9999;
      // For example, 0.01 passes both tests and gets a max of 999999, 0.00001 passes only this
      // test and gets 99999, and 0.0000001 keeps 9999.
      if (qtyIncrement > 0.000001) max = 99999;
      if (qtyIncrement > 0.0001) max = 999999;

      quantitySpinner = createDoubleSpinner(amount, qtyIncrement, max, qtyIncrement);
      quantitySpinner.setPrefWidth(scaled(110));
    }

    Node[] nodes = { createLabel("LBL_DEFAULT_QUANTITY"), quantitySpinner };
    HBox hb = createRow(nodes);
    hb.setPadding(UIUtil.makeInset(10));
    setContent(hb);

    // This is deferred to a later FX pulse so the editor takes focus once the dialog is built.
    Platform.runLater(() -> quantitySpinner.getEditor().requestFocus());
  }

  public Float getQuantity() {
    return CollectionUtil.toFloat(quantitySpinner.getValue());
  }

}
