package app.selsarix;

import java.util.List;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DrawContext;

/**
 * What runs a study on a chart: it hands the study its data and drawing contexts and its bars,
 * names it, and is told of the values the study computes.
 */
public interface StudyHost extends ValueListener
{
  StudyWrapper getStudyComponent();
  DataContext getDataContext();
  DrawContext getDrawContext();
  /** The key of the plot the study draws by default (its own panel or the price panel). */
  String getStudyId();
  DataSeriesImpl getMainSeries();
  String getStudyName();
  String getStudyType();
  boolean supportsDrawing();

  /** The bars of the chart, with the range shown. */
  void setData2(List bars, BarSize barSize, int startIndex, int endIndex);
  /** The range shown moved. */
  void onDataMoved(int startIndex, int endIndex);
  /** The last bar changed. */
  void refreshBar();

  int getMinBars();
  Long getMinStartTime();

  void clearPriceMarkers();
  void resetStrategy();
  /** Takes the study's plots off the chart. */
  void disposePlots();
}
