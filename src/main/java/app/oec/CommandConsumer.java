package app.oec;

import java.util.List;

/**
 * Takes the reply rows an OECConnection reads from its server: each row a list of its fields, the
 * row's type first.
 */
public interface CommandConsumer {
  void dispatchMessage(List cmd);
}
