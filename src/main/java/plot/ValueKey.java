package plot;

/** A value the chart's graph shows (by its key), used as an input of a data series. */
public class ValueKey
{
  private final String key;

  public ValueKey(String key) { this.key = key; }

  public String getKey() { return key; }

  @Override
  public boolean equals(Object o) { return o instanceof ValueKey && key.equals(((ValueKey)o).key); }

  @Override
  public int hashCode() { return key.hashCode(); }

  @Override
  public String toString() { return key; }
}
