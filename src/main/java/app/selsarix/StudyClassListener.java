package app.selsarix;

import com.melsanex.platform.databean.StudyInfo;

/** Told when a study class was (re)loaded, so the studies made from it can be made again. */
public interface StudyClassListener
{
  void studyClassLoaded(StudyInfo info);
}
