package com.melsanex.common;

import java.util.Locale;
import scheduler.Scheduler;
import scheduler.SchedulerImpl;
import task.Task;
import task.TaskQueue;

public class CommonContext
{
  public static Locale getLocale()
  {
    return locale;
  }

  /**
   * Returns the same locale as getLocale; there is no separate default.
   */
  public final static Locale getDefaultLocale()
  {
    return locale;
  }

  /**
   * Lazily built and started on first use; synchronized so only one scheduler thread is ever
   * started.
   */
  public synchronized static Scheduler getCache()
  {
    if (cache == null)
    {
      SchedulerImpl c = new SchedulerImpl(10);
      new Thread(c).start();
      cache = c;
    }
    return cache;
  }

  /**
   * Lazily built and started; synchronized so concurrent callers share one queue and one thread.
   */
  public synchronized static TaskQueue getTaskQueue()
  {
    if (taskQueue == null)
    {
      taskQueue = new TaskQueue(threadPoolSize);
      new Thread(taskQueue).start();
    }
    return taskQueue;
  }

  public static void addTask(final Task task)
  {
    getTaskQueue().add(task);
  }

  public static void addTask(final Runnable task)
  {
    addTask((Task)task::run);
  }

  /** Runs the task as soon as a worker is free; another name for addTask. */
  public static void execute(final Task task)
  {
    addTask(task);
  }

  /**
   * Runs the task once at the given time; as with putCached, a time below one day is taken as a
   * delay from now. Returns the scheduler's handle.
   */
  public static Object schedule(final Task task, final long time)
  {
    return getCache().schedule(task, time < 86400000 ? System.currentTimeMillis() + time : time);
  }

  public static Object addTask(final Task task, final long time) { return schedule(task, time); }
  public static Object scheduleTask(final Task task, final long time) { return schedule(task, time); }
  public static Object scheduleAt(final Task task, final long time) { return schedule(task, time); }
  public static Object runAt(final Task task, final long time) { return schedule(task, time); }
  public static Object runDelayed(final Task task, final long delay) { return schedule(task, delay); }
  
  public static Object putCached(final Runnable task, final long expiration)
  {
    return putCached((Task)task::run, expiration);
  }

  /** An expiration below one day is taken as relative to the current time. */
  public static Object putCached(final Task task, final long expiration)
  {
    // One day is 86,400,000 ms; an expiration of 60000 becomes now plus one minute, while larger
    // values are treated as absolute times.
    long exp = expiration;
    if (exp < 86400000)
      exp += System.currentTimeMillis();
    return getCache().schedule(task, exp);
  }

  /** An expiration below one day is taken as relative to the current time. */
  public static Object putCachedWithIdle(final Task task, final long expiration, final long maxIdle)
  {
    long exp = expiration;
    if (exp < 86400000)
      exp += System.currentTimeMillis();
    return getCache().schedule(task, exp, maxIdle);
  }

  public static Object getCached(final Task task, final long id)
  {
    return getCache().scheduleRepeating(task, id);    
  }

  /**
   * Synchronized with the getters, so no instance is started while this clears the fields.
   */
  public synchronized static void shutdown()
  {
    if (taskQueue != null)
      taskQueue.stop();
    if (cache != null)
      ((SchedulerImpl)cache).destroy();
    taskQueue = null;
    cache = null;
  }

  public static void init()
  {
  }
  
  public static void setThreadPoolSize(final int size)
  {
    threadPoolSize = size;
  }
  
  public static int getThreadPoolSize()
  {
    return threadPoolSize;
  }
  
  public static void setCacheSize(final int size)
  {
    cacheSize = size;
  }
  
  public static int getCacheSize()
  {
    return cacheSize;
  }
  
  private static Locale locale = Locale.US;
  private static Scheduler cache = null;
  private static TaskQueue taskQueue = null;
  private static int threadPoolSize = 20;
  private static int cacheSize = 10;
  
  public static boolean enabled = false;
  public static final int DEFAULT_TIMEOUT_MS = 60000;
}
