/*
 * Computes a combined trend, momentum, volatility and volume study for each bar and colors the
 * price bars from it. initialize builds the settings tabs and the runtime descriptor: Keltner
 * bands and the input SMA go on the price plot, CCI on the default plot, and ADX with +DI/-DI and
 * the volume oscillator on their own plots. onLoad sets the minimum bar count to the largest
 * configured period. calculate then computes, in order, the SMA, CCI, directional movement and
 * ADX, Keltner bands and volume oscillator. It stops at the first value that cannot yet be
 * computed, which leaves the later values and the bar color unset for that bar.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.LineInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.X11Colors;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.general.CCIUtil;

import java.awt.Color;

/**
 * Trend Momentum Volatility Volume (TMV).  Combines four elements:  Commodity Channel Index (CCI),
 * Keltner Channel, Average Directional Movement Index (ADX), and Volume Oscillator (VO).
 */
@StudyHeader(
    namespace="com.melsanex", 
    id="TREND_MOM_VOLT_VOL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TMV",
    desc="DESC_TMV",
    label="LBL_TMV",
    helpLink="http://docs.example/studies/trend_momentum_volatility_volume.htm",
    overlay=false,
    studyOverlay=true)
public class TMV extends Study
{
  /**
   * Keys for the per-bar values stored in the data series. PDM, NDM, TR and DX are intermediate
   * values, kept so that smma can average them over earlier bars. TOP, MIDDLE and BOTTOM are the
   * exported Keltner values.
   */
  enum Values { SMA, CCI, PDM, NDM, TR, DX, PDI, NDI, ADX, TOP, MIDDLE, BOTTOM, VO }
  /**
   * Signal keys declared in initialize through desc.declareSignal.
   */
  enum Signals { BUY, SELL }

  /**
   * Keys of the integer period settings read back in onLoad and calculate.
   */
  final static String kPeriodKey = "kPeriod", vfPeriodKey = "vfPeriod", vsPeriodKey = "vsPeriod", 
      adxPeriodKey = "adxPeriod", smaPeriodKey = "smaPeriod";
  /**
   * Keys for the Keltner paths and indicators and for the upper and lower ATR multipliers.
   */
  final static String kTopPathKey = "kTopPath", 
                      kMidPathKey = "kMidPath", 
                      kBottPathKey = "kBottPath", 
                      kTopIndKey = "kTopInd", 
                      kMidIndKey = "kMidInd", 
                      kBottIndKey = "kBottInd", 
                      kUpperKey = "kUpper", 
                      kLowerKey = "kLower";
  final static String adxPathKey = "adxPath", 
                      pdiPathKey = "pdiPath", 
                      ndiPathKey = "ndiPath", 
                      smaPathKey = "smaPath",
                      adxIndKey = "adxInd", 
                      pdiIndKey = "pdiInd", 
                      ndiIndKey = "ndiInd", 
                      smaIndKey = "smaInd", 
                      adxPlotKey = "adxPlot";
  final static String voPathKey = "voPath", voIndKey = "voInd", voPlotKey = "voPlot";
  /**
   * Keys of the three ADX guide lines, declared on the ADX plot.
   */
  final static String adxTopGuideKey = "adxTopG", 
                       adxMidGuideKey = "adxMidG", 
                       adxBottGuideKey = "adxBottG";
  /**
   * Keys of the three price-bar colors chosen at the end of calculate.
   */
  final static String upColorKey = "upColor", 
                      downColorKey = "downColor", 
                      neutralColorKey = "neutralColor";

  @Override
  public void initialize(Defaults defaults)
  {
    // Four tabs are built: general inputs, then three tabs of colors and guides. Every key added
    // here must match a key read in calculate or declared on a plot.
    var sd = createSD();
    var tab = sd.addTab(get("TAB_GENERAL"));
    
    var grp = tab.addGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor(Inputs.INPUT, get("INPUT"), Enums.BarInput.CLOSE));
    grp.addRow(new IntegerDescriptor(Inputs.PERIOD, get("CCI_PERIOD"), 13, 1, 9999, 1));
    grp.addRow(new IntegerDescriptor("period2", get("KELTNER_PERIOD"), 13, 1, 9999, 1));
    // Multiplier of ATR above the Keltner middle line; the lower multiplier below works the same
    // way downward.
    grp.addRow(new DoubleDescriptor(kUpperKey, get("KELTNER_UPPER_RANGE"), 2, 0.1, 999, 0.1));
    grp.addRow(new DoubleDescriptor(kLowerKey, get("KELTNER_LOWER_RANGE"), 2, 0.1, 999, 0.1));
    grp.addRow(new MAMethodDescriptor(Inputs.METHOD, get("VOLUME_METHOD"), Enums.MAMethod.SMA));
    // The default fast period of 1 makes a simple fast average equal to the bar's own volume. That
    // volume is then compared with the 20-bar slow average.
    grp.addRow(new IntegerDescriptor(vfPeriodKey, get("VOLUME_FAST_PERIOD"), 1, 1, 9999, 1));
    grp.addRow(new IntegerDescriptor(vsPeriodKey, get("VOLUME_SLOW_PERIOD"), 20, 1, 9999, 1));
    grp.addRow(new IntegerDescriptor(adxPeriodKey, get("ADX_PERIOD"), 10, 1, 9999, 1));
    grp.addRow(new IntegerDescriptor(smaPeriodKey, get("SMA_PERIOD"), 8, 1, 9999, 1));

    tab = sd.addTab(get("COLORS1"));
    grp = tab.addGroup(get("CCI_PATH_AND_INDICATOR"));
    grp.addRow(new PathDescriptor(Inputs.LINE, get("CCI_PATH"), X11Colors.CADET_BLUE, 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(Inputs.IND, get("CCI_INDICATOR"), X11Colors.CADET_BLUE, Color.WHITE, false, true, true));
    
    grp = tab.addGroup(get("KELTNER_PATHS_AND_INDICATORS"));
    grp.addRow(new PathDescriptor(kTopPathKey, get("TOP_PATH"), X11Colors.CADET_BLUE, 1, null, true, true, true));
    grp.addRow(new PathDescriptor(kMidPathKey, get("MIDDLE_PATH"), X11Colors.DARK_SLATE_GRAY, 1, null, true, true, true));
    grp.addRow(new PathDescriptor(kBottPathKey, get("BOTTOM_PATH"), X11Colors.DARK_SLATE_GRAY, 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(kTopIndKey, get("TOP_INDICATOR"), X11Colors.CADET_BLUE, Color.WHITE, false, true, true));
    grp.addRow(new IndicatorDescriptor(kMidIndKey, get("MIDDLE_INDICATOR"), X11Colors.DARK_SLATE_GRAY, Color.WHITE, false, true, true));
    grp.addRow(new IndicatorDescriptor(kBottIndKey, get("BOTTOM_INDICATOR"), X11Colors.DARK_SLATE_GRAY, Color.WHITE, false, true, true));

    grp = tab.addGroup(get("VO_PATH_AND_INDICATOR"));
    grp.addRow(new PathDescriptor(voPathKey, get("VO_PATH"), X11Colors.CADET_BLUE, 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(voIndKey, get("VO_INDICATOR"), X11Colors.CADET_BLUE, Color.WHITE, false, true, true));

    
    tab = sd.addTab(get("COLORS2"));
    grp = tab.addGroup(get("ADX_PATHS_AND_INDICATORS"));
    grp.addRow(new PathDescriptor(adxPathKey, get("ADX_PATH"), X11Colors.CADET_BLUE, 1, null, true, true, true));
    grp.addRow(new PathDescriptor(pdiPathKey, get("PDI_PATH"), X11Colors.RED, 1, null, true, true, true));
    grp.addRow(new PathDescriptor(ndiPathKey, get("NDI_PATH"), X11Colors.GREEN, 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(adxIndKey, get("ADX_INDICATOR"), X11Colors.CADET_BLUE, Color.WHITE, false, true, true));
    grp.addRow(new IndicatorDescriptor(pdiIndKey, get("PDI_INDICATOR"), X11Colors.RED, Color.WHITE, false, true, true));
    grp.addRow(new IndicatorDescriptor(ndiIndKey, get("NDI_INDICATOR"), X11Colors.GREEN, Color.WHITE, false, true, true));
    
    grp = tab.addGroup(get("SMA_PATH_AND_INDICATOR"));
    grp.addRow(new PathDescriptor(smaPathKey, get("SMA_PATH"), X11Colors.RED, 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(smaIndKey, get("SMA_INDICATOR"), X11Colors.RED, Color.WHITE, false, true, true));

    
    tab = sd.addTab(get("COLORS3"));
    grp = tab.addGroup(get("PRICE_BAR_COLORS"));
    grp.addRow(new ColorDescriptor(upColorKey, get("UP_COLOR"), defaults.getBlue()));
    grp.addRow(new ColorDescriptor(downColorKey, get("DOWN_COLOR"), defaults.getYellow()));
    grp.addRow(new ColorDescriptor(neutralColorKey, get("NEUTRAL_COLOR"), defaults.getGrey()));
        
    grp = tab.addGroup(get("CCI_GUIDES"));
    // CCI guides default to +100, a dashed 0 and -100. The top guide is limited to 0..999 and the
    // bottom guide to -999..0, so the two cannot cross.
    var cciTopGuide = new GuideDescriptor(Inputs.TOP_GUIDE, get("CCI_TOP_GUIDE"), 100, 0, 999, 1, true);
    cciTopGuide.setLineColor(defaults.getRed());
    grp.addRow(cciTopGuide);
    var cciMidGuide = new GuideDescriptor("middleGuide", get("CCI_MIDDLE_GUIDE"), 0, -999, 999, 1, true);
    cciMidGuide.setDash(new float[] {3f,3f});
    grp.addRow(cciMidGuide);
    var cciBottomGuide = new GuideDescriptor(Inputs.BOTTOM_GUIDE, get("CCI_BOTTOM_GUIDE"), -100, -999, 0, 1, true);
    cciBottomGuide.setLineColor(defaults.getGreen());
    grp.addRow(cciBottomGuide);
    
    grp = tab.addGroup(get("ADX_GUIDES"));
    // ADX guides default to 40, 30 and 20 and can be moved in steps of 0.1.
    var adxTopGuide = new GuideDescriptor(adxTopGuideKey, get("ADX_TOP_GUIDE"), 40, 0, 999.1, 0.1, true);
    adxTopGuide.setLineColor(defaults.getRed());
    grp.addRow(adxTopGuide);
    var adxMidGuide = new GuideDescriptor(adxMidGuideKey, get("ADX_MIDDLE_GUIDE"), 30, 0, 999.1, 0.1, true);
    adxMidGuide.setDash(new float[] {3f,3f});
    grp.addRow(adxMidGuide);
    var adxBottGuide = new GuideDescriptor(adxBottGuideKey, get("ADX_BOTTOM_GUIDE"), 20, 0, 999.1, 0.1, true);
    adxBottGuide.setLineColor(defaults.getGreen());
    grp.addRow(adxBottGuide);
     
    RuntimeDescriptor desc = new RuntimeDescriptor();
    desc.setLabelSettings(Inputs.PERIOD, kUpperKey, kLowerKey);
    desc.exportValue(new ValueDescriptor(Values.TOP, get("K_TOP"), new String[] {Inputs.PERIOD, kUpperKey}));
    desc.exportValue(new ValueDescriptor(Values.MIDDLE, get("K_MID"), new String[] {Inputs.PERIOD}));
    desc.exportValue(new ValueDescriptor(Values.BOTTOM, get("K_BOTTOM"), new String[] {Inputs.PERIOD, kLowerKey}));
    
    desc.declareSignal(Signals.BUY, get("BUY_SIGNAL"));
    desc.declareSignal(Signals.SELL, get("SELL_SIGNAL"));

    // The price plot carries the Keltner bands and the SMA of the input, both drawn over the bars.
    desc.getPricePlot().setLabelSettings(Inputs.INPUT, Inputs.PERIOD, kUpperKey, kLowerKey);
    desc.getPricePlot().setLabelPrefix("KC");
    desc.getPricePlot().declarePath(Values.TOP, kTopPathKey);
    desc.getPricePlot().declarePath(Values.MIDDLE, kMidPathKey);
    desc.getPricePlot().declarePath(Values.BOTTOM, kBottPathKey);
    
    desc.getPricePlot().declarePath(Values.SMA, smaPathKey);

    desc.getPricePlot().declareIndicator(Values.TOP, kTopIndKey);
    desc.getPricePlot().declareIndicator(Values.MIDDLE, kMidIndKey);
    desc.getPricePlot().declareIndicator(Values.BOTTOM, kBottIndKey);
    
    desc.getPricePlot().declareIndicator(Values.SMA, smaIndKey);

    desc.setLabelSettings(Inputs.PERIOD);
    desc.setLabelPrefix("CCI");
    desc.setTabName("CCI");
    // The default plot shows CCI, and setRangeKeys below scales that plot by the CCI value.
    desc.declarePath(Values.CCI, Inputs.LINE);
    desc.declareIndicator(Values.CCI, Inputs.IND);
        
    desc.getDefaultPlot().declareGuide(Inputs.TOP_GUIDE);
    desc.getDefaultPlot().declareGuide("middleGuide");
    desc.getDefaultPlot().declareGuide(Inputs.BOTTOM_GUIDE);
      
    desc.setRangeKeys(Values.CCI);
        
    // The plot is added to the descriptor before it is configured; the path, indicator and guide
    // declarations are made on the same Plot object afterwards.
    Plot plot = new Plot();
    desc.addPlot(adxPlotKey, plot);
    plot.setLabelSettings(Inputs.INPUT, Inputs.PERIOD);
    plot.setLabelPrefix("ADX");
    plot.setTabName("ADX");
    plot.declarePath(Values.ADX, adxPathKey);
    plot.declarePath(Values.PDI, pdiPathKey);
    plot.declarePath(Values.NDI, ndiPathKey);
    plot.declareIndicator(Values.ADX, adxIndKey);
    plot.declareIndicator(Values.PDI, pdiIndKey);
    plot.declareIndicator(Values.NDI, ndiIndKey);
    plot.declareGuide(adxTopGuideKey);
    plot.declareGuide(adxMidGuideKey);
    plot.declareGuide(adxBottGuideKey);
    plot.setMaxBottomValue(15); 
    plot.setMinTopValue(85);
    plot.setRangeKeys(Values.ADX);

    plot = new Plot();
    desc.addPlot(voPlotKey, plot);
    plot.setLabelSettings(Inputs.INPUT, Inputs.PERIOD);
    plot.setLabelPrefix("VO");
    plot.setTabName("VO");
    plot.declarePath(Values.VO, voPathKey);
    plot.declareIndicator(Values.VO, voIndKey);
    // A dashed zero line marks where the fast volume average crosses the slow one.
    plot.addHorizontalLine(new LineInfo(0, null, 1f, new float[] {3, 3}));
    plot.setRangeKeys(Values.VO);

    setRuntimeDescriptor(desc);
  }
  
  @Override
  public void onLoad(Defaults defaults)
  {
    // The warm-up bar count is the largest of the six periods. With the defaults 13, 13, 1, 20, 10
    // and 8, it is 20.
    Settings s = getSettings();
    
    int cciPer = s.getInteger(Inputs.PERIOD), kc = s.getInteger("period2"), vfPer = s.getInteger(vfPeriodKey),
    vsPer = s.getInteger(vsPeriodKey), adx = s.getInteger(adxPeriodKey), sma = s.getInteger(smaPeriodKey);
    
    setMinBars(Math.max(Math.max(Math.max(Math.max(Math.max(cciPer, kc), vfPer), vsPer), adx), sma));
  }
  
  /**
   * Runs once per bar index. Each step reads values stored at this index or at earlier indexes, so
   * the order of the steps matters.
   */
  protected void calculate(int index, DataContext ctx)
  {   
    Settings s = getSettings();
    int cciPer = s.getInteger(Inputs.PERIOD), kc = s.getInteger("period2"), vfPer = s.getInteger(vfPeriodKey),
    vsPer = s.getInteger(vsPeriodKey), adx = s.getInteger(adxPeriodKey), sma = s.getInteger(smaPeriodKey);
    
    // Repeats the onLoad maximum, so bars below the longest period are skipped; with the defaults,
    // bars 0 to 19 produce nothing.
    if (index < Math.max(Math.max(Math.max(Math.max(Math.max(cciPer, kc), vfPer), vsPer), adx), sma)) return;
    
    Object i = s.getInput(Inputs.INPUT);
    Enums.MAMethod m = s.getMAMethod(Inputs.METHOD);
    Color neutral = s.getColor(neutralColorKey), up = s.getColor(upColorKey), down = s.getColor(downColorKey);
    
    DataSeries series = ctx.getDataSeries();
    // Input value of this bar, with 0 as the default when it is missing. It is compared with the
    // SMA when the bar is colored.
    double val = series.getDouble(index, i, 0), cci, pdi, ndi;
    Float tr, pdm, ndm;
    boolean bull, bear;
    
    Double sma8;

    // SMA of the input over the SMA period. A null result ends the bar before anything is stored.
    if ((sma8 = series.sma(index, sma, i)) == null) return;

    series.setDouble(index, Values.SMA, sma8);
    // CCI comes from CCIUtil over the CCI period and is stored before the directional-movement
    // steps, so it is kept even if those steps return early.
    cci = CCIUtil.calcCCI(series, index, cciPer);
    series.setDouble(index, Values.CCI, cci);

    // Raw +DM, -DM and true range for this bar. All three must be present; otherwise the bar ends
    // here.
    if ((pdm = series.getPositiveDM(index)) == null || (ndm = series.getNegativeDM(index)) == null 
        || (tr = series.getTrueRange(index)) == null) return;
    // Stored as floats under PDM, NDM and TR, because the smma calls below average these keys over
    // the ADX period.
    series.setFloat(index, Values.PDM, pdm);
    series.setFloat(index, Values.NDM, ndm);
    series.setFloat(index, Values.TR, tr);

    // Smoothed moving averages of +DM, -DM and TR, each over the ADX period.
    Double smmaPosDM = series.smma(index, adx, Values.PDM), 
        smmaNegDM = series.smma(index, adx, Values.NDM), 
        smmaTR = series.smma(index, adx, Values.TR), 
        adis;
    
    if (smmaPosDM == null || smmaNegDM == null || smmaTR == null) return;
    
    // +DI and -DI are the smoothed DM as a percentage of the smoothed TR. DX is the gap between
    // them over their sum. Example: smoothed +DM 2, -DM 1 and TR 4 give +DI 50, -DI 25 and DX
    // 100*1/3 ≈ 33.3.
    pdi = (smmaPosDM/smmaTR)*100.0;
    ndi = (smmaNegDM/smmaTR)*100.0;
    adis = 100*((Math.abs(smmaPosDM - smmaNegDM))/(smmaPosDM + smmaNegDM));
    series.setDouble(index, Values.DX, adis);
    series.setDouble(index, Values.PDI, pdi);
    series.setDouble(index, Values.NDI, ndi);
    
    Double adxVal2;
    // ADX is the smoothed average of the stored DX values over the same period. It needs enough
    // earlier DX values, so it appears later than DI.
    if ((adxVal2 = series.smma(index, adx, Values.DX)) == null) return;
    series.setDouble(index, Values.ADX, adxVal2);

    // Previous bar's ADX, with 0.0 when unset. On the first bar with an ADX, any positive ADX
    // therefore counts as rising.
    double adxValuePrevious = series.getDouble(index - 1, Values.ADX, 0.0);

    double kcUpper = s.getDouble(kUpperKey), kcLower = s.getDouble(kLowerKey);
    
    Double top, mid, atr;
    
    // Keltner Channels
    if ((mid = series.ma(Enums.MAMethod.EMA, index, kc, i)) == null || (atr = series.atr(index, kc)) == null) return;
    // Bands are the EMA of the input over the Keltner period plus or minus a multiple of the ATR
    // over the same period. Example: middle 100, ATR 1.5 and multipliers 2 give top 103 and bottom
    // 97.
    top = mid + (kcUpper * atr);
    double bott = mid - (kcLower * atr);
    
    series.setDouble(index, Values.MIDDLE, mid);
    series.setDouble(index, Values.TOP, top);
    series.setDouble(index, Values.BOTTOM, bott);

    Double vfsma;
    
    Double vsma, duh;

    // Volume oscillator: fast volume MA minus slow volume MA
    if ((vfsma = series.ma(m, index, vfPer, Enums.BarInput.VOLUME)) == null || (vsma = series.ma(m, index, vsPer, Enums.BarInput.VOLUME)) == null) return;

    // The oscillator is the fast volume average minus the slow one, both using the chosen MA
    // method. Example: fast 1,500 and slow 1,200 give +300, which means recent volume is above its
    // longer average.
    duh = vfsma - vsma;
    series.setDouble(index, Values.VO, duh);
    
    // Set bar colors
    bull = (adxVal2 > adxValuePrevious && val > sma8);
    // A bar is bullish when ADX is rising and the input is above the SMA, and bearish when ADX is
    // rising and the input is below it. At most one of the two can hold, so exactly one color is
    // applied. A flat or falling ADX, or an input equal to the SMA, gives the neutral color.
    bear = (adxVal2 > adxValuePrevious && val < sma8);
    
    
    if (bull) series.setPriceBarColor(index, up);
    if (bear) series.setPriceBarColor(index, down);
    if (!bull && !bear) series.setPriceBarColor(index, neutral);
    // Marking the bar complete happens only after every step succeeds. Any earlier return leaves
    // the bar unmarked.
    series.setComplete(index);
  }
}
