package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;

import javafx.application.Platform;

import task.Job;
import task.Task;

/**
 * Runs jobs on the program's task queue. A job's MWException is logged, since nothing waits on it.
 */
public class TaskRunner
{
  /** A job for the task queue whose work may fail with an MWException */
  public static abstract class AsyncTask implements Job
  {
  }

  public static void addTask(Job job)
  {
    CommonContext.addTask(asTask(job));
  }

  /** Runs the action on the JavaFX thread once the delay has passed */
  public static void runLater(Runnable action, long delayMs)
  {
    CommonContext.putCached((Task)() -> Platform.runLater(action), delayMs);
  }

  static Task asTask(Job job)
  {
    return () -> {
      try
      {
        job.execute();
      }
      catch (MWException e)
      {
        CollectionUtil.log.warning("TaskRunner: " + e.getMessage());
      }
    };
  }
}
