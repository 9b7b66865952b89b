// Stand-in for the usage-tracking client's ApplicationData: the records of several forms sent together.
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApplicationData {

	private final Map<String, Properties> records = new LinkedHashMap<>();

	public void addRecord(String formName, Properties record) {
		records.put(formName, record);
	}

	Set<String> getFormNames() {
		return records.keySet();
	}

	Properties getRecord(String formName) {
		return records.get(formName);
	}
}
