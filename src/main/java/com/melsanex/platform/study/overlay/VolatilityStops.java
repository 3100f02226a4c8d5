/*
 * Plots a volatility-based trailing stop beside a moving average of a chosen bar input, and raises
 * exit signals when the input crosses that stop. initialize builds the settings tabs and declares
 * the exported MA value, the BUY and SELL boolean signals, and the VSTOP and MA paths and
 * indicators. onLoad sets the warm-up bar count, and calculate then runs once per bar. Each pass
 * stores the average, derives a stop from the average true range and the highest or lowest input
 * over the ATR period, and flags a crossing of that stop. The Long or Short position setting picks
 * both the stop formula and the path style used for the stop line.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.FontDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Label;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.awt.Font;

@StudyHeader(
  namespace="com.melsanex",
  id="ID_VOLSTOP",
  rb = "com.melsanex.platform.study.nls.strings2",
  label="LBL_VOLSTOP",
  name="NAME_VOLATILITY_STOPS",
  desc="DESC_VOLSTOP",
  helpLink = "http://www.trading-platform.example/studies/volatility_stops.htm",
  overlay=true,
  studyOverlay=true,
  signals=true
  )
public class VolatilityStops extends Study
{
  /**
   * Choices for the position input; the first entry is its default, and calculate compares the
   * selected string against these same literals.
   */
  final static String POSITIONS[] = {"Long", "Short"};
  final static String FACTOR_KEY = "Fac";
  final static String LONG_PATH_KEY = "Path1";
  final static String SHORT_PATH_KEY = "Path2";
  
  enum Values { MA, VSTOP }
  enum Signals { SELL, BUY };
  
  @Override
  public void initialize(Defaults defaults) {
    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);
    
    var grp = new SettingGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor("input2", get("POSITION"), POSITIONS, POSITIONS[0]));
    grp.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
    grp.addRow(new MAMethodDescriptor("method", get("METHOD"), Enums.MAMethod.EMA));
    grp.addRow(new IntegerDescriptor("period", get("MA_PERIOD"), 63, 1, 9999, 1));
    grp.addRow(new IntegerDescriptor("period2", get("ATR_PERIOD"), 21, 1, 9999, 1));
    // Multiplier on the ATR that sets how far the stop sits from the recent extreme; it ranges
    // from 1.0 to 4.1 in steps of 0.1, with a default of 2.0.
    grp.addRow(new DoubleDescriptor(FACTOR_KEY, get("FACTOR"), 2.0, 1.0, 4.1, 0.1));
    grp.addRow(new FontDescriptor("font", get("FONT"), defaults.getFont()));
    tab.addGroup(grp);

    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);
    grp = new SettingGroup(get("PATHS"));
    // The Long and Short path styles are kept as separate settings, and calculate copies only one
    // of them onto the stop line.
    PathDescriptor path = new PathDescriptor(LONG_PATH_KEY, 
    	get("LONG"), defaults.getBlue(), Enums.PointType.DOT, Enums.Size.SMALL, true, true, false);
    path.setSupportsMaxPoints(true);
    path.setSupportsColorPolicy(false);
    grp.addRow(path);
    
    path = new PathDescriptor(SHORT_PATH_KEY, 
    	get("SHORT"), defaults.getPurple(), Enums.PointType.DOT, Enums.Size.SMALL, true, true, false);
    path.setSupportsMaxPoints(true);
    path.setSupportsColorPolicy(false);
    grp.addRow(path);
    
    grp.addRow(new PathDescriptor("line2", get("MA"), defaults.getRed(), 1.0f, null, true, false, true));
    tab.addGroup(grp);
    
    grp = new SettingGroup(get("INDICATORS"));
    var id = new IndicatorDescriptor("ind", get("LBL_VOLSTOP"), defaults.getLineColor(), null, false, true, true);
    grp.addRow(id);
    id = new IndicatorDescriptor("ind2", get("MA"), defaults.getRed(), null, false, true, true);
    grp.addRow(id);
    tab.addGroup(grp);

    var desc = new RuntimeDescriptor();
    // These keys feed both the study label and the MA export label; the value of FACTOR_KEY is
    // repeated here as the literal "Fac".
    desc.setLabelSettings(new String[] { "input2", "input", "method", "period", "period2", "Fac" });
    desc.exportValue(new ValueDescriptor(Values.MA, get("LBL_CHEXITS"), new String[] { "input2", "input", "method", "period", "period2", "Fac" } ));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.declareSignal(Signals.SELL, get("SELL"));
    desc.declareSignal(Signals.BUY, get("BUY"));
    desc.declarePath(Values.VSTOP, "line");
    desc.declarePath(Values.MA, "line2");
    desc.declareIndicator(Values.VSTOP, "ind");
    desc.declareIndicator(Values.MA, "ind2");
    desc.setRangeKeys(new Object[] { Values.VSTOP, Values.MA } );
    setRuntimeDescriptor(desc);
  }
  
  @Override
	public void onLoad(Defaults defaults) {
		var settings = getSettings();
		// Bars needed before any output is the longer of the MA period and the ATR period, which
		// matches the early return in calculate.
		setMinBars(Math.max(settings.getInteger("period"), settings.getInteger("period2")));
	}
  
  @Override
  protected void calculate(int index, DataContext ctx) {
  	int period = getSettings().getInteger("period");
  	int period2 = getSettings().getInteger("period2");
  	// Skip bars where either lookback window would not yet be full.
  	if (index < Math.max(period, period2)) return;

  	String position = (String)getSettings().getInput("input2", POSITIONS[0]);
  	Object inputId = getSettings().getInput("input", Enums.BarInput.CLOSE);
    Enums.MAMethod method = getSettings().getMAMethod("method");	
    double factor = getSettings().getDouble(FACTOR_KEY);
    Font font = getSettings().getFont("font").getFont();
    PathInfo path1 = getSettings().getPath(LONG_PATH_KEY);
    PathInfo path2 = getSettings().getPath(SHORT_PATH_KEY);

    boolean isLong = "Long".equals(position);
    boolean isShort = "Short".equals(position);

    // the stop line takes the style of the selected position
    if (isLong) {
    	getSettings().setPath("line", path1);
    }
    
    if (isShort) {
    	getSettings().setPath("line", path2);
    }
    
  	var series = ctx.getDataSeries();
		// stop stays 0.0 unless one side's condition below holds, and zero is then treated as "no
		// stop" for both plotting and signals.
		double val1, stop = 0.0;

    Double val = series.ma(method, index, period, inputId);
    // If there is no average yet, this bar produces no output and is not marked complete.
    if (val == null) return;

    series.setDouble(index, Values.MA, val);
    
    double close = series.getDouble(index, inputId, 0.0);
    // The two flags are exact complements (input above the average, or at or below it), so at most
    // one side can produce a stop on a bar.
    boolean greatThanMA = close > val;
    boolean lessThanMA = close <= val;
    
    // The long stop trails below the recent high. For example, a highest input of 110 over period2
    // bars, an ATR of 2 and a factor of 2 give 110 - 2*2 = 106.
    if (isLong && greatThanMA) {
    	double def = series.atr(index, period2);
    	val1 = series.highest(index, period2, inputId);
    	stop = val1 - factor * def;
    }
    
    // The short stop sits above the recent low. For example, a lowest input of 95, an ATR of 2 and
    // a factor of 2 give 95 + 4 = 99.
    if (isShort && lessThanMA) {
    	double deft = series.atr(index, period2);
    	double def1 = series.lowest(index, period2, inputId);

    	stop = def1 + factor * deft;  
    }
    
    // the stop is plotted one bar ahead
    if (stop != 0) {
    	// A bar with no stop leaves VSTOP unset at index+1, so the line shows gaps wherever the
    	// position's condition fails.
    	series.setDouble(index+1, Values.VSTOP, stop);
    }
    
    series.setComplete(index);
		var def = ctx.getDefaults();
    String text = "";
		boolean sell = false;
		boolean buy = false;

		// val1 is reused here to hold the previous bar's input, which reads as 0.0 when absent.
		val1 = series.getDouble(index - 1, inputId, 0.0);

		// a signal fires when the input crosses the stop
		if (stop != 0) {
			// A sell needs the input to have been above this bar's stop and to now be below it,
			// for example a prior value of 107 and a close of 105.5 against a stop of 106. A buy
			// mirrors this upward for the short side.
			sell = val1 > stop && close < stop && isLong && greatThanMA;
			buy = val1 < stop && close > stop && isShort && lessThanMA;         
		}
		
    // Both booleans are written on every bar that reaches this point, so the exported BUY and SELL
    // values read false rather than missing when nothing fires.
    series.setBoolean(index, Signals.BUY, buy);
    series.setBoolean(index, Signals.SELL, sell);
    
    if (sell) {
			// The marker is placed at the next bar's start time and at the close, in line with the
			// stop being drawn one bar ahead.
			var coord = new Coordinate(series.getStartTime(index + 1), close);
			var l = new Label(get("EXIT_SELL"), font, def.getTextColor(), def.getRed());
			l.setLocation(coord);
			addFigure(l);
			// The message shows the close rounded to two decimals and the stop rounded to three.
			text = get("EXIT_SELL_PRICE_VSTOP", Util.round(close, 2), Util.round(stop, 3));
			ctx.signal(index, Signals.SELL, text, close);
		}

		if (buy) {
			var coord = new Coordinate(series.getStartTime(index + 1), close);
			var l = new Label(get("EXIT_BUY"), font, def.getTextColor(), def.getGreen());
			l.setLocation(coord);
			addFigure(l);
			text = get("EXIT_BUY_PRICE_VSTOP", Util.round(close, 2), Util.round(stop, 3));
			ctx.signal(index, Signals.BUY, text, close);
		}
  }
}
