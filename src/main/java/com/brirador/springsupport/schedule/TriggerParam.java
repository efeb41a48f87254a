package com.brirador.springsupport.schedule;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses one timeList entry, either by position, <code>timing,targetMethod[,concurrent[,argrument]]</code>,
 * or by name, <code>[name = value, ...]</code>.
 */
abstract class TriggerParam {

	private Map<String, String> values = new HashMap<String, String>();

	/**
	 * @param paramStr the timeList entry
	 * @param timingName the name the first field of a positional entry stands for
	 */
	TriggerParam(String paramStr, String timingName) {
		String value = paramStr.trim();
		// An empty or blank entry throws StringIndexOutOfBoundsException here.
		if (value.charAt(0) == '[') {
			// Both forms split on every comma, so no value, including argrument, can hold a comma.
			for (String pair : value.substring(1, value.lastIndexOf(']')).split(",")) {
				int eq = pair.indexOf('=');
				// Splits at the first '=', so a value may contain '='; a repeated name keeps the
				// last value.
				values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		} else {
			String[] names = { timingName, "targetMethod", "concurrent", "argrument" };
			String[] array = value.split(",");
			// A fifth field runs past names and throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < array.length; i++) {
				values.put(names[i], array[i].trim());
			}
		}
	}

	protected String get(String name, String defaultValue) {
		String value = values.get(name);
		return value == null ? defaultValue : value;
	}

	public String getTargetMethod() {
		return get("targetMethod", null);
	}

	public boolean getConcurrent() {
		// A missing value means true; anything but "true", in any case, reads as false.
		return Boolean.parseBoolean(get("concurrent", "true"));
	}

	public String getArgrument() {
		return get("argrument", null);
	}
}
