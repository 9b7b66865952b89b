// Stand-in for the usage-tracking client's view reader: serves the views from stubs/data/metrack/
// in the home (<view name>.xml) and the client's settings from stubs/data/metrack/zcutil.properties.
package com.me.tools.zcutil;

import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

public class ZCUtil {

	private final File dataDir;

	ZCUtil(String home) {
		dataDir = new File(home, "stubs" + File.separator + "data" + File.separator + "metrack");
	}

	public Document viewRecord(String viewName, String criteria, Properties proxyProps) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, viewName + ".xml"));
	}

	public Properties getConfValue() throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, "zcutil.properties"))) {
			conf.load(in);
		}
		return conf;
	}
}
