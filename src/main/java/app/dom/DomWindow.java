package app.dom;

import com.melsanex.platform.databean.MWInstrument;

/** A DOM window opened on an instrument. */
public class DomWindow extends DomFrame {

  public DomWindow(MWInstrument instrument) {
    super(instrument);
  }
}
