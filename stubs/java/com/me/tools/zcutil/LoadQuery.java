// Stand-in for the usage-tracking client's LoadQuery: the queries of a query view, by group.
// The view holds <query group="..." key="...">SQL</query> elements.
package com.me.tools.zcutil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Properties;

public class LoadQuery {

	private final Element queryView;

	public LoadQuery(Element queryView) {
		this.queryView = queryView;
	}

	public Properties getLoadQuery(String group) {
		Properties queries = new Properties();
		NodeList queryElements = queryView.getElementsByTagName("query");
		for (int i = 0; i < queryElements.getLength(); i++) {
			Element query = (Element) queryElements.item(i);
			if (group.equals(query.getAttribute("group"))) {
				queries.setProperty(query.getAttribute("key"), query.getTextContent().trim());
			}
		}
		return queries;
	}
}
