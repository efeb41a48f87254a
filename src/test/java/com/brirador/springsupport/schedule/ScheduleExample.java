package com.brirador.springsupport.schedule;

import java.util.Date;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The example: loads schedule-example.xml, lets its ScheduleBean call this class's methods for a
 * few seconds, then closes the context, which destroys the scheduler.
 */
public class ScheduleExample {

	public void report() {
		System.out.println(new Date() + " cron: report()");
	}

	public void greet(String argument) {
		System.out.println(new Date() + " simple: greet(" + argument + ")");
	}

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"schedule-example.xml");
		// Keeps main alive six seconds so the scheduled calls can print before close destroys the
		// scheduler.
		Thread.sleep(6000);
		context.close();
	}
}
