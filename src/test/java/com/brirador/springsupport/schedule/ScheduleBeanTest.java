/*
 * Tests ScheduleBean by building it the way the Spring container would, with this test instance as
 * the target, so scheduled jobs call tick, echo and slow. Those methods record times, arguments
 * and overlap in fields and count down the latches that the tests await. Each scheduling test
 * calls start once, and the @After method destroys whatever bean start stored. The last test
 * checks entry parsing directly, both by position and by name.
 */
package com.brirador.springsupport.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.quartz.SchedulerException;

/**
 * Drives ScheduleBean as the Spring container does, with this test as its target object.
 */
public class ScheduleBeanTest {

	private ScheduleBean bean;

	/**
	 * Tests wait for three counts; slow counts this latch down too, so the non-concurrent test
	 * waits for three slow calls.
	 */
	private CountDownLatch ticks = new CountDownLatch(3);

	private volatile long firstTick;

	private volatile String echoed;

	private CountDownLatch echoes = new CountDownLatch(1);

	private AtomicInteger running = new AtomicInteger();

	private volatile boolean overlapped;

	private CountDownLatch slowStarted = new CountDownLatch(1);

	private volatile boolean slowDone;

	public void tick() {
		// Only the first call sets firstTick, so the start-delay test measures the wait before the
		// first run, not before later ones.
		if (firstTick == 0) {
			firstTick = System.currentTimeMillis();
		}
		ticks.countDown();
	}

	public void echo(String argument) {
		echoed = argument;
		echoes.countDown();
	}

	public void slow() throws InterruptedException {
		// running counts calls in progress; if a second call starts before the first one
		// decrements, the |= keeps overlapped true from then on.
		overlapped |= running.incrementAndGet() > 1;
		ticks.countDown();
		slowStarted.countDown();
		// Against a 50 ms interval, this 300 ms sleep lets later fires fall due while the call is
		// still running.
		Thread.sleep(300);
		running.decrementAndGet();
		slowDone = true;
	}

	private void start(int threadCount, String... timeList) throws Exception {
		ScheduleBean started = new ScheduleBean();
		started.setBeanName("test");
		started.setTargetObject(this);
		started.setThreadCount(threadCount);
		started.setTimeList(Arrays.asList(timeList));
		started.afterPropertiesSet();
		// The bean is stored only after afterPropertiesSet returns, so a startup that throws
		// leaves nothing for stop to destroy.
		bean = started;
	}

	@After
	public void stop() throws Exception {
		if (bean != null) {
			bean.destroy();
		}
	}

	@Test
	public void cronEntriesCallTheTargetOnSchedule() throws Exception {
		start(0, "* * * * * ?,tick", "[cronExpression = * * * * * ?, targetMethod = echo, argrument = hi]");
		assertTrue(ticks.await(10, TimeUnit.SECONDS));
		assertTrue(echoes.await(10, TimeUnit.SECONDS));
		assertEquals("hi", echoed);
	}

	@Test
	public void simpleEntryRepeatsAtItsInterval() throws Exception {
		start(0, "50,tick");
		assertTrue(ticks.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void bracketedSimpleEntryWaitsOutItsStartDelay() throws Exception {
		long begin = System.currentTimeMillis();
		start(0, "[ startDelay = 1000 , interval = 50 , targetMethod = tick ]");
		assertTrue(ticks.await(10, TimeUnit.SECONDS));
		// The check allows 100 ms below the configured 1000 ms start delay.
		assertTrue(firstTick - begin >= 900);
	}

	@Test
	public void nonConcurrentJobDoesNotOverlapItself() throws Exception {
		start(3, "50,slow,false");
		assertTrue(ticks.await(10, TimeUnit.SECONDS));
		assertFalse(overlapped);
	}

	@Test
	public void destroyWaitsForTheRunningCall() throws Exception {
		// With a 60000 ms interval, only one call is expected during the test, and slowDone is
		// true only if destroy returns after the 300 ms sleep.
		start(0, "60000,slow");
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		bean.destroy();
		assertTrue(slowDone);
	}

	@Test(expected = SchedulerException.class)
	public void entryThatNeverFiresFailsStartup() throws Exception {
		// The second expression names a past year, so that trigger can never fire and startup is
		// expected to throw SchedulerException.
		start(0, "50,tick", "0 0 0 1 1 ? 2000,tick");
	}

	@Test
	public void entriesParseByPositionAndByName() {
		CronTriggerParam cron = new CronTriggerParam(" 0/5 * * * * ?,report");
		assertEquals("0/5 * * * * ?", cron.getCronExpression());
		assertEquals("report", cron.getTargetMethod());
		assertTrue(cron.getConcurrent());
		assertNull(cron.getArgrument());

		// Positional fields map to interval, targetMethod, concurrent and argrument in that order;
		// startDelay is absent and defaults to 0.
		SimpleTriggerParam simple = new SimpleTriggerParam("2000,greet,false,hello");
		assertEquals(0, simple.getStartDelay());
		assertEquals(2000, simple.getInterval());
		assertEquals("greet", simple.getTargetMethod());
		assertFalse(simple.getConcurrent());
		assertEquals("hello", simple.getArgrument());

		// Named pairs may come in any order, with spaces around names and values, because each
		// part is trimmed.
		simple = new SimpleTriggerParam("[argrument = x , startDelay=10, concurrent = false, targetMethod= greet, interval =20]");
		assertEquals(10, simple.getStartDelay());
		assertEquals(20, simple.getInterval());
		assertEquals("greet", simple.getTargetMethod());
		assertFalse(simple.getConcurrent());
		assertEquals("x", simple.getArgrument());
	}
}
