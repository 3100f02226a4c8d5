package app.util;

/**
 * Holds one value, so that a lambda run on another thread can hand a result back.
 */
public class Holder
{
  public Object value;

  public Holder()
  {
  }

  public Holder(Object value)
  {
    this.value=value;
  }

  public void set(Object value)
  {
    this.value=value;
  }

  public Object get()
  {
    return value;
  }
}
