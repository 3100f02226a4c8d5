package studies;

import app.config.StudyConfig;

/** A figure that draws a study on a graph, with the saved config of the study. */
public interface StudyFigure
{
  StudyConfig getConfig();
  Object getID();
}
