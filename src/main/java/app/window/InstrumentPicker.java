package app.window;

import javafx.beans.property.ObjectProperty;

/**
 * The quick instrument search of tool bars and panels: an instrument selector that may follow a
 * window's instrument both ways.
 */
public class InstrumentPicker extends InstrumentSelector
{
  private ObjectProperty bound;

  public InstrumentPicker() { super(false); }

  public InstrumentPicker(ObjectProperty property)
  {
    this();
    bound = property;
    instrumentProperty().bindBidirectional(property);
  }

  @Override
  public void destroy()
  {
    if (bound != null) instrumentProperty().unbindBidirectional(bound);
    bound = null;
    super.destroy();
  }
}
