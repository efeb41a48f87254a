/*
 * Builds a Quartz scheduler inside a Spring container from a list of schedule strings, where every
 * job calls a method on one shared target object. When Spring calls afterPropertiesSet,
 * isCronExpress sorts each timeList entry, and the entry becomes a cron trigger or a simple
 * trigger wrapping its own method-invoking job detail. All triggers go to one SchedulerFactoryBean
 * created there. The target object, time list and thread count must be set before
 * afterPropertiesSet, which reads them once, and destroy relies on the scheduler it created.
 */
package com.brirador.springsupport.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerBean;

public class ScheduleBean implements InitializingBean, DisposableBean,
		BeanNameAware, ApplicationContextAware {

	private static Log log = LogFactory.getLog(ScheduleBean.class);

	/**
	 * Prefix for the name of every job detail and trigger built here.
	 */
	private String beanName;

	// cron 规则时间
	private List<String> timeList = new ArrayList<String>();

	private SchedulerFactoryBean schedulerFactoryBean;

	/**
	 * Every job, cron or simple, invokes its method on this single object.
	 */
	private Object targetObject;

	/**
	 * Zero means afterPropertiesSet derives the count from the size of timeList.
	 */
	private int threadCount;

	private boolean waitForJobsToCompleteOnShutdown = true;

	/**
	 * the spring container shall wait for jobs to complete <br>
	 * default is <code>true</code>
	 */
	public void setWaitForJobsToCompleteOnShutdown(
			boolean waitForJobsToCompleteOnShutdown) {
		this.waitForJobsToCompleteOnShutdown = waitForJobsToCompleteOnShutdown;
	}

	public boolean getWaitForJobsToCompleteOnShutdown() {
		return waitForJobsToCompleteOnShutdown;
	}

	/**
	 * Shared by both trigger makers: each job detail takes idx and then increments it, so its
	 * trigger sees the new value. The first entry yields "#jobdetail-0" with trigger suffix 1, and
	 * the second yields "#jobdetail-1" with suffix 2.
	 */
	private int idx = 0;

	/**
	 * 检查这个字符串是不是一个CronExpress
	 * 
	 * @param paramStr
	 * @return
	 */
	private boolean isCronExpress(String paramStr) {

		// [XX]
		if (paramStr.trim().charAt(0) != '[') {
			// Only the text before the first comma is tested. For "0 0 12 * * ?", the first part
			// has six space-separated fields, which is more than four, so the entry is a cron
			// expression.
			String[] array = paramStr.trim().split(",");
			String value = array[0];
			if ((value.trim().charAt(0) != '[')
					&& (value.split(" ").length > 4)) {
				// 如果i字符串不是以[开头
				return true;
			}
			// A short value such as "5000" has one field and therefore becomes a simple trigger.
			return false;
		} else if (paramStr.indexOf("cronExpression") != -1) {

			// [a,b,c,cronExpress = ...]
			return true;
		}
		// A bracketed entry without "cronExpression" is treated as simple-trigger parameters.
		return false;
	}

	private Trigger makeCronTrigger(CronTriggerParam param) throws Exception {

		MethodInvokingJobDetailFactoryBean methodInvokingJobDetailFactoryBean = new MethodInvokingJobDetailFactoryBean();
		methodInvokingJobDetailFactoryBean.setBeanName(this.beanName
				+ "#jobdetail-" + (idx++));
		methodInvokingJobDetailFactoryBean.setConcurrent(param.getConcurrent());
		methodInvokingJobDetailFactoryBean.setTargetObject(getTargetObject());
		methodInvokingJobDetailFactoryBean.setTargetMethod(param
				.getTargetMethod());

		// The optional argument is passed as a one-element array, so the target method is called
		// with exactly one argument, or with none when it is null.
		if (param.getArgrument() != null) {
			Object[] args = { param.getArgrument() };
			methodInvokingJobDetailFactoryBean.setArguments(args);
		}
		// Must run before getObject below, which returns the prepared JobDetail.
		methodInvokingJobDetailFactoryBean.afterPropertiesSet();

		CronTriggerBean cronTriggerBean = new CronTriggerBean();
		// idx was already incremented above, so this suffix is one higher than the job detail's.
		cronTriggerBean.setBeanName(beanName + "#cronTriger-" + idx);
		cronTriggerBean.setCronExpression(param.getCronExpression());
		cronTriggerBean
				.setJobDetail((JobDetail) methodInvokingJobDetailFactoryBean
						.getObject());
		cronTriggerBean.afterPropertiesSet();

		return cronTriggerBean;
	}

	
	private SimpleTriggerBean makeSimpleTrigger(SimpleTriggerParam param) throws Exception {
		MethodInvokingJobDetailFactoryBean methodInvokingJobDetailFactoryBean = new MethodInvokingJobDetailFactoryBean();
		methodInvokingJobDetailFactoryBean.setBeanName(this.beanName
				+ "#jobdetail-" + (idx++));
		methodInvokingJobDetailFactoryBean.setConcurrent(param.getConcurrent());
		methodInvokingJobDetailFactoryBean.setTargetObject(getTargetObject());
		methodInvokingJobDetailFactoryBean.setTargetMethod(param
				.getTargetMethod());

		if (param.getArgrument() != null) {
			Object[] args = { param.getArgrument() };
			methodInvokingJobDetailFactoryBean.setArguments(args);
		}
		// The job detail is completed here, as in makeCronTrigger, before the trigger takes it.
		methodInvokingJobDetailFactoryBean.afterPropertiesSet();				
		
		SimpleTriggerBean simpleTriggerBean = new SimpleTriggerBean();
		simpleTriggerBean.setStartDelay(param.getStartDelay());
		simpleTriggerBean.setRepeatInterval(param.getInterval());
		simpleTriggerBean
		.setJobDetail((JobDetail) methodInvokingJobDetailFactoryBean
				.getObject());
		simpleTriggerBean.setBeanName(beanName + "#simpleTrigger-" + idx);
		simpleTriggerBean.afterPropertiesSet();
		
		return simpleTriggerBean;
	}
	
	/**
	 * make triggers and the scheduler
	 */
	public void afterPropertiesSet() throws Exception {
		// Any failure while building triggers or the scheduler is rethrown, so container startup
		// fails; a scheduler already created is shut down first.
		try {
			Properties p = new Properties();
			// 设置线程数,线程数应该与Trigger数相对应,否则会出现,Trigger排队等待执行的情况
			
			if (this.threadCount == 0) {
				// A thread count of 0 means one thread per entry in timeList, so triggers do not
				// queue for threads. With an empty list the pool keeps one thread, as Quartz needs one.
				this.threadCount = Math.max(1, this.timeList.size());
			}
			// Quartz reads this setting as a string property.
			p.put("org.quartz.threadPool.threadCount", String.valueOf(this.threadCount));
			schedulerFactoryBean = new SchedulerFactoryBean();
			schedulerFactoryBean.setQuartzProperties(p); // 设置属性
			
			ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
			// 循环生成所有trigger
			for (int i = 0; i < this.timeList.size(); i++) {
				String value = this.timeList.get(i);
				if (isCronExpress(value)) {
					triggerList.add(makeCronTrigger(new CronTriggerParam(value)));
				} else {
					triggerList.add(makeSimpleTrigger(new SimpleTriggerParam(value)));
				}
			}

			// Triggers are registered in the same order as the timeList entries.
			schedulerFactoryBean.setTriggers(triggerList
					.toArray(new Trigger[] {}));
			// Passes the shutdown-wait flag to the factory, so destroy honours it.
			schedulerFactoryBean.setWaitForJobsToCompleteOnShutdown(getWaitForJobsToCompleteOnShutdown());
			// Builds the Quartz scheduler with all triggers registered; anything thrown reaches
			// the catch below.
			schedulerFactoryBean.afterPropertiesSet();
			
			
		} catch (Exception e) {
			if (schedulerFactoryBean.getObject() != null) {
				schedulerFactoryBean.destroy();
			}
			throw e;
		}

	}

	public void destroy() throws Exception {
		// Shuts down the scheduler built in afterPropertiesSet and waits for running jobs if the
		// wait flag is true.
		this.schedulerFactoryBean.destroy();
	}

	public void setBeanName(String name) {
		beanName = name;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {

	}

	public Object getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(Object targetObject) {
		this.targetObject = targetObject;
	}

	public List<String> getTimeList() {
		return timeList;
	}

	public void setTimeList(List<String> timeList) {
		// Replaces the default empty list, so entries must be complete before afterPropertiesSet
		// reads them.
		this.timeList = timeList;
	}

	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * Set a positive value to override the count derived from the number of timeList entries.
	 */
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

}
