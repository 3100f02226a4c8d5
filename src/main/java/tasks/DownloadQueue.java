package tasks;


import java.util.ArrayList;
import java.util.List;

import task.Job;

/**
 * Runs a batch of jobs side by side, each on its own thread, and lets the caller wait for all of
 * them. The first error a job raises is kept.
 */
public class DownloadQueue
{
  public DownloadQueue()
  {
    this("Download Queue");
  }

  public DownloadQueue(String name)
  {
    this.name=name;
  }

  public void add(Job job)
  {
    Thread t=new Thread(() -> {
      try
      {
        job.execute();
      }
      catch (Exception ex)
      {
        synchronized (this)
        {
          if (error==null) error=ex;
        }
      }
    }, name+" "+(threads.size()+1));
    t.setDaemon(true);
    threads.add(t);
    t.start();
  }

  /**
   * Waits up to millis ms in all for the jobs to end.
   */
  public void await(long millis)
  {
    long end=System.currentTimeMillis()+millis;
    for (Thread t : threads)
    {
      long left=end-System.currentTimeMillis();
      if (left<=0) break;
      try
      {
        t.join(left);
      }
      catch (InterruptedException ex)
      {
        return;
      }
    }
  }

  public synchronized boolean hasErrors()
  {
    return error!=null;
  }

  public synchronized Exception getError()
  {
    return error;
  }

  private final String name;
  private final List<Thread> threads=new ArrayList<>();
  private Exception error;
}
