package app.instruments;

/** The form an instrument search pane sits in: told when the user confirms the picked instruments. */
public interface ConnectionListener {

  void onSelectionConfirmed();
}
