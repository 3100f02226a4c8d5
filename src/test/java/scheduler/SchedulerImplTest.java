package scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;

import task.Task;

/** The scheduler's jobs through the SchedulerImpl that CommonContext builds and starts. */
class SchedulerImplTest {

  /** A scheduler of each test's own: the clock a test moves on would set off jobs other tests left there (a console's) */
  @BeforeEach
  @AfterEach
  void shutdown() { CommonContext.shutdown(); }

  @Test
  void jobRunsAtItsTime() throws Exception {
    Scheduler s = CommonContext.getCache();
    CountDownLatch ran = new CountDownLatch(1);
    AtomicLong at = new AtomicLong();
    long due = System.currentTimeMillis() + 300;
    s.schedule((Task)() -> { at.set(System.currentTimeMillis()); ran.countDown(); }, due);
    assertTrue(ran.await(5, TimeUnit.SECONDS));
    assertTrue(at.get() >= due, "ran " + (due - at.get()) + " ms early");
  }

  @Test
  void repeatingJobRepeatsAndCancelledJobDoesNot() throws Exception {
    Scheduler s = CommonContext.getCache();
    AtomicInteger repeats = new AtomicInteger();
    Object handle = s.scheduleRepeating((Task)repeats::incrementAndGet, 50);
    AtomicInteger cancelled = new AtomicInteger();
    Object other = s.schedule((Task)cancelled::incrementAndGet, System.currentTimeMillis() + 200);
    assertNotNull(s.cancel(other));
    Thread.sleep(600);
    assertNotNull(s.cancel(handle));
    // Runs handed to the timer thread before the cancel may still be finishing on a loaded machine.
    int n = -1;
    for (int i = 0; i < 20 && n != repeats.get(); i++) { n = repeats.get(); Thread.sleep(100); }
    assertTrue(n >= 3, "repeated " + n + " times");
    Thread.sleep(200);
    assertEquals(n, repeats.get(), "ran after it was cancelled");
    assertEquals(0, cancelled.get());
    assertNull(s.cancel(other), "a cancelled handle is gone");
  }

  @Test
  void dailyJobIsPlacedAtItsTimeOfDay() throws Exception {
    SchedulerImpl s = (SchedulerImpl)CommonContext.getCache();
    long timeOfDay = 3 * 3600000L + 25 * 60000L;
    long due = CollectionUtil.getMidnight() + timeOfDay;
    if (due <= System.currentTimeMillis()) due += 86400000L;
    CountDownLatch ran = new CountDownLatch(1);
    s.scheduleDaily((Task)ran::countDown, timeOfDay);
    assertNull(s.scheduleDaily((Task)ran::countDown, 86400000L), "a time of day past one day is refused");

    s.setElapsed(due - 5000);
    poke(s);
    assertFalse(ran.await(300, TimeUnit.MILLISECONDS), "ran before its time of day");
    s.setElapsed(due + 10);
    poke(s);
    assertTrue(ran.await(5, TimeUnit.SECONDS), "did not run at its time of day");
  }

  /** A job due now wakes the scheduler so it measures the shifted clock again */
  private static void poke(SchedulerImpl s) throws InterruptedException {
    CountDownLatch woke = new CountDownLatch(1);
    s.schedule((Task)woke::countDown, 0);
    assertTrue(woke.await(5, TimeUnit.SECONDS));
  }
}
