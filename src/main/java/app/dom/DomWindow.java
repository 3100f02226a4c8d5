package app.dom;

import com.melsanex.platform.databean.MWInstrument;

/** A DOM window opened on an instrument. */
public class DomWindow extends DomPanel2 {

  public DomWindow(MWInstrument instrument) {
    super(instrument);
  }
}
