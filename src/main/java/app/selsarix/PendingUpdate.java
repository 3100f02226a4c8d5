package app.selsarix;

/** A value of a data series that changed, waiting to be told to the series' listener. */
class PendingUpdate
{
  final Object key;
  final Object newValue;
  final Object oldValue;

  PendingUpdate(Object key, Object newValue, Object oldValue)
  {
    this.key = key;
    this.newValue = newValue;
    this.oldValue = oldValue;
  }
}
