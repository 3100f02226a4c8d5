package app.dom;

import app.window.QuantityControl;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.MWInstrument;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

/**
 * Buttons that set the DOM's order quantity in one click: 1, 2, 3, 5, 10 and 25 times the
 * instrument's default quantity (its order preset's).
 */
class QuickSizeBar extends ToolBar {

  static final int[] MULTIPLES={ 1, 2, 3, 5, 10, 25 };

  private QuantityControl quantityControl;

  QuickSizeBar(QuantityControl quantityControl) {
    this.quantityControl=quantityControl;
    getStyleClass().add("quick-size");
    refresh();
  }

  /** Rebuilds the buttons for the quantity control's current instrument. */
  void refresh() {
    if (quantityControl==null) return;
    MWInstrument instr=(MWInstrument)quantityControl.instrumentProperty().get();
    float base=instr==null ? 1 : Math.max(1, instr.getDefaultQuantity());
    getItems().clear();
    for(int m:MULTIPLES) {
      float qty=base*m;
      Button b=new Button(CollectionUtil.formatMaxDecimals(qty, 2));
      b.setFocusTraversable(false);
      b.setOnAction(e -> quantityControl.setQuantity(qty));
      getItems().add(b);
    }
  }

  void destroy() {
    getItems().clear();
    quantityControl=null;
  }
}
