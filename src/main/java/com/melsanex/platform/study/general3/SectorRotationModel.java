package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.study.StudyBase;

/**
 * Sector rotation model: the average rate of change (percent) over the period of the cyclical
 * sectors' instruments less that of the defensive sectors' instruments. Above 0 the economy is
 * expanding by the sectors' lead, below 0 contracting. Instruments not set are left out; each side
 * needs at least one.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SECTOR_ROTATION",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SECTOR_ROTATION",
    label="LBL_SRM",
    desc="DESC_SECTOR_ROTATION",
    multipleInstrument=true,
    overlay=false,
    studyOverlay=true)
public class SectorRotationModel extends StudyBase
{
  enum Values { SRM }

  final static String[] CYCLICAL = { "cyclical1", "cyclical2", "cyclical3", "cyclical4" };
  final static String[] DEFENSIVE = { "defensive1", "defensive2", "defensive3", "defensive4" };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    for(int k = 0; k < 4; k++) instrument(CYCLICAL[k], "CYCLICAL_SECTOR" + (k + 1));
    for(int k = 0; k < 4; k++) instrument(DEFENSIVE[k], "DEFENSIVE_SECTOR" + (k + 1));
    integer(Inputs.PERIOD, "PERIOD", 75);
    label(Inputs.PERIOD);
    line(Values.SRM, "LBL_SRM");
    middle(0);
  }

  /**
   * The average rate of change in percent of the named instruments' closes; null when none has one.
   */
  private Double roc(DataSeries s, int index, int period, String[] keys)
  {
    double sum = 0;
    int n = 0;
    for(String key : keys)
    {
      Instrument instrument = getSettings().getInstrument(key);
      if (instrument == null) continue;
      Double c = s.getDouble(index, Enums.BarInput.CLOSE, instrument), c0 = s.getDouble(index - period, Enums.BarInput.CLOSE, instrument);
      if (c == null || c0 == null || c0 == 0) return null;
      sum += 100 * (c / c0 - 1);
      n++;
    }
    return n == 0 ? null : sum / n;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double cyclical = roc(s, index, period, CYCLICAL), defensive = roc(s, index, period, DEFENSIVE);
    if (cyclical == null || defensive == null) return;
    s.setDouble(index, Values.SRM, cyclical - defensive);
    s.setComplete(index);
  }
}
