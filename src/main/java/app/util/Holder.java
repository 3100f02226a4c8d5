package app.util;

/**
 * Holds one value, so that a lambda run on another thread can hand a result back.
 */
public class Holder<T>
{
  public T value;

  public Holder()
  {
  }

  public Holder(T value)
  {
    this.value=value;
  }

  public void set(T value)
  {
    this.value=value;
  }

  public T get()
  {
    return value;
  }
}
