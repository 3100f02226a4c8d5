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

  public GraphConfig(StudyConfig study)
  {
    this();
    setStudyConfig(study);
  }
}
