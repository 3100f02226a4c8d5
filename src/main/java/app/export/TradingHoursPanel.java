/*
 * The combo's items are a plain label string followed by TradingHours objects, and a listener
 * turns the combo's value into the tradingHours property. Both setting the hours in code and the
 * user's pick go through the combo, so the property and the two getters always report what the
 * combo shows.
 */
package app.export;

import app.window.DialogHelper;

import com.melsanex.platform.databean.TradingHours;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/** Picks the trading hours of an instrument from the registered hours, or none (the first entry). */
public class TradingHoursPanel extends HBox implements DialogHelper {
  /**
   * Raw ComboBox because its items mix the none label (a String) with TradingHours objects.
   */
  private final ComboBox combo = new ComboBox();
  private final String noneText = translate("LBL_NONE");
  private final ObjectProperty<TradingHours> tradingHours = new SimpleObjectProperty<>();

  public TradingHoursPanel() { this(null); }

  public TradingHoursPanel(TradingHours hours) {
    List items = new ArrayList();
    items.add(noneText);
    items.addAll(TradingHours.getAll());
    combo.getItems().setAll(items);
    combo.setPrefWidth(scale(200));
    // Only this listener sets tradingHours: the none label is not a TradingHours, so choosing it
    // yields null.
    combo.valueProperty().addListener((ob, o, n) -> tradingHours.set(n instanceof TradingHours ? (TradingHours)n : null));
    setTradingHours(hours);
    getChildren().add(combo);
  }

  /** The chosen hours, null for none */
  public TradingHours getSelectedTradingHours() { return tradingHours.get(); }
  public TradingHours getTradingHours() { return tradingHours.get(); }

  public void setTradingHours(TradingHours hours) {
    // Hours missing from the list are appended first so the combo can show them as its value;
    // contains compares with equals, so equal hours are not added twice.
    if (hours != null && !combo.getItems().contains(hours)) combo.getItems().add(hours);
    combo.setValue(hours == null ? noneText : hours);
  }

  public ObjectProperty<TradingHours> tradingHoursProperty() { return tradingHours; }

  @Override
  public void destroy() {
    combo.getItems().clear();
  }
}
