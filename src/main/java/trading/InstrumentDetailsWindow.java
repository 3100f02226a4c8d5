package trading;

import app.dom.DomPanel2;

import com.melsanex.platform.databean.MWInstrument;

/** The depth of market of an instrument in a window of its own, as the open-DOM actions show it. */
public class InstrumentDetailsWindow extends DomPanel2
{
  public InstrumentDetailsWindow(MWInstrument instrument)
  {
    super(instrument);
  }
}
