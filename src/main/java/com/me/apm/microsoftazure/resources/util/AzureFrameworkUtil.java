/*
 * Reads the Group elements of a framework XML file and, for each group not listed as skipped,
 * builds one Azure Monitor metrics request. The request asks for all the group's Metric names at
 * once. CloudUtility.getResponse sends it to the management host for the account type.
 * getLatestValue picks the last data point of each returned metric, and getData writes one
 * output=value line per Metric in file order, with -1 for a metric that has no value. replaceTags
 * fills the caller's tokens into the URL template and the filters. The class holds no fields, so
 * the shared instance keeps no state between calls.
 */
package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.ProxyUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Collects the Azure Monitor metric groups that a framework file defines (see
 * conf/MicrosoftAzureConfigurations/AzureAKSFramework.xml).
 */
public class AzureFrameworkUtil {

	/**
	 * The one instance handed out by getInstance.
	 */
	private static final AzureFrameworkUtil AZURE_FRAMEWORK_UTIL = new AzureFrameworkUtil();

	public static AzureFrameworkUtil getInstance() {
		return AZURE_FRAMEWORK_UTIL;
	}

	/**
	 * The metrics of the groups of the framework file keys[filePath], but those listed in apiProps'
	 * NotSupportedGroupIDsInCurrentPoll, as Name=value lines (-1 for a value Azure Monitor did not
	 * give). The ##tag## values of tags are filled into each group's request; on an API error,
	 * apiProps holds error and errorResponse.
	 */
	public String getData(Properties apiProps, String resourceId, HashMap<String, String> tags, HashMap<String, String> keys) {
		StringBuilder output = new StringBuilder();
		try {
			// Group ids are compared exactly with the comma-separated entries of this property.
			List<String> skippedGroups = Arrays.asList(apiProps.getProperty("NotSupportedGroupIDsInCurrentPoll", "").split(","));
			// With no providerId key this is -1, and the != -1 test below passes false to
			// getResponse.
			long providerId = Long.parseLong(keys.getOrDefault("providerId", "-1"));
			String host = AzureResourcesUtil.getAzureManagementAPIHost(keys.get("AzureAccountType"));
			HashMap<String, Properties> proxyChecks = new HashMap<>();
			// The proxy settings for the single host are looked up once and reused for every
			// group's request.
			proxyChecks.put(host, ProxyUtil.proxyCheck(host));
			// getElementsByTagName returns the Group elements at any depth, in document order.
			NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(keys.get("filePath"))).getElementsByTagName("Group");
			for (int i = 0; i < groups.getLength(); i++) {
				Element group = (Element) groups.item(i);
				if (skippedGroups.contains(group.getAttribute("id"))) {
					continue;
				}
				NodeList metrics = group.getElementsByTagName("Metric");
				Map<String, String> values = new HashMap<>();
				StringBuilder metricNames = new StringBuilder();
				for (int j = 0; j < metrics.getLength(); j++) {
					// Joins the names with commas, for example "A,B", so one call fetches the
					// whole group.
					metricNames.append(j > 0 ? "," : "").append(((Element) metrics.item(j)).getAttribute("name"));
				}
				// The tag keys are replaced literally, so they must carry the ## markers, for
				// example "##timespan##". The filter part is added only when the Group has a
				// filter attribute, and it is tag-filled and encoded like the other values.
				String path = replaceTags("##AzureResourceID##/providers/microsoft.insights/metrics?api-version=2018-01-01&timespan=##timespan##&interval=##interval##", tags)
						+ "&metricnamespace=" + EnterpriseUtil.encodeString(group.getAttribute("metricnamespace"))
						+ "&aggregation=" + group.getAttribute("aggregation") + "&metricnames=" + EnterpriseUtil.encodeString(metricNames.toString())
						+ (group.hasAttribute("filter") ? "&$filter=" + EnterpriseUtil.encodeString(replaceTags(group.getAttribute("filter"), tags)) : "");
				// A blank response still lets the loop below write every metric of the group, each
				// as -1.
				String response = CloudUtility.getResponse(host, "G", path, providerId != -1, providerId, proxyChecks, null, false, apiProps);
				if (!StringUtils.isBlank(response)) {
					JSONArray metricValues = new JSONObject(response).optJSONArray("value");
					for (int j = 0; metricValues != null && j < metricValues.length(); j++) {
						JSONObject metric = metricValues.getJSONObject(j);
						// The aggregation is lowercased to match the JSON key, for example
						// "Average" to "average". Values are keyed by the name Azure returns in
						// name.value.
						values.put(metric.getJSONObject("name").getString("value"), getLatestValue(metric, group.getAttribute("aggregation").toLowerCase()));
					}
				} else {
					AMLog.debug("AzureFrameworkUtil :: getData() :: ResID " + resourceId + " :: group " + group.getAttribute("id") + " :: " + apiProps.getProperty("error"));
				}
				for (int j = 0; j < metrics.getLength(); j++) {
					Element metric = (Element) metrics.item(j);
					// Output uses each Metric's output attribute, and a name missing from values
					// gives -1.
					output.append(metric.getAttribute("output")).append("=").append(values.getOrDefault(metric.getAttribute("name"), "-1")).append("\n");
				}
			}
		} catch (Exception ex) {
			// An exception stops the remaining groups, but the lines already appended are still
			// returned.
			AMLog.debug("AzureFrameworkUtil :: getData() :: ResID " + resourceId + " :: Exception while collecting " + keys.get("filePath") + " :: " + ex.getMessage());
		}
		return output.toString();
	}

	private static String replaceTags(String text, HashMap<String, String> tags) {
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			// String.valueOf turns a null tag value into the text "null".
			text = text.replace(tag.getKey(), String.valueOf(tag.getValue()));
		}
		return text;
	}

	/**
	 * The latest data point of the metric's time series that has the aggregation; -1 when none has.
	 */
	private static String getLatestValue(JSONObject metric, String aggregation) {
		String latest = "-1";
		JSONArray timeseries = metric.optJSONArray("timeseries");
		// Scans every series in order, so a later series can override an earlier one.
		for (int i = 0; timeseries != null && i < timeseries.length(); i++) {
			JSONArray data = timeseries.getJSONObject(i).optJSONArray("data");
			for (int j = 0; data != null && j < data.length(); j++) {
				// Points without the aggregation key are skipped. For example, data
				// [{average:1},{average:2},{}] gives "2.0", because getDouble yields a double.
				if (data.getJSONObject(j).has(aggregation)) {
					latest = String.valueOf(data.getJSONObject(j).getDouble(aggregation));
				}
			}
		}
		return latest;
	}
}
