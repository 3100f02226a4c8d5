package app.window;

import com.melsanex.platform.databean.MWInstrument;

import app.ui.fonts.UIUtil;
import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A field for an instrument's symbol: typing a symbol picks the known instrument with that symbol,
 * and choosing an instrument shows its symbol.
 */
public class InstrumentSelector extends HBox implements Destroyable
{
  private final TextField field = new TextField();
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private boolean updating;

  /** What the typed text stands for. */
  public class SelectionInfo
  {
    /** True when a symbol was typed that is not a known instrument. */
    public boolean isUnsupported() { return !field.getText().isBlank() && instrument.get() == null; }
  }

  public InstrumentSelector(MWInstrument inst)
  {
    getStyleClass().add("instrument-selector");
    setAlignment(Pos.CENTER_LEFT);
    field.setPrefColumnCount(10);
    getChildren().add(field);
    HBox.setHgrow(field, javafx.scene.layout.Priority.ALWAYS);
    field.textProperty().addListener((o, oldValue, text) -> {
      if (updating) return;
      updating = true;
      try { instrument.set(text == null || text.isBlank() ? null : MWInstrument.get(text.trim())); }
      finally { updating = false; }
    });
    instrument.addListener((o, oldValue, newValue) -> {
      if (updating) return;
      updating = true;
      try { field.setText(newValue == null ? "" : newValue.getSymbol()); }
      finally { updating = false; }
    });
    instrument.set(inst);
  }

  /** A selector that starts empty, or on the active window's instrument when useActive is set. */
  public InstrumentSelector(boolean useActive)
  {
    this(useActive && UIUtil.getActiveStage() instanceof LinkedWindow ? ((LinkedWindow)UIUtil.getActiveStage()).getInstrument2() : null);
  }

  public MWInstrument getInstrument() { return instrument.get(); }
  public void setInstrument(MWInstrument inst) { instrument.set(inst); }
  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }

  /** The symbol as typed. */
  public String getSymbol() { return field.getText().trim(); }
  public StringProperty symbolProperty() { return field.textProperty(); }
  public StringProperty textProperty() { return field.textProperty(); }

  public SelectionInfo getSelectionInfo() { return new SelectionInfo(); }

  /** The handler runs when Enter is pressed in the field. */
  public void setOnEnterKey(EventHandler<ActionEvent> handler) { field.setOnAction(handler); }

  @Override
  public void requestFocus() { field.requestFocus(); }

  @Override
  public void destroy() { instrument.unbind(); }
}
