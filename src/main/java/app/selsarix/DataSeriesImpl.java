/*
 * Holds a chart's price bars together with the per-bar values that studies compute and store, and
 * answers indicator queries over both. Bar fields are read either from the main bar list or from a
 * per-instrument list registered through setInstrumentData; numbered getters take a bar index, and
 * the parameterless ones use the last bar of the main list. Computed values go into a per-index
 * store (barList of BarValues), where keyIndexes maps each key to a slot number that every bar
 * shares. The moving averages cache their running results in that store so later calls can reuse
 * them. A write to the last bar, or to any bar when notifyUpdates is set, queues a PendingUpdate
 * that flushUpdates later hands to the listener. Indexes past the last bar are allowed for
 * projected values: lookAhead tracks how far they reach, and the chart's time axis supplies their
 * times.
 */
package app.selsarix;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.SwingPoint;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melsanex.platform.databean.Bar;
import plot.ValueKey;
import util.StandardDeviation;
import app.util.Destroyable;

public class DataSeriesImpl implements DataSeries, Destroyable {
   /**
    * Assigns bars and barSize before calling setBars, so setBars sees the same list and the same
    * size and resets no stored values; it only clears an index cache if one exists.
    */
   public DataSeriesImpl(List bars, BarSize barSize, BarData barData, BarType barType, Ticker instrument) {
      this.bars = bars;
      this.barData = barData;
      this.barType = barType;
      this.barSize = barSize;
      this.instrument = instrument;
      this.setBars(bars, barSize);
   }

   /**
    * The chart also becomes the value listener and replaces any listener set before; a later
    * setListener replaces it in turn. The chart supplies the time axis for projected times and the
    * graph for ValueKey lookups.
    */
   void setChart(StudyWrapper chart) {
      this.chart = chart;
      this.listener = chart;
   }

   public void setListener(ValueListener listener) {
      this.listener = listener;
   }

   /**
    * Drops references and empties the stored values, so size() becomes 0 and most reads return 0,
    * null or false afterwards; the instrument field and the pending update queue are left as they
    * are.
    */
   public void destroy() {
      this.bars = null;
      this.pathColorList = null;
      this.barSize = null;
      this.barData = null;
      this.barType = null;
      this.chart = null;
      this.listener = null;
      this.instrumentBars = null;
      this.barList.clear();
      this.keyIndexes.clear();
   }

   public int size() {
      // Counts the main list only; per-instrument lists can have a different length.
      return this.bars == null ? 0 : this.bars.size();
   }

   public BarSize getBarSize() {
      return this.barSize;
   }

   /**
    * A null instrument, the series' own instrument, or one with the same symbol and exchange
    * symbol checks the main bars; any other instrument checks the list stored for it by
    * setInstrumentData.
    */
   public boolean hasData(Instrument instrument) {
      if (this.isDefaultInstrument(instrument)) {
         return this.hasData();
      } else if (this.instrumentBars == null) {
         return false;
      } else {
         return !CollectionUtil.isEmpty((Collection)this.instrumentBars.get(instrument));
      }
   }

   public boolean hasData() {
      return !CollectionUtil.isEmpty(this.bars);
   }

   /**
    * Maps the stored value onto the four BarData constants; any value other than ASK, BID or
    * MIDPOINT is reported as PRICE.
    */
   public BarData getBarData() {
      switch(this.barData) {
      case ASK:
         return BarData.ASK;
      case BID:
         return BarData.BID;
      case MIDPOINT:
         return BarData.MIDPOINT;
      case PRICE:
      default:
         return BarData.PRICE;
      }
   }

   /**
    * Changes how every high, low, open and close getter reads bars, and so every average computed
    * after the call; averages already cached stay in storage.
    */
   public void setBarData(BarData barData) {
      this.barData = barData;
   }

   public Instrument getInstrument() {
      return this.instrument;
   }

   /**
    * isDefaultInstrument compares against this field, so changing it changes which lookups use the
    * main bars and which use per-instrument lists.
    */
   public void setInstrument(Ticker instrument) {
      this.instrument = instrument;
   }

   /**
    * False when either side is null; otherwise it compares symbols only, while isDefaultInstrument
    * also compares exchange symbols.
    */
   public boolean hasSameSymbol(MWInstrument mwInstrument) {
      return mwInstrument != null && this.instrument != null ? this.instrument.getSymbol().equals(mwInstrument.getSymbol()) : false;
   }

   /**
    * Shared lookup behind the per-bar getters. A negative or out-of-range index gives null, and so
    * does a non-default instrument with no registered list; callers turn that null into 0 or null.
    */
   private Bar getBar(int index, Instrument instrument) {
      if (index < 0) {
         return null;
      } else {
         Bar bar = null;
         if (this.isDefaultInstrument(instrument)) {
            List bars = this.bars;
            if (bars == null) {
               return null;
            } else if (index >= bars.size()) {
               return null;
            } else {
               bar = (Bar)bars.get(index);
               return bar;
            }
         } else if (this.instrumentBars == null) {
            return null;
         } else {
            List list = (List)this.instrumentBars.get(instrument);
            if (list == null) {
               return null;
            } else if (index >= list.size()) {
               return null;
            } else {
               bar = (Bar)list.get(index);
               return bar;
            }
         }
      }
   }

   /**
    * Each one-argument getter below uses the series' own instrument, and each two-argument getter
    * returns 0 when no bar exists at the index, so a 0 result cannot be told apart from a missing
    * bar.
    */
   public float getAskHigh(int index) {
      return this.getAskHigh(index, this.instrument);
   }

   public float getAskHigh(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getAskHigh();
   }

   public float getBidHigh(int index) {
      return this.getBidHigh(index, this.instrument);
   }

   public float getBidHigh(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getBidHigh();
   }

   public float getAskLow(int index) {
      return this.getAskLow(index, this.instrument);
   }

   public float getAskLow(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getAskLow();
   }

   public float getBidLow(int index) {
      return this.getBidLow(index, this.instrument);
   }

   public float getBidLow(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getBidLow();
   }

   public float getAskOpen(int index) {
      return this.getAskOpen(index, this.instrument);
   }

   public float getAskOpen(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getAskOpen();
   }

   public float getBidOpen(int index) {
      return this.getBidOpen(index, this.instrument);
   }

   public float getBidOpen(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getBidOpen();
   }

   public float getAskClose(int index) {
      return this.getAskClose(index, this.instrument);
   }

   public float getAskClose(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getAskClose();
   }

   public float getBidClose(int index) {
      return this.getBidClose(index, this.instrument);
   }

   public float getBidClose(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getBidClose();
   }

   public float getHigh(int index) {
      return this.getHigh(index, this.instrument);
   }

   /**
    * Unlike the ask and bid getters, high, low, open and close pass the current barData and
    * barType to the bar, so their results follow setBarData.
    */
   public float getHigh(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getHigh(this.barData, this.barType);
   }

   public float getLow(int index) {
      return this.getLow(index, this.instrument);
   }

   public float getLow(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getLow(this.barData, this.barType);
   }

   /**
    * Reads the main bars only, whatever the instrument, and returns the larger of the raw and the
    * alternate high; a raw 10.5 and an alternate 10.7 give 10.7.
    */
   public float getRealHigh(int index) {
      List bars = this.bars;
      if (bars == null) {
         return 0.0F;
      } else if (index >= 0 && index < bars.size()) {
         float f1 = ((Bar)bars.get(index)).getRawHigh();
         float f2 = ((Bar)bars.get(index)).getAltHigh();
         return f1 < f2 ? f2 : f1;
      } else {
         return 0.0F;
      }
   }

   /**
    * Takes the raw low unless it is 0 or above the alternate low, so a raw 0 counts as absent. Raw
    * 0 with alternate 9.8 gives 9.8; raw 9.7 with alternate 9.8 gives 9.7.
    */
   public float getRealLow(int index) {
      List bars = this.bars;
      if (bars == null) {
         return 0.0F;
      } else if (index >= 0 && index < bars.size()) {
         float f1 = ((Bar)bars.get(index)).getRawLow();
         float f2 = ((Bar)bars.get(index)).getAltLow();
         return f1 != 0.0F && !(f1 > f2) ? f1 : f2;
      } else {
         return 0.0F;
      }
   }

   public float getOpen(int index) {
      return this.getOpen(index, this.instrument);
   }

   public float getOpen(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getOpen(this.barData, this.barType);
   }

   public float getClose(int index) {
      return this.getClose(index, this.instrument);
   }

   public float getClose(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getClose(this.barData, this.barType);
   }

   public long getVolume(int index) {
      return this.getVolume(index, this.instrument);
   }

   public long getVolume(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0L : bar.getVolume();
   }

   public float getVolumeAsFloat(int index) {
      Bar bar = this.getBar(index, this.instrument);
      return bar == null ? 0.0F : bar.getVolumeAsFloat();
   }

   public float getVolumeAsFloat(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0.0F : bar.getVolumeAsFloat();
   }

   public long getOpenInterest(int index) {
      return this.getOpenInterest(index, this.instrument);
   }

   public long getOpenInterest(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? 0L : bar.getOpenInterest();
   }

   /**
    * Start of the last bar; with no bars the index is -1, and the overload returns 0 through its
    * empty check.
    */
   public long getStartTime() {
      return this.getStartTime(this.size() - 1);
   }

   /**
    * A negative index projects backward from the first bar by whole intervals: index -2 with
    * 15-minute bars gives the first start minus 1800000 ms. An index past the end asks the chart's
    * time axis and otherwise projects forward from the last bar's start.
    */
   public long getStartTime(int index) {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return 0L;
      } else if (index < 0) {
         return ((Bar)bars.get(0)).getStartTime() - (long)(0 - index) * this.barSize.getIntervalMinutes() * 60L * 1000L;
      } else {
         if (index >= bars.size()) {
            // Turns the index into an offset past the last bar, counted from 1: index size()
            // becomes 1.
            index = index - bars.size() + 1;
            TimeAxis ta = this.getTimeAxis();
            if (ta != null) {
               return ta.getStartTimeAt(index);
            }

            // With 5-minute bars, an original index of size()+1 gives offset 2, which adds 600000
            // ms to the last bar's start.
            return ((Bar)bars.get(bars.size() - 1)).getStartTime() + (long)index * this.barSize.getIntervalMinutes() * 60L * 1000L;
         }

         return ((Bar)bars.get(index)).getStartTime();
      }
   }

   /**
    * Returns null when no chart is attached or the chart has no graph; callers then fall back to
    * interval arithmetic.
    */
   private TimeAxis getTimeAxis() {
      if (this.chart == null) {
         return null;
      } else {
         Graph g = this.chart.getGraph();
         return g == null ? null : g.getTimeAxis();
      }
   }

   public long getEndTime() {
      return this.getEndTime(this.size() - 1);
   }

   public long getEndTime(int index) {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return 0L;
      } else if (index < 0) {
         // Here the projection takes one extra step. For example, index -1
         // with 5-minute bars gives first start minus 600000 ms.
         return ((Bar)bars.get(0)).getStartTime() - (long)(0 - index + 1) * this.barSize.getIntervalMinutes() * 60L * 1000L;
      } else {
         // Past the end this uses the same offset as getStartTime: the time axis end time when a
         // chart exists, otherwise the last bar's end plus offset intervals.
         if (index >= bars.size()) {
            index = index - bars.size() + 1;
            TimeAxis ta = this.getTimeAxis();
            if (ta != null) {
               return ta.getEndTimeAt(index);
            }

            return ((Bar)bars.get(bars.size() - 1)).getEndTime() + (long)index * this.barSize.getIntervalMinutes() * 60L * 1000L;
         }

         return ((Bar)bars.get(index)).getEndTime();
      }
   }

   public Float getTrueRange(int index) {
      return this.getTrueRange(index, this.instrument);
   }

   /**
    * True range is max(high - low, prevClose - low, high - prevClose), each rounded by the
    * instrument. At index 0, or where the instrument has no bar before, it is just high - low. The
    * previous bar is taken from the same instrument's bars.
    */
   public Float getTrueRange(int index, Instrument instrument) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else {
         // A null instrument falls back to the series' own instrument; the null check above is on
         // the main list even when another instrument is asked for.
         if (instrument == null) {
            instrument = this.instrument;
         }

         if (instrument == null) {
            return null;
         } else {
            Bar bar = this.getBar(index, instrument);
            if (bar == null) {
               return null;
            } else {
               // Worked case: high 10, low 9 and previous close 11 give candidates 1, 2 and -1, so
               // the true range is 2 before rounding.
               float tr = instrument.round(bar.getHigh(this.barData, this.barType) - bar.getLow(this.barData, this.barType));
               Bar prev = this.getBar(index - 1, instrument);
               if (prev != null) {
                  float next = instrument.round(prev.getClose(this.barData, this.barType) - bar.getLow(this.barData, this.barType));
                  if (next > tr) {
                     tr = next;
                  }

                  next = instrument.round(bar.getHigh(this.barData, this.barType) - prev.getClose(this.barData, this.barType));
                  if (next > tr) {
                     tr = next;
                  }

                  return tr;
               } else {
                  return tr;
               }
            }
         }
      }
   }

   public Float getTypicalPrice(int index) {
      return this.getTypicalPrice(index, this.instrument);
   }

   /**
    * Unrounded mean of high, low and close; 12, 9 and 10.5 give 31.5 / 3 = 10.5.
    */
   public Float getTypicalPrice(int index, Instrument instrument) {
      Bar bar = this.getBar(index, instrument);
      return bar == null ? null : (bar.getHigh(this.barData, this.barType) + bar.getLow(this.barData, this.barType) + bar.getClose(this.barData, this.barType)) / 3.0F;
   }

   public Float getRange() {
      return this.getRange(this.instrument);
   }

   public Float getRange(Instrument instrument) {
      List bars = this.bars;
      // Takes the last index from the main list, even when another instrument is passed.
      return CollectionUtil.isEmpty(bars) ? null : this.getRange(bars.size() - 1, instrument);
   }

   public Float getRange(int index) {
      return this.getRange(index, this.instrument);
   }

   /**
    * The high minus low is rounded by the instrument; a null instrument falls back to the series'
    * own before the bar lookup.
    */
   public Float getRange(int index, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Bar bar = this.getBar(index, instrument);
      return bar == null ? null : instrument.round(bar.getHigh(this.barData, this.barType) - bar.getLow(this.barData, this.barType));
   }

   public float mfm(int index) {
      return this.mfm(index, this.instrument);
   }

   /**
    * Computes ((c - l) - (h - c)) / (h - l), which runs from -1 at the low to +1 at the high. For
    * h 12, l 10 and c 11.5 it gives (1.5 - 0.5) / 2 = 0.5. A zero range returns 0 so there is no
    * division by zero.
    */
   public float mfm(int index, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Bar bar = this.getBar(index, instrument);
      if (bar == null) {
         return 0.0F;
      } else {
         float c = bar.getClose(this.barData, this.barType);
         float l = bar.getLow(this.barData, this.barType);
         float h = bar.getHigh(this.barData, this.barType);
         float d = h - l;
         return d == 0.0F ? 0.0F : (c - l - (h - c)) / d;
      }
   }

   /**
    * Gives the fractional change over period bars, not a percentage: 110 now and 100 period bars
    * back give 0.1. Null when either end has no value; a previous value of 0 gives Infinity or NaN
    * under double division.
    */
   public Double roc(int index, int period, Object input) {
      Double val = this.getDouble(index, input);
      Double prev = this.getDouble(index - period, input);
      return val != null && prev != null ? (val - prev) / prev : null;
   }

   public Double roc(int index, int period, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Double val = this.getDouble(index, input, instrument);
      Double prev = this.getDouble(index - period, input, instrument);
      return val != null && prev != null ? (val - prev) / prev : null;
   }

   /**
    * Returns null unless index is at least length. It then walks back from index across exactly
    * length positions and skips null or NaN values without widening the window, so fewer than
    * length values can reach the StandardDeviation accumulator.
    */
   public Double std(int index, int length, BarInput name, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index < length) {
         return null;
      } else {
         StandardDeviation drt = new StandardDeviation();
         int count = 0;

         // index moves down on every pass, whether or not the value was counted.
         for(int i = 0; i < length; ++i) {
            Double value = this.getDouble(index, name, instrument);
            if (value != null && !Double.isNaN(value)) {
               drt.add(value);
               --index;
               ++count;
            } else {
               --index;
            }
         }

         return count == 0 ? null : drt.getResult();
      }
   }

   /**
    * The window ends at size()-2, the bar before the last.
    */
   public Double atr(int length) {
      return this.atr(this.size() - 2, length, this.instrument);
   }

   /**
    * The int argument is passed on as the window length, and the window ends at size()-2.
    */
   public Double atr(int index, Instrument instrument) {
      return this.atr(this.size() - 2, index, instrument);
   }

   public Double atr(int index, int length) {
      return this.atr(index, length, this.instrument);
   }

   /**
    * Plain mean of the true ranges over the length positions that end at index; null and NaN
    * entries are skipped, and the divisor counts only the values used. Ranges 2, 3 and one missing
    * over length 3 give 2.5.
    */
   public Double atr(int index, int length, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index < length) {
         return null;
      } else {
         double sum = 0.0;
         int count = 0;

         for(int i = 0; i < length; ++i) {
            Float value = this.getTrueRange(index, instrument);
            if (value == null) {
               --index;
            } else {
               if (!Float.isNaN(value)) {
                  sum += (double)value;
                  ++count;
               }

               --index;
            }
         }

         return count == 0 ? null : sum / (double)count;
      }
   }

   public Float getPositiveDM(int index) {
      return this.getPositiveDM(index, this.instrument);
   }

   /**
    * The upward move counts only when it is positive and larger than the downward move; otherwise
    * the result is 0. High 12 against a previous 11 (up 1) and low 9 against a previous 9.5 (down
    * 0.5) give 1. Null when either bar is missing, as at index 0.
    */
   public Float getPositiveDM(int index, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Bar b = this.getBar(index, instrument);
      Bar prev = this.getBar(index - 1, instrument);
      if (b != null && prev != null) {
         float d = b.getHigh(this.barData, this.barType) - prev.getHigh(this.barData, this.barType);
         return d > prev.getLow(this.barData, this.barType) - b.getLow(this.barData, this.barType) && d > 0.0F ? d : 0.0F;
      } else {
         return null;
      }
   }

   public Float getNegativeDM(int index) {
      return this.getNegativeDM(index, this.instrument);
   }

   /**
    * Mirror of getPositiveDM: the downward move (previous low minus low) counts only when it is
    * positive and larger than the upward move. Equal moves give 0 on both sides.
    */
   public Float getNegativeDM(int index, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Bar b = this.getBar(index, instrument);
      Bar prev = this.getBar(index - 1, instrument);
      if (b != null && prev != null) {
         float u = b.getHigh(this.barData, this.barType) - prev.getHigh(this.barData, this.barType);
         float d = prev.getLow(this.barData, this.barType) - b.getLow(this.barData, this.barType);
         return d > u && d > 0.0F ? d : 0.0F;
      } else {
         return null;
      }
   }

   /**
    * Same walk as the BarInput overload, but it resolves input through getDouble(index, Object),
    * so it also works on stored study values.
    */
   public Double std(int index, int length, Object input) {
      if (index < length) {
         return null;
      } else {
         StandardDeviation drt = new StandardDeviation();
         int count = 0;

         for(int i = 0; i < length; ++i) {
            Double value = this.getDouble(index, input);
            if (value != null && !Double.isNaN(value)) {
               drt.add(value);
               --index;
               ++count;
            } else {
               --index;
            }
         }

         return count == 0 ? null : drt.getResult();
      }
   }

   /**
    * A null method falls back to SMA; a constant with no case here logs a warning and returns
    * null.
    */
   public Double ma(MAMethod method, int idx, int period, Object input) {
      if (method == null) {
         return this.sma(idx, period, input);
      } else {
         switch(method) {
         case SMA:
            return this.sma(idx, period, input);
         case TMA:
            return this.tma(idx, period, input);
         case TEMA:
            return this.tema(idx, period, input);
         case DEMA:
            return this.dema(idx, period, input);
         case EMA:
            return this.ema(idx, period, input);
         case MEMA:
            return this.mema(idx, period, input);
         case SMMA:
            return this.smma(idx, period, input);
         case KAMA:
            return this.kama(idx, period, input);
         case WMA:
            return this.wma(idx, period, input);
         case VWMA:
            return this.vwma(idx, period, input);
         default:
            CollectionUtil.log.warning("DataSeriesImpl::ma() unknown method: " + method);
            return null;
         }
      }
   }

   /**
    * Averages the non-null values among the length positions that end at index; missing values
    * shrink the divisor, so 4, null and 6 over length 3 give 5. Length 1 returns the single value
    * directly.
    */
   public Double sma(int index, int length, Object input) {
      if (index < length) {
         return null;
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         // count stays null until a value is found, so a window where every value is missing
         // returns null instead of 0.
         Integer count = null;
         double sum = 0.0;

         for(int i = 0; i < length; ++i) {
            Double val = this.getDouble(index, input);
            if (val == null) {
               --index;
            } else {
               if (count == null) {
                  count = 0;
               }

               sum += val;
               ++count;
               --index;
            }
         }

         return count != null && count != 0 ? sum / (double)count : null;
      }
   }

   /**
    * This BarInput form skips NaN as well as null and reads bars of the given instrument.
    */
   public Double sma(int index, int length, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index < length) {
         return null;
      } else if (length == 1) {
         return this.getDouble(index, input, instrument);
      } else {
         Integer count = null;
         double sum = 0.0;

         for(int i = 0; i < length; ++i) {
            Double val = this.getDouble(index, input, instrument);
            if (val != null && !Double.isNaN(val)) {
               if (count == null) {
                  count = 0;
               }

               sum += val;
               ++count;
               --index;
            } else {
               --index;
            }
         }

         return count == null ? null : sum / (double)count;
      }
   }

   /**
    * Uses linear weights: the newest counted value gets weight period and each further counted
    * value one less. Values 3, 2 and 1 (newest first) over period 3 give (9 + 4 + 1) / 6 ≈ 2.33. A
    * missing value takes no weight and uses up no weight step.
    */
   public Double wma(int index, int period, Object input) {
      if (index < period) {
         return null;
      } else {
         // Past the end, the window is cut by the overshoot and moved to the last bar: index
         // size()+1 with period 5 becomes period 3 at size()-1, and an overshoot of period or more
         // gives null.
         if (index >= this.size()) {
            period -= index - (this.size() - 1);
            if (period <= 0) {
               return null;
            }

            index = this.size() - 1;
         }

         if (period == 1) {
            return this.getDouble(index, input);
         } else {
            double sum = 0.0;
            int divisor = period;
            int count = 0;

            for(int i = 0; i < period; ++i) {
               Double val = this.getDouble(index, input);
               if (val != null && !Double.isNaN(val)) {
                  sum += (double)divisor * val;
                  count += divisor;
                  --divisor;
                  --index;
               } else {
                  --index;
               }
            }

            return count > 0 ? sum / (double)count : null;
         }
      }
   }

   /**
    * BarInput form of the method above, reading bars of the given instrument; the overshoot check
    * still uses the main list's size.
    */
   public Double wma(int index, int period, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index < period) {
         return null;
      } else {
         if (index >= this.size()) {
            period -= index - (this.size() - 1);
            if (period <= 0) {
               return null;
            }

            index = this.size() - 1;
         }

         if (period == 1) {
            return this.getDouble(index, input, instrument);
         } else {
            double sum = 0.0;
            int divisor = period;
            int count = 0;

            for(int i = 0; i < period; ++i) {
               Double val = this.getDouble(index, input, instrument);
               if (val != null && !Double.isNaN(val)) {
                  sum += (double)divisor * val;
                  count += divisor;
                  --divisor;
                  --index;
               } else {
                  --index;
               }
            }

            return count > 0 ? sum / (double)count : null;
         }
      }
   }

   /**
    * Caches results per index under "EMA:<input>:<length>". A cached value is reused only when the
    * bar is marked complete; otherwise the EMA is recomputed from the cached value at index-1, so
    * a bar that is still forming updates on every call.
    */
   public Double ema(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.ema(last, length - delta, input);
         } else {
            return null;
         }
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         String key = "EMA:" + input + ":" + length;
         Double cur = this.getDouble(index, key);
         if (cur != null && this.isComplete(index)) {
            return cur;
         } else {
            // Smoothing factor 2/(length+1); length 9 gives 0.2.
            double multiplier = 2.0 / (double)(length + 1);
            Double previous = this.getDouble(index - 1, key);
            // With no cached predecessor, it finds the first index where input has a value, seeds
            // from the SMA at start+length, and fills the cache forward to index-1, so the next
            // call needs only one step.
            if (previous == null) {
               int start = 0;

               int maxLen;
               // Stops at size() when input has no value anywhere.
               for(maxLen = this.size(); this.getDouble(start, input) == null && start < maxLen; ++start) {
               }

               if (start + length > index) {
                  return null;
               }

               previous = this.sma(start + length, length, input);
               // The seed is the EMA at the first bar with a full window, start+length.
               this.setDouble(start + length, key, previous);
               if (index == start + length) {
                  return previous;
               }

               // A missing or NaN input leaves the running EMA unchanged and stores nothing at
               // that index.
               for(int i = start + length + 1; i < index; ++i) {
                  Double val = this.getDouble(i, input);
                  if (val != null && !Double.isNaN(val)) {
                     if (previous == null) {
                        previous = val;
                     }

                     previous = multiplier * (val - previous) + previous;
                     this.setDouble(i, key, previous);
                  }
               }
            }

            Double val = this.getDouble(index, input);
            if (val == null) {
               return null;
            }

            Double ema;
            // A NaN input carries the previous EMA forward and stores it; a null input returns
            // null and stores nothing.
            if (Double.isNaN(val)) {
               ema = previous;
            } else {
               if (previous == null) {
                  return null;
               }

               // Example: previous 10, value 12 and factor 0.2 give 0.2 × 2 + 10 = 10.4.
               ema = multiplier * (val - previous) + previous;
            }

            this.setDouble(index, key, ema);
            return ema;
         }
      }
   }

   /**
    * This wrapper and the ones below pass the input unchanged for the default instrument and wrap
    * it with any other instrument in an InstrumentInput, so getDouble routes value lookups to that
    * instrument's bars.
    */
   public Double ema(int index, int length, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.ema(index, length, (Object)input) : this.ema(index, length, new InstrumentInput(input, instrument));
   }

   public Double dema(int index, int length, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.dema(index, length, (Object)input) : this.dema(index, length, new InstrumentInput(input, instrument));
   }

   public Double ma(MAMethod method, int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.ma(method, index, period, input) : this.ma(method, index, period, new InstrumentInput(input, instrument));
   }

   public Double tema(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.tema(index, period, input) : this.tema(index, period, new InstrumentInput(input, instrument));
   }

   public Double tma(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.tma(index, period, input) : this.tma(index, period, new InstrumentInput(input, instrument));
   }

   public Double mema(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.mema(index, period, input) : this.mema(index, period, new InstrumentInput(input, instrument));
   }

   public Double smma(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.smma(index, period, input) : this.smma(index, period, new InstrumentInput(input, instrument));
   }

   public Double vwma(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.vwma(index, period, input) : this.vwma(index, period, new InstrumentInput(input, instrument));
   }

   public Double kama(int index, int period, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.kama(index, period, input) : this.kama(index, period, new InstrumentInput(input, instrument));
   }

   public Double kama(int index, int length, double fMult, BarInput input, Instrument instrument) {
      return this.isDefaultInstrument(instrument) ? this.kama(index, length, fMult, input) : this.kama(index, length, fMult, new InstrumentInput(input, instrument));
   }

   /**
    * Computes the EMA of input and stores it per index under "<input>$EMA:<length>", then takes
    * the EMA of that stored series; the result is 2 × EMA − EMA(EMA). Null until index reaches 2 ×
    * length.
    */
   public Double dema(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.dema(last, length - delta, input);
         } else {
            return null;
         }
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         // Interned, so each call reuses one key string instance.
         String emaKey = (input + "$EMA:" + length).intern();
         Double ema = this.ema(index, length, input);
         // Stored before the index checks, so calls at early indexes still record first-level
         // EMAs. Only indexes that dema was called for hold one, and those are what the second EMA
         // reads.
         this.setDouble(index, emaKey, ema);
         if (index < 2 * length) {
            return null;
         } else if (ema == null) {
            return null;
         } else {
            Double emaEma = this.ema(index, length, (Object)emaKey);
            // Example: EMA 10.4 and EMA of EMA 10.1 give 20.8 − 10.1 = 10.7.
            return emaEma == null ? null : 2.0 * ema - emaEma;
         }
      }
   }

   /**
    * Stacks three EMAs, storing the first under "$EMA" and the second under "$$EMA", and returns
    * 3·e1 − 3·e2 + e3. Null until index reaches 3 × length.
    */
   public Double tema(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.tema(last, length - delta, input);
         } else {
            return null;
         }
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         String key = (input + "$EMA:" + length).intern();
         Double ema = this.ema(index, length, input);
         this.setDouble(index, key, ema);
         if (index < 2 * length) {
            return null;
         } else if (ema == null) {
            return null;
         } else {
            String key2 = (input + "$$EMA:" + length).intern();
            Double ema2 = this.ema(index, length, (Object)key);
            this.setDouble(index, key2, ema2);
            if (index < 3 * length) {
               return null;
            } else if (ema2 == null) {
               return null;
            } else {
               Double ema3 = this.ema(index, length, (Object)key2);
               // Example: e1 10, e2 9.8 and e3 9.7 give 30 − 29.4 + 9.7 = 10.3.
               return ema3 == null ? null : 3.0 * ema - 3.0 * ema2 + ema3;
            }
         }
      }
   }

   /**
    * Computes an SMA of stored SMAs: the first level is stored under "<input>$SMA:<length>" at
    * each index called, and the result is null until index reaches 2 × length.
    */
   public Double tma(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.tma(last, length - delta, input);
         } else {
            return null;
         }
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         String key = (input + "$SMA:" + length).intern();
         Double ma = this.sma(index, length, input);
         this.setDouble(index, key, ma);
         if (index < 2 * length) {
            return null;
         } else {
            return ma == null ? null : this.sma(index, length, (Object)key);
         }
      }
   }

   /**
    * Uses the same caching, completion rule, seeding and past-end handling as ema, under
    * "MEMA:<input>:<length>", but with a different smoothing factor and no separate length-1
    * shortcut.
    */
   public Double mema(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.mema(last, length - delta, input);
         } else {
            return null;
         }
      } else {
         String key = "MEMA:" + input + ":" + length;
         Double cur = this.getDouble(index, key);
         if (cur != null && this.isComplete(index)) {
            return cur;
         } else {
            // Smoothing factor 1/length; 0.1 for length 10, and 1 for length 1, which makes each
            // step equal to the new value.
            double multiplier = 1.0 / (double)length;
            Double previous = this.getDouble(index - 1, key);
            if (previous == null) {
               int start = 0;

               while(this.getDouble(start, input) == null && start < this.size()) {
                  ++start;
               }

               if (start + length > index) {
                  return null;
               }

               previous = this.sma(start + length, length, input);
               this.setDouble(start + length, key, previous);
               if (index == start + length) {
                  return previous;
               }

               for(int i = start + length + 1; i < index; ++i) {
                  Double val = this.getDouble(i, input);
                  if (val != null && !Double.isNaN(val)) {
                     previous = multiplier * (val - previous) + previous;
                     this.setDouble(i, key, previous);
                  }
               }
            }

            Double val = this.getDouble(index, input);
            if (val == null) {
               return null;
            }

            Double ema;
            if (Double.isNaN(val)) {
               ema = previous;
            } else {
               ema = multiplier * (val - previous) + previous;
            }

            this.setDouble(index, key, ema);
            return ema;
         }
      }
   }

   /**
    * Caches two series per index: the average under "SMMA:<input>:<length>" and the running sum
    * under the same key plus ":SUM". Each step swaps one average's worth of the sum for the new
    * value and divides by length.
    */
   public Double smma(int index, int length, Object input) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            return this.smma(last, length - delta, input);
         } else {
            return null;
         }
      } else if (length == 1) {
         return this.getDouble(index, input);
      } else {
         String key = "SMMA:" + input + ":" + length;
         String total = "SMMA:" + input + ":" + length + ":SUM";
         Double cur = this.getDouble(index, key);
         if (cur != null && this.isComplete(index)) {
            return cur;
         } else {
            Double previous = this.getDouble(index - 1, key);
            Double sum = this.getDouble(index - 1, total);
            // Reseeds when either cached series is missing at index-1, and then rebuilds both
            // series forward from the seed.
            if (previous == null || sum == null) {
               int start = 0;

               while(this.getDouble(start, input) == null && start < this.size()) {
                  ++start;
               }

               // Wilder's seed: the simple average of the first length values, bar 0 left out.
               int seed = Math.max(length, start + length - 1);
               if (seed > index) {
                  return null;
               }

               double initialSum = 0.0;
               int count = 0;
               int p = seed;

               Double val;
               for(int n = 0; n < length; ++n) {
                  val = this.getDouble(p, input);
                  if (val != null && !Double.isNaN(val)) {
                     initialSum += val;
                     ++count;
                     --p;
                  } else {
                     --p;
                  }
               }

               sum = initialSum;
               previous = initialSum / (double)count;
               this.setDouble(seed, key, previous);
               this.setDouble(seed, total, sum);
               if (index == seed) {
                  return previous;
               }

               for(int i = seed + 1; i < index; ++i) {
                  val = this.getDouble(i, input);
                  if (val != null && !Double.isNaN(val)) {
                     sum = sum - previous + val;
                     previous = sum / (double)length;
                     this.setDouble(i, key, previous);
                     this.setDouble(i, total, sum);
                  }
               }
            }

            Double val = this.getDouble(index, input);
            if (val == null) {
               return null;
            }

            Double smma;
            if (Double.isNaN(val)) {
               smma = previous;
            } else {
               // Example: sum 50 with length 5 (previous 10) and value 15 give sum 55 and average
               // 11.
               sum = sum - previous + val;
               smma = sum / (double)length;
            }

            this.setDouble(index, key, smma);
            this.setDouble(index, total, sum);
            return smma;
         }
      }
   }

   /**
    * Weights each counted value by the volume of its bar in the main list. Only indexes from
    * length through size()-1 are handled; others return null.
    */
   public Double vwma(int index, int length, Object input) {
      List points = this.bars;
      if (points == null) {
         return null;
      } else if (index >= length && index < points.size()) {
         if (index < 0) {
            return null;
         } else if (length == 1) {
            return this.getDouble(index, input);
         } else {
            double num = 0.0;
            double volSum = 0.0;

            for(int i = 0; i < length; ++i) {
               if (index < 0) {
                  return null;
               }

               Double val = this.getDouble(index, input);
               if (val != null && !Double.isNaN(val)) {
                  Bar dp = (Bar)points.get(index);
                  num += val * (double)dp.getVolume();
                  volSum += (double)dp.getVolume();
                  --index;
               } else {
                  --index;
               }
            }

            // Example: values 10 and 12 with volumes 100 and 300 give (1000 + 3600) / 400 = 11.5.
            // A zero total volume gives null.
            return volSum == 0.0 ? null : num / volSum;
         }
      } else {
         return null;
      }
   }

   /**
    * Places the value within the high–low range of the same input over the last length bars, on a
    * 0–100 scale; high 20, low 10 and value 15 give 50. A flat range returns null, so there is no
    * division by zero.
    */
   public Double stochasticK(int index, int length, Object input) {
      if (index + 1 < length) {
         return null;
      } else {
         Double high = this.highest(index, length, input);
         Double low = this.lowest(index, length, input);
         if (high != null && low != null && high.doubleValue() != low.doubleValue()) {
            Double value = this.getDouble(index, input);
            return value == null ? null : 100.0 * ((value - low) / (high - low));
         } else {
            return null;
         }
      }
   }

   /**
    * Takes the range from HIGH and LOW and the current value from the default instrument's close.
    */
   public Double stochasticK(int index, int length) {
      if (index + 1 < length) {
         return null;
      } else {
         Double high = this.highest(index, length, BarInput.HIGH);
         Double low = this.lowest(index, length, BarInput.LOW);
         return high != null && low != null && high.doubleValue() != low.doubleValue() ? 100.0 * ((this.getClose(index) - low) / (high - low)) : null;
      }
   }

   public Double stochasticK(int index, int length, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index + 1 < length) {
         return null;
      } else {
         Double high = this.highest(index, length, input, instrument);
         Double low = this.lowest(index, length, input, instrument);
         if (high != null && low != null && high.doubleValue() != low.doubleValue()) {
            Double value = this.getDouble(index, input, instrument);
            return value == null ? null : 100.0 * ((value - low) / (high - low));
         } else {
            return null;
         }
      }
   }

   public Double stochasticK(int index, int length, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (index + 1 < length) {
         return null;
      } else {
         Double high = this.highest(index, length, BarInput.HIGH, instrument);
         Double low = this.lowest(index, length, BarInput.LOW, instrument);
         return high != null && low != null && high.doubleValue() != low.doubleValue() ? 100.0 * ((this.getClose(index, instrument) - low) / (high - low)) : null;
      }
   }

   /**
    * The window start is clamped at 0, so early indexes use a shorter window. Null values are
    * skipped, and a window where every value is missing returns null.
    */
   public Double highest(int index, int length, Object input) {
      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double h = Double.NEGATIVE_INFINITY;
      int count = 0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input);
         // Unlike the BarInput overload, NaN is not filtered here; it fails every comparison, so
         // it is never chosen, but it still counts as found.
         if (value != null) {
            if (value > h) {
               h = value;
            }

            ++count;
         }
      }

      return count == 0 ? null : h;
   }

   public Double lowest(int index, int length, Object input) {
      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double l = Double.POSITIVE_INFINITY;
      int count = 0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input);
         if (value != null) {
            if (value < l) {
               l = value;
            }

            ++count;
         }
      }

      return count == 0 ? null : l;
   }

   /**
    * Scans the visible range, from the start index through the end index inclusive; null when
    * nothing in it has a value.
    */
   public Double highestVisible(Object input) {
      Double highest = null;

      for(int i = this.getStartIndex(); i <= this.getEndIndex(); ++i) {
         Double val = this.getDouble(i, input);
         if (val != null) {
            if (highest == null) {
               highest = val;
            } else if (val > highest) {
               highest = val;
            }
         }
      }

      return highest;
   }

   public Double lowestVisible(Object input) {
      Double lowest = null;

      for(int i = this.getStartIndex(); i <= this.getEndIndex(); ++i) {
         Double val = this.getDouble(i, input);
         if (val != null) {
            if (lowest == null) {
               lowest = val;
            } else if (val < lowest) {
               lowest = val;
            }
         }
      }

      return lowest;
   }

   /**
    * A missing value adds nothing, so a window where every value is missing sums to 0.0 instead of
    * null.
    */
   public Double sum(int index, int length, Object input) {
      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double s = 0.0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input);
         if (value != null) {
            s += value;
         }
      }

      return s;
   }

   public Double highest(int index, int length, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double h = Double.NEGATIVE_INFINITY;
      int count = 0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input, instrument);
         if (value != null && !Double.isNaN(value)) {
            if (value > h) {
               h = value;
            }

            ++count;
         }
      }

      return count == 0 ? null : h;
   }

   public Double lowest(int index, int length, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double l = Double.POSITIVE_INFINITY;
      int count = 0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input, instrument);
         if (value != null && !Double.isNaN(value)) {
            if (value < l) {
               l = value;
            }

            ++count;
         }
      }

      return count == 0 ? null : l;
   }

   public Double highestVisible(BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Double highest = null;

      for(int i = this.getStartIndex(); i <= this.getEndIndex(); ++i) {
         Double val = this.getDouble(i, input, instrument);
         if (val != null && !Double.isNaN(val)) {
            if (highest == null) {
               highest = val;
            } else if (val > highest) {
               highest = val;
            }
         }
      }

      return highest;
   }

   public Double lowestVisible(BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      Double lowest = null;

      for(int i = this.getStartIndex(); i <= this.getEndIndex(); ++i) {
         Double val = this.getDouble(i, input, instrument);
         if (val != null && !Double.isNaN(val)) {
            if (lowest == null) {
               lowest = val;
            } else if (val < lowest) {
               lowest = val;
            }
         }
      }

      return lowest;
   }

   public Double sum(int index, int length, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      int start = index - length + 1;
      if (start < 0) {
         start = 0;
      }

      double s = 0.0;

      for(int p = start; p <= index; ++p) {
         Double value = this.getDouble(p, input, instrument);
         if (value != null && !Double.isNaN(value)) {
            s += value;
         }
      }

      return s;
   }

   /**
    * Tests each index whose lookback count of bars on both sides fits in the list, and keeps the
    * results in index order.
    */
   public List calcSwingPoints(boolean high, int lookback) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else {
         List swingPoints = new ArrayList();

         for(int i = lookback - 1; i < bars.size() - lookback; ++i) {
            SwingPoint sp = this.getSwingPoint(i, high, lookback);
            if (sp != null) {
               swingPoints.add(sp);
               // After a hit, this plus the loop's ++i moves lookback bars ahead, so swing points
               // found here are at least lookback bars apart.
               i += lookback - 1;
            }
         }

         return swingPoints;
      }
   }

   /**
    * Collects highs in one pass and lows in a second, then sorts the combined list with
    * CollectionUtil.sort under SwingPoint's own ordering.
    */
   public List calcSwingPoints(int length) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else {
         List swingPoints = new ArrayList();

         for(int i = length - 1; i < bars.size() - length; ++i) {
            SwingPoint sp = this.getSwingPoint(i, true, length);
            if (sp != null) {
               swingPoints.add(sp);
               i += length - 1;
            }
         }

         for(int i = length - 1; i < bars.size() - length; ++i) {
            SwingPoint sp = this.getSwingPoint(i, false, length);
            if (sp != null) {
               swingPoints.add(sp);
               i += length - 1;
            }
         }

         // Sorting is needed because the two passes add highs and lows separately.
         CollectionUtil.sort(swingPoints);
         return swingPoints;
      }
   }

   /**
    * Counts the bars before idx (lead) and after it (trail) until one goes beyond the price: a
    * higher high, or a lower low for swing lows. Equal prices do not stop the count. A point
    * qualifies only when both counts reach length.
    */
   private SwingPoint getSwingPoint(int idx, boolean high, int length) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else {
         float price;
         int i;
         int lead;
         int trail;
         if (high) {
            price = this.getHigh(idx);
            lead = 0;
            i = idx - 1;

            while(i >= 0) {
               if (this.getHigh(i) > price) {
                  break;
               }

               ++lead;
               --i;
            }

            // Example with length 2 and highs 5, 6, 8, 7, 6: idx 2 (price 8) has lead 2 and trail
            // 2, so it is a swing high.
            if (lead < length) {
               return null;
            } else {
               trail = 0;
               i = idx + 1;

               while(i < bars.size()) {
                  if (this.getHigh(i) > price) {
                     break;
                  }

                  ++trail;
                  ++i;
               }

               if (trail < length) {
                  return null;
               } else {
                  return new SwingPoint(high, idx, this.getStartTime(idx), price, lead, trail);
               }
            }
         } else {
            price = this.getLow(idx);
            lead = 0;
            i = idx - 1;

            while(i >= 0) {
               if (this.getLow(i) < price) {
                  break;
               }

               ++lead;
               --i;
            }

            if (lead < length) {
               return null;
            } else {
               trail = 0;
               i = idx + 1;

               while(i < bars.size()) {
                  if (this.getLow(i) < price) {
                     break;
                  }

                  ++trail;
                  ++i;
               }

               if (trail < length) {
                  return null;
               } else {
                  return new SwingPoint(high, idx, this.getStartTime(idx), price, lead, trail);
               }
            }
         }
      }
   }

   /**
    * prev holds the value at index and i the value length bars earlier. The factor passed on is
    * the efficiency ratio (net change divided by the sum of bar-to-bar changes) mapped into a
    * smoothing constant and squared.
    */
   public Double kama(int index, int length, Object key) {
      Double prev = this.getDouble(index, key);
      Double i = this.getDouble(index - length, key);
      if (prev != null && i != null) {
         // Length 1 returns the raw value.
         if (length == 1) {
            return this.getDouble(index, key);
         } else {
            // Example: a net move of 4 over a path of 8 gives ratio 0.5, constant ≈ 0.366 and
            // factor ≈ 0.134.
            double dir = Math.abs(prev - i);
            double vol = 0.0;

            for(int loop = index - length; loop < index; ++loop) {
               Double iLoop2 = this.getDouble(loop, key);
               Double curLoop = this.getDouble(loop + 1, key);
               if (iLoop2 != null && curLoop != null) {
                  vol += Math.abs(iLoop2 - curLoop);
               }
            }

            double er = dir / vol;
            // efficiency ratio scaled between the slow (2/31) and fast (2/3) smoothing constants
            double fastest = 0.6666666666666666;
            double slowest = 0.06451612903225806;
            double sc = er * (fastest - slowest) + slowest;
            double fMult = sc * sc;
            // The computed factor is used for this step only; the cache key includes input and
            // length, but not the factor.
            return this.kama(index, length, fMult, key);
         }
      } else {
         return null;
      }
   }

   /**
    * Caches per index under "KAMA:key:len"; a bar without a predecessor takes the SMA as its seed.
    * A cached value is returned only for complete bars.
    */
   public Double kama(int index, int length, double fastestMult, Object key) {
      List bars = this.bars;
      if (bars == null) {
         return null;
      } else if (index < length) {
         return null;
      } else if (index >= bars.size()) {
         int last = bars.size() - 1;
         int delta = index - last;
         if (delta < length) {
            // Past the end, it recurses at the last bar with the length cut by the overshoot, as
            // ema does.
            return this.kama(last, length - delta, fastestMult, key);
         } else {
            return null;
         }
      } else {
         String method = "KAMA:" + key + ":" + length;
         Double ma = this.getDouble(index, method);
         if (ma != null && this.isComplete(index)) {
            return ma;
         } else {
            Double previous = this.getDouble(index - 1, method);
            if (previous == null) {
               // Seeds at the index asked for whenever index-1 has no cached value, storing the
               // SMA there and returning it without applying the factor.
               previous = this.sma(index, length, key);
               if (previous == null) {
                  CollectionUtil.log.warning("DataSeriesImpl::kama() KAMA prevMA is null! index: " + index + " period: " + length + " input: " + key);
                  return null;
               }

               // The seed is the KAMA at the first bar with a full window.
               this.setDouble(index, method, previous);
               return previous;
            }

            Double val = this.getDouble(index, key);
            if (val == null) {
               return null;
            }

            Double sm;
            if (Double.isNaN(val)) {
               sm = previous;
            } else {
               // Example: previous 100, value 104 and factor 0.134 give 100 + 0.536 ≈ 100.54.
               sm = previous + fastestMult * (val - previous);
            }

            this.setDouble(index, method, sm);
            return sm;
         }
      }
   }

   public int getStartIndex() {
      return this.startIndex;
   }

   public int getEndIndex() {
      return this.endIndex;
   }

   /** The first bar the study is computed from (the scanner's name for setStartIndex). */
   public void startIndex(int index) { setStartIndex(index); }

   /**
    * Recomputes the visible start time only when the index changes or the time is still 0, so
    * repeated calls cost nothing; updateVisibleTimes recomputes both times without that check.
    */
   public void setStartIndex(int index) {
      if (this.startIndex != index || this.visibleStartTime == 0L) {
         this.startIndex = index;
         this.visibleStartTime = this.getStartTime(this.startIndex);
      }
   }

   public void setEndIndex(int index) {
      if (this.endIndex != index || this.visibleEndTime == 0L) {
         this.endIndex = index;
         this.visibleEndTime = this.getEndTime(this.endIndex);
      }
   }

   /**
    * Needed when bars change but the indexes do not, since the setters skip unchanged indexes.
    */
   public void updateVisibleTimes() {
      this.visibleStartTime = this.getStartTime(this.startIndex);
      this.visibleEndTime = this.getEndTime(this.endIndex);
   }

   public long getVisibleStartTime() {
      return this.visibleStartTime;
   }

   public long getVisibleEndTime() {
      return this.visibleEndTime;
   }

   /**
    * True when the visible end reaches the last bar or lies beyond it.
    */
   public boolean isLatestData() {
      return this.endIndex >= this.bars.size() - 1;
   }

   protected BarType getBarType() {
      return this.barType;
   }

   public void setComplete(int index) {
      this.setComplete(index, true);
   }

   /**
    * The last bar cannot be marked complete or incomplete while isLastBarComplete is false, so the
    * cached averages keep recomputing it. Completion is what lets ema, mema, smma and kama return
    * their cached values.
    */
   public void setComplete(int index, boolean complete) {
      if (index == this.size() - 1 && !this.isLastBarComplete()) {
         return;
      }

      synchronized(this.barList) {
         BarValues bar = this.getOrCreateBar(index);
         if (bar != null) {
            bar.complete = complete;
         }

      }
   }

   /**
    * False for an index that has no stored values yet.
    */
   public boolean isComplete(int index) {
      synchronized(this.barList) {
         BarValues bar = this.getBarIfExists(index);
         return bar == null ? false : bar.complete;
      }
   }

   public void setComplete(int index, Object key) {
      this.setComplete(index, key, true);
   }

   /**
    * Per-key completion shares each bar's flags array with setFlag; the ":C" suffix keeps
    * completion slots apart from the ":S" flag slots.
    */
   public boolean isComplete(int index, Object key) {
      synchronized(this.barList) {
         BarValues bar = this.getBarIfExists(index);
         if (bar == null) {
            return false;
         } else if (bar.flags == null) {
            return false;
         } else {
            Integer idx = (Integer)this.keyIndexes.get(key + ":C");
            return idx != null && idx < bar.flags.length ? bar.flags[idx] : false;
         }
      }
   }

   /**
    * Slots are numbered in order of first use. Each bar's flags array grows only when it is
    * written, with old flags copied and new ones set to false; a negative index is ignored.
    */
   public void setComplete(int index, Object key, boolean complete) {
      if (index < 0) {
      } else {
         synchronized(this.barList) {
            Integer idx = (Integer)this.keyIndexes.get(key + ":C");
            if (idx == null) {
               idx = this.flagKeyCount;
               this.keyIndexes.put(key + ":C", idx);
               ++this.flagKeyCount;
            }

            BarValues bar = this.getOrCreateBar(index);
            // Other bars keep shorter arrays, which readers handle by checking the slot against
            // the array length.
            if (bar.flags == null || bar.flags.length < this.flagKeyCount) {
               boolean[] flags = new boolean[this.flagKeyCount];

               for(int i = 0; i < this.flagKeyCount; ++i) {
                  if (bar.flags != null && i < bar.flags.length) {
                     flags[i] = bar.flags[i];
                  } else {
                     flags[i] = false;
                  }
               }

               bar.flags = flags;
            }

            bar.flags[idx] = complete;
         }
      }
   }

   /**
    * Reads the ":S" slot written by setFlag; an unknown key or a bar with no flags gives false.
    */
   public boolean getFlag(int index, Object key) {
      synchronized(this.barList) {
         BarValues bar = this.getBarIfExists(index);
         if (bar == null) {
            return false;
         } else if (bar.flags == null) {
            return false;
         } else {
            Integer idx = (Integer)this.keyIndexes.get(key + ":S");
            return idx != null && idx < bar.flags.length ? bar.flags[idx] : false;
         }
      }
   }

   public void setFlag(int index, Object key, boolean value) {
      if (index < 0) {
      } else {
         synchronized(this.barList) {
            Integer idx = (Integer)this.keyIndexes.get(key + ":S");
            if (idx == null) {
               idx = this.flagKeyCount;
               this.keyIndexes.put(key + ":S", idx);
               ++this.flagKeyCount;
            }

            BarValues bar = this.getOrCreateBar(index);
            if (bar.flags == null || bar.flags.length < this.flagKeyCount) {
               boolean[] flags = new boolean[this.flagKeyCount];

               for(int i = 0; i < this.flagKeyCount; ++i) {
                  if (bar.flags != null && i < bar.flags.length) {
                     flags[i] = bar.flags[i];
                  } else {
                     flags[i] = false;
                  }
               }

               bar.flags = flags;
            }

            bar.flags[idx] = value;
         }
      }
   }

   /**
    * For fixed-size bars, a bar flagged complete must also have ended by the instrument's current
    * time; other bar sizes rely on the flag alone.
    */
   public boolean isLastBarComplete() {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return false;
      } else {
         Bar b = (Bar)bars.get(bars.size() - 1);
         if (!b.isComplete()) {
            return false;
         } else {
            return this.getBarSize().isFixedSize() ? b.getEndTime() <= this.instrument.getCurrentTime() : true;
         }
      }
   }

   /**
    * Every bar before the last counts as complete.
    */
   public boolean isBarComplete(int index) {
      if (index < this.size() - 1) {
         return true;
      } else {
         return this.isLastBarComplete();
      }
   }

   /**
    * These index-free setters write to the last bar of the main list.
    */
   public void setDouble(Object key, Double d) {
      this.setDouble(this.bars.size() - 1, key, d);
   }

   public void setInt(Object key, int i) {
      this.setInt(this.bars.size() - 1, key, i);
   }

   public void setBoolean(Object key, Boolean b) {
      this.setBoolean(this.bars.size() - 1, key, b);
   }

   public void setValue(Object key, Object val) {
      this.setValue(this.bars.size() - 1, key, val);
   }

   public void setPriceBarColor(Color curr) {
      this.setPriceBarColor(this.bars.size() - 1, curr);
   }

   public void setBarColor(Object key, Color curr) {
      this.setBarColor(this.bars.size() - 1, key, curr);
   }

   /**
    * Stores doubles in per-bar arrays, one slot per key, with NaN marking an empty slot, so
    * storing null or NaN reads back as null. After the store, a changed value may queue an update,
    * and writing past the last bar raises lookAhead.
    */
   public void setDouble(int index, Object key, Double d) {
      if (index < 0) {
      } else {
         List bars = this.bars;
         if (bars == null) {
         } else {
            Double old = null;
            synchronized(this.barList) {
               // Slot numbers in keyIndexes are shared by all bars. Double slots use the raw key;
               // object and flag slots are stored with suffixes and counted separately.
               Integer idx = (Integer)this.keyIndexes.get(key);
               if (idx == null) {
                  idx = this.doubleKeyCount;
                  this.keyIndexes.put(key, idx);
                  ++this.doubleKeyCount;
               }

               BarValues bar = this.getOrCreateBar(index);
               // Grows the array to the current slot count, filling new slots with NaN.
               if (bar.doubles == null || bar.doubles.length < this.doubleKeyCount) {
                  double[] doubles = new double[this.doubleKeyCount];

                  for(int i = 0; i < this.doubleKeyCount; ++i) {
                     if (bar.doubles != null && i < bar.doubles.length) {
                        doubles[i] = bar.doubles[i];
                     } else {
                        doubles[i] = Double.NaN;
                     }
                  }

                  bar.doubles = doubles;
               }

               old = bar.doubles[idx];
               if (Double.isNaN(old)) {
                  old = null;
               }

               bar.doubles[idx] = d == null ? Double.NaN : d;
            }

            // Queues an update only when a listener exists and the value actually changed;
            // flushUpdates delivers the queue later.
            if ((this.notifyUpdates || index == bars.size() - 1) && this.listener != null && !CollectionUtil.equal(d, old)) {
               synchronized(this.pendingUpdates) {
                  this.pendingUpdates.add(new PendingUpdate(key, d, old));
               }
            }

            // Example: with 100 bars, writing at index 102 gives delta 3, so lookAhead becomes at
            // least 3.
            int delta = index - (bars.size() - 1);
            if (delta > 0 && delta > this.lookAhead) {
               this.lookAhead = delta;
            }

         }
      }
   }

   public double getDouble(int index, Object input, double defVal) {
      Double val = this.getDouble(index, input);
      if (val == null) {
         return defVal;
      } else {
         return val;
      }
   }

   /**
    * A key that has a double slot is read from storage (NaN as null) and never falls through.
    * Otherwise InstrumentInput and BarInput read bars, ValueKey asks the chart's graph, and any
    * other key goes through getValue.
    */
   public Double getDouble(int index, Object input) {
      if (index < 0) {
         return null;
      } else {
         synchronized(this.barList) {
            Integer idx = (Integer)this.keyIndexes.get(input);
            if (idx != null) {
               BarValues bar = this.getBarIfExists(index);
               if (bar != null && bar.doubles != null && idx < bar.doubles.length) {
                  return Double.isNaN(bar.doubles[idx]) ? null : bar.doubles[idx];
               }

               // A known key with no value at this index gives null without trying the bars.
               return null;
            }
         }

         if (input instanceof InstrumentInput) {
            InstrumentInput pair = (InstrumentInput)input;
            return this.getDouble(index, pair.getKey(), pair.getInstrument());
         } else if (input instanceof BarInput) {
            return this.getDouble(index, (BarInput)input, this.instrument);
         } else if (input instanceof ValueKey) {
            if (this.chart == null) {
               return null;
            } else {
               ValueKey key = (ValueKey)input;
               Object val = this.chart.getGraph().getValueAt(key.getKey(), index);
               if (val == null) {
                  return null;
               } else {
                  return CollectionUtil.toDouble(val);
               }
            }
         } else {
            Object val = this.getValue(index, input);
            if (val == null) {
               return null;
            } else {
               return CollectionUtil.toDouble(val);
            }
         }
      }
   }

   /**
    * TR is computed rather than read from the bar and is rounded by the instrument; other inputs
    * come from the given instrument's bar.
    */
   public Double getDouble(int index, BarInput input, Instrument instrument) {
      if (instrument == null) {
         instrument = this.instrument;
      }

      if (input == BarInput.TR) {
         Float f = this.getTrueRange(index, instrument);
         return f == null ? null : instrument.round((double)f);
      } else {
         Bar bar = this.getBar(index, instrument);
         if (bar == null) {
            return null;
         } else {
            return bar.getDoubleValue(instrument, input, this.barData, this.barType);
         }
      }
   }

   /**
    * Converts the time through findIndex; a negative index gives null.
    */
   public Double getDouble(long time, Object input) {
      int i = this.findIndex(time);
      if (i < 0) {
         return null;
      } else {
         return this.getDouble(i, input);
      }
   }

   public Double getDouble(long time, BarInput input, Instrument instrument) {
      int i = this.findIndex(time);
      if (i < 0) {
         return null;
      } else {
         return this.getDouble(i, input, instrument);
      }
   }

   /**
    * Finds the latest value by searching back from the furthest look-ahead index over at most 100
    * indexes, stopping before index 0. With 50 bars and lookAhead 2 it starts at 51.
    */
   public Double getDouble(Object input) {
      int idx = this.bars.size() + this.lookAhead - 1;
      int loops = 0;

      while(idx > 0) {
         Double val = this.getDouble(idx, input);
         if (val != null) {
            return val;
         }

         --idx;
         if (++loops >= 100) {
            break;
         }
      }

      return null;
   }

   public Double getDouble(BarInput input, Instrument instrument) {
      return CollectionUtil.isEmpty(this.bars) ? null : this.getDouble(this.bars.size() - 1, input, instrument);
   }

   /**
    * Stored as doubles, so floats and doubles share the same slots.
    */
   public void setFloat(int index, Object key, Float value) {
      if (value == null) {
         this.setDouble(index, key, (Double)null);
      } else {
         this.setDouble(index, key, CollectionUtil.toDouble(value));
      }

   }

   public void setFloat(Object key, Float value) {
      List bars = this.bars;
      if (!CollectionUtil.isEmpty(bars)) {
         if (value == null) {
            this.setDouble(bars.size() - 1, key, (Double)null);
         } else {
            this.setDouble(bars.size() - 1, key, CollectionUtil.toDouble(value));
         }

      }
   }

   /**
    * Follows the same resolution order as getDouble(index, Object) and narrows stored doubles to
    * float.
    */
   public Float getFloat(int index, Object input) {
      if (index < 0) {
         return null;
      } else {
         synchronized(this.barList) {
            Integer idx = (Integer)this.keyIndexes.get(input);
            if (idx != null) {
               BarValues bar = this.getBarIfExists(index);
               if (bar != null && bar.doubles != null && idx < bar.doubles.length) {
                  return Double.isNaN(bar.doubles[idx]) ? null : (float)bar.doubles[idx];
               }

               return null;
            }
         }

         if (input instanceof InstrumentInput) {
            InstrumentInput pair = (InstrumentInput)input;
            return this.getFloat(index, pair.getKey(), pair.getInstrument());
         } else if (input instanceof BarInput) {
            return this.getFloat(index, (BarInput)input, this.instrument);
         } else if (input instanceof ValueKey) {
            if (this.chart == null) {
               return null;
            } else {
               ValueKey key = (ValueKey)input;
               return CollectionUtil.toFloat(this.chart.getGraph().getValueAt(key.getKey(), index));
            }
         } else {
            Object val = this.getValue(index, input);
            if (val == null) {
               return null;
            } else {
               return CollectionUtil.toFloat(val);
            }
         }
      }
   }

   public float getFloat(int index, Object input, float defVal) {
      Float val = this.getFloat(index, input);
      if (val == null) {
         return defVal;
      } else {
         return val;
      }
   }

   public Float getFloat(long time, Object input) {
      int i = this.findIndex(time);
      if (i < 0) {
         return null;
      } else {
         return this.getFloat(i, input);
      }
   }

   /**
    * Same back search as getDouble(Object), with an extra guard for an empty list.
    */
   public Float getFloat(Object input) {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return null;
      } else {
         int idx = bars.size() + this.lookAhead - 1;
         int loops = 0;

         while(idx > 0) {
            Float val = this.getFloat(idx, input);
            if (val != null) {
               return val;
            }

            --idx;
            if (++loops >= 100) {
               break;
            }
         }

         return null;
      }
   }

   public Float getFloat(int index, BarInput input, Instrument instrument) {
      if (input == BarInput.TR) {
         return this.getTrueRange(index, instrument);
      } else {
         Bar bar = this.getBar(index, instrument);
         if (bar == null) {
            return null;
         } else {
            float f = bar.getFloatValue(input, this.barData, this.barType);
            // A 0 from the bar is returned as null here, while getDouble and getValue return the
            // 0.
            return f == 0.0F ? null : f;
         }
      }
   }

   public Float getFloat(long time, BarInput input, Instrument instrument) {
      int i = this.findIndex(time);
      if (i < 0) {
         return null;
      } else {
         return this.getFloat(i, input, instrument);
      }
   }

   public Float getFloat(BarInput input, Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getFloat(bars.size() - 1, input, instrument);
   }

   /**
    * Maps a time to a bar index and caches each answer per time; setBars clears the cache. A time
    * after the last bar's end walks projected start times for up to 1000 steps, and if none starts
    * after the time the result stays size().
    */
   public int findIndex(long time) {
      // Locks the series object itself rather than barList.
      synchronized(this) {
         Map indexCache = this.indexCache;
         if (indexCache != null) {
            Integer idx = (Integer)indexCache.get(time);
            if (idx != null) {
               return idx;
            }
         }

         int up;
         if (time > this.getEndTime()) {
            up = this.size();

            int i;
            // Projected start times come from getStartTime, which uses the chart's time axis when
            // one is available.
            for(i = this.size(); i < this.size() + 1000; ++i) {
               if (this.getStartTime(i) > time) {
                  up = i - 1;
                  break;
               }
            }
         } else {
            // A negative result from the search is returned as it is and not cached.
            up = BarSizeUtil.findBarIndex(this.bars, time);
         }

         if (up < 0) {
            return up;
         } else {
            if (indexCache == null) {
               indexCache = new HashMap();
            }

            indexCache.put(time, up);
            this.indexCache = indexCache;
            return up;
         }
      }
   }

   /**
    * Ints are stored as doubles by setInt, so this reads through getDouble and converts the
    * result.
    */
   public int getInt(int index, Object input) {
      if (index < 0) {
         return 0;
      } else {
         Double val = this.getDouble(index, input);
         return CollectionUtil.toInt(val);
      }
   }

   public void setInt(int index, Object key, int i) {
      if (index < 0) {
      } else {
         this.setDouble(index, key, Double.valueOf(i));
      }
   }

   /**
    * Booleans go into object slots, not double slots; getBoolean returns null for a stored value
    * that is not a Boolean.
    */
   public void setBoolean(int index, Object key, Boolean b) {
      if (index < 0) {
      } else {
         this.setValue(index, key, b);
      }
   }

   public boolean getBoolean(int index, Object input, boolean b) {
      Boolean val = this.getBoolean(index, input);
      if (val == null) {
         return b;
      } else {
         return val;
      }
   }

   public Boolean getBoolean(int index, Object input) {
      if (index < 0) {
         return null;
      } else {
         Object val = this.getValue(index, input);
         if (val == null) {
            return null;
         } else {
            return !(val instanceof Boolean) ? null : (Boolean)val;
         }
      }
   }

   /**
    * Object slots are keyed as key + ":V" and grown with nulls as needed. Change notification and
    * lookAhead follow the same rules as setDouble.
    */
   public void setValue(int index, Object key, Object val) {
      if (index < 0) {
      } else {
         Object old = null;
         List bars = this.bars;
         if (bars == null) {
         } else {
            synchronized(this.barList) {
               Integer idx = (Integer)this.keyIndexes.get(key + ":V");
               if (idx == null) {
                  idx = this.valueKeyCount;
                  this.keyIndexes.put(key + ":V", idx);
                  ++this.valueKeyCount;
               }

               BarValues bar = this.getOrCreateBar(index);
               if (bar.values == null || bar.values.length < this.valueKeyCount) {
                  Object[] values = new Object[this.valueKeyCount];

                  for(int i = 0; i < this.valueKeyCount; ++i) {
                     if (bar.values != null && i < bar.values.length) {
                        values[i] = bar.values[i];
                     }
                  }

                  bar.values = values;
               }

               old = bar.values[idx];
               bar.values[idx] = val;
            }

            if ((this.notifyUpdates || index == bars.size() - 1) && this.listener != null && !CollectionUtil.equal(val, old)) {
               synchronized(this.pendingUpdates) {
                  this.pendingUpdates.add(new PendingUpdate(key, val, old));
               }
            }

            int delta = index - (bars.size() - 1);
            if (delta > 0 && delta > this.lookAhead) {
               this.lookAhead = delta;
            }

         }
      }
   }

   /**
    * InstrumentInput and BarInput read bars. For other keys a ":V" slot wins, then ValueKey asks
    * the chart, and last a double slot under the raw key is returned as a Double, so values
    * written by setDouble are visible here too.
    */
   public Object getValue(int index, Object key) {
      if (index >= 0 && key != null) {
         if (key instanceof InstrumentInput) {
            InstrumentInput input = (InstrumentInput)key;
            return this.getValue(index, input.getKey(), input.getInstrument());
         } else if (key instanceof BarInput) {
            return this.getValue(index, (BarInput)key, this.instrument);
         } else {
            synchronized(this.barList) {
               Integer idx = (Integer)this.keyIndexes.get(key + ":V");
               if (idx != null) {
                  BarValues bar = this.getBarIfExists(index);
                  if (bar == null) {
                     return null;
                  } else {
                     return bar.values == null ? null : (bar.values.length <= idx ? null : bar.values[idx]);
                  }
               }
            }

            // Reached only when no ":V" slot exists for the key.
            if (key instanceof ValueKey) {
               if (this.chart == null) {
                  return null;
               } else {
                  ValueKey dspKey = (ValueKey)key;
                  return this.chart.getGraph().getValueAt(dspKey.getKey(), index);
               }
            } else {
               synchronized(this.barList) {
                  Integer idx = (Integer)this.keyIndexes.get(key);
                  if (idx != null) {
                     BarValues bar = this.getBarIfExists(index);
                     if (bar == null) {
                        return null;
                     } else if (bar.doubles == null) {
                        return null;
                     } else {
                        return bar.doubles.length <= idx ? null : (Double.isNaN(bar.doubles[idx]) ? null : bar.doubles[idx]);
                     }
                  } else {
                     return null;
                  }
               }
            }
         }
      } else {
         return null;
      }
   }

   public Object getValue(Object input) {
      return this.getValue(this.size() - 1, input);
   }

   public Object getValue(BarInput input, Instrument instrument) {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return null;
      } else {
         return this.getValue(bars.size() - 1, input, instrument);
      }
   }

   /**
    * Returns the bar's float boxed, including 0; unlike getFloat, it does not turn 0 into null.
    */
   public Object getValue(int index, BarInput input, Instrument instrument) {
      if (input == BarInput.TR) {
         return this.getTrueRange(index, instrument);
      } else {
         Bar bar = this.getBar(index, instrument);
         return bar == null ? null : bar.getFloatValue(input, this.barData, this.barType);
      }
   }

   /**
    * Stores colors under raw keys in the same values arrays as setValue, sharing valueKeyCount, so
    * both kinds of slot stay within one numbering.
    */
   private void storeValue(int index, Object key, Object val) {
      if (index < 0) {
      } else {
         synchronized(this.barList) {
            Integer idx = (Integer)this.keyIndexes.get(key);
            if (idx == null) {
               idx = this.valueKeyCount;
               this.keyIndexes.put(key, idx);
               ++this.valueKeyCount;
            }

            BarValues bar = this.getOrCreateBar(index);
            if (bar.values == null || bar.values.length < this.valueKeyCount) {
               Object[] values = new Object[this.valueKeyCount];
               if (bar.values != null) {
                  for(int i = 0; i < this.valueKeyCount; ++i) {
                     if (i < bar.values.length) {
                        values[i] = bar.values[i];
                     }
                  }
               }

               bar.values = values;
            }

            bar.values[idx] = val;
         }
      }
   }

   private Object getStoredValue(int index, Object key) {
      if (index < 0) {
         return null;
      } else {
         synchronized(this.barList) {
            BarValues bar = this.getBarIfExists(index);
            if (bar == null) {
               return null;
            } else if (bar.values == null) {
               return null;
            } else {
               Integer idx = (Integer)this.keyIndexes.get(key);
               return idx != null && idx < bar.values.length ? bar.values[idx] : null;
            }
         }
      }
   }

   /**
    * Takes only indexes of existing bars. Once a non-null color is set, priceBarColorSet stays
    * true; neither reset nor invalidate clears it.
    */
   public void setPriceBarColor(int index, Color c) {
      List bars = this.bars;
      if (bars == null) {
      } else if (index >= 0 && index < bars.size()) {
         Bar bar = (Bar)bars.get(index);
         if (bar == null) {
         } else {
            this.storeValue(index, "PRICE_BAR_COLOR", c);
            if (c != null) {
               this.priceBarColorSet = true;
            }

         }
      }
   }

   public Color getPriceBarColor(int index) {
      return (Color)this.getStoredValue(index, "PRICE_BAR_COLOR");
   }

   public boolean isPriceBarColorSet() {
      return this.priceBarColorSet;
   }

   public void setBarColor(int index, Object key, Color c) {
      if (index < 0) {
      } else {
         this.storeValue(index, key + ":BC", c);
      }
   }

   public Color getBarColor(int index, Object key) {
      return (Color)this.getStoredValue(index, key + ":BC");
   }

   /**
    * Keys that have received a non-null path color are kept in pathColorList for hasPathColor;
    * setting a null color later does not remove the key.
    */
   public void setPathColor(int index, Object key, Color color) {
      if (index < 0) {
      } else {
         this.storeValue(index, key + ":PC", color);
         if (color != null) {
            synchronized(this.getPathColorList()) {
               if (!this.getPathColorList().contains(key)) {
                  this.getPathColorList().add(key);
               }
            }
         }

      }
   }

   public void setPathColor(Object key, Color color) {
      this.setPathColor(this.bars.size() - 1, key, color);
   }

   public Color getPathColor(int index, Object key) {
      return (Color)this.getStoredValue(index, key + ":PC");
   }

   public Color getPathColor(Object key) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getPathColor(bars.size() - 1, key);
   }

   /**
    * Checks for null first, so the list is not created just to answer a query.
    */
   public boolean hasPathColor(Object key) {
      if (this.pathColorList == null) {
         return false;
      } else {
         synchronized(this.getPathColorList()) {
            return this.getPathColorList().contains(key);
         }
      }
   }

   /**
    * These index-free getters read the last bar of the main list and return 0 or null when it is
    * empty; the index comes from the main list even when another instrument is passed.
    */
   public float getHigh() {
      return this.getHigh(this.instrument);
   }

   public float getHigh(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getHigh(bars.size() - 1, instrument);
   }

   public float getAskHigh() {
      return this.getAskHigh(this.instrument);
   }

   public float getAskHigh(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getAskHigh(bars.size() - 1, instrument);
   }

   public float getBidHigh() {
      return this.getBidHigh(this.instrument);
   }

   public float getBidHigh(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getBidHigh(bars.size() - 1, instrument);
   }

   public float getRealHigh() {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getRealHigh(bars.size() - 1);
   }

   public float getLow() {
      return this.getLow(this.instrument);
   }

   public float getLow(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getLow(bars.size() - 1, instrument);
   }

   public float getAskLow() {
      return this.getAskLow(this.instrument);
   }

   public float getAskLow(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getAskLow(bars.size() - 1, instrument);
   }

   public float getBidLow() {
      return this.getBidLow(this.instrument);
   }

   public float getBidLow(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getBidLow(bars.size() - 1, instrument);
   }

   public float getRealLow() {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getRealLow(bars.size() - 1);
   }

   public float getOpen() {
      return this.getOpen(this.instrument);
   }

   public float getOpen(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getOpen(bars.size() - 1, instrument);
   }

   public float getAskOpen() {
      return this.getAskOpen(this.instrument);
   }

   public float getAskOpen(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getAskOpen(bars.size() - 1, instrument);
   }

   public float getBidOpen() {
      return this.getBidOpen(this.instrument);
   }

   public float getBidOpen(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getBidOpen(bars.size() - 1, instrument);
   }

   public float getClose() {
      return this.getClose(this.instrument);
   }

   public float getClose(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getClose(bars.size() - 1, instrument);
   }

   public float getAskClose() {
      return this.getAskClose(this.instrument);
   }

   public float getAskClose(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getAskClose(bars.size() - 1, instrument);
   }

   public float getBidClose() {
      return this.getBidClose(this.instrument);
   }

   public float getBidClose(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getBidClose(bars.size() - 1, instrument);
   }

   public long getVolume() {
      return this.getVolume(this.instrument);
   }

   public long getVolume(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0L : this.getVolume(bars.size() - 1, instrument);
   }

   public float getVolumeAsFloat() {
      return this.getVolumeAsFloat(this.instrument);
   }

   public float getVolumeAsFloat(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0.0F : this.getVolumeAsFloat(bars.size() - 1, instrument);
   }

   public long getOpenInterest() {
      return this.getOpenInterest(this.instrument);
   }

   public long getOpenInterest(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0L : this.getOpenInterest(bars.size() - 1, instrument);
   }

   public int getInt(Object key) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? 0 : this.getInt(bars.size() - 1, key);
   }

   public Boolean getBoolean(Object key) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getBoolean(bars.size() - 1, key);
   }

   public boolean getBoolean(Object key, boolean c) {
      List bars = this.bars;
      if (CollectionUtil.isEmpty(bars)) {
         return c;
      } else {
         return this.getBoolean(bars.size() - 1, key, c);
      }
   }

   public Color getPriceBarColor() {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getPriceBarColor(bars.size() - 1);
   }

   public Color getBarColor(Object key) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getBarColor(bars.size() - 1, key);
   }

   public Float getTrueRange() {
      return this.getTrueRange(this.instrument);
   }

   public Float getTrueRange(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getTrueRange(bars.size() - 1, instrument);
   }

   public Float getTypicalPrice() {
      return this.getTypicalPrice(this.instrument);
   }

   public Float getTypicalPrice(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getTypicalPrice(bars.size() - 1, instrument);
   }

   public Float getPositiveDM() {
      return this.getPositiveDM(this.instrument);
   }

   public Float getPositiveDM(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getPositiveDM(bars.size() - 1, instrument);
   }

   public Float getNegativeDM() {
      return this.getNegativeDM(this.instrument);
   }

   public Float getNegativeDM(Instrument instrument) {
      List bars = this.bars;
      return CollectionUtil.isEmpty(bars) ? null : this.getNegativeDM(bars.size() - 1, instrument);
   }

   /**
    * A missing or empty map is replaced by a new synchronized map. Lists are keyed by the
    * Instrument object, so later lookups depend on its equals and hashCode.
    */
   public void setInstrumentData(List data, Instrument instrument) {
      Map map = this.instrumentBars;
      if (CollectionUtil.isEmpty(map)) {
         map = Collections.synchronizedMap(new HashMap());
      }

      map.put(instrument, data);
      this.instrumentBars = map;
   }

   public List getInstrumentData(Instrument instrument) {
      Map map = this.instrumentBars;
      return CollectionUtil.isEmpty(map) ? null : (List)map.get(instrument);
   }

   /**
    * Replaces the bars and clears the time index cache. Stored values are reset only when the bar
    * size changes or the new list starts earlier than the old one, which would shift every index;
    * appended bars keep their values.
    */
   public void setBars(List bars, BarSize barSize) {
      if (this.bars == bars && CollectionUtil.equal(barSize, this.barSize)) {
      }

      List oldBars = this.bars;
      this.bars = bars;
      if (this.indexCache != null) {
         this.indexCache.clear();
      }

      if (!CollectionUtil.isEmpty(bars)) {
         long oldTime = CollectionUtil.isEmpty(oldBars) ? 0L : ((Bar)oldBars.get(0)).getStartTime();
         long newTime = ((Bar)bars.get(0)).getStartTime();
         // Example: old first bar at time 1000 and new first bar at 900 triggers a reset; an
         // unchanged first bar with more bars appended does not.
         if (!CollectionUtil.equal(barSize, this.barSize) || oldTime != 0L && newTime < oldTime) {
            this.reset();
            this.lookAhead = 0;
         }

         this.barSize = barSize;
      }
   }

   public List getBars() {
      return this.bars;
   }

   /**
    * Clears stored values, key slots, path color keys and the index cache. The slot counters keep
    * counting, so slots created afterwards are numbered after the old ones.
    */
   public void reset() {
      synchronized(this.barList) {
         this.barList.clear();
         this.keyIndexes.clear();
      }

      List pathColorList = this.pathColorList;
      if (pathColorList != null) {
         synchronized(pathColorList) {
            pathColorList.clear();
         }
      }

      this.indexCache = null;
   }

   /**
    * Drops the values computed so far and the time index (after the study was replaced), so
    * they are computed again; the bars stay.
    */
   public void invalidate() {
      synchronized(this.barList) {
         this.barList.clear();
      }
      // Unlike reset, keyIndexes and the path color keys are kept, so existing slot numbers stay
      // valid for later writes.
      this.indexCache = null;
   }

   /**
    * When true, a write at any index queues an update, not only a write to the last bar.
    */
   public void setNotifyUpdates(boolean notify) {
      this.notifyUpdates = notify;
   }

   /**
    * Delivers the queued changes in order while holding the queue's lock, then empties the queue;
    * without a listener the queue is simply cleared.
    */
   public void flushUpdates() {
      synchronized(this.pendingUpdates) {
         if (this.pendingUpdates.size() == 0) {
            return;
         }

         if (this.listener != null) {
            for(PendingUpdate req : (List<PendingUpdate>)this.pendingUpdates) {
               this.listener.valueUpdated(req.key, req.oldValue, req.newValue);
            }
         }

         this.pendingUpdates.clear();
      }
   }

   protected int getMaxLookAhead() {
      return this.lookAhead;
   }

   private List getPathColorList() {
      if (this.pathColorList == null) {
         this.pathColorList = new ArrayList();
      }

      return this.pathColorList;
   }

   /**
    * Pads barList with nulls up to index and places a new BarValues there; every caller holds the
    * barList lock. A negative index gives null.
    */
   private BarValues getOrCreateBar(int index) {
      if (index < 0) {
         return null;
      } else {
         BarValues bar = null;
         boolean exists = index < this.barList.size();
         if (exists) {
            bar = (BarValues)this.barList.get(index);
         }

         if (bar == null) {
            bar = new BarValues();
            if (!exists) {
               this.barList.ensureCapacity(index + 1);

               while(index >= this.barList.size()) {
                  this.barList.add((Object)null);
               }
            }

            this.barList.set(index, bar);
         }

         return bar;
      }
   }

   /**
    * Never grows the list, so reads return null for indexes that have never been written.
    */
   private BarValues getBarIfExists(int index) {
      if (index < 0) {
         return null;
      } else {
         BarValues bar = null;
         if (index < this.barList.size()) {
            bar = (BarValues)this.barList.get(index);
         }

         return bar;
      }
   }

   /**
    * A null instrument, the same object, or one with the same symbol and exchange symbol all count
    * as the series' own instrument.
    */
   private boolean isDefaultInstrument(Instrument instrument) {
      return instrument == null || instrument == this.instrument || CollectionUtil.equal(instrument.getSymbol(), this.instrument.getSymbol()) && CollectionUtil.equal(instrument.getExchangeSymbol(), this.instrument.getExchangeSymbol());
   }

   /**
    * Largest distance past the last bar at which any value was written; the latest-value searches
    * start that far ahead, and setBars sets it back to 0 when it resets.
    */
   private int lookAhead = 0;
   private int startIndex;
   private int endIndex;
   /**
    * 0 means not computed yet; the index setters recompute a time while it is still 0.
    */
   private long visibleStartTime = 0L;
   private long visibleEndTime = 0L;
   private List bars;
   /**
    * Cache from time to bar index; setBars clears it, and reset and invalidate drop it.
    */
   private Map indexCache;
   /**
    * Created on first use by getPathColorList and used as its own lock.
    */
   private List pathColorList;
   private BarSize barSize;
   protected BarData barData;
   private BarType barType;
   private Ticker instrument;
   private StudyWrapper chart;
   private ValueListener listener;
   private Map instrumentBars;
   /**
    * Next free slot numbers for double, object and flag storage; they only grow.
    */
   private int doubleKeyCount = 0;
   private int valueKeyCount = 0;
   private int flagKeyCount = 0;
   private boolean priceBarColorSet = false;
   private boolean notifyUpdates = false;
   /**
    * Maps each key, with its suffix, to a slot number shared by all bars; it is accessed under
    * barList's lock.
    */
   private Map keyIndexes = new HashMap(1);
   /**
    * BarValues per bar index, null where nothing has been stored; it also serves as the lock for
    * all value storage.
    */
   private ArrayList barList = new ArrayList();
   /**
    * Changes waiting for flushUpdates, guarded by the list's own lock.
    */
   private List pendingUpdates = new ArrayList(1);
}
