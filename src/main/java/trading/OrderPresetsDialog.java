/*
 * Shows the default order preset in spinners and combo boxes. On OK it copies each control's value
 * back into that same preset object and then saves the preset directory. Cancel writes nothing,
 * since the preset is only changed inside the OK handler.
 */
package trading;

import app.order.OrderPresetDirectory;
import app.window.BaseDialog;

import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.OrderPreset;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

/**
 * The general order preset, which every instrument without its own uses: quantity, order type,
 * time in force and the limit, stop and trail offsets in ticks.
 */
public class OrderPresetsDialog extends BaseDialog
{
  public OrderPresetsDialog()
  {
    super(false);
    setTitle(getString("TITLE_GENERAL_ORDER_PRESETS"));
    OrderPreset p = OrderPreset.getDefault();
    Spinner<Integer> quantity = spinner(1, p.getQuantity());
    // Only these five order types are offered. A preset with no order type shows MKT, and that
    // value is stored on OK.
    ComboBox<OrderType> type = createComboBox(new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.TRAIL },
        p.getOrderType() == null ? OrderType.MKT : p.getOrderType());
    // A preset with no time in force shows DAY.
    ComboBox<TIF> tif = createComboBox(TIF.values(), p.getTif() == null ? TIF.DAY : p.getTif());
    Spinner<Integer> limit = spinner(0, p.getLimitOffset()), stop = spinner(0, p.getStopOffset()), trail = spinner(0, p.getTrailOffset());
    getGridPane().addRow(0, createLabel("LBL_QUANTITY"), quantity);
    getGridPane().addRow(1, createLabel("LBL_ORDER_TYPE"), type);
    getGridPane().addRow(2, createLabel("LBL_TIF"), tif);
    getGridPane().addRow(3, createLabel("LBL_LIMIT_OFFSET"), limit);
    getGridPane().addRow(4, createLabel("LBL_STOP_OFFSET"), stop);
    getGridPane().addRow(5, createLabel("LBL_TRAIL_OFFSET"), trail);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e ->
    {
      p.setQuantity(quantity.getValue());
      p.setOrderType(type.getValue());
      p.setTif(tif.getValue());
      p.setLimitOffset(limit.getValue());
      p.setStopOffset(stop.getValue());
      p.setTrailOffset(trail.getValue());
      // The directory is saved only after all six values are set, so the saved preset holds the
      // whole edit.
      OrderPresetDirectory.save();
      closeDialog(false);
    }), createCancelButton() });
  }

  private static Spinner<Integer> spinner(int min, int value)
  {
    // The range runs from min to 1000000, and a stored value below min is raised to it. For
    // example, a stored quantity of 0 shows as 1, and OK then stores 1.
    Spinner<Integer> s = new Spinner<>(min, 1000000, Math.max(min, value), 1);
    s.setEditable(true);
    return s;
  }
}
