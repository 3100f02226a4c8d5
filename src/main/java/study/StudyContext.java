package study;

import app.chart.Chart;

import com.melsanex.platform.databean.Ticker;

/**
 * Where a study runs on a chart, as a strategy the study starts sees it: the chart, the ticker and
 * account it trades, and a place for messages. Closed once the study leaves the chart.
 */
public interface StudyContext
{
  Chart getChartPane();
  Ticker getTicker();
  String getAccountId();
  void showMessage(String title, String message);
  boolean isClosed();
}
