package callback;

/** Told the new value whenever an editor's value changes. */
@FunctionalInterface
public interface ChangeCallback {

  void onChange(Object value);
}
