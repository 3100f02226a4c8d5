package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.sdk.order_mgmt.Execution;

/**
 * An execution of a back test as a row of the executions table: its values by the keys of the
 * trade columns. Keys an execution has no value for (such as P&amp;L) give an empty text.
 */
public class ExecutionRow {
  private final Execution execution;

  public ExecutionRow(Execution execution) {
    this.execution = execution;
  }

  public String format(String key) {
    switch (key) {
      case "id": return execution.getReferenceID() == null ? "" : String.valueOf(execution.getReferenceID());
      case "symbol": return execution.getInstrument() == null ? "" : execution.getInstrument().getSymbol();
      case "time": return CollectionUtil.formatDateTime(execution.getTime());
      case "action": return String.valueOf(execution.getAction());
      case "quantity": return CollectionUtil.formatNumber(execution.getQuantity());
      case "avgPrice": return execution.getInstrument() == null ? CollectionUtil.formatNumber(execution.getPrice())
          : CollectionUtil.formatNumber(execution.getInstrument().round(execution.getPrice()));
      default: return "";
    }
  }
}
