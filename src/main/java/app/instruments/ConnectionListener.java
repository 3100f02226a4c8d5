package app.instruments;

/** The form an instrument search pane sits in: told when the picked instruments change and when they are confirmed. */
public interface ConnectionListener {

  void onSelectionChanged();

  void onSelectionConfirmed();
}
