package selsarix;

import app.selsarix.DataSeriesImpl;
import app.selsarix.StudyDefaults;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import scan.StudyEntry;

/**
 * What a study of a scan computes from, with no chart: the series of its bar size and instrument
 * as the scan loaded it. A scan that only evaluates conditions disables it, so the study's signals
 * are dropped.
 */
public class ScanDataContext implements DataContext
{
  private final DataSeriesImpl series;
  private final SeriesPlayer player;
  private final Study study;
  private final Defaults defaults = new StudyDefaults();
  private boolean enabled = true;

  public ScanDataContext(DataSeriesImpl series, SeriesPlayer player, Study study, StudyEntry.Config config)
  {
    this.series = series;
    this.player = player;
    this.study = study;
  }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public DataSeries getDataSeries() { return series; }

  /** Only the bar size the study runs on is loaded for it. */
  @Override
  public DataSeries getDataSeries(BarSize barSize)
  {
    return barSize == null || barSize.equals(series.getBarSize()) ? series : null;
  }

  @Override
  public BarSize getChartBarSize() { return series.getBarSize(); }

  @Override
  public Instrument getInstrument() { return series.getInstrument(); }

  @Override
  public long getCurrentTime() { return ServiceHome.getCurrentTime(); }

  @Override
  public boolean isRTH() { return player.isRthOnly(); }

  @Override
  public Defaults getDefaults() { return defaults; }

  /** With no chart to mark, a signal is only logged, and not even that while disabled. */
  @Override
  public void signal(int index, Object signal, String message, Object value)
  {
    if (!enabled) return;
    CollectionUtil.log.info("ScanDataContext " + study.getClass().getSimpleName() + " signal " + signal + " at " + index + ": " + message);
  }
}
