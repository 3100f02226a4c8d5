package app.config;

import analysis.GraphDescriptor;

import com.melsanex.platform.common.Enums;

/** A study graph descriptor made for a study added to a chart. */
public class GraphConfig extends GraphDescriptor
{
  public GraphConfig()
  {
    super(Enums.Graph.STUDY);
  }

  /** A graph of the type for a study's plot (a strategy's when strategy is set). */
  public GraphConfig(Enums.Graph type, boolean strategy)
  {
    super(type, strategy);
  }

  public GraphConfig(StudyConfig study)
  {
    this();
    setStudyConfig(study);
  }
}
