package com.melsanex.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
    MWException e = assertThrows(MWException.class, () -> CommandFactory.createCmd("LOAD_EXCHANGES"));
    assertTrue(e.isMessage(CommonMessages.unknownCommandError));
    assertEquals("LOAD_EXCHANGES", e.getMsgParameters()[0]);
  }
}
