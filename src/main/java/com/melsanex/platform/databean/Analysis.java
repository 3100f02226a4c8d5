package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.ChartSettings;

import java.io.File;

/**
 * A saved chart analysis of an instrument: its drawings and studies (the data, as the chart writes
 * it) under a name. The primary analysis is the one a chart opens with.
 */
public class Analysis
{
  public static final String PRIMARY = "Primary Analysis";

  public Analysis(String name, MWInstrument instrument)
  {
    this.name = name;
    this.instrument = instrument;
  }

  /** An analysis of the instrument the chart settings are for. */
  public Analysis(String name, ChartSettings settings) { this(name, settings == null ? null : settings.getInstrument()); }

  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public MWInstrument getInstrument() { return instrument; }
  public boolean isPrimary() { return PRIMARY.equals(name); }
  public String getData() { return data; }
  public void setData(String s) { data = s; }
  public long getLastUpdated() { return lastUpdated; }
  public void setLastUpdated(long l) { lastUpdated = l; }
  /** The file the analysis was read from, when it came from an analysis source. */
  public File getSrcFile() { return srcFile; }
  public void setSrcFile(File f) { srcFile = f; }
  public AnalysisSource getSource() { return source; }
  public void setSource(AnalysisSource s) { source = s; }

  @Override
  public String toString() { return name; }

  private String name, data;
  private final MWInstrument instrument;
  private long lastUpdated;
  private File srcFile;
  private AnalysisSource source;
}
