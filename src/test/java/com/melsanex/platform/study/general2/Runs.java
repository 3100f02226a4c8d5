package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

/** Running the studies of this part in tests. */
public class Runs
{
  /** Loads the study with the settings (key, value pairs) and computes it on the series. */
  public static TestContext run(Study study, TestSeries series, Object... settings)
  {
    TestContext ctx = new TestContext(series);
    ctx.load(study, st -> {
      Settings s = st.getSettings();
      for(int i = 0; i < settings.length; i += 2)
      {
        String key = (String)settings[i];
        Object v = settings[i + 1];
        if (v instanceof Integer) s.setInteger(key, (Integer)v);
        else if (v instanceof Double) s.setDouble(key, (Double)v);
        else if (v instanceof Enums.MAMethod) s.setMAMethod(key, (Enums.MAMethod)v);
        else if (v instanceof Instrument) s.setInstrument(key, (Instrument)v);
        else if (v instanceof String) s.setString(key, (String)v);
        else s.setInput(key, v);
      }
    });
    study.onDataSeriesUpdated(ctx);
    return ctx;
  }

  /** Bars from high, low, close triples, each opening at its close, volume 100. */
  public static TestSeries hlc(double... v)
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < v.length; i += 3) s.bar(v[i + 2], v[i], v[i + 1], v[i + 2], 100);
    return s;
  }
}
