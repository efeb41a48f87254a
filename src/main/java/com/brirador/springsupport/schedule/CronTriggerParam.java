package com.brirador.springsupport.schedule;

/**
 * A timeList entry for a cron trigger: <code>cronExpression,targetMethod[,concurrent[,argrument]]</code>
 * or <code>[cronExpression = ..., targetMethod = ..., ...]</code>.
 */
public class CronTriggerParam extends TriggerParam {

	public CronTriggerParam(String paramStr) {
		super(paramStr, "cronExpression");
	}

	public String getCronExpression() {
		// Null when a bracketed entry names no cronExpression; a positional entry always sets it
		// from its first field.
		return get("cronExpression", null);
	}
}
