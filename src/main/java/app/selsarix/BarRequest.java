package app.selsarix;

/** A value of a data series that changed, waiting to be told to the series' listener. */
class BarRequest
{
  final Object key;
  final Object newValue;
  final Object oldValue;

  BarRequest(Object key, Object newValue, Object oldValue)
  {
    this.key = key;
    this.newValue = newValue;
    this.oldValue = oldValue;
  }
}
