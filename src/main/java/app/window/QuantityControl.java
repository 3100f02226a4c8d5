package app.window;

import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.databean.MWInstrument;

import app.ui.fonts.UIUtil;
import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;

/**
 * The order quantity for an instrument: a spinner that starts at the instrument's default quantity
 * and steps by one.
 */
public class QuantityControl extends HBox implements Destroyable
{
  /** The largest quantity that can be entered. */
  static final double MAX = 9999999;

  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final Spinner<Double> spinner = UIUtil.createDoubleSpinner(1, 0, MAX, 1);

  public QuantityControl(MWInstrument inst)
  {
    getStyleClass().add("quantity-control");
    setAlignment(Pos.CENTER_LEFT);
    spinner.setPrefWidth(UIUtil.scaleToFont(80));
    getChildren().add(spinner);
    instrument.addListener((o, oldValue, newValue) -> {
      if (newValue != null && newValue.getDefaultQuantity() > 0) setQuantity(newValue.getDefaultQuantity());
    });
    instrument.set(inst);
  }

  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }
  public void setInstrument(MWInstrument inst) { instrument.set(inst); }
  public MWInstrument getInstrument() { return instrument.get(); }

  /** The quantity shown; text still being typed counts once it parses. */
  public float getQuantity()
  {
    try { spinner.commitValue(); } catch (RuntimeException e) { spinner.cancelEdit(); }
    Double v = spinner.getValue();
    return v == null ? 0 : v.floatValue();
  }

  public float getValue() { return getQuantity(); }

  public void setQuantity(Number qty) { spinner.getValueFactory().setValue(qty == null ? 0 : Math.max(0, Math.min(MAX, qty.doubleValue()))); }

  public ObjectProperty<Double> quantityProperty() { return spinner.getValueFactory().valueProperty(); }

  public void setEditable(boolean b) { spinner.setEditable(b); }

  /** Matches the control to the size of the panel it sits in. */
  public void setSize(Size size)
  {
    getStyleClass().removeAll("tiny", "small", "medium", "large");
    if (size != null) getStyleClass().add(size.name().toLowerCase());
  }

  @Override
  public void destroy() { instrument.unbind(); }
}
