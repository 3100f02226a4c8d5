package app.instruments;

import java.util.List;

/** A pane in which instruments are looked up and picked, as an instrument dialog holds one. */
public interface InstrumentLookupPane {

  /** Builds the controls, once, when the pane is first shown. */
  void buildLayout();

  void focusSearch();

  List getSelectedInstruments();

  boolean hasSelection();
}
