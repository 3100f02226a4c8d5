package config;

import analysis.GraphDescriptor;

import com.melsanex.platform.common.Enums;

/** A graph added to an analysis from a chart (such as the volume study graph). */
public class GraphSettings extends GraphDescriptor
{
  public GraphSettings(Enums.Graph type)
  {
    super(type);
  }
}
