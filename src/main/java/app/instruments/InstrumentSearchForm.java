package app.instruments;

/** The form an instrument search pane sits in: told when the picked instruments change and when they are confirmed. */
public interface InstrumentSearchForm {

  void onSelectionChanged();

  void onSelectionConfirmed();
}
