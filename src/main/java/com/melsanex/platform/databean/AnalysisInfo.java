/*
 * Names one saved analysis of an instrument without loading its data; AnalysisDirectory.getInfos
 * builds one per .mwml file, and isPrimary compares the name with Analysis.PRIMARY.
 */
package com.melsanex.platform.databean;

/** The name and instrument of an analysis, without its data. */
public class AnalysisInfo
{
  public AnalysisInfo(String name, MWInstrument instrument)
  {
    this.name = name;
    this.instrument = instrument;
  }

  public String getName() { return name; }
  public MWInstrument getInstrument() { return instrument; }
  public boolean isPrimary() { return Analysis.PRIMARY.equals(name); }

  @Override
  public String toString() { return name; }

  private final String name;
  private final MWInstrument instrument;
}
