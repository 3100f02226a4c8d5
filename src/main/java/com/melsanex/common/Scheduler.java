package com.melsanex.common;

import task.Task;

/**
 * Runs tasks in the background through the program's scheduler and task queue
 * ({@link CommonContext#getCache()}, {@link CommonContext#getTaskQueue()}).
 */
public class Scheduler
{
  /** Runs the task once, the given number of milliseconds from now; returns its handle. */
  public static Object schedule(Task task, long delay)
  {
    return CommonContext.getCache().schedule(task, System.currentTimeMillis() + Math.max(0, delay));
  }

  /** Runs the task on the task queue as soon as a worker is free. */
  public static void execute(Task task)
  {
    CommonContext.addTask(task);
  }
}
