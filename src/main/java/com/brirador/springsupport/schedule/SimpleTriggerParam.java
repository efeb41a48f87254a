package com.brirador.springsupport.schedule;

/**
 * A timeList entry for a simple trigger: <code>interval,targetMethod[,concurrent[,argrument]]</code>
 * or <code>[startDelay = ..., interval = ..., targetMethod = ..., ...]</code>, times in
 * milliseconds.
 */
public class SimpleTriggerParam extends TriggerParam {

	public SimpleTriggerParam(String paramStr) {
		super(paramStr, "interval");
	}

	public long getStartDelay() {
		// Defaults to zero, and only the bracketed form can set it, since no positional field
		// stands for startDelay.
		return Long.parseLong(get("startDelay", "0"));
	}

	public long getInterval() {
		// A missing interval passes null to parseLong, which throws NumberFormatException.
		return Long.parseLong(get("interval", null));
	}
}
