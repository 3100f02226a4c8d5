package com.melsanex.common;

import task.Task;

/** Another name for {@link CommonContext#addTask}: queues background tasks. */
public class Tasks
{
  public static void addTask(Task task)
  {
    CommonContext.addTask(task);
  }
}
