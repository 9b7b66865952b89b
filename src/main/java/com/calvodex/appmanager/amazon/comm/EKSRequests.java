/*
 * Wraps the AWS SDK calls of the EKS monitor. It builds EKS and CloudWatch clients with proxy and
 * endpoint settings, describes clusters, node groups and Fargate profiles, and drains paged list
 * calls into single results. Every metric getter passes through getContainerInsightsMetrics, which
 * builds one query per entry and metric, sends them in batches and pre-fills -1 for absent values.
 * The CloudWatch client lives only for one metric call; the caller owns the EKS client.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricDataResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.cloudwatch.model.MetricDataQuery;
import com.amazonaws.services.cloudwatch.model.MetricDataResult;
import com.amazonaws.services.cloudwatch.model.MetricStat;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.AmazonEKSClientBuilder;
import com.amazonaws.services.eks.model.Cluster;
import com.amazonaws.services.eks.model.DescribeClusterRequest;
import com.amazonaws.services.eks.model.DescribeClusterResult;
import com.amazonaws.services.eks.model.DescribeFargateProfileRequest;
import com.amazonaws.services.eks.model.DescribeFargateProfileResult;
import com.amazonaws.services.eks.model.DescribeNodegroupRequest;
import com.amazonaws.services.eks.model.DescribeNodegroupResult;
import com.amazonaws.services.eks.model.ListFargateProfilesRequest;
import com.amazonaws.services.eks.model.ListFargateProfilesResult;
import com.amazonaws.services.eks.model.ListNodegroupsRequest;
import com.amazonaws.services.eks.model.ListNodegroupsResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The EKS and CloudWatch (Container Insights) requests of the EKS monitor, and the conversions of
 * the values it reads. The clients go to am.cloud.endpoint when that setting is set.
 */
public class EKSRequests {

	private static final String CONTAINER_INSIGHTS = "ContainerInsights";

	/** GetMetricData takes at most 500 queries a request. */
	private static final int MAX_QUERIES = 500;

	/**
	 * The client is returned open, and the caller must shut it down, as
	 * AWSUtil.CheckAuthentication does in its finally block.
	 */
	public static AmazonEKS getEKSServiceClient(AWSCredentials credentials, String region) {
		return configure(AmazonEKSClientBuilder.standard(), credentials, region, "eks." + region + ".amazonaws.com").build();
	}

	private static AmazonCloudWatch getCloudWatchClient(AWSCredentials credentials, String region) {
		return configure(AmazonCloudWatchClientBuilder.standard(), credentials, region, "monitoring." + region + ".amazonaws.com").build();
	}

	/**
	 * The self-referencing bound makes each chained with-call return T, so callers can still
	 * build() the concrete EKS or CloudWatch client.
	 */
	private static <T extends AwsClientBuilder<T, ?>> T configure(T builder, AWSCredentials credentials, String region, String host) {
		ClientConfiguration clientConfig = new ClientConfiguration();
		Properties proxyProps = ProxyUtil.proxyCheck(host);
		// Proxy settings apply only when a proxy host is returned for the service host. The port
		// falls back to 80, and a non-numeric port throws NumberFormatException out of the client
		// build.
		if (proxyProps.getProperty("host") != null) {
			clientConfig.setProxyHost(proxyProps.getProperty("host"));
			clientConfig.setProxyPort(Integer.parseInt(proxyProps.getProperty("port", "80")));
			clientConfig.setProxyUsername(proxyProps.getProperty("username"));
			clientConfig.setProxyPassword(proxyProps.getProperty("password"));
		}
		builder.withCredentials(new AWSStaticCredentialsProvider(credentials)).withClientConfiguration(clientConfig);
		String endpoint = AppManagerUtil.getString("am.cloud.endpoint");
		// A blank setting counts as unset. A set endpoint is trimmed and serves both clients, and
		// the region is kept as the signing region.
		if (endpoint != null && !endpoint.trim().isEmpty()) {
			return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint.trim(), region));
		}
		return builder.withRegion(region);
	}

	/**
	 * The cluster; on an error, a cluster whose name is the error's code (ResourceNotFoundException,
	 * AccessDeniedException, AmazonClientException or Exception).
	 */
	public static DescribeClusterResult describeCluster(AmazonEKS eksClient, String clusterName, String region, AWSCredentials credentials, long resourceId) {
		// Every catch branch assigns this, so it is always set when the fallback result is built
		// below.
		String errorCode;
		try {
			return eksClient.describeCluster(new DescribeClusterRequest().withName(clusterName));
		} catch (AmazonServiceException ex) {
			// Only these two service codes pass through unchanged; any other, such as
			// ThrottlingException, becomes Exception.
			errorCode = "ResourceNotFoundException".equals(ex.getErrorCode()) || "AccessDeniedException".equals(ex.getErrorCode()) ? ex.getErrorCode() : "Exception";
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::describeCluster()::Cluster " + clusterName + "::region::" + region + "::ErrorCode=" + ex.getErrorCode() + "::Message=" + ex.getErrorMessage());
		} catch (AmazonClientException ex) {
			errorCode = "AmazonClientException";
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::describeCluster()::Cluster " + clusterName + "::Unable to reach EKS::Message=" + ex.getMessage());
		} catch (Exception ex) {
			errorCode = "Exception";
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::describeCluster()::Cluster " + clusterName + "::Message=" + ex.getMessage());
		}
		// The placeholder carries only a name, so callers must compare it against the four error
		// codes before treating it as a real cluster.
		return new DescribeClusterResult().withCluster(new Cluster().withName(errorCode));
	}

	public static ListFargateProfilesResult listFargateProfiles(AmazonEKS eksClient, String clusterName) {
		List<String> names = new ArrayList<>();
		String nextToken = null;
		// The first request goes with a null token, and the loop repeats while a page returns a
		// next token. The merged result has no token, and SDK exceptions are not caught here.
		do {
			ListFargateProfilesResult page = eksClient.listFargateProfiles(new ListFargateProfilesRequest().withClusterName(clusterName).withNextToken(nextToken));
			names.addAll(page.getFargateProfileNames());
			nextToken = page.getNextToken();
		} while (nextToken != null);
		return new ListFargateProfilesResult().withFargateProfileNames(names);
	}

	/**
	 * SDK exceptions pass to the caller unchanged.
	 */
	public static DescribeFargateProfileResult describeFargateProfile(AmazonEKS eksClient, String clusterName, String fargateProfileName) {
		return eksClient.describeFargateProfile(new DescribeFargateProfileRequest().withClusterName(clusterName).withFargateProfileName(fargateProfileName));
	}

	public static ListNodegroupsResult listNodegroups(AmazonEKS eksClient, String clusterName) {
		List<String> names = new ArrayList<>();
		String nextToken = null;
		do {
			ListNodegroupsResult page = eksClient.listNodegroups(new ListNodegroupsRequest().withClusterName(clusterName).withNextToken(nextToken));
			names.addAll(page.getNodegroups());
			nextToken = page.getNextToken();
		} while (nextToken != null);
		return new ListNodegroupsResult().withNodegroups(names);
	}

	public static DescribeNodegroupResult describeNodegroup(AmazonEKS eksClient, String clusterName, String nodeGroupName) {
		return eksClient.describeNodegroup(new DescribeNodegroupRequest().withClusterName(clusterName).withNodegroupName(nodeGroupName));
	}

	/**
	 * The line ClusterFailedNodeCount=<average over the poll interval, -1 when unknown>.
	 */
	public static String getCwClusterFailedNodeCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, long resourceId) {
		// The one entry "cluster" has no extra dimensions, so its single query filters by
		// ClusterName only, and the result is keyed by "cluster".
		HashMap<String, HashMap<String, Double>> metrics = getContainerInsightsMetrics(clusterName, region, credentials, pollInterval, "cluster",
				new String[0], new String[][]{{"ClusterFailedNodeCount", "cluster_failed_node_count"}}, resourceId);
		// The Double is joined as text, so a value of 2 prints as ClusterFailedNodeCount=2.0 and a
		// missing one as ClusterFailedNodeCount=-1.0.
		return "ClusterFailedNodeCount=" + metrics.get("cluster").get("ClusterFailedNodeCount");
	}

	public static HashMap<String, HashMap<String, Double>> getCwNamespaceRunningPodsCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, String namespaces, long resourceId) {
		return getContainerInsightsMetrics(clusterName, region, credentials, pollInterval, namespaces, new String[]{"Namespace"},
				new String[][]{{"NamespaceRunningPodsCount", "namespace_number_of_running_pods"}}, resourceId);
	}

	public static HashMap<String, HashMap<String, Double>> getCwMetricsForPods(String clusterName, String region, AWSCredentials credentials, int pollInterval, String pods, long resourceId) {
		// Entries take the form pod###namespace, because the dimensions are applied in the order
		// PodName, Namespace. Each pod gets two queries, one for transmitted and one for received
		// bytes.
		return getContainerInsightsMetrics(clusterName, region, credentials, pollInterval, pods, new String[]{"PodName", "Namespace"},
				new String[][]{{"PodsNetworkTxBytes", "pod_network_tx_bytes"}, {"PodsNetworkRxBytes", "pod_network_rx_bytes"}}, resourceId);
	}

	public static HashMap<String, HashMap<String, Double>> getCwMetricsForNode(String clusterName, String region, AWSCredentials credentials, int pollInterval, String nodes, long resourceId) {
		// Entries take the form node###instanceId. Each node gets three queries, so the first node
		// uses the ids m0, m1 and m2.
		return getContainerInsightsMetrics(clusterName, region, credentials, pollInterval, nodes, new String[]{"NodeName", "InstanceId"},
				new String[][]{{"NodeNetworkTotalUsage", "node_network_total_bytes"}, {"NodeFileSystemUsage", "node_filesystem_utilization"},
						{"NodeRunningContainersCount", "node_number_of_running_containers"}}, resourceId);
	}

	public static HashMap<String, HashMap<String, Double>> getServiceRunningPodsCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, String services, long resourceId) {
		return getContainerInsightsMetrics(clusterName, region, credentials, pollInterval, services, new String[]{"Service", "Namespace"},
				new String[][]{{"ServiceRunningPodsCount", "service_number_of_running_pods"}}, resourceId);
	}

	/**
	 * One GetMetricData call (per 500 queries) for the entries, a comma list whose entries hold the
	 * values of the extra dimensions separated by ###. Each entry maps every key of the metrics to
	 * its average over the poll interval, -1 when CloudWatch gave none.
	 */
	private static HashMap<String, HashMap<String, Double>> getContainerInsightsMetrics(String clusterName, String region, AWSCredentials credentials,
			int pollInterval, String entries, String[] dimensionNames, String[][] metrics, long resourceId) {
		// Outer keys are the entry texts as given. Inner keys are the first element of each metric
		// pair; the second element is the CloudWatch metric name that is queried.
		HashMap<String, HashMap<String, Double>> result = new HashMap<>();
		List<MetricDataQuery> queries = new ArrayList<>();
		// Maps each query id back to its entry and metric key, since results come back identified
		// only by id.
		HashMap<String, String[]> queryTargets = new HashMap<>();
		// The set drops repeated entries and keeps their order, so "ns1,ns2,ns1" gives ns1 then
		// ns2. Entries are not trimmed, so " ns2" would be an entry of its own.
		Set<String> entrySet = new LinkedHashSet<>(List.of(entries.split(",")));
		for (String entry : entrySet) {
			HashMap<String, Double> values = new HashMap<>();
			result.put(entry, values);
			List<Dimension> dimensions = new ArrayList<>();
			dimensions.add(new Dimension().withName("ClusterName").withValue(clusterName));
			// Parts pair with dimensionNames by position, and extra parts are ignored. For pods,
			// "web###prod" gives PodName=web and Namespace=prod; an entry with fewer parts gets
			// fewer dimensions.
			String[] parts = entry.split("###");
			for (int i = 0; i < dimensionNames.length && i < parts.length; i++) {
				dimensions.add(new Dimension().withName(dimensionNames[i]).withValue(parts[i]));
			}
			for (String[] metric : metrics) {
				// The -1 remains if CloudWatch returns no datapoint or the fetch fails.
				values.put(metric[0], -1d);
				// Ids follow the running query count, so they are unique within one call: two
				// entries with two metrics each give m0 to m3.
				String id = "m" + queries.size();
				queryTargets.put(id, new String[]{entry, metric[0]});
				// The period in seconds equals the window set below: a poll interval of 5 gives a
				// 300-second period over a 300000 ms window.
				queries.add(new MetricDataQuery().withId(id).withMetricStat(new MetricStat().withPeriod(pollInterval * 60).withStat("Average")
						.withMetric(new Metric().withNamespace(CONTAINER_INSIGHTS).withMetricName(metric[1]).withDimensions(dimensions))));
			}
		}
		// The client stays null until built, so the finally block shuts down only a client that
		// exists. A failure while building it is caught like any fetch error.
		AmazonCloudWatch cloudWatch = null;
		try {
			cloudWatch = getCloudWatchClient(credentials, region);
			Date endTime = new Date();
			Date startTime = new Date(endTime.getTime() - pollInterval * 60000L);
			// Queries are sent in slices of at most MAX_QUERIES, and each slice is paged by its
			// own token loop. For example, 1203 queries give the slices 0-500, 500-1000 and
			// 1000-1203.
			for (int from = 0; from < queries.size(); from += MAX_QUERIES) {
				String nextToken = null;
				do {
					GetMetricDataResult page = cloudWatch.getMetricData(new GetMetricDataRequest().withStartTime(startTime).withEndTime(endTime).withNextToken(nextToken)
							.withMetricDataQueries(queries.subList(from, Math.min(from + MAX_QUERIES, queries.size()))));
					for (MetricDataResult dataResult : page.getMetricDataResults()) {
						String[] target = queryTargets.get(dataResult.getId());
						// Results with an unknown id are skipped, and an empty value list keeps
						// the -1. Otherwise only the first returned value is stored.
						if (target != null && !dataResult.getValues().isEmpty()) {
							result.get(target[0]).put(target[1], dataResult.getValues().get(0));
						}
					}
					nextToken = page.getNextToken();
				} while (nextToken != null);
			}
		} catch (Exception ex) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getContainerInsightsMetrics()::Cluster " + clusterName + "::Error in getting CloudWatch metrics::Message=" + ex.getMessage());
		} finally {
			if (cloudWatch != null) {
				cloudWatch.shutdown();
			}
		}
		return result;
	}

	public static String dateFormat(String isoTime) {
		return CloudUtility.dateFormat(isoTime, "AmazonEKS", -1, "AWS");
	}

	/**
	 * CPU cores from a Kubernetes quantity: "2" is 2, "1930m" is 2 (rounded).
	 */
	public static long cpuProcessorDetails(String cpu) {
		// A trailing m means millicores, which are divided by 1000 and rounded. "500m" gives 0.5,
		// which rounds up to 1; "2" gives 2; any other suffix, such as "2k", throws
		// NumberFormatException.
		return cpu.endsWith("m") ? Math.round(Double.parseDouble(cpu.substring(0, cpu.length() - 1)) / 1000) : Math.round(Double.parseDouble(cpu));
	}

	public static long convertingToByte(String quantity) {
		return CloudUtility.convertingToByte(quantity, "AmazonEKS", -1, "AWS");
	}

	public static double memoryConvertion(int power, long bytes) {
		return CloudUtility.memoryConvertion(power, bytes, "AmazonEKS", -1, "AWS");
	}
}
