package app.selsarix;

/** Told when a value a study computed changed (the key of the value, before and after). */
public interface ValueListener
{
  void valueUpdated(Object key, Object oldValue, Object newValue);
}
