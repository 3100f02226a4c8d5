package app.selsarix;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Bar3;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.study.ma.MaStudyI;
import com.melsanex.platform.study.ma.MaStudyJ;
import com.melsanex.platform.study.ma.VWAP;
import com.melsanex.platform.study.wilder.RSI;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every study of the study packages, as the chart runs it: registered by StudyFactory,
 * created and configured from its registration, loaded and computed over a DataSeriesImpl of bars.
 * Each registers under its header and yields every value its runtime descriptor declares.
 */
class RegisteredStudiesTest
{
  static final String S = "com.melsanex.platform.study.";

  @TestFactory
  Stream<DynamicTest> generalStudies() { return studies(S + "general"); }

  @TestFactory
  Stream<DynamicTest> overlayToCustomAndPremiumStudies()
  {
    return studies(S + "overlay", S + "ma", S + "instrument", S + "astrological", S + "bar_pattern", S + "chaikin",
      S + "chande", S + "custom", "com.melsanex.platform.premium_study.hurst", "com.melsanex.platform.premium_study.ta",
      "app.study.modules");
  }

  @TestFactory
  Stream<DynamicTest> general2ToStrategyStudies() { return studies(S + "general2", S + "general3", S + "volume", S + "wilder", S + "williams", S + "strategies"); }

  /** One test per concrete study class of the packages. */
  static Stream<DynamicTest> studies(String... packages)
  {
    List<Class> classes = new ArrayList<>();
    for(String p : packages)
    {
      // The package's folder among the main classes (test classes share some packages)
      File dir = new File(Study.class.getProtectionDomain().getCodeSource().getLocation().getFile(), p.replace('.', '/'));
      String[] names = dir.list();
      Arrays.sort(names);
      for(String f : names)
      {
        if (!f.endsWith(".class") || f.contains("$")) continue;
        try
        {
          Class c = Class.forName(p + "." + f.substring(0, f.length() - 6));
          if (Study.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) classes.add(c);
        }
        catch(ClassNotFoundException ex) { throw new AssertionError(ex); }
      }
    }
    return classes.stream().map(c -> DynamicTest.dynamicTest(c.getSimpleName(), () -> check(c)));
  }

  static void check(Class cls)
  {
    StudyHeader h = (StudyHeader)cls.getAnnotation(StudyHeader.class);
    String n = cls.getSimpleName() + ": ";
    assertNotNull(h, n + "header");
    assertFalse(h.namespace().isEmpty() || h.id().isEmpty() || h.name().isEmpty(), n + "namespace, id and name");
    StudyInfo info = StudyFactory.getStudyInfo(h.namespace(), h.id());
    assertNotNull(info, n + "registered");
    assertSame(cls, info.getStudyClass(), n + "registered under its own namespace and id");

    Study study = StudyFactory.createStudy(info);
    assertNotNull(study.getRuntimeDescriptor(), n + "runtime descriptor");
    study.setSettings(StudyFactory.createConfig(study).getSettings());
    // Instrument settings are given a second instrument, as the user picks one
    for(SettingDescriptor sd : study.getSettingsDescriptor().getSettings())
      if (sd instanceof InstrumentDescriptor) study.getSettings().setInstrument(sd.getName(), ticker("STUDYRUN2"));
    DataSeriesImpl series = new DataSeriesImpl(bars(7), DAY, BarData.PRICE, BarType.CANDLESTICK, ticker("STUDYRUN"));
    series.setStartIndex(0);
    series.setEndIndex(series.size() - 1);
    for(Instrument i : study.getInstruments()) series.setInstrumentData(bars(11), i);
    // The chart's context answers the chart's ticker
    DataContextImpl ctx = new DataContextImpl(null) {
      public Instrument getInstrument() { return series.getInstrument(); }
    };
    ctx.setBarData(series);
    study.setDataContext(ctx);
    study.onLoad(ctx.getDefaults());
    study.clearState();
    study.onNewDataSeries(ctx);
    // Then live data: a trade of the last bar, a depth book
    study.onTick(ctx, TickFactory.create(series.getClose(series.size() - 1), 5, series.getStartTime(series.size() - 1) + 1000));
    DepthBook book = new DepthBook(ticker("STUDYRUN"));
    book.addLevel(new BookLevel(999.75f, 5, false));
    book.addLevel(new BookLevel(1000.25f, 3, true));
    ticker("STUDYRUN").notifyBookUpdate(book);
    study.destroy();

    // VWAP computes only on bars shorter than its timeframe (a day by default)
    if (cls == VWAP.class) return;
    List<String> missing = new ArrayList<>();
    for(Object key : declared(study.getRuntimeDescriptor()))
      if (IntStream.range(0, series.size()).allMatch(i -> series.getValue(i, key) == null)) missing.add(String.valueOf(key));
    assertTrue(missing.isEmpty(), n + "values never set: " + missing);
  }

  /**
   * The chart's own series seeds Wilder's smoothing and Kaufman's average with the simple average
   * of their first window (a bar input's from bar 1) and goes on from there. Closes 1, 2, 4, 3, 7,
   * period 2.
   */
  @Test
  void smoothedAveragesStartFromTheSimpleAverageOfTheirFirstWindow()
  {
    // RSI: rises 1, 2, 0, 4 and falls 0, 0, 1, 0 from bar 1, averaged (1 + 2) / 2 and 0 at bar 2
    BiFunction<Integer, String, Double> v = compute(RSI.class, 1, 2, 4, 3, 7);
    assertNull(v.apply(1, "RSI"));
    assertEquals(100, v.apply(2, "RSI"), 1e-9);
    assertEquals(100 * 0.75 / 1.25, v.apply(3, "RSI"), 1e-9);
    assertEquals(100 * 2.375 / 2.625, v.apply(4, "RSI"), 1e-9);
    // SMMA: (2 + 4) / 2 at bar 2, then (3 + 3) / 2 and (3 + 7) / 2
    v = compute(MaStudyI.class, 1, 2, 4, 3, 7);
    assertEquals(3, v.apply(2, "MA"), 1e-9);
    assertEquals(5, v.apply(4, "MA"), 1e-9);
    // KAMA: 3 at bar 2; at bar 4 the efficiency (7 - 4) / (1 + 4) gives (3/5 * (2/3 - 2/31) + 2/31)^2 of the way to 7
    v = compute(MaStudyJ.class, 1, 2, 4, 3, 7);
    assertEquals(3, v.apply(2, "MA"), 1e-9);
    assertEquals(3 + Math.pow(66 / 155.0, 2) * 4, v.apply(4, "MA"), 1e-9);
  }

  /** A study's VOLUME input is the bar's volume as stored: VOLUME_MA, SMA 3, of daily volumes over 2^24. */
  @Test
  void aVolumeInputIsExactOver2To24()
  {
    Study study = StudyFactory.createStudy(StudyFactory.getStudyInfo("com.melsanex", "ID_VOLUME_MA"));
    study.setSettings(StudyFactory.createConfig(study).getSettings());
    study.getSettings().setInteger("period", 3);
    long[] volumes = { 100, 16_777_217, 268_457_224, 3_123_456_785L };
    List<Bar> bars = new ArrayList<>();
    long day = 86400000L, t0 = (System.currentTimeMillis() / day - 10) * day;
    for(int i = 0; i < volumes.length; i++)
    {
      Bar b = new Bar3(DAY, t0 + i * day, 11, 9, 10, 10, 0);
      b.setVolume(volumes[i]);
      b.setClosed(true);
      bars.add(b);
    }
    DataSeriesImpl series = new DataSeriesImpl(bars, DAY, BarData.PRICE, BarType.CANDLESTICK, ticker("STUDYRUN"));
    DataContextImpl ctx = new DataContextImpl(null);
    ctx.setBarData(series);
    study.setDataContext(ctx);
    study.onLoad(ctx.getDefaults());
    study.onNewDataSeries(ctx);
    ValueDescriptor ma = study.getRuntimeDescriptor().getExportedValues().get(0);
    assertEquals("VOLUME_MA", String.valueOf(ma.getKey()));
    assertEquals((16_777_217 + 268_457_224 + 3_123_456_785L) / 3.0, series.getDouble(3, ma.getKey()), 1e-6);
    // and written as the chart's values and Export Data write it
    double v = series.getDouble(3, ma.getKey());
    assertEquals(v, Double.parseDouble(ticker("STUDYRUN").getInstrument().formatValue(v)), 0.5, "as written");
  }

  /** The values (by bar and key name) of the study of the class with a period of 2 over daily bars of the closes. */
  static BiFunction<Integer, String, Double> compute(Class cls, double... closes)
  {
    Study study = StudyFactory.createStudy(StudyFactory.getStudyInfo("com.melsanex", ((StudyHeader)cls.getAnnotation(StudyHeader.class)).id()));
    study.setSettings(StudyFactory.createConfig(study).getSettings());
    study.getSettings().setInteger("period", 2);
    List<Bar> bars = new ArrayList<>();
    long day = 86400000L, t0 = (System.currentTimeMillis() / day - 10) * day;
    for(int i = 0; i < closes.length; i++)
    {
      Bar b = new Bar3(DAY, t0 + i * day, (float)closes[i], (float)closes[i], (float)closes[i], (float)closes[i], 100);
      b.setClosed(true);
      bars.add(b);
    }
    DataSeriesImpl series = new DataSeriesImpl(bars, DAY, BarData.PRICE, BarType.CANDLESTICK, ticker("STUDYRUN"));
    DataContextImpl ctx = new DataContextImpl(null);
    ctx.setBarData(series);
    study.setDataContext(ctx);
    study.onLoad(ctx.getDefaults());
    study.onNewDataSeries(ctx);
    return (i, key) -> {
      for(ValueDescriptor vd : study.getRuntimeDescriptor().getExportedValues())
        if (key.equals(String.valueOf(vd.getKey()))) return series.getDouble(i, vd.getKey());
      throw new AssertionError("no value " + key);
    };
  }

  /** The exported values and the keys of the paths, indicators and bars of every plot. */
  static Set<Object> declared(RuntimeDescriptor rd)
  {
    Set<Object> keys = new LinkedHashSet<>();
    for(ValueDescriptor vd : rd.getExportedValues()) keys.add(vd.getKey());
    for(String pk : rd.getPlotKeys())
    {
      Plot plot = rd.getPlot(pk);
      keys.addAll(plot.getPaths().keySet());
      keys.addAll(plot.getIndicators().keySet());
      keys.addAll(plot.getBars().keySet());
    }
    return keys;
  }

  static final BarSize DAY = BarSize.getBarSize(1440);

  static final Map<String, LiveTicker> tickers = new HashMap<>();

  static LiveTicker ticker(String symbol)
  {
    return tickers.computeIfAbsent(symbol, k -> {
      MWInstrument instr = new MWInstrument(symbol, InstrumentType.FUTURE, "CME", "USD");
      instr.setMinTick(0.25);
      instr.setLocalDataOnly(true);
      return LiveTicker.get(instr);
    });
  }

  /** 400 closed daily bars of a random walk on a 0.25 tick, up to two days ago. */
  static List<Bar> bars(long seed)
  {
    Random r = new Random(seed);
    List<Bar> bars = new ArrayList<>();
    long day = 86400000L, t0 = (System.currentTimeMillis() / day - 402) * day;
    float close = 1000;
    for(int i = 0; i < 400; i++)
    {
      float open = close;
      close = open + (r.nextInt(17) - 8) * 0.25f;
      float high = Math.max(open, close) + r.nextInt(5) * 0.25f, low = Math.min(open, close) - r.nextInt(5) * 0.25f;
      Bar b = new Bar3(DAY, t0 + i * day, high, low, open, close, 1000 + r.nextInt(9000));
      b.setClosed(true);
      bars.add(b);
    }
    return bars;
  }
}
