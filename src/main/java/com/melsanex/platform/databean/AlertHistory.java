/*
 * Records one firing of an alert, built either from the live alert when it fires or from a JSON
 * object read back from saved history. toJSON writes every field except the graph and the replay
 * flag. A reloaded record therefore has no graph and replay false. The getters feed the history
 * table, and its buttons call chart and remove.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.ui.draw.Graph;

import org.json.JSONObject;

/** A record of an alert (or a study signal) going off: when, at what value, for which chart. */
public class AlertHistory
{
  /**
   * Takes the alert's instrument, name, flags, graph and order name as they are at the moment it
   * fires.
   */
  public AlertHistory(Alert alert, long time, double value, boolean signal)
  {
    this.instrument = alert.getInstrument();
    this.name = alert.getName();
    this.global = alert.isGlobal();
    this.replay = alert.isReplay();
    this.graph = alert.getGraph();
    // a closed chart's graph has no id left: the alert's is the one it was made on
    this.graphId = graph == null || graph.getGraphId() == null ? alert.getGraphId() : graph.getGraphId();
    this.time = time;
    this.value = value;
    this.signal = signal;
    this.orderName = alert.getOrderName();
  }

  /**
   * Missing time or value read as 0, and a read record is never treated as a replay, so
   * clearReplayHistory leaves it alone.
   */
  AlertHistory(JSONObject j)
  {
    instrument = MWInstrument.get(j.str("symbol"));
    name = j.str("name");
    graphId = j.str("graphId");
    global = j.is("global");
    signal = j.is("signal");
    // The time is read through a double and cast back, which is exact for millisecond times below
    // 2^53.
    time = (long) j.getDouble("time", 0);
    value = j.getDouble("value", 0);
    orderName = j.str("orderName");
  }

  JSONObject toJSON()
  {
    JSONObject j = new JSONObject();
    // The instrument is saved by its symbol only and looked up again with MWInstrument.get when
    // read.
    j.put("symbol", instrument == null ? null : instrument.getSymbol());
    j.put("name", name); j.put("graphId", graphId); j.put("global", global); j.put("signal", signal);
    j.put("time", time); j.put("value", value); j.put("orderName", orderName);
    return j;
  }

  public MWInstrument getInstrument() { return instrument; }
  // The alert history table's columns
  public String getSymbol() { return instrument == null ? null : instrument.getSymbol(); }
  public double getLastValue() { return value; }
  public long getActivated() { return time; }
  public String getOrderName() { return orderName; }
  public String getName() { return name; }
  public Graph getGraph() { return graph; }
  public String getGraphId() { return graphId; }
  public boolean isGlobal() { return global; }
  public boolean isReplay() { return replay; }
  public boolean isSignal() { return signal; }
  public long getTime() { return time; }
  public double getValue() { return value; }
  // The alert history table's buttons
  public void chart() { GlobalActions.showChart(instrument, graphId); }
  /**
   * Goes through AlertDirectory so listeners get onHistoryChanged; a record no longer in the
   * history is ignored.
   */
  public void remove() { AlertDirectory.removeHistory(this); }

  private final MWInstrument instrument;
  private final String name, graphId;
  private String orderName;
  private transient Graph graph;
  private final boolean global, signal;
  private boolean replay;
  private final long time;
  private final double value;
}
