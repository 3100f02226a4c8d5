package app.study.tools;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.study.volume.ImprintBar;

/**
 * Rebuilds the study's TPO profiles (and, with the volume profile on, their imprint bars) from
 * historical ticks, one per bar of the time frame series from the start bar on. Each tick goes to
 * the bar whose span holds it, ticks past the last bar to the last bar; the first tick of a bar
 * starts its profile afresh.
 */
class TickVisitor implements TickOperation
{
  private final TpoStudy study;
  private final DataSeries series;
  private final boolean rth;
  private final Instrument instrument;
  private int index;
  private TpoProfile profile;
  private ImprintBar volumeProfile;

  TickVisitor(TpoStudy study, int index, DataSeries series, boolean rth)
  {
    this.study = study;
    this.index = index;
    this.series = series;
    this.rth = rth;
    this.instrument = series.getInstrument();
  }

  @Override
  public void onTick(Tick tick)
  {
    if (!instrument.isInsideTradingHours(tick.getTime(), rth)) return;
    int last = series.size() - 1;
    while (index < last && tick.getTime() >= series.getEndTime(index))
    {
      index++;
      profile = null;
    }
    if (index > last) return;
    if (profile == null) start();
    profile.addTick(tick);
    if (volumeProfile != null) volumeProfile.addTick(tick);
  }

  private void start()
  {
    Settings s = study.getSettings();
    long start = series.getStartTime(index), end = series.getEndTime(index);
    int tickInterval = s.getInteger(TpoStudy.TICK_INTERVAL, 1);
    profile = new TpoProfile(start, end, instrument, tickInterval, s.getInteger(TpoStudy.SUB_INTERVAL, 30),
        s.getBoolean(TpoStudy.OR_ENABLED, true) ? s.getInteger(TpoStudy.OPEN_RANGE, 5) : 0,
        s.getBoolean(TpoStudy.IBR_ENABLED, true) ? s.getInteger(TpoStudy.IB_RANGE, 2) : 0,
        TpoStudy.VOLUME_VALUE.equals(s.getString(TpoStudy.POC_TYPE)));
    study.profiles.put(start, profile);
    study.currentProfile = profile;
    volumeProfile = null;
    if (s.getBoolean(TpoStudy.SHOW_VP, false))
    {
      volumeProfile = new ImprintBar(start, end, instrument, tickInterval);
      study.volumeProfiles.put(start, volumeProfile);
      study.currentVolumeProfile = volumeProfile;
    }
  }
}
