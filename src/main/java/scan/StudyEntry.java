package scan;

import app.config.StudyConfig;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Study;

/** A study of a study scan: the study computed for each instrument, and the settings it runs with. */
public class StudyEntry
{
  /** Where a found result's chart shows the study: over the prices or in a graph of its own. */
  public enum Placement
  {
    OVERLAY, GRAPH;

    public boolean isOverlay() { return this == OVERLAY; }
  }

  private final Study study;
  private final Config config;

  public StudyEntry(Study study, StudyConfig studyConfig)
  {
    this.study = study;
    this.config = new Config(studyConfig);
  }

  public Study getStudy() { return study; }
  public Config getConfig() { return config; }

  /** The study's settings in the scan, as its study config holds them. */
  public static class Config
  {
    private final StudyConfig studyConfig;

    Config(StudyConfig studyConfig) { this.studyConfig = studyConfig; }

    public StudyConfig getStudyConfig() { return studyConfig; }
    public Settings getSettings() { return studyConfig.getSettings(); }
    /** Null: the bar size scanned. */
    public BarSize getBarSize() { return studyConfig.getBarSize(); }
    /** Null: the instrument scanned. */
    public MWInstrument getInstrument() { return studyConfig.getInstrument(); }
    public boolean isUseDefaultBarType() { return studyConfig.isUseDefaultBarType(); }

    public Placement getPlacement()
    {
      StudyInfo info = studyConfig.getStudyInfo();
      return info != null && info.isOverlay() ? Placement.OVERLAY : Placement.GRAPH;
    }
  }
}
