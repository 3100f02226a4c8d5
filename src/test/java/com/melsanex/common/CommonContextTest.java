/*
 * Checks CommonContext's task scheduling, its command errors, and that a failing background task
 * can report its error while another thread holds a log handler's lock. The three tests share the
 * CommonContext executor, which stop() shuts down once all have run. The last test swaps
 * System.err and adds a handler to CollectionUtil.logger, then undoes both whatever the thread's
 * outcome.
 */
package com.melsanex.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.LockInfo;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.melsanex.common.command.CommandFactory;

class CommonContextTest
{
  @AfterAll
  static void stop()
  {
    CommonContext.shutdown();
  }

  @Test
  void scheduledAndQueuedTasksRun() throws Exception
  {
    // Counts the three submissions: two delayed by 100 ms and one queued at once.
    CountDownLatch done = new CountDownLatch(3);
    long start = System.currentTimeMillis();
    CommonContext.schedule(done::countDown, 100);
    Scheduler.schedule(done::countDown, 100);
    Scheduler.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertTrue(System.currentTimeMillis() - start >= 100);
  }

  @Test
  void unknownCommandsFailWithTheirMessageKey()
  {
    // The factory knows no command by this name, and the exception carries the name as its first
    // message parameter.
    MWException e = assertThrows(MWException.class, () -> CommandFactory.createCmd("LOAD_EXCHANGES"));
    assertTrue(e.isMessage(CommonMessages.unknownCommandError));
    assertEquals("LOAD_EXCHANGES", e.getMsgParameters()[0]);
  }

  @Test
  void aTasksFailureWhileAnotherThreadLogsDoesNotStopTheProgram() throws Exception
  {
    // A console handler: it holds its lock while it writes to System.err
    Handler console = new Handler()
    {
      @Override public synchronized void publish(LogRecord r) { System.err.println(r.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    };
    MWException failure = new MWException(CommonMessages.unknownCommandError, "LOAD_EXCHANGES");
    AtomicReference<Thread> worker = new AtomicReference<>();
    PrintStream err = System.err;
    System.setErr(new PrintStream(err, true)); // the program's System.err, which println holds (the test runner's does not)
    CollectionUtil.logger.addHandler(console);
    Thread logging = new Thread(() ->
    {
      synchronized (console)
      {
        // The task records its thread for the loop below and then throws.
        CommonContext.addTask(() -> { worker.set(Thread.currentThread()); throw failure; });
        // the task's report asks for the message, whose lookup of no bundle logs, and waits for the handler
        for (LockInfo l = null; l == null || System.identityHashCode(console) != l.getIdentityHashCode(); )
          l = worker.get() == null ? null : ManagementFactory.getThreadMXBean().getThreadInfo(worker.get().getId()).getLockInfo();
        // Needs System.err while holding the handler's lock; if the task's report held System.err
        // while waiting on the handler, neither thread could go on.
        System.err.println("the handler writes");
      }
    });
    // Daemon, so a blocked thread can't keep the JVM running after the 5-second join gives up.
    logging.setDaemon(true);
    logging.start();
    logging.join(5000);
    CollectionUtil.logger.removeHandler(console);
    System.setErr(err);
    assertFalse(logging.isAlive(), "the logging thread got System.err");
  }
}
