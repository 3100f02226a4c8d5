package app.dom;

import com.melsanex.common.CommonContext;

import javafx.application.Platform;

import task.Task;

/**
 * Recentres the DOM ladder once the market has stayed away from its centre: checked every tenth of
 * DomPanel.REFRESH_DELAY_MS until the due time, then the rows are rebuilt around the market and the
 * panel takes quote changes again.
 */
class RefreshTask implements Task {

  private final DomPanel panel;
  private final long dueTime;

  RefreshTask(DomPanel panel, long dueTime) {
    this.panel=panel;
    this.dueTime=dueTime;
  }

  @Override
  public void execute() {
    if (panel.destroyed) return;
    if (System.currentTimeMillis()<dueTime) {
      CommonContext.scheduleTask(this, DomPanel.REFRESH_DELAY_MS/10);
      return;
    }
    Platform.runLater(() -> {
      try {
        if (!panel.destroyed) panel.refreshRows();
      } finally {
        panel.suppressUpdates=false;
      }
    });
  }

  @Override
  public void onCancel() {
    panel.suppressUpdates=false;
  }
}
