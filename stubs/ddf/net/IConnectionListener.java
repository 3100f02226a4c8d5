package ddf.net;

/**
 * Stand-in for the old Barchart ddf client's connection listener (ddf.net.IConnectionListener), which no
 * registry serves: what a Connection tells its listeners, and the symbols it asks them for when the data
 * stream starts. Written from the calls of barchart.BarChartListener and barchart.ChartFeed.
 */
public interface IConnectionListener
{
  /** 1 connected (the login passed), 2 disconnected, 3 the connection failed, 4 the user is locked out. */
  void newConnectionEvent(int event);

  /** A message of the feed, as DataMaster.processMessage reads it. */
  void newDDFMessage(String message);

  /** The symbols to stream, separated by commas; a backup subscription is marked with a leading '!'. */
  String getWatchList();
}
