/*
 * Collects one poll of monitoring data for an Azure Kubernetes Service cluster and returns it as
 * newline-separated key=value lines plus tables whose columns are separated by a tab and a pipe.
 * callMain validates the monitor arguments and reads the managed cluster from the Azure management
 * API. Only when the power state is Running and provisioning has Succeeded does it go on to pull
 * Azure Monitor metrics through AzureFrameworkUtil and to run az and kubectl commands. Almost
 * every method appends to the shared output buffer and sets instance fields, so the order of calls
 * fixes both the layout of the result and which values later steps can read. Problems are gathered
 * in errorMessages and joined into custom_dc_error_message at the end.
 */
package com.me.apm.microsoftazure.kubernetes.datacollection;

import HTTPClient.HTTPConnection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.kubernetes.util.AzureAKSKubectlUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state for a poll lives in instance fields that callMain builds up as it runs. The output
 * buffer and errorMessages are only ever appended to, and the maps are only ever added to, so one
 * instance serves exactly one poll.
 */
public class AzureAKSMainDataCollector implements CustomDCInf {

    // Hashmap for storing all kubernetes cluster responses
    private HashMap<String, JSONObject> commandResponse = new HashMap<>();
    /**
     * Holds the raw lines of the kubectl describe nodes output, split one entry per line by
     * IOUtils.readLines. It stays empty when that command produced nothing usable, and then
     * nodeMemory and podsMemory stay empty as well.
     */
    private List<String> nodeResponse = new Vector<String>();
    /**
     * Holds the percentages for the node currently being parsed by getNodeResponseDetails. A new
     * list is created at each allocation header, getAllocatedResourceDetail appends to it, and the
     * finished list is stored in nodeMemory under the node name seen last.
     */
    private ArrayList<Integer> nodeMemoryValue;
    /**
     * Maps namespace/podName, built from the first two columns of a describe row, to that pod's
     * percentages in column order: CPU request, CPU limit, memory request, memory limit.
     * getPodsDetails looks pods up with the same namespace/name key format.
     */
    private HashMap<String, ArrayList<Integer>> podsMemory = new HashMap<>();
    /**
     * Maps a node name to its allocated-resource percentages from the describe output.
     * appendNodeMemoryDetails reads index 0 as the CPU request and index 2 as the memory request,
     * so the list must keep the order in which the describe columns appear.
     */
    private HashMap<String, ArrayList<Integer>> nodeMemory = new HashMap<>();
    /**
     * Counts the pods whose namespace equals Kube-System (ignoring case) on each node name.
     * getPodsDetails fills it and getNodeDetails reads it. Pods with no nodeName are counted under
     * N.D.
     */
    private HashMap<String, Integer> ksPodsCount = new HashMap<>();
    /**
     * Counts, per node name, the pods in every other namespace. It is filled and read the same way
     * as ksPodsCount.
     */
    private HashMap<String, Integer> nksPodsCount = new HashMap<>();
    /**
     * Maps a pod name to its status.containerStatuses array. It is handed to the kubectl helper
     * before that helper renders its container table.
     */
    private HashMap<String, JSONArray> containerResponse = new HashMap<>();
    /**
     * Maps a namespace name to a Map of pod phase to count, taken from Azure Monitor. The value is
     * typed Object and is cast back to Map<String, Integer> wherever it is read, so it must only
     * ever hold such maps.
     */
    private HashMap<String, Object> namespacePhase = new HashMap<>();
    /**
     * Holds proxy settings keyed by host. The entry for the management host is filled once in
     * callMain and the same map goes to every CloudUtility.getResponse call.
     */
    private HashMap<String, Properties> proxyChecks = new HashMap<>();
    /**
     * A set, so the same message raised by several metric groups or commands is reported once.
     * getErrorMessage joins the entries in whatever order the set yields.
     */
    private Set<String> errorMessages = new HashSet<>();
    //Cluster metrics
    private int usedPodsCount = -1, masterNodeCount = 0, workerNodeCount = 0, totalPodsCount = 0,
            clusterCPUAlloc = -1, clusterMemoryAlloc = -1, nodeResourceId;
    /**
     * Flags for the node whose conditions are being checked. checkNodeConitions sets critical when
     * a watched condition reports True and warning when one reports Unknown. getNodeDetails clears
     * both before each node.
     */
    private boolean nodeRowCritical,nodeRowWarning;
    /**
     * Holds the comma-joined condition messages for the current node. It serves both as the
     * NodeCondition column and as the message given to the threshold applier.
     */
    private StringJoiner nodeCustomRC;
    /**
     * Maps a condition type to its status for the current node. appendNodeConditions rebuilds it
     * for every node.
     */
    private HashMap<String, String> nodeConditions;
    /**
     * Maps a condition type to its message for the current node. It is rebuilt together with
     * nodeConditions.
     */
    private HashMap<String, String> nodeConditionMessage;
    /**
     * The kubectl helper. It runs the shell commands and also renders the cluster, container,
     * component, service, deployment, PV and PVC sections from commandResponse. getKubectlData
     * obtains it through a static factory.
     */
    private AzureAKSKubectlUtil kubectlUtil = null;
    /**
     * All three are -1 until callMain parses them. pollInterval is in minutes and sets the length
     * of every metric time window.
     */
    private long resourceID = -1, providerID = -1, pollInterval = -1;
    /**
     * When false, the RequestHeaders returned by authentication are copied into the properties of
     * every management API call.
     */
    private boolean isOAuthMode = false;
    /**
     * encodedClusterID is the management API path of the cluster, built in getManagedCluster. It
     * is the prefix of every metrics URL and the value of the ##AzureResourceID## tag, so
     * getManagedCluster must run before any metric request.
     */
    private String subscriptionID = null, clusterID = null, encodedClusterID = null, resourceGroupName = null,
            clusterName = null, clusterFQDN = null, clusterStatus = null, provisioningState = null;
    /**
     * A value of -1 means nothing was collected. Node pool fields are reset for each pool and node
     * fields for each node, so a metric missing for one row never carries over from the row
     * before.
     */
    private double npCpuUsgaePercent = -1, npDiskUsgaePercent = -1, npMemoryRSSUsgaePercent = -1,
            npMemoryWSUsgaePercent = -1, nodeCpuUsage = -1, nodeDiskUsage = -1, nodeMemoryRSSUsage = -1,
            nodeMemoryWSUsage = -1, nodeCpuUsagePercent = -1, nodeDiskUsagePercent = -1,
            nodeMemoryRSSUsagePercent = -1, nodeMemoryWSUsagePercent = -1, nodeNetworkIn = -1, nodeNetworkOut = -1;
    /**
     * The namespace metrics from container insights. getNamespaceDetails resets them to -1 for
     * each namespace before parseAzureMonitorAPIResponse may overwrite them.
     */
    private int nsPodsCount = -1, nsRCCount = -1, nsOOMCount = -1;
    private double nsPodsPercent = -1;
    /**
     * Cluster-wide pod counts per phase. Each stays -1 until a timeseries for that phase is
     * parsed.
     */
    private int clusterPodRunning = -1, clusterPodPending = -1,clusterPodSucceeded = -1,clusterPodFailed = -1,clusterPodUnknown = -1;
    /**
     * Set from the managed cluster object in getServiceAPIMetrics. Running plus Succeeded together
     * gate all further collection. The autoscaler and container insights flags decide which metric
     * groups are requested.
     */
    private boolean isClusterAutoscalerEnabled = false, isContainerInsightsEnabled = false, isClusterRunning = false, isProvisioningStateSucceeded = false;
    /**
     * Written out as script_availability. Failure paths set it to 1, and getManagedCluster
     * replaces it with the availability reported by the API helper when that call flags an error.
     */
    private String availability = "0";
    private String monitorType = AzureResourcesConstants.AZUREKUBERNETES;
    /**
     * The single buffer that every collection step appends to. The order of calls in callMain and
     * parseAndSetPerformanceData fixes the order of keys and tables in the returned text.
     */
    private StringBuilder output = new StringBuilder();
    /**
     * Carries only RequestHeaders, and only in non-OAuth mode. The methods that build API
     * properties copy it from here.
     */
    private Properties accessToken = new Properties();
    /**
     * Read from the Timeout argument and handed to the kubectl helper before any command runs.
     */
    private int timeout = -1;
    /**
     * A default that callMain replaces with the host resolved from the monitor properties before
     * any API call.
     */
    private String azureManagementAPIHost = AzureResourcesConstants.AZURE_API_MANAGEMENT_HOST;
    private String azureAccountType = AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE;

    /**
     * Checks only the timeout argument. A value below 30, or anything Integer.parseInt rejects
     * (including a missing property), gives authentication=failed and the timeout message. For
     * example "25" fails and "30" passes. No Azure request is made here.
     */
    @Override
    public Properties CheckAuthentication(Properties props) {
        Properties authresult = new Properties();
        String authenticated = "passed";
        String errorMessage = FormatUtil.getString("am.amazon.eks.eks.timeout");
        try {
            int timeout = Integer.parseInt(props.getProperty("timeout"));
            if (timeout < 30) {
                authenticated = "failed";
                authresult.setProperty("error", errorMessage);
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + ":CheckAuthentication()::Error in validating timeout field in AKS. Value::" + timeout);
            }
        } catch (Exception e) {
            authenticated = "failed";
            authresult.setProperty("error", errorMessage);
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::CheckAuthentication()::::Check Authentication Failed::Exception::" + e.getMessage());
            e.printStackTrace();
        }

        authresult.setProperty("authentication", authenticated);
        return authresult;
    }

    /**
     * Entry point for one poll. It resolves host and account type, authenticates, validates the
     * arguments, reads the cluster, and then runs the metric steps in a fixed order. Each failure
     * branch writes its own error keys and skips the rest. Every path except the
     * cluster-not-running one falls through to the common tail, which adds script_availability
     * and, when any message exists, custom_dc_error_message.
     */
    @Override
    public String callMain(Properties monitorProps) {
        String errorMessage = "";
        // Parsed before the try block so that every log line, including those for failures inside
        // the try, carries the resource id.
        this.resourceID = AzureResourcesUtil.parseResourceID(monitorProps);
        try {
            this.azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(monitorProps);
            this.azureAccountType = AzureResourcesUtil.getAzureAccountType(monitorProps);
            // The proxy decision for the management host is computed once here and reused by every
            // management API call in this poll.
            this.proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
            Properties checkAuthProps = AzureResourcesUtil.DcCheckAuthentication(monitorProps,monitorType);
            // An authentication failure sets availability to 1 and is reported as script_message.
            // Invalid arguments and the later failures use the monitorError=1##message form
            // instead.
            if (!"passed".equalsIgnoreCase(checkAuthProps.getProperty("authentication"))) {
                availability = "1";
                errorMessage = FormatUtil.getString("am.webclient.azure.datacollection.failed", new String[]{checkAuthProps.getProperty("error")});
                output.append("script_message").append("=").append(errorMessage).append("\n");
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Authentication failed for the given client credentails::ErrorMessage::" + errorMessage);
            } else {
                AMLog.info("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Authentication Passed for the given client credentials.");
                // validateAKSProperties fills the subscription, group, cluster, timeout and token
                // fields that every later step reads, so it has to run before getManagedCluster.
                if (!validateAKSProperties(monitorProps, checkAuthProps)) {
                    errorMessage = FormatUtil.getString("am.webclient.amazon.main.customdc.invalidargs");
                    output.append("monitorError").append("=").append(1).append("##").append(errorMessage).append("\n");
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Invalid input monitor arguments for the Subscription ID::" + subscriptionID + "::ErrorMessage::" + errorMessage);
                } else {
                    // Written before the cluster lookup, so the resource group still appears in
                    // the output when that lookup fails.
                    output.append("ResourceGroupName").append("=").append(resourceGroupName).append("\n");
                    JSONObject cluster = getManagedCluster();
                    if (cluster == null) {
                        errorMessage = FormatUtil.getString("am.webclient.azure.datacollection.failed", new String[]{getErrorMessage()});
                        // getManagedCluster copies the API helper's availability. When that value
                        // is 1 the failure is shown as script_message, otherwise as monitorError.
                        if ("1".equalsIgnoreCase(availability)) {
                            output.append("script_message").append("=").append(errorMessage).append("\n");
                        } else {
                            output.append("monitorError").append("=").append(1).append("##").append(errorMessage).append("\n");
                        }
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Unable to retrieve the cluster object returned null. ErrorMessage:" + errorMessage);
                    } else {
                        // Must run before the check below, because it sets isClusterRunning and
                        // isProvisioningStateSucceeded. It also writes the cluster keys and the
                        // node pool table, so those appear even for a cluster that is not running.
                        getServiceAPIMetrics(cluster);
                        // Example: powerState Stopped with provisioning Succeeded picks the
                        // not-running message, while Running with provisioning Updating picks the
                        // provisioning message. This branch writes its own availability and error
                        // keys and returns directly, so it never reaches the common tail.
                        if (!(isClusterRunning && isProvisioningStateSucceeded)) {
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Unable to perform data collection::ClusterStatus::" + clusterStatus + "::provisioningState" + provisioningState);
                            availability = "1";
                            String availDownMessage = FormatUtil.getString("am.azure.aks.cluster.provisioning.state.not.succeeded", new String[]{provisioningState});
                            if (!isClusterRunning) {
                                availDownMessage = FormatUtil.getString("am.azure.aks.cluster.status.state.not.running", new String[]{clusterStatus});
                            }
                            errorMessage = FormatUtil.getString("am.amazon.rds.authfailed.customdcmsg", new String[]{availDownMessage});
                            output.append("script_availability").append("=").append(availability).append("\n");
                            output.append("script_message").append("=").append(errorMessage).append("\n");
                            output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
                            output.append("custom_dc_error_code").append("=").append("error").append("\n");
                            return output.toString();
                        }
                        // Cluster metrics come first, then autoscaler metrics, then kubectl data.
                        // Only the kubectl step depends on the two before it, through the shared
                        // time window and the flags already set.
                        getClusterLevelMetrics();
                        getClusterAutoScalerMetrics();
                        getKubectlData(monitorProps);
                        // The marker monitorError=5## is appended even when the kubectl step
                        // failed. Those failures still reach custom_dc_error_message through
                        // getErrorMessage at the tail.
                        output.append("monitorError").append("=").append(5).append("##").append("\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = FormatUtil.getString("am.webclient.azure.datacollection.failed", new String[]{FormatUtil.getString("am.azure.aks.clusters.main.exception", new String[]{e.getMessage()})});
            output.append("monitorError").append("=").append(1).append("##").append(errorMessage).append("\n");
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::callMain()::::Authentication Failure or Network Issue for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
        }
		// Common tail for every path that did not return early: availability is always written
		// once here.
		output.append("script_availability").append("=").append(availability).append("\n");
        // When no step set errorMessage directly, the collected messages are used. This way
        // partial failures, such as kubectl being missing, still surface alongside whatever data
        // was gathered.
        if(StringUtils.isBlank(errorMessage)){
            errorMessage = getErrorMessage();
        }
        if(!StringUtils.isBlank(errorMessage)){
            output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
            output.append("custom_dc_error_code").append("=").append("error").append("\n");
        }
        return output.toString();
    }

    /**
     * Copies the monitor arguments into fields and returns true only when subscription, resource
     * group, cluster name and cluster id are all non-blank. pollintervalinmin falls back to 60
     * unless it is all digits, so "15" gives 15 while "abc" or an empty value gives 60. A missing
     * or non-numeric Timeout throws inside the try and yields false.
     */
    private boolean validateAKSProperties(Properties monitorProps, Properties checkAuthProps) {
        try {
            subscriptionID = monitorProps.getProperty("SubscriptionID");
            resourceGroupName = monitorProps.getProperty("ResourceGroupName");
            clusterName = monitorProps.getProperty("AKSClusterName");
            clusterID = monitorProps.getProperty("AKSClusterID");
            pollInterval = StringUtils.isNumeric(monitorProps.getProperty("pollintervalinmin")) ? Integer.parseInt(monitorProps.getProperty("pollintervalinmin")) : 60;
            timeout = Integer.parseInt(monitorProps.getProperty("Timeout"));
            // The casts require the authentication result to hold a Boolean under isOAuthMode and
            // a Long under providerId. A missing key or another type throws, and the catch below
            // turns that into false.
            isOAuthMode = (boolean) checkAuthProps.get("isOAuthMode");
            providerID = (long) checkAuthProps.get("providerId");
            if (!isOAuthMode) {
                accessToken.put("RequestHeaders", checkAuthProps.get("RequestHeaders"));
            }

            if (StringUtils.isBlank(subscriptionID) || StringUtils.isBlank(resourceGroupName) || StringUtils.isBlank(clusterName) || StringUtils.isBlank(clusterID) || pollInterval == -1) {
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::validateAKSProperties()::::Authentication failed for the provided inputs");
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::validateAKSProperties()::::Authentication failed for the provided inputs::Exception::" + e.getMessage());
        }
        return false;
    }

    /**
     * Sends a GET for the managed cluster JSON. It returns the parsed object whenever the body is
     * non-blank, even if the helper also flagged an error, so callMain tests only for null. Errors
     * go into errorMessages, and availability is taken from the helper's result.
     */
    private JSONObject getManagedCluster() {
        JSONObject cluster = null;
        Properties apiProps = new Properties();
        // apiProps also works as an output channel: after the call, error, errorResponse and
        // availability are read back from it.
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        String response;
        try {
            // The resource group and cluster names are URL-encoded into the template, and the
            // subscription id is inserted as given. The result is kept in encodedClusterID for
            // every later metrics URL.
            encodedClusterID = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREKUBERNETESCLUSTER, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(clusterName));
            response = CloudUtility.getResponse(azureManagementAPIHost, "G", encodedClusterID + AzureResourcesConstants.KUBERNETES_API_VERSION, isOAuthMode, providerID, proxyChecks, null, false, apiProps);
            if (!StringUtils.isBlank(response)) {
                cluster = new JSONObject(response);
                // The full response body is logged only at log level 4.
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getManagedCluster()::::Obtained response from the azure managed cluster::Response::" + response);
                }
            }
            if (!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
                String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, this.resourceID, clusterName, resourceGroupName, subscriptionID, clusterID, monitorType);
                availability = apiProps.getProperty("availability");
                errorMessages.add(errorMsg);
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getManagedCluster()::::Error while invoking Managed Cluster API::ErrorMessage::" + errorMsg);
            } else {
                // A blank body with no error reported by the helper is recorded with the generic
                // null-cluster message.
                if (cluster == null) {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.clusters.api.service.null"));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getManagedCluster()::::Null value obtained for the managed cluster for the given credentials");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessages.add(FormatUtil.getString("am.azure.aks.clusters.api.service.null"));
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getManagedCluster()::::Exception while invoking Managed Cluster API::Exception::" + e.getMessage());
        }
        return cluster;
    }

    /**
     * Autoscaler metrics are requested only when the cluster object had an autoScalerProfile.
     * Otherwise the four autoscaler keys are written as N.D, so the output always contains them.
     */
    private void getClusterAutoScalerMetrics() {
        if (isClusterAutoscalerEnabled) {
            output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClustersAutoscalerMetrics", false, "", ""));
        } else {
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getClusterAutoScalerMetrics()::::AutoScaler not enabled for the cluster.");
            output.append(AzureResourcesConstants.CLUSTER_AUTOSCALER_HEALTH).append("N.D").append("\n");
            output.append(AzureResourcesConstants.CLUSTER_AUTOSCALER_SCALEDOWN_COOLDOWN).append("N.D").append("\n");
            output.append(AzureResourcesConstants.CLUSTER_AUTOSCALER_UNNEEDED_NODES).append("N.D").append("\n");
            output.append(AzureResourcesConstants.CLUSTER_AUTOSCALER_UNSCHEDULABLE_PODS).append("N.D").append("\n");
        }
    }

    /**
     * Writes the cluster-wide metric groups and then the pod counts per phase. Node ready and
     * not-ready counts come from the container insights groups when the omsagent addon is enabled,
     * and from the Azure Monitor groups otherwise. The five AKS_CLUSTER_POD_* keys are written
     * even when the phase query fails, with -1 for any phase that was not found.
     */
    private void getClusterLevelMetrics() {
        String urlPath, response;
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        try {
            output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClustersLevelMetrics", false, "", ""));
            if (isContainerInsightsEnabled) {
                output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClusterNodesReadyCount", false, "", ""));
                output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClusterNodesNotReadyCount", false, "", ""));
            } else {
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getClusterLevelMetrics()::::Container insights not enabled for the cluster. So node ready count and node not ready count collected via Azure Monitor metrics");
                output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClusterAMNodesReadyCount", false, "", ""));
                output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "ClusterAMNodesNotReadyCount", false, "", ""));
            }
            // Reuses the same interval and timespan rules as the framework requests, so the phase
            // counts cover the same window as the other metrics.
            HashMap<String, String> replaceTagValues = getReplaceTagValues(false, null, null);
            // The filter phase eq '*' splits kube_pod_status_phase by phase only. Each timeseries
            // therefore carries just a phase dimension, and parseNamespaceAndClusterData treats it
            // as cluster-level data.
            String amDetails = "/providers/microsoft.insights/metrics?api-version=2021-05-01&timespan="
                    + replaceTagValues.get("##timespan##") + "&interval=" + replaceTagValues.get("##interval##")
                    + "&metricnamespace=Microsoft.ContainerService/managedClusters&aggregation=Average&metricnames=kube_pod_status_phase&$filter="
                    + EnterpriseUtil.encodeString("phase eq \'*\'");
            urlPath = this.encodedClusterID + amDetails;
            response = CloudUtility.getResponse(azureManagementAPIHost, "G", urlPath, this.isOAuthMode, this.providerID, this.proxyChecks, null, false, apiProps);
            if(!StringUtils.isBlank(response)){
				parseNamespaceAndClusterData(response);
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getClusterLevelMetrics()::::Obtained response from the phase of the pods in cluster::Response::" + response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getClusterLevelMetrics()::::Exception while obtaining cluster metrics::Exception::" + e.getMessage());
        }
        output.append(AzureResourcesConstants.AKS_CLUSTER_POD_RUNNING).append(clusterPodRunning).append("\n");
        output.append(AzureResourcesConstants.AKS_CLUSTER_POD_PENDING).append(clusterPodPending).append("\n");
        output.append(AzureResourcesConstants.AKS_CLUSTER_POD_SUCCEEDED).append(clusterPodSucceeded).append("\n");
        output.append(AzureResourcesConstants.AKS_CLUSTER_POD_FAILED).append(clusterPodFailed).append("\n");
        output.append(AzureResourcesConstants.AKS_CLUSTER_POD_UNKNOWN).append(clusterPodUnknown).append("\n");
    }

    /**
     * Reads location, FQDN, version, provisioning state, power state, node pools and addon flags
     * from the cluster object, then writes the cluster keys. The keys are written after the try
     * block, so they appear even after an exception; values never read are printed as null.
     */
    private void getServiceAPIMetrics(JSONObject cluster) {
        JSONArray nodePoolList;
        JSONObject properties, autoScalerProfile, powerState, addonProfiles, omsAgent;
        String clusterLocation = null, kubernetesVersion = null;
        try {
            clusterLocation = cluster.optString("location", "N.D");
            properties = cluster.optJSONObject("properties");
            autoScalerProfile = null;
            if (properties != null) {
                clusterFQDN = properties.optString("fqdn", "N.D");
                kubernetesVersion = properties.optString("kubernetesVersion", "N.D");
                autoScalerProfile = properties.optJSONObject("autoScalerProfile");
                // Autoscaling counts as enabled whenever the profile object is present, whatever
                // it contains.
                isClusterAutoscalerEnabled = autoScalerProfile != null;
                provisioningState = properties.optString("provisioningState", "N.D");
                // Succeeded is compared ignoring case. A missing state becomes N.D, which fails
                // the test and makes callMain stop collection.
                isProvisioningStateSucceeded = !StringUtils.isBlank(provisioningState) && "Succeeded".equalsIgnoreCase(provisioningState);
                powerState = properties.optJSONObject("powerState");
                // A missing powerState or code yields N.D, which fails the Running test below.
                clusterStatus = powerState != null ? powerState.optString("code", "N.D") : "N.D";
                isClusterRunning = !StringUtils.isBlank(clusterStatus) && "Running".equalsIgnoreCase(clusterStatus);
                nodePoolList = properties.optJSONArray("agentPoolProfiles");
                addonProfiles = properties.optJSONObject("addonProfiles");
                omsAgent = addonProfiles != null ? addonProfiles.optJSONObject("omsagent") : null;
                // Container insights counts as enabled only when addonProfiles.omsagent.enabled
                // reads as "true". optString renders a JSON boolean true as that text too.
                isContainerInsightsEnabled = omsAgent != null ? "true".equalsIgnoreCase(omsAgent.optString("enabled")) : false;
                // Node pools are read last, so the running and provisioning flags are already set
                // when getNodepoolDetails decides whether to request usage metrics.
                getNodepoolDetails(nodePoolList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getServiceAPIMetrics()::::Exception while obtaining service API metrics::Exception::" + e.getMessage());
        }
        output.append(AzureResourcesConstants.CLUSTER_STATUS).append(clusterStatus).append("\n");
        output.append(AzureResourcesConstants.CLUSTER_FQDN).append(clusterFQDN).append("\n");
        output.append(AzureResourcesConstants.CLUSTER_LOCATION).append(clusterLocation).append("\n");
        output.append(AzureResourcesConstants.CLUSTER_KUBERNETES_VERSION).append(kubernetesVersion).append("\n");
        output.append(AzureResourcesConstants.CLUSTER_ID).append(clusterID).append("\n");
        output.append(AzureResourcesConstants.CLUSTER_AUTOSCALER_ENABLED).append(isClusterAutoscalerEnabled ? "enabled" : "disabled").append("\n");
    }

    /**
     * Writes the node pool table: a header of sixteen columns, then one row per pool in the same
     * column order, then the end marker. The header and the row appends must be changed together,
     * or the columns shift.
     */
    private void getNodepoolDetails(JSONArray nodePoolList) {
        JSONObject nodePool, nodePoolPowerState;
        output.append(AzureResourcesConstants.NODEPOOLDETAILS_TABLE_STARTS).append("NodePoolName").append("\t|NPStatus").append("\t|NPVMSize").append("\t|NPKubernetesVersion").append("\t|NPImageVersion").append("\t|NPMinSize").append("\t|NPMaxSize").append("\t|NPMaxPods").append("\t|NPOSType").append("\t|NPOSSKU").append("\t|NPOSDiskType").append("\t|NPOSDiskSize").append("\t|NPCPUUsage").append("\t|NPDiskUsage").append("\t|NPMemoryRss").append("\t|NPMemoryWS").append("\n");
        if (nodePoolList != null) {
            for (int i = 0; i < nodePoolList.length(); i++) {
                // Reset for every pool, so a pool whose metrics request returns nothing prints -1
                // rather than the previous pool's values.
                npCpuUsgaePercent = -1;
                npDiskUsgaePercent = -1;
                npMemoryRSSUsgaePercent = -1;
                npMemoryWSUsgaePercent = -1;
                try {
                    nodePool = (JSONObject) nodePoolList.get(i);
                    if (nodePool != null) {
                        String nodePoolName = nodePool.optString("name", "N.D");
                        String nodePoolStatus, nodeImageVersion, vmSize = nodePool.optString("vmSize", "N.D"),
                                osDiskType = nodePool.optString("osDiskType", "N.D"), orchestratorVersion = nodePool.optString("orchestratorVersion", "N.D"),
                                osType = nodePool.optString("osType", "N.D"), osSKU = nodePool.optString("osSKU", "N.D");
						// Integer fields default to -1. For example, a pool without autoscaling
						// has no minCount or maxCount and prints -1 in both columns.
						int osDiskSize = nodePool.optInt("osDiskSizeGB", -1), maxPods = nodePool.optInt("maxPods", -1),
								maxCount = nodePool.optInt("maxCount", -1), minCount = nodePool.optInt("minCount", -1);
						nodeImageVersion = nodePool.optString("nodeImageVersion", "N.D");
						nodePoolPowerState = nodePool.optJSONObject("powerState");
						nodePoolStatus = nodePoolPowerState != null ? nodePoolPowerState.optString("code", "N.D") : "N.D";
						String usage;
						// When the cluster is not running the table is still written, but without
						// requesting usage, so the four usage columns stay at -1.
						if(isClusterRunning && isProvisioningStateSucceeded){
							// Substitutes the pool name for ##NodePoolName##.
							// parseAzureMonitorAPIResponse then sets the np fields from the
							// NPCPUUsage, NPDiskUsage, NPMemoryRss and NPMemoryWS lines.
							usage = getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "NodePoolDetails", true, "##NodePoolName##", nodePoolName);
							if (!StringUtils.isBlank(usage)) {
								parseAzureMonitorAPIResponse(usage);
								if(AMLog.getLogLevel() == 4){
									AMLog.debug("Azure::"+monitorType+"::ResID::"+this.resourceID+"::getNodepoolDetails()::::Obtained response from the Azure Monitor Default metrics::Response::"+usage);
								}
							}
						}
						else{
							AMLog.debug("Azure::"+monitorType+"::ResID::"+this.resourceID+"::getNodepoolDetails()::::Unable to perform data collection::ClusterStatus::"+clusterStatus+"::provisioningState="+provisioningState);
						}
						// Missing keys already fall back to N.D, so a row is dropped only when one
						// of these five text fields is present but blank.
						if (!StringUtils.isBlank(nodePoolName) && !StringUtils.isBlank(nodePoolStatus) && !StringUtils.isBlank(vmSize)
								&& !StringUtils.isBlank(orchestratorVersion) && !StringUtils.isBlank(nodeImageVersion)) {
							output.append(nodePoolName).append("\t|")
								.append(nodePoolStatus).append("\t|")
								.append(vmSize).append("\t|")
								.append(orchestratorVersion).append("\t|")
								.append(nodeImageVersion).append("\t|")
								.append(minCount).append("\t|")
								.append(maxCount).append("\t|")
								.append(maxPods).append("\t|")
								.append(osType).append("\t|")
								.append(osSKU).append("\t|")
								.append(osDiskType).append("\t|")
								.append(osDiskSize).append("\t|")
								.append(npCpuUsgaePercent).append("\t|")
								.append(npDiskUsgaePercent).append("\t|")
								.append(npMemoryRSSUsgaePercent).append("\t|")
								.append(npMemoryWSUsgaePercent).append("\n");
                        }
                    }
					else{
						AMLog.debug("Azure::"+monitorType+"::ResID::"+this.resourceID+"::getNodepoolDetails()::::Nodepool is empty or null");
					}
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodepoolDetails()::::Exception occured while accessing the managed cluster::Exception::" + e.getMessage());
                }
            }
        } else {
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodepoolDetails()::::Nodepool list is empty or null");
        }
        // The end marker is written even when the pool list is null, so the consumer always
        // receives a closed, possibly empty, table.
        output.append(AzureResourcesConstants.NODEPOOLDETAILS_TABLE_ENDS);
    }

    /**
     * Requests one metric group through AzureFrameworkUtil, using the XML at filePath, and returns
     * its key=value text. The local output builder shadows the field, so nothing reaches the
     * shared buffer here; callers either append the result or parse it. With filter true,
     * filterName is replaced by filterValue, for example ##NodeName## by a node name.
     */
    private String getPerformanceData(String filePath, String serviceType, String groupName, boolean filter, String filterName, String filterValue) {
        StringBuilder output = new StringBuilder();
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        // Passes every group name except the requested one under
        // NotSupportedGroupIDsInCurrentPoll.
        apiProps.put("NotSupportedGroupIDsInCurrentPoll", getNotSupportedGroupNames(groupName));
        try {
            HashMap<String, String> replaceTagValues = getReplaceTagValues(filter, filterName, filterValue);
            HashMap<String, String> keys = getFrameworkKeys(filePath, serviceType);
            output.append(AzureFrameworkUtil.getInstance().getData(apiProps, String.valueOf(this.resourceID), replaceTagValues, keys));
            // An error is recorded even when some data came back, and whatever text was returned
            // is still handed to the caller.
            if (!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
                String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, this.resourceID, clusterName, resourceGroupName, subscriptionID, clusterID, monitorType);
                errorMessages.add(FormatUtil.getString("am.azure.aks.performance.errormessage", new String[]{errorMsg}));
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPerformanceData()::::Error while invoking Kubernetes Cluster Metric List API::Error::" + errorMsg);
            } else {
                if (StringUtils.isBlank(output)) {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPerformanceData()::::No performance data collected for the SERVICE::" + serviceType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPerformanceData()::::Exception while invoking Kubernetes Cluster Metric List API::Exception::" + e.getMessage());
        }
        return output.toString();
    }

    /**
     * Builds the placeholder map for metric requests: the resource path, an optional filter,
     * ##interval## and ##timespan##. With pollInterval 5 and autoscaling on, the window becomes
     * the last 10 minutes at PT5M; with autoscaling off it is the last 5 minutes at PT1M. A value
     * of 20 gives 20 minutes at PT5M, 45 gives PT15M, and 60 or more gives PT1H. On an exception
     * the partly filled map is returned.
     */
    private HashMap<String, String> getReplaceTagValues(boolean filter, String filterName, String filterValue) {
        String interval = null, timespan;
        HashMap<String, String> replaceTagValues = null;
        try {
            replaceTagValues = new HashMap<>();
            replaceTagValues.put("##AzureResourceID##", encodedClusterID);
            if (filter) {
                replaceTagValues.put(filterName, filterValue);
            }
            // Works on a local copy, so widening the window for autoscaled clusters does not
            // change the pollInterval field.
            long currPollInterval = pollInterval;
            if (currPollInterval <= 10) {
                if (isClusterAutoscalerEnabled) {
                    currPollInterval = 10;
                    interval = "PT5M";
                } else {
                    interval = "PT1M";
                }
            } else if (currPollInterval <= 30) {
                interval = "PT5M";
            } else if (currPollInterval < 60) {
                interval = "PT15M";
            } else if (currPollInterval >= 60) {
                interval = "PT1H";
            }

            Date now = new Date();
            // The window ends now and starts currPollInterval minutes earlier; both ends are
            // formatted with CloudConstants.SDFWITHOUTMILLISEONDS and joined by a slash.
            String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date((now.getTime() - TimeUnit.MINUTES.toMillis(currPollInterval))));
            String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);
            timespan = start + "/" + until;

            replaceTagValues.put("##interval##", interval);
            replaceTagValues.put("##timespan##", timespan);
            AMLog.info("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getReplaceTagValues()::::time grain=" + interval + "::timespan=" + timespan);
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getReplaceTagValues()::::Exception while framing replace tag values for the framework xml::Exception::" + e.getMessage());
        }
        return replaceTagValues;
    }

    /**
     * Builds the key map that AzureFrameworkUtil uses to pick the provider, the XML file, the
     * monitor type and the account type. status is always RUNNING here.
     */
    private HashMap<String, String> getFrameworkKeys(String filePath, String serviceType) {
        HashMap<String, String> keys = new HashMap<>();
        try {
            keys.put("providerId", String.valueOf(this.providerID));
            keys.put("filePath", filePath);
            keys.put("MonitorType", serviceType);
            keys.put("status", "RUNNING");
            keys.put("AzureAccountType", azureAccountType);
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getFrameworkKeys()::::Exception while framing key values for the framework xml::Exception::" + e.getMessage());
        }
        return keys;
    }

    /**
     * Runs the az and kubectl sequence and then parses the stored responses. The secret is read
     * from the AppKey argument. Setup failures add messages and leave commandResponse empty, which
     * skips the parse step.
     */
    private void getKubectlData(Properties monitorProps) {
        String azlogin, loginResponse, setSubscription, response;
        String tenantID = monitorProps.getProperty("TenantID");
        String clientID = monitorProps.getProperty("ClientID");
        String clientSecret = monitorProps.getProperty("AppKey");
        this.kubectlUtil = AzureAKSKubectlUtil.getAzureAKSKubectlUtil();
        this.kubectlUtil.setResourceID(this.resourceID);
        this.kubectlUtil.setTimeout(this.timeout);
        try {
            // Locks on the class object because az login, the active cloud, the chosen
            // subscription and the kubeconfig file at a fixed path are shared by every collector
            // in the process. Only one poll runs the CLI sequence at a time; parsing happens after
            // the lock is released, on this instance's own maps.
            synchronized (getClass()) {
                // The order matters: tools present, cloud switched, login, subscription set, then
                // cluster commands. Each step runs only if the one before succeeded.
                if (isAzureCLIAndKubectlInstalled() && isSwitchAccountTypeSucceeded()) {
                    azlogin = String.format(AzureResourcesConstants.KUBE_AKS_LOGIN, clientID, clientSecret, tenantID);
                    loginResponse = this.kubectlUtil.getOutputFromCmd(azlogin);
                    // Login counts as successful when the output contains tenantId, which appears
                    // in the account list az prints after logging in.
                    if (loginResponse != null && loginResponse.contains("tenantId")) {
                        setSubscription = String.format(AzureResourcesConstants.KUBE_SET_SUBSCRIPTIONID, subscriptionID);
                        response = this.kubectlUtil.getOutputFromCmd(setSubscription);
                        // A null result from setting the subscription is taken as success, and
                        // only then are the cluster commands run.
                        if (response == null) {
                            getResultForAllCommands();
                        } else {
                            setErrorMessageForAzCommands(response, setSubscription);
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setErrorMessageForAzCommands()::Error occured while login in to the azure-cli::Cluster " + clusterName + ":: ErrorMessage=" + response);
                        }
                    } else {
                        // The secret is masked in the command reported back
                        azlogin = String.format(AzureResourcesConstants.KUBE_AKS_LOGIN, clientID, "ClientSecret", tenantID);
                        setErrorMessageForAzCommands(loginResponse, azlogin);
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setErrorMessageForAzCommands()::Error occured while setting subscription ID via azure-cli::Cluster " + clusterName + ":: ErrorMessage=" + loginResponse);
                    }
                }
            }
            // Parsing runs only when at least one JSON command result was stored.
            if (!commandResponse.isEmpty()) {
                parseAndSetPerformanceData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getKubectlData()::Error in getting kubectl data for clusterName::" + clusterName + "::Exception::" + e.getMessage());
        }
    }

    /**
     * Decides by substrings in the version output: azure-cli for az and Client Version for
     * kubectl. kubectl is checked only after az is found, and each missing tool adds its own
     * message.
     */
    private boolean isAzureCLIAndKubectlInstalled() {
        String azInstalled, kubectlInstalled;
        azInstalled = kubectlUtil.getOutputFromCmd("az version");
        if (!StringUtils.isBlank(azInstalled) && azInstalled.contains("azure-cli")) {
            kubectlInstalled = this.kubectlUtil.getOutputFromCmd("kubectl version --short --client");
            if (!StringUtils.isBlank(kubectlInstalled) && kubectlInstalled.contains("Client Version")) {
                return true;
            } else {
                errorMessages.add(FormatUtil.getString("am.azure.aks.az.kubectl.cmd.not.found"));
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::isAzureCLIAndKubectlInstalled()::Unable to find kubectl::Response=" + kubectlInstalled);
            }
        } else {
            errorMessages.add(FormatUtil.getString("am.azure.aks.az.cmd.not.found"));
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::isAzureCLIAndKubectlInstalled()::Unable to find azure-cli::Response=" + azInstalled);
        }
        return false;
    }

    /**
     * Runs the account-type command from AzureResourcesUtil. A null output, or one containing
     * Switched or active cloud, counts as success; anything else is classified by
     * setErrorMessageForAzCommands.
     */
    private boolean isSwitchAccountTypeSucceeded() {
        String accountTypeSetCommand, setCloudResponse;
        accountTypeSetCommand = AzureResourcesUtil.getAzureAKSAccountTypeCommand(this.azureAccountType);
        setCloudResponse = this.kubectlUtil.getOutputFromCmd(accountTypeSetCommand);
        if (setCloudResponse == null || setCloudResponse.contains("Switched") || setCloudResponse.contains("active cloud")) {
            return true;
        } else {
            setErrorMessageForAzCommands(setCloudResponse, accountTypeSetCommand);
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::isSwitchAccountTypeSucceeded()::Unable to switch account type for Azure::Response=" + setCloudResponse);
        }
        return false;
    }

    /**
     * Maps command output to a user message: "is not recognized" or "not found" gives
     * command-not-found with the command text, and "Unable to connect to the server" gives the
     * connection message. Any other output is only logged and adds no message.
     */
    private void setErrorMessageForAzCommands(String response, String command) {
        if (response != null && (response.contains("is not recognized") || response.contains("not found"))) {
            errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.command.not.found", new String[]{command}));
        } else if (response != null && response.contains("Unable to connect to the server")) {
            errorMessages.add(FormatUtil.getString("am.azure.aks.cluster.unable.connect"));
        } else {
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setErrorMessageForAzCommands()::Error occured::Cluster " + clusterName + "::ErrorMessage=" + response);
        }
    }

    /**
     * Order matters. getNodeResponseDetails fills podsMemory and nodeMemory. getPodsDetails reads
     * podsMemory and fills the per-node pod counts and containerResponse. getNodeDetails reads
     * those counts and nodeMemory and sets the node totals and allocation sums. The cluster totals
     * are written last.
     */
    private void parseAndSetPerformanceData() {
        try {
            getNodeResponseDetails();
            getNamespaceDetails();
            getPodsDetails();
            getNodeDetails();

            // The helper must receive both maps before any of its get methods render tables from
            // them.
            this.kubectlUtil.setCommandResponse(commandResponse);
            this.kubectlUtil.setcontainerResponse(containerResponse);
            output.append(this.kubectlUtil.getClusterDetails());
            output.append(this.kubectlUtil.getContainerDetails());
            output.append(this.kubectlUtil.getComponentDetails());
            output.append(this.kubectlUtil.getServicesDetails());
            output.append(this.kubectlUtil.getDeploymentDetails());
            output.append(this.kubectlUtil.getPVDetails());
            output.append(this.kubectlUtil.getPVCDetails());
            output.append("MasterNodeCount").append("=").append(masterNodeCount).append("\n");
            output.append("WorkerNodeCount").append("=").append(workerNodeCount).append("\n");
            output.append("UsedPodsCount").append("=").append(usedPodsCount).append("\n");
            output.append("TotalPodsCount").append("=").append(totalPodsCount).append("\n");
            // Values below zero from CloudUtility.checkAndDivideValues are printed as N.D;
            // otherwise the returned ratio is scaled by 100.
            double podsCountPercentage = CloudUtility.checkAndDivideValues(usedPodsCount, totalPodsCount, monitorType, resourceID, AzureResourcesConstants.MICROSOFTAZURE);
            output.append("PodsCountPercentage").append("=").append(podsCountPercentage >= 0 ? podsCountPercentage * 100 : "N.D").append("\n");
            // Divides the summed per-node CPU request percentages by the node count. For example,
            // nodes at 40 and 60 percent give a sum of 100 over 2 nodes. Nodes without labels are
            // not counted as master or worker, so they do not add to the divisor.
            output.append("ClusterCPUAlloc").append("=").append(CloudUtility.checkAndDivideValues(clusterCPUAlloc, masterNodeCount + workerNodeCount, monitorType, resourceID, AzureResourcesConstants.MICROSOFTAZURE)).append("\n");
            output.append("ClusterMemoryAlloc").append("=").append(CloudUtility.checkAndDivideValues(clusterMemoryAlloc, masterNodeCount + workerNodeCount, monitorType, resourceID, AzureResourcesConstants.MICROSOFTAZURE)).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseAndSetPerformanceData()::Error in parsing kubectl data for clusterName::" + clusterName + "::Exception::" + e.getMessage());
        }
    }

    /**
     * Fetches credentials into a kubeconfig file at a fixed path, optionally adds a proxy to it,
     * then runs each command in CloudConstants.kubectlCommands against that file. JSON results are
     * stored under the exact command text, so the strings looked up by the get*Details methods
     * must match entries in that list. The file is deleted in the finally block whatever happens.
     */
    private void getResultForAllCommands() {
        String result, kubeconfigArg, getCredentials, kubeConfigResponse, kubeFile;
        JSONObject jsonObject;
        // The kubeconfig lives at conf/AKSConfigurations/config under the process working
        // directory. That path is shared by every collector, which is why the caller holds the
        // class lock.
        String aksFilePath = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "AKSConfigurations" + File.separator + "config";
        String aksFolderPath = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "AKSConfigurations";
        try {

            File aksFile = new File(aksFilePath);
            File aksFolder = new File(aksFolderPath);

            kubeFile = aksFile.getCanonicalPath();
            aksFolderPath = aksFolder.getCanonicalPath();

            // Both paths are made canonical first, and commands run only if the resolved file
            // still lies inside the resolved folder. Otherwise the method just logs and returns.
            if (kubeFile.startsWith(aksFolderPath)) {
                // Appended to every kubectl command, so the cluster credentials are read from this
                // file rather than from any default kubeconfig.
                kubeconfigArg = " --kubeconfig \"" + kubeFile + "\"";
                getCredentials = String.format(AzureResourcesConstants.KUBE_GET_CREDENTIAL, this.resourceGroupName, this.clusterName, kubeFile);
                kubeConfigResponse = this.kubectlUtil.getOutputFromCmd(getCredentials);
                // Getting credentials counts as successful only when the output contains Merged.
                // Other outputs are classified by the else-if chain below.
                if (kubeConfigResponse != null && kubeConfigResponse.length() > 0 && kubeConfigResponse.contains("Merged")) {
                    if (AMLog.getLogLevel() == 4) {
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::::Obtained response for the get credentials command::Response::" + kubeConfigResponse);
                    }
                    // Runs before the commands because it edits the same kubeconfig file that they
                    // read.
                    setProxyUrl(kubeconfigArg);
                    // Each command is stored under its text without the kubeconfig argument. For
                    // example, the pods JSON sits under kubectl get pods -o json --all-namespaces.
                    for (String command : CloudConstants.kubectlCommands) {
                        result = null;
                        try {
                            result = this.kubectlUtil.getOutputFromCmd(command + kubeconfigArg);
                            if (result != null) {
                                // Error phrases are checked only in output that does not start
                                // with {, so JSON that happens to contain them, for example in a
                                // pod message, is still parsed.
                                if (!result.startsWith("{") && (result.contains("is not recognized") || result.contains("not found"))) {
                                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.command.not.found", new String[]{command}));
                                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Command not found::Cluster::" + this.clusterName + "::command::" + command + "::result::" + result);
                                    // The four environment-wide failures stop the loop, since
                                    // every remaining command would fail the same way. A timeout,
                                    // by contrast, only records a message and moves on to the next
                                    // command.
                                    break;
                                } else if (!result.startsWith("{") && (result.contains("No such file or directory") || result.contains("cannot find the file"))) {
                                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubeconfig.file.not.found"));
                                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Issue in accessing kubeconfig file::Cluster::" + this.clusterName + "::command::" + command + "::result::" + result);
                                    break;
                                } else if (!result.startsWith("{") && result.contains("Unable to connect to the server")) {
                                    errorMessages.add(FormatUtil.getString("am.azure.aks.cluster.unable.connect"));
                                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Unable to connect to the server::Cluster::" + this.clusterName + "::command::" + command + "::result::" + result);
                                    break;
                                } else if (!result.startsWith("{") && (result.contains("Unauthorized") || result.contains("You must be logged in"))) {
                                    errorMessages.add(FormatUtil.getString("am.azure.aks.cluster.unauthorized"));
                                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Unauthorized::Cluster::" + this.clusterName + "::command::" + command + "::result::" + result);
                                    break;
                                } else if ("Timeout Exceeded".equals(result)) {
                                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.timeout", new String[]{command}));
                                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Timeout Exceeded::Cluster::" + this.clusterName + "::command::" + command + "::result::" + result);
                                } else if ("kubectl describe nodes".equalsIgnoreCase(command)) {
                                    nodeResponse = IOUtils.readLines(new StringReader(result));
                                } else {
                                    // Any other output must be a JSON object. A parse failure is
                                    // caught per command, so one bad result does not stop the
                                    // remaining commands.
                                    jsonObject = new JSONObject(result);
                                    commandResponse.put(command, jsonObject);
                                }
                            } else {
                                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Null response for kubectl command:: " + command);
                            }
                        } catch (Exception e) {
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Error in parsing result for kubectl command:: " + command + "::Output=" + result + "::Exception::" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else if (kubeConfigResponse == null) {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Null response for kubectl command:: " + getCredentials);
                } else if ("Timeout Exceeded".equals(kubeConfigResponse)) {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.timeout", new String[]{getCredentials}));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Timeout Exceeded for the Cluster::" + this.clusterName);
                } else if (kubeConfigResponse.contains("is not recognized") || kubeConfigResponse.contains("not found")) {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.command.not.found", new String[]{getCredentials}));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Unable to run the command::" + getCredentials);
                } else if (kubeConfigResponse.contains("No such file or directory") || kubeConfigResponse.contains("cannot find the file")) {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubeconfig.file.not.found"));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Unable to create or locate kubeconfig file in the respective directory");
                } else if (kubeConfigResponse.contains("Unable to connect to the server")) {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.cluster.unable.connect"));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Unable to connect to the server");
                } else {
                    errorMessages.add(FormatUtil.getString("am.azure.aks.kubectl.config"));
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Error in configuring kubectl. kubeConfigResponse=" + kubeConfigResponse);
                }
            } else {
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Filepath didn't match for kubeconfig file.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getResultForAllCommands()::Cluster:" + this.clusterName + "::Exception::" + e.getMessage());
        } finally {
            // Removing the file after every run means each poll fetches credentials afresh and no
            // cluster credentials stay on disk between polls.
            File toDelete = new File(aksFilePath);
            if (toDelete.exists()) {
                toDelete.delete();
            }
        }
    }

    /**
     * Adds the global proxy to the kubeconfig cluster entry named after clusterName, unless
     * proxying is off or the endpoint is in the non-proxy list. The check is made against both the
     * FQDN and its canonical host name.
     */
    private void setProxyUrl(String kubeconfigArg) {
        try {
            String fqdnHostName = this.clusterFQDN;
            try {
                // If name resolution fails, fqdnHostName keeps the FQDN, so the non-proxy check
                // below still has a host to match.
                fqdnHostName = InetAddress.getByName(this.clusterFQDN).getCanonicalHostName();
            } catch (Exception e) {
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setProxyUrl()::Cluster:" + this.clusterName + "::Exception while resolving canonical host name for endpoint=" + this.clusterFQDN + "::Exception::" + e.getMessage());
            }
            if (!DBUtil.getGlobalConfigValueasBoolean("useproxy") || HTTPConnection.matchNonProxy(this.clusterFQDN.trim().toLowerCase()) || HTTPConnection.matchNonProxy(fqdnHostName.trim().toLowerCase())) {
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setPoxyUrl()::Proxy not enabled for the Endpoint:" + this.clusterFQDN);
            } else {
                Properties proxyProps = ProxyUtil.getProxyProps();
                String proxyHost = proxyProps.getProperty("host");
                String proxyPort = proxyProps.getProperty("port");
                if (proxyHost != null && proxyPort != null && !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                    String proxyURL = "http://" + proxyHost + ":" + proxyPort;
                    String command = String.format("kubectl config set clusters.%s.proxy-url %s", this.clusterName, proxyURL);
                    String proxyResponse = this.kubectlUtil.getOutputFromCmd(command + kubeconfigArg);
                    if (!proxyResponse.contains("proxy-url\" set")) {
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setPoxyUrl()::Cluster:" + this.clusterName + "::Unable to set proxy for Endpoint=" + this.clusterFQDN + "::proxyURL::" + proxyURL + "::Response=" + proxyResponse);
                    }

                } else {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setPoxyUrl()::Cluster:" + this.clusterName + "::proxy host or port is null or empty::Endpoint=" + this.clusterFQDN);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::setPoxyUrl()::Cluster:" + this.clusterName + "::Error in getting proxy properties::Message=" + e.getMessage());
        }
    }

    /**
     * Parses the kubectl describe nodes text line by line. A Name: line sets the current node. An
     * allocation header starts a new percentage list for that node. A Non-terminated Pods: header
     * starts per-pod rows that go into podsMemory. The branches pull extra lines from the same
     * iterator, so the outer loop resumes after whatever a branch consumed.
     */
    private void getNodeResponseDetails() {
        String nodeName = null;
        Iterator<String> itr;
        try {
            itr = nodeResponse.iterator();
            while (itr.hasNext()) {
                String response = itr.next();
                try {
                    // Example: "Name:   aks-pool-0" is normalized to "Name: aks-pool-0", and the
                    // second token, aks-pool-0, becomes the current node.
                    if (response.contains("Name:")) {
                        response = StringUtils.normalizeSpace(response);
                        String[] node = response.split(" ");
                        nodeName = node[1].trim();
                    } else if (response.contains("Resource") && response.contains("Requests") && response.contains("Limits")) {
                        itr.next();
                        nodeMemoryValue = new ArrayList<>();
                        String cpuValue = itr.next();
                        String memoryValue = itr.next();
                        cpuValue = StringUtils.normalizeSpace(cpuValue);
                        if (cpuValue != null) {
                            getAllocatedResourceDetail(cpuValue);
                        }
                        memoryValue = StringUtils.normalizeSpace(memoryValue);
                        if (memoryValue != null) {
                            getAllocatedResourceDetail(memoryValue);
                        }
                        nodeMemory.put(nodeName, nodeMemoryValue);
                    } else if (response.contains("CPU Requests") && response.contains("CPU Limits") && response.contains("Memory Requests") && response.contains("Memory Limits")) {
                        itr.next();
                        nodeMemoryValue = new ArrayList<>();
                        String resourceValue = itr.next();
                        resourceValue = StringUtils.normalizeSpace(resourceValue);
                        if (resourceValue != null) {
                            getAllocatedResourceDetail(resourceValue);
                        }
                        nodeMemory.put(nodeName, nodeMemoryValue);
                    } else if (response.contains("Non-terminated Pods:")) {
                        // Skip the two header lines of the pods table
                        itr.next();
                        itr.next();
                        // Each pod row is normalized and, when it has 10 or 11 tokens, stored in
                        // podsMemory. For example, "kube-system coredns-x 100m (5%) 0 (0%) 70Mi
                        // (1%) 170Mi (3%) 5d" stores [5, 0, 1, 3] under kube-system/coredns-x.
                        while (itr.hasNext()) {
                            String podsValue = itr.next();
                            // Breaking here consumes the Allocated resources: line, so the next
                            // line the outer loop reads is the allocation header that follows it.
                            if ("Allocated resources:".equalsIgnoreCase(podsValue)) {
                                break;
                            }
                            podsValue = StringUtils.normalizeSpace(podsValue);
                            getAllocatedResourceDetail(podsValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeResponseDetails()::Error in parsing node response details::Response=" + response + "::Exception::" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeResponseDetails()::Error in getting iterator for node response::Node response="+nodeResponse+"::Exception::" + e.getMessage());
        }
    }

    /**
     * Requests pod phase counts split by namespace, fills namespacePhase, then writes one row per
     * namespace from kubectl get namespaces. With container insights on, it also requests the
     * per-namespace pod metrics. The table end marker is written even after an exception.
     */
    private void getNamespaceDetails() {
        JSONObject jsonObj;
        JSONArray namespaceJArray;
        String response;
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        try {
            HashMap<String, String> replaceTagValues = getReplaceTagValues(false, null, null);
            // Filtering on both phase and namespace gives timeseries that carry a namespace
            // dimension, which parseNamespaceAndClusterData stores per namespace rather than in
            // the cluster fields.
            String namespaceDetails = "/providers/microsoft.insights/metrics?api-version=2021-05-01&timespan="
                    + replaceTagValues.get("##timespan##") + "&interval=" + replaceTagValues.get("##interval##")
                    + "&metricnamespace=Microsoft.ContainerService/managedClusters&aggregation=Average&metricnames=kube_pod_status_phase&$filter="
                    + EnterpriseUtil.encodeString("phase eq \'*\' and namespace eq \'*\'");
            String urlPath = this.encodedClusterID + namespaceDetails;
            response = CloudUtility.getResponse(azureManagementAPIHost, "G", urlPath, this.isOAuthMode, this.providerID, this.proxyChecks, null, false, apiProps);
			if(!StringUtils.isBlank(response)){
				parseNamespaceAndClusterData(response);
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::::Obtained response for the Namesapce Details::Response::" + response);
                }
            }
            // A header of fourteen columns; the row appends below must follow the same order.
            output.append("<--table Namespace Details starts-->").append("\n");
            output.append("NamespaceName").append("\t|NamespaceUuid").append("\t|NamespaceCreatedTime").append("\t|NamespaceStatus").append("\t|ResourceVersion").append("\t|NamespaceRunningPodsCount").append("\t|NamespacePendingPodsCount").append("\t|NamespaceSucceededPodsCount").append("\t|NamespaceFailedPodsCount").append("\t|NamespaceUnknownPodsCount")
                    .append("\t|PodsRestartingContainersCount").append("\t|PodsOOMKilledContainersCount").append("\t|PodsCount").append("\t|PodsReadyPercent").append("\n");

            if (commandResponse.containsKey("kubectl get namespaces -o json")) {
                jsonObj = commandResponse.get("kubectl get namespaces -o json");
                if (jsonObj != null) {
                    namespaceJArray = jsonObj.optJSONArray("items");
                    if (namespaceJArray != null && namespaceJArray.length() > 0) {
                        for (int i = 0; i < namespaceJArray.length(); i++) {
                            String namespaceName = null;
                            String namespaceUuid = "N.D";
                            String createdTime = "N.D";
                            String status = "N.D";
                            String resourceVersion = "N.D";
                            // Reset per namespace, so a namespace without container insights data
                            // prints -1 instead of the previous namespace's values.
                            nsRCCount = -1;
                            nsOOMCount = -1;
                            nsPodsCount = -1;
                            nsPodsPercent = -1;
                            try {
                                JSONObject namespaceItems = namespaceJArray.optJSONObject(i);
                                if (namespaceItems != null) {
                                    JSONObject namespaceMetaData = namespaceItems.optJSONObject("metadata");

                                    if (namespaceMetaData != null) {
                                        namespaceName = namespaceMetaData.optString("name", "N.D");
                                        namespaceUuid = namespaceMetaData.optString("uid", "N.D");
                                        createdTime = CloudUtility.dateFormat(namespaceMetaData.optString("creationTimestamp", "N.D"), monitorType, resourceID, "Azure");
                                        resourceVersion = namespaceMetaData.optString("resourceVersion", "N.D");
                                        JSONObject namespaceStatus = namespaceItems.optJSONObject("status");
                                        // Any phase other than Active, including a missing status,
                                        // is shown as InActive.
                                        if (namespaceStatus != null && "Active".equalsIgnoreCase(namespaceStatus.optString("phase"))) {
                                            status = "Active";
                                        } else {
                                            status = "InActive";
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::Error in iterating namespace details from kubectl response::Namespace array=" + namespaceJArray + "::Index=" + i);
                            }

                            // Rows are written only when a name was read. If the metadata object
                            // is missing, the name stays null and the namespace is skipped.
                            if (namespaceName != null && !namespaceName.isEmpty()) {
                                if (isContainerInsightsEnabled) {
                                    // The namespace name replaces ##KubernetesNamespace##. The
                                    // PodsCount, PodsRestartingContainersCount,
                                    // PodsOOMKilledContainersCount and PodsReadyPercent lines set
                                    // the ns fields.
                                    String usage = getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "NampespacePodsDetails", true, "##KubernetesNamespace##", namespaceName);
                                    if(!StringUtils.isBlank(usage)){
										parseAzureMonitorAPIResponse(usage);
										if (AMLog.getLogLevel() == 4) {
                                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::::Obtained response for the Namesapce Details via framework XML::Response::" + usage);
                                        }
									}
                                }
                                // Example: a stored map {Running=3, Pending=0} prints 3.0 and 0.0
                                // in the running and pending columns and -1.0 in the other three.
                                // The locals are doubles, so every count prints with a decimal
                                // part.
                                Map<String, Integer> tempMap = namespacePhase.containsKey(namespaceName) ? (Map<String, Integer>) namespacePhase.get(namespaceName) : null;
                                double runningPods = -1, pendingPods = -1, succeededPods = -1, failedPods = -1, unknownPods = -1;
                                if (tempMap != null) {
                                    runningPods = tempMap.containsKey("Running") ? tempMap.get("Running").intValue() : -1;
                                    pendingPods = tempMap.containsKey("Pending") ? tempMap.get("Pending").intValue() : -1;
                                    succeededPods = tempMap.containsKey("Succeeded") ? tempMap.get("Succeeded").intValue() : -1;
                                    failedPods = tempMap.containsKey("Failed") ? tempMap.get("Failed").intValue() : -1;
                                    unknownPods = tempMap.containsKey("Unknown") ? tempMap.get("Unknown").intValue() : -1;
                                }
                                output.append(namespaceName).append("\t|");
                                output.append(namespaceUuid).append("\t|");
                                output.append(createdTime).append("\t|");
                                output.append(status).append("\t|");
                                output.append(resourceVersion).append("\t|");
                                output.append(runningPods).append("\t|");
                                output.append(pendingPods).append("\t|");
                                output.append(succeededPods).append("\t|");
                                output.append(failedPods).append("\t|");
                                output.append(unknownPods).append("\t|");
                                output.append(nsRCCount).append("\t|");
                                output.append(nsOOMCount).append("\t|");
                                output.append(nsPodsCount).append("\t|");
                                output.append(nsPodsPercent).append("\n");
                            }
                        } //for
                    }
					else{
						AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::Namespace list is empty or null");
					}
                } else {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::No response data found for kubectl command " + "kubectl get namespaces -o json");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceDetails()::Error in parsing namespace details from kubectl response::Response=" + commandResponse.get("kubectl version -o json") + "::Exception::" + e.getMessage());
        }
        output.append(AzureResourcesConstants.AKS_NAMESPACE_ENDS).append("\n");
    }

    /**
     * Writes the pods table of eighteen columns from kubectl get pods JSON. Along the way it
     * counts pods per node, stores container statuses per pod, and looks up the describe
     * percentages. usedPodsCount is set to the number of items, and to -1 when items is missing,
     * which skips every loop.
     */
    private void getPodsDetails() {
        JSONObject jsonObj, jo_items, jo_metadata, jo_app, jo_type, jo_status, jo_spec, jo_volume, jo_pvc;
        JSONArray ja_items, ja_containerStatus, ja_containers, ja_volume;
        try {
            output.append(AzureResourcesConstants.AKS_PODSDETAILS_STARTS).append("\n");
            output.append("PodsName").append("\t|PodsUuid").append("\t|PodsNamespace").append("\t|PodsCreatedTime").append("\t|PodsApp").append("\t|PodsType").append("\t|PodsStatus").append("\t|PodsStartTime").append("\t|PodsNodeName").append("\t|ContainersCount").append("\t|PodsPVC").append("\t|PodsCPURequest").append("\t|PodsCPULimit").append("\t|PodsMemoryRequest").append("\t|PodsMemoryLimit").append("\t|PodsCreated").append("\t|PodsCreatedMemory").append("\t|PodsAge").append("\n");

            if (commandResponse.containsKey("kubectl get pods -o json --all-namespaces")) {
                jsonObj = commandResponse.get("kubectl get pods -o json --all-namespaces");

                if (jsonObj != null) {
                    ja_items = jsonObj.optJSONArray("items");
                    usedPodsCount = ja_items != null ? ja_items.length() : -1;
                    StringJoiner podNames = new StringJoiner(",");
                    for (int i = 0; i < usedPodsCount; i++) {
                        try {
                            jo_items = ja_items.optJSONObject(i);
                            if (jo_items != null) {
                                String hash, podName, podNamespace;
                                hash = "N.D";
                                jo_metadata = jo_items.optJSONObject("metadata");
                                if (jo_metadata != null) {
                                    podNamespace = jo_metadata.optString("namespace", "N.D");
                                    podName = jo_metadata.optString("generateName", "N.D");
                                    jo_app = jo_metadata.optJSONObject("labels");
                                    if (jo_app != null && jo_app.has("pod-template-hash")) {
                                        hash = jo_app.optString("pod-template-hash");
                                        podName = podName.substring(0, podName.indexOf(hash));
                                    }
                                    if (podName.length() > 0) {
                                        podName = podName.substring(0, podName.length() - 1);
                                    } else {
                                        podName = "N.D";
                                    }
                                    podNames.add(podName + "###" + (podNamespace.length() > 0 ? podNamespace : "N.D"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsDetails()::Error in adding pod name and namespace response::Pod items=" + ja_items + "::Index=" + i);
                        }

                    }
                    // Each field starts at -1 or N.D, so a pod that fails part way still prints
                    // what was read before the failure. Pods with no name are not written.
                    for (int i = 0; i < usedPodsCount; i++) {
                        String podName = null;
                        String podUuid = "N.D";
                        String podNamespace = "N.D";
                        String podCreatedTime = "N.D";
                        String podApp = "N.D";
                        String podType = "N.D";
                        String podStatus = "N.D";
                        String podStartTime = "N.D";
                        String podNodeName = "N.D";
                        int podContainersCount = -1;
                        String podPVC = "N.D";
                        int podsCPURequest = -1;
                        int podsCPULimit = -1;
                        int podsMemoryRequest = -1;
                        int podsMemoryLimit = -1;
                        long podsAge = -1;
                        String podCreated = "N.D";
                        String podCreatedMemory = "N.D";

                        try {
                            jo_items = ja_items.optJSONObject(i);
                            if (jo_items != null) {

                                podApp = "N.D";
                                jo_metadata = jo_items.optJSONObject("metadata");

                                if (jo_metadata != null) {
                                    podNamespace = jo_metadata.optString("namespace", "N.D");
                                    jo_status = jo_items.optJSONObject("status");
                                    jo_spec = jo_items.optJSONObject("spec");
                                    podName = jo_metadata.optString("name", "N.D");
                                    podUuid = jo_metadata.optString("uid", "N.D");
                                    podCreatedTime = CloudUtility.dateFormat(jo_metadata.optString("creationTimestamp", "N.D"), monitorType, resourceID, "Azure");

                                    // The app label wins over k8s-app. With neither label present
                                    // the column stays N.D.
                                    if (jo_metadata.has("labels")) {
                                        jo_app = jo_metadata.optJSONObject("labels");
                                        if (jo_app != null && jo_app.has("app")) {
                                            podApp = jo_app.optString("app", "N.D");
                                        } else if (jo_app != null && jo_app.has("k8s-app")) {
                                            podApp = jo_app.optString("k8s-app", "N.D");
                                        }
                                    }
                                    // The kind of the first owner reference, such as ReplicaSet or
                                    // DaemonSet, is shown as the pod type.
                                    if (jo_metadata.has("ownerReferences")) {
                                        JSONArray ja_type = jo_metadata.optJSONArray("ownerReferences");
                                        if (ja_type.length() > 0) {
                                            jo_type = ja_type.optJSONObject(0);
                                            podType = jo_type != null ? jo_type.optString("kind", "N.D") : "N.D";
                                        }
                                    }
                                    podStatus = jo_status != null ? jo_status.optString("phase", "N.D") : "N.D";
                                    podStartTime = jo_status != null ? CloudUtility.dateFormat(jo_status.optString("startTime", "N.D"), monitorType, resourceID, "Azure") : "N.D";
                                    // Age is computed by AzureResourcesUtil.calculateAge from the
                                    // start time after it has been formatted, not from the raw
                                    // timestamp.
                                    podsAge = AzureResourcesUtil.calculateAge(podStartTime, resourceID);
                                    podNodeName = jo_spec != null ? jo_spec.optString("nodeName", "N.D") : "N.D";
                                    // These per-node counts feed the KSPodsCount, NKSPodsCount and
                                    // NodesPodsCount columns in getNodeDetails, which must
                                    // therefore run after this method.
                                    if ("Kube-System".equalsIgnoreCase(jo_metadata.optString("namespace"))) {
                                        if (ksPodsCount.containsKey(podNodeName)) {
                                            int temp = ksPodsCount.get(podNodeName);
                                            ksPodsCount.put(podNodeName, temp + 1);
                                        } else {
                                            ksPodsCount.put(podNodeName, 1);
                                        }
                                    } else {
                                        if (nksPodsCount.containsKey(podNodeName)) {
                                            int temp = nksPodsCount.get(podNodeName);
                                            nksPodsCount.put(podNodeName, temp + 1);
                                        } else {
                                            nksPodsCount.put(podNodeName, 1);
                                        }
                                    }
                                    // Prefers containerStatuses, falling back to spec.containers.
                                    // Only pods that have statuses are added to containerResponse.
                                    if (jo_status != null && jo_status.has("containerStatuses")) {
                                        ja_containerStatus = jo_status.optJSONArray("containerStatuses");
                                        podContainersCount = ja_containerStatus != null ? ja_containerStatus.length() : 0;
                                        containerResponse.put(jo_metadata.optString("name"), ja_containerStatus);
                                    } else if (jo_spec.has("containers")) {
                                        ja_containers = jo_spec.optJSONArray("containers");
                                        podContainersCount = ja_containers != null ? ja_containers.length() : 0;
                                    }
                                    // Only the first volume backed by a persistent volume claim is
                                    // reported, and its claimName becomes the PVC column.
                                    ja_volume = jo_spec.optJSONArray("volumes");
                                    if (ja_volume != null) {
                                        for (int j = 0; j < ja_volume.length(); j++) {
                                            try {
                                                jo_volume = ja_volume.optJSONObject(j);
                                                if (jo_volume != null && jo_volume.has("persistentVolumeClaim")) {
                                                    jo_pvc = jo_volume.optJSONObject("persistentVolumeClaim");
                                                    podPVC = jo_pvc != null ? jo_pvc.optString("claimName", "N.D") : podPVC;
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsDetails()::Error in getting PVC details of pod::volume data=" + ja_volume + "::Index=" + j);
                                            }
                                        }
                                    }

                                    // The key namespace/name matches the key built by
                                    // getPodMemoryDetails from the first two describe columns.
                                    // Pods not found there print -1 for all four values.
                                    int[] podCpuMemory = getPodsMemoryDetails(podNamespace + "/" + podName);
                                    podsCPURequest = podCpuMemory[0];
                                    podsCPULimit = podCpuMemory[1];
                                    podsMemoryRequest = podCpuMemory[2];
                                    podsMemoryLimit = podCpuMemory[3];

                                    // Pods matching an entry in CloudConstants.defaultPods are
                                    // labelled Default/Default; every other pod is labelled
                                    // Client/User.
                                    if (podsType(podName, podApp)) {
                                        podCreated = "Default";
                                        podCreatedMemory = "Default";
                                    } else {
                                        podCreated = "Client";
                                        podCreatedMemory = "User";
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsDetails()::Error in iterating and parsing data of pods from kubectl response::Pod items=" + ja_items + "::Index=" + i);
                        }
                        if(podName != null && !podName.isEmpty()){
							output.append(podName).append("\t|");
							output.append(podUuid).append("\t|");
							output.append(podNamespace).append("\t|");
							output.append(podCreatedTime).append("\t|");
							output.append(podApp).append("\t|");
							output.append(podType).append("\t|");
							output.append(podStatus).append("\t|");
							output.append(podStartTime).append("\t|");
							output.append(podNodeName).append("\t|");
							output.append(podContainersCount).append("\t|");
							output.append(podPVC).append("\t|");
							output.append(podsCPURequest).append("\t|");
							output.append(podsCPULimit).append("\t|");
							output.append(podsMemoryRequest).append("\t|");
							output.append(podsMemoryLimit).append("\t|");
							output.append(podCreated).append("\t|");
							output.append(podCreatedMemory).append("\t|");
							output.append(podsAge).append("\n");
						}
                    }
                } else {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsDetails()::No response data found for kubectl command " + "kubectl get pods -o json --all-namespaces");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsDetails()::Error in parsing data of pods from kubectl data::Response=" + commandResponse.get("kubectl get pods -o json --all-namespaces") + "::Exception::" + e.getMessage());
        }
        output.append(AzureResourcesConstants.AKS_PODSDETAILS_ENDS).append("\n");
    }

    /**
     * Writes the nodes table of twenty-five columns from kubectl get nodes JSON. For each node it
     * classifies master or worker, adds allocatable pods to totalPodsCount, evaluates conditions
     * (which may apply thresholds to the node's child resource), adds to the allocation sums, and
     * requests usage metrics. The end marker is written even after an exception.
     */
    private void getNodeDetails() {
        JSONObject jsonObj, jo_items, jo_metadata, jo_status, jo_nodeInfo, jo_label, jo_allocatable;
        JSONObject spec;
        JSONArray ja_items, ja_images, ja_conditions;
        try {
            output.append(AzureResourcesConstants.AKS_NODEDETAILS_STARTS).append("\n");
            output.append("NodeName").append("\t|NodeOSImage").append("\t|NodeOS").append("\t|NodeArchitecture").append("\t|NodeType").append("\t|NodeKubeletVersion").append("\t|NodeCreatedTime").append("\t|NodeCondition").append("\t|KSPodsCount").append("\t|NKSPodsCount").append("\t|NodesPodsCount").append("\t|NodeMaxPods").append("\t|ImageCount").append("\t|NodeEphemeralStorage")
                    .append("\t|NodeCPUUsage").append("\t|NodeCPUUsagePercent").append("\t|NodeDiskUsage").append("\t|NodeDiskUsagePercent").append("\t|NodeMemoryRSS").append("\t|NodeMemoryRSSPercent").append("\t|NodeMemoryWorkingSet").append("\t|NodeMemoryWorkingSetPercent").append("\t|NodeNetworkInUsage").append("\t|NodeNetworkOutUsage").append("\t|custom_row_availability").append("\n");

            // The node counts and allocation sums are reset here, because getNodeDetails is what
            // computes them for the totals written later.
            masterNodeCount = 0;
            workerNodeCount = 0;
            clusterCPUAlloc = -1;
            clusterMemoryAlloc = -1;

            if (commandResponse.containsKey("kubectl get nodes -o json")) {
                jsonObj = commandResponse.get("kubectl get nodes -o json");
                if (jsonObj != null) {
                    ja_items = jsonObj.optJSONArray("items");
                    if(ja_items != null){
						for (int i = 0; i < ja_items.length(); i++) {
							nodeCpuUsage = -1;
							nodeDiskUsage = -1;
							nodeMemoryRSSUsage = -1;
							nodeMemoryWSUsage = -1;
							nodeCpuUsagePercent = -1;
							nodeDiskUsagePercent = -1;
							nodeMemoryRSSUsagePercent = -1;
							nodeMemoryWSUsagePercent = -1;
							nodeNetworkIn = -1;
							nodeNetworkOut = -1;
							String nodeName = null;
							String nodeCreatedTime = "N.D";
							String nodeOSImage = "N.D";
							String nodeOS = "N.D";
							String nodeArchitecture = "N.D";
							String nodeKubeletVersion = "N.D";
							String nodeType = "N.D";
							String nodeInstanceID = "N.D";
							int imageCount = -1;
							int kSPodsCount = -1;
							int nKSPodsCount = -1;
							int nodesPodsCount = -1;
							String nodeMaxPods = "N.D";
							double nodeEphemeralStorage = -1;
							String customRowAvailability = "N.D";
							String nodeCondition = "N.D";
							try {
                                // Reset per node, so a node with no matching database entry keeps
                                // 0 and skips the threshold calls in appendNodeConditions.
                                nodeResourceId = 0;
								jo_items = ja_items.optJSONObject(i);

								if (jo_items != null) {
									jo_metadata = jo_items.optJSONObject("metadata");
									jo_status = jo_items.optJSONObject("status");

									if (jo_metadata != null && jo_status != null) {
										nodeName = jo_metadata.optString("name", "N.D");
                                        // The child resource is looked up by the name "Node
                                        // Details_" + node name + "_" + this monitor's resource
                                        // id.
                                        String nodeResId = DBUtil.getResourceIdForResourceName("Node Details_" + nodeName + "_" + this.resourceID);
										if (nodeResId != null) {
											nodeResourceId = Integer.parseInt(nodeResId);
										}
										nodeCreatedTime = CloudUtility.dateFormat(jo_metadata.optString("creationTimestamp", "N.D"), monitorType, resourceID, "Azure");
										jo_nodeInfo = jo_status.optJSONObject("nodeInfo");

										if (jo_nodeInfo != null) {
											nodeOSImage = jo_nodeInfo.optString("osImage", "N.D");
											nodeOS = jo_nodeInfo.optString("operatingSystem", "N.D");
											nodeArchitecture = jo_nodeInfo.optString("architecture", "N.D");
											nodeKubeletVersion = jo_nodeInfo.optString("kubeletVersion", "N.D");
										}
										jo_label = jo_metadata.optJSONObject("labels");
										if (jo_label != null) {
											// Only nodes that have a labels object are counted. A
											// node with the master role label counts as Master;
											// every other labelled node counts as Worker.
											if (jo_label.has("node-role.kubernetes.io/master")) {
												nodeType = "Master";
												masterNodeCount++;
											} else {
												nodeType = "Worker";
												workerNodeCount++;
											}

                                            if( jo_items.has("spec")){
                                                spec = jo_items.optJSONObject("spec");
                                                String providerID=spec != null ?  spec.optString("providerID"):null;
                                                nodeInstanceID = !StringUtils.isBlank(providerID) ? providerID.substring(providerID.lastIndexOf('/') + 1) : nodeInstanceID;
                                            }
										}

										ja_images = jo_status.optJSONArray("images");
										imageCount = ja_images != null ? ja_images.length() : 0;

										if (ksPodsCount.get(nodeName) != null) {
											kSPodsCount = ksPodsCount.get(nodeName);
										}
										if (nksPodsCount.get(nodeName) != null) {
											nKSPodsCount = nksPodsCount.get(nodeName);
										}
										// Missing counts are treated as 0. For example, 3
										// kube-system pods and no others gives NodesPodsCount 3,
										// while the NKSPodsCount column still prints -1.
										nodesPodsCount = (kSPodsCount == -1 ? 0 : kSPodsCount ) + (nKSPodsCount == -1 ? 0 : nKSPodsCount);
										jo_allocatable = jo_status.optJSONObject("allocatable");

										if (jo_allocatable != null) {
											// allocatable.pods must be an integer string. If it is
											// not, the exception skips the rest of this node's
											// fields, but the row is still written with the values
											// set so far.
											totalPodsCount = totalPodsCount + Integer.parseInt(jo_allocatable.optString("pods"));
											nodeMaxPods = jo_allocatable.optString("pods");
											long memoryInByte = CloudUtility.convertingToByte(jo_allocatable.optString("memory"), monitorType, resourceID, "Azure");
											if (jo_allocatable.has("ephemeral-storage")) {
												memoryInByte = CloudUtility.convertingToByte(jo_allocatable.optString("ephemeral-storage"), monitorType, resourceID, "Azure");
												// Ephemeral storage is converted to bytes by
												// CloudUtility.convertingToByte and then passed to
												// CloudUtility.memoryConvertion with unit argument
												// 3.
												nodeEphemeralStorage = CloudUtility.memoryConvertion(3, memoryInByte, monitorType, resourceID, "Azure");
											}
										}
										ja_conditions = jo_status.optJSONArray("conditions");
										if (ja_conditions != null) {
											// The joiner and both flags are reset before the
											// conditions are evaluated, so messages and severities
											// from the previous node cannot leak into this row.
											nodeCustomRC = new StringJoiner(",");
                                            nodeRowCritical = false;
                                            nodeRowWarning = false;
											String[] nodeConditionsArr = appendNodeConditions(ja_conditions);
											// The first element becomes custom_row_availability (1
											// when Ready is True, otherwise 0), and the second
											// element becomes the condition text.
											if(nodeConditionsArr.length == 2){
												customRowAvailability = nodeConditionsArr[0];
												nodeCondition = nodeConditionsArr[1];
											}
										}
										appendNodeMemoryDetails(nodeName);

                                        StringBuilder usage = new StringBuilder();
                                        // With container insights on, two groups are requested,
                                        // with different placeholder names, and joined by a
                                        // newline. Otherwise a single Azure Monitor group is used.
                                        // Either way, parsing sets the node usage fields that were
                                        // reset at the top of this loop iteration.
                                        if (isContainerInsightsEnabled) {
                                            usage.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "NodeDetailsAvailableInCI", true, "##CINodeName##", nodeName));
                                            usage.append("\n");
                                            usage.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "NodeDetailsNotAvailableInCI", true, "##NCINodeName##", nodeName));
                                        } else {
                                            usage.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZUREKUBERNETESSERVICE, monitorType, "NodeDetailsAvailableInAM", true, "##NodeName##", nodeName));
                                        }
                                        if (!StringUtils.isBlank(usage)) {
                                            parseAzureMonitorAPIResponse(usage.toString());
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeDetails()::Error in iterating and parsing node data from kubectl data::Node items=" + ja_items + "::Index=" + i);
                            }
                            if(nodeName != null && !nodeName.isEmpty()){
								output.append(nodeName).append("\t|");
								output.append(nodeOSImage).append("\t|");
								output.append(nodeOS).append("\t|");
								output.append(nodeArchitecture).append("\t|");
								output.append(nodeType).append("\t|");
								output.append(nodeKubeletVersion).append("\t|");
								output.append(nodeCreatedTime).append("\t|");
								output.append(nodeCondition).append("\t|");
								output.append(kSPodsCount).append("\t|");
								output.append(nKSPodsCount).append("\t|");
								output.append(nodesPodsCount).append("\t|");
								output.append(nodeMaxPods).append("\t|");
								output.append(imageCount).append("\t|");
								output.append(nodeEphemeralStorage).append("\t|");
								output.append(nodeCpuUsage).append("\t|");
								output.append(nodeCpuUsagePercent).append("\t|");
								output.append(nodeDiskUsage).append("\t|");
								output.append(nodeDiskUsagePercent).append("\t|");
								output.append(nodeMemoryRSSUsage).append("\t|");
								output.append(nodeMemoryRSSUsagePercent).append("\t|");
								output.append(nodeMemoryWSUsage).append("\t|");
								output.append(nodeMemoryWSUsagePercent).append("\t|");
								output.append(nodeNetworkIn).append("\t|");
								output.append(nodeNetworkOut).append("\t|");
								output.append(customRowAvailability).append("\n");
							}
                        }
                    }
                    else{
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeDetails()::Node list is empty or null");
                    }
                } else {
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeDetails()::No response data found for kubectl command " + "kubectl get nodes -o json");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNodeDetails()::Error in parsing node data from kubectl response::Response=" + commandResponse.get("kubectl get nodes -o json") + "::Exception::" + e.getMessage());
        }
        output.append(AzureResourcesConstants.AKS_NODEDETAILS_ENDS).append("\n");
    }

    /**
     * A row that splits into 10 or 11 tokens is treated as a pod row and handed to
     * getPodMemoryDetails. Any other row is a node allocation row: each token shaped like (NN%) is
     * stripped to NN and appended to nodeMemoryValue, so "(50%)" adds 50.
     */
    private void getAllocatedResourceDetail(String nodeValue) {
        try {
            String[] nodeArrayValue = nodeValue.split(" ");
            // Rows of 10 or 11 columns are per-pod rows, others are node allocation rows
            if (nodeArrayValue.length != 11 && nodeArrayValue.length != 10) {
                String nodePercentage;
                for (int i = 0; i < nodeArrayValue.length; i++) {
                    try {
                        if (nodeArrayValue[i].contains("(") && nodeArrayValue[i].contains("%") && nodeArrayValue[i].contains(")")) {
                            nodePercentage = nodeArrayValue[i];
                            nodePercentage = nodePercentage.replace("(", "");
                            nodePercentage = nodePercentage.replace("%", "");
                            nodePercentage = nodePercentage.replace(")", "");
                            nodeMemoryValue.add(Integer.parseInt(nodePercentage));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getAllocatedResourceDetail()::Error in parsing node percentage from array::Exception::" + e.getMessage());
                    }
                }
            } else {
                getPodMemoryDetails(nodeArrayValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getAllocatedResourceDetail()::Error in parsing allocated resource details of node::Exception::" + e.getMessage());
        }
    }

    /**
     * Keys the row by its first two tokens, namespace and pod name, and collects every (NN%) token
     * in order. For a standard row that gives CPU request, CPU limit, memory request and memory
     * limit. A later row with the same key replaces the earlier one.
     */
    private void getPodMemoryDetails(String[] pods) {
        String podsName, podsPercentage;
        ArrayList<Integer> al;
        try {
            podsName = pods[0] + "/" + pods[1];
            al = new ArrayList<>();
            for (int i = 0; i < pods.length; i++) {
                try {
                    if (pods[i].contains("(") && pods[i].contains("%") && pods[i].contains(")")) {
                        podsPercentage = pods[i];
                        podsPercentage = podsPercentage.replace("(", "");
                        podsPercentage = podsPercentage.replace("%", "");
                        podsPercentage = podsPercentage.replace(")", "");
                        al.add(Integer.parseInt(podsPercentage));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodMemoryDetails()::Error in getting pods percentage values from array::Exception::" + e.getMessage());
                }
            }
            podsMemory.put(podsName, al);
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodMemoryDetails()::Error in parsing pod memory details::Exception::" + e.getMessage());
        }
    }


    /**
     * Copies the stored percentages into a four-slot array in order. When the pod was not found in
     * the describe output, all four slots stay -1.
     */
    private int[] getPodsMemoryDetails(String podsValue) {
        int[] podCpuMemory = {-1, -1, -1, -1};
        try {
            if (podsMemory.containsKey(podsValue)) {
                ArrayList<Integer> al = podsMemory.get(podsValue);
                Iterator<Integer> itr = al.iterator();
                int count = 0;
                while (itr.hasNext()) {
                    podCpuMemory[count++] = itr.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getPodsMemoryDetails()::Error in iterating and setting pod CPU and memory details::Exception::" + e.getMessage());
        }
        return podCpuMemory;
    }

    /**
     * Returns true when the pod name contains any key of CloudConstants.defaultPods and the app
     * label equals that key's value, ignoring case. The loop does not stop at the first match.
     */
    private boolean podsType(String podsName, String podsApp) {
        boolean output = false;
        try {
            for (Map.Entry<String, String> m : CloudConstants.defaultPods.entrySet()) {
                if (podsName.contains(m.getKey()) && podsApp.equalsIgnoreCase(m.getValue())) {
                    output = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::podsType()::Error in checking pod type from default pods data::Exception::" + e.getMessage());
        }
        return output;
    }


    /**
     * Records every condition's status and message, then decides the row availability. Ready True
     * gives "1" plus the pressure checks; anything else gives "0". When the node has a resource
     * id, the threshold applier is called with 1L and the message whenever a problem was found,
     * and with 5L and no message when the node is healthy.
     */
    private String[] appendNodeConditions(JSONArray ja_conditions) {
		String [] nodeConditionsArr =  {"",""};
        try {
            AMThresholdApplier applyThreshold = new AMThresholdApplier();
            nodeConditions = new HashMap<>();
            nodeConditionMessage = new HashMap<>();
			boolean nodeHealthUp = true;
            for (int i = 0; i < ja_conditions.length(); i++) {
                try {
                    JSONObject jo_conditions = ja_conditions.optJSONObject(i);
                    String type = jo_conditions.optString("type");
                    String status = jo_conditions.optString("status");
                    String nodeRCMessage = jo_conditions.optString("message");
                    nodeConditions.put(type, status);
                    nodeConditionMessage.put(type, nodeRCMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::appendNodeConditions()::Error in interating and setting node condition::Exception::" + e.getMessage());
                }
            }
            // Ready must be exactly True, ignoring case. A missing Ready, or a status of False or
            // Unknown, makes the node unavailable and uses the Ready message for the threshold
            // call.
            if ("True".equalsIgnoreCase(nodeConditions.get("Ready"))) {
				nodeConditionsArr[0] = "1";
                // Each pressure check runs only when its server configuration key is enabled, and
                // each adds its message to nodeCustomRC.
                checkNodeConitions("am.aks.memoryPressure", "MemoryPressure");
                checkNodeConitions("am.aks.diskPressure", "DiskPressure");
                checkNodeConitions("am.aks.pidPressure", "PIDPressure");
                checkNodeConitions("am.aks.outOfDisk", "OutOfDisk");
                checkNodeConitions("am.aks.network", "NetworkUnavailable");
                if (nodeRowCritical || nodeRowWarning) {
					// The condition column stays empty when Ready is True and no watched condition
					// is True or Unknown.
					nodeConditionsArr[1] = nodeCustomRC.toString();
				}
				if (nodeResourceId > 0 && (nodeRowCritical || nodeRowWarning)){
                    nodeHealthUp = false;
					applyThreshold.applyThreshold(nodeResourceId, 63217, 1L, System.currentTimeMillis(), nodeCustomRC.toString());
                }
            } else {
				nodeConditionsArr[0] = "0";
                nodeHealthUp = false;
                if (nodeResourceId > 0) {
					applyThreshold.applyThreshold(nodeResourceId, 63217, 1L, System.currentTimeMillis(), nodeConditionMessage.get("Ready"));
                }
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::appendNodeConditions()::Node condition is down");
            }
			if(nodeHealthUp && nodeResourceId > 0){
				applyThreshold.applyThreshold(nodeResourceId,63217,5L, System.currentTimeMillis());
			}
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::appendNodeConditions()::Error in checking node condition::Exception::" + e.getMessage());
        }
		return nodeConditionsArr;
    }

    /**
     * A condition reported True sets critical and always adds its message. Unknown sets warning
     * but adds a message only for the first Unknown condition. For example, with MemoryPressure
     * Unknown and DiskPressure Unknown, only the MemoryPressure message is kept.
     */
    private void checkNodeConitions(String dbKeyValue, String hashMapKey) {
        try {
            if (DBUtil.getServerConfigValueasBoolean(dbKeyValue)) {
                if (nodeConditions.containsKey(hashMapKey)) {
                    if ("True".equalsIgnoreCase(nodeConditions.get(hashMapKey))) {
                        this.nodeRowCritical = true;
                        nodeCustomRC.add(nodeConditionMessage.get(hashMapKey));
                    } else if ("Unknown".equalsIgnoreCase(nodeConditions.get(hashMapKey))) {
                        if(!this.nodeRowWarning){
							nodeCustomRC.add(nodeConditionMessage.get(hashMapKey));
						}
                        this.nodeRowWarning = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::checkNodeConitions()::Error in processing node condition from hashmap::Exception::" + e.getMessage());
        }
    }

    /**
     * Adds the node's CPU request percentage (index 0) and memory request percentage (index 2) to
     * the cluster sums. Nodes missing from nodeMemory leave the sums untouched, so with no
     * describe data both stay -1. For example, nodes at 40 and 60 make clusterCPUAlloc 100.
     */
    private void appendNodeMemoryDetails(String nodeName) {
        try {
            int cpuRequest = 0;
            int memoryRequest = 0;
            if (nodeMemory.containsKey(nodeName)) {
                ArrayList<Integer> al = nodeMemory.get(nodeName);
                cpuRequest = al.get(0);
                memoryRequest = al.get(2);
                // -1 marks "no data yet", so start the sum from zero
                this.clusterCPUAlloc = (this.clusterCPUAlloc == -1 ? 0 : this.clusterCPUAlloc) + cpuRequest;
                this.clusterMemoryAlloc = (this.clusterMemoryAlloc == -1 ? 0 : this.clusterMemoryAlloc) + memoryRequest;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::appendNodeMemoryDetails::Exception in NodesMemory details::Exception::" + e.getMessage());
        }
    }


    /**
     * Reads key=value lines produced by the framework and stores known metric names in the
     * matching fields. Blank values and "-" become -1, and unknown names are ignored. For example,
     * NodeCPUUsagePercent=37.5 sets nodeCpuUsagePercent to 37.5. The namespace counts are
     * truncated to int, so a PodsCount of 4.0 becomes 4.
     */
    private void parseAzureMonitorAPIResponse(String metricsList) {
        String metricName;
        String[] split, metricsSplit = metricsList.split("\n");
        for (String metric : metricsSplit) {
            try {
                if (!StringUtils.isBlank(metric) && metric.contains("=")) {
                    String tempVal;
                    split = metric.split("=");
                    metricName = !StringUtils.isBlank(split[0]) ? split[0] : "";
                    tempVal = !StringUtils.isBlank(split[1]) ? split[1] : "";
                    tempVal = (!StringUtils.isBlank(tempVal) && !"-".equals(tempVal)) ? tempVal : "-1";
                   double metricValue= Double.parseDouble(tempVal);
                    switch (metricName){
                        case "NPCPUUsage":
                            this.npCpuUsgaePercent =metricValue;
                            break;
                        case "NPDiskUsage":
                            this.npDiskUsgaePercent = metricValue;
                            break;
                        case "NPMemoryRss":
                            this.npMemoryRSSUsgaePercent = metricValue;
                            break;
                        case "NPMemoryWS":
                            this.npMemoryWSUsgaePercent = metricValue;
                            break;
                        case "NodeCPUUsage":
                            this.nodeCpuUsage=metricValue;
                            break;
                        case "NodeDiskUsage":
                            this.nodeDiskUsage=metricValue;
                            break;

                        case "NodeMemoryRSS":
                            this.nodeMemoryRSSUsage=metricValue;
                            break;
                        case "NodeMemoryWorkingSet":
                            this.nodeMemoryWSUsage=metricValue;
                            break;
                        case "NodeCPUUsagePercent":
                            this.nodeCpuUsagePercent=metricValue;
                            break;
                        case "NodeDiskUsagePercent":
                            this.nodeDiskUsagePercent=metricValue;
                            break;
                        case "NodeMemoryRSSPercent":
                            this.nodeMemoryRSSUsagePercent=metricValue;
                            break;
                        case "NodeMemoryWorkingSetPercent":
                            this.nodeMemoryWSUsagePercent=metricValue;
                            break;
                        case "NodeNetworkInUsage":
                            this.nodeNetworkIn=metricValue;
                            break;
                        case "NodeNetworkOutUsage":
                            this.nodeNetworkOut=metricValue;
                            break;
                        case "PodsCount":
                            this.nsPodsCount=(int)metricValue;
                            break;
                        case "PodsRestartingContainersCount":
                            this.nsRCCount=(int)metricValue;
                            break;
                        case "PodsOOMKilledContainersCount":
                            this.nsOOMCount=(int)metricValue;
                            break;
                        case "PodsReadyPercent":
                            this.nsPodsPercent=metricValue;
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseAzureMonitorAPIResponse()::Exception occurs while parsing Azure Monitor's API Response::Exception::" + e.getMessage());
            }
        }
    }

    /**
     * Walks value, then timeseries, then metadatavalues in an Azure Monitor metrics response. A
     * timeseries with a namespace dimension is tied to that namespace's phase map in
     * namespacePhase; one with only a phase dimension updates the cluster phase flags.
     * getNamespaceAndClusterData then stores the latest average for each timeseries.
     */
    private void parseNamespaceAndClusterData(String response){
        boolean running = false, pending = false, succeeded = false, failed = false, unknown = false,isCluster = true;
        try {
            JSONObject namespaceResponse = new JSONObject(response);
            if (namespaceResponse != null) {
                JSONArray namespaceValue = namespaceResponse.optJSONArray("value");
                if (namespaceValue != null) {
                    for (int i = 0; i < namespaceValue.length(); i++) {
                        try {
                            JSONObject value = (JSONObject) namespaceValue.get(i);
                            if (value != null) {
                                JSONArray namespaceTimeseries = value.optJSONArray("timeseries");
                                if (namespaceTimeseries != null) {
                                    for (int j = 0; j < namespaceTimeseries.length(); j++) {
                                        try {
                                            JSONObject timeseries = (JSONObject) namespaceTimeseries.get(j);
                                            Map<String, Integer> metaMap = new HashMap<>();
											String phaseName = null;
                                            if (timeseries != null) {
                                                JSONArray namespaceMetadata = timeseries.optJSONArray("metadatavalues");
                                                if (namespaceMetadata != null) {
                                                    for (int k = 0; k < namespaceMetadata.length(); k++) {
                                                        try {
                                                            JSONObject metadata = (JSONObject) namespaceMetadata.get(k);
                                                            if (metadata != null) {
                                                                // Each metadata entry holds the dimension name under
                                                                // name.value and the dimension's own value under
                                                                // value.
                                                                JSONObject metadataName = (JSONObject) metadata.opt("name");
                                                                String metaName = metadataName != null ? metadataName.optString("value") : "";
                                                                if (!StringUtils.isBlank(metaName) && "namespace".equalsIgnoreCase(metaName)) {
                                                                    isCluster = false;
                                                                    String namespaceName = metadata.optString("value");
                                                                    // When the namespace is already known, its existing
                                                                    // map is reused, so the phases for that namespace
                                                                    // spread across several timeseries all land in one
                                                                    // map.
                                                                    if (!namespacePhase.isEmpty()) {
                                                                        if (!StringUtils.isBlank(namespaceName) && namespacePhase.containsKey(namespaceName)) {
                                                                            metaMap = (Map<String, Integer>) namespacePhase.get(namespaceName);
                                                                        } else if (!StringUtils.isBlank(namespaceName)) {
                                                                            namespacePhase.put(namespaceName, metaMap);
                                                                        }
                                                                    } else {
                                                                        namespacePhase.put(namespaceName, metaMap);
                                                                    }
                                                                } else if (!StringUtils.isBlank(metaName) && "phase".equalsIgnoreCase(metaName)) {
                                                                    phaseName = metadata.optString("value");
                                                                    if(isCluster){
                                                                        running = "Running".equalsIgnoreCase(phaseName);
                                                                        pending = "Pending".equalsIgnoreCase(phaseName);
                                                                        succeeded = "Succeeded".equalsIgnoreCase(phaseName);
                                                                        failed = "Failed".equalsIgnoreCase(phaseName);
                                                                        unknown = "Unknown".equalsIgnoreCase(phaseName);
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseNamespaceAndClusterResponse()::::Exception occurred for namespace metadata::Exception::" + e.getMessage());
                                                        }
                                                    }
                                                }
                                            }
                                            // Called for every timeseries, even one without
                                            // metadata; in that case phaseName stays null.
                                            getNamespaceAndClusterData(timeseries,metaMap,phaseName,isCluster,running,pending,succeeded,failed,unknown);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseNamespaceAndClusterResponse()::::Exception occurred for namespace timeseries::Exception::" + e.getMessage());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseNamespaceAndClusterResponse()::::Exception occurred for namespace value::Exception::" + e.getMessage());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::parseNamespaceAndClusterResponse()::::Exception occurred for the namespace response::Exception::" + e.getMessage());
        }
    }

    /**
     * Takes the latest average from the timeseries data, or -1 when no point has one. Namespace
     * data is written into the shared phase map; cluster data overwrites only the field whose
     * phase flag is set. For example, data [{average:2}, {average:3}, {}] gives 3.
     */
    private void getNamespaceAndClusterData(JSONObject timeseries, Map<String,Integer> metaMap, String phaseName, boolean isCluster, boolean running, boolean pending, boolean succeeded, boolean failed, boolean unknown){
        JSONObject dataObj;
        try {
            JSONArray dataArray = timeseries.optJSONArray("data");
            String statistic = "average";
            int data = -1;
            // Take the latest data point that carries an average
            for (int ctr = dataArray.length() - 1; ctr >= 0; ctr--) {
                dataObj = (JSONObject) dataArray.get(ctr);
                if (dataObj != null && dataObj.has(statistic)) {
                    data = dataObj.optInt(statistic, -1);
                    break;
                }
            }
            // metaMap is the same object stored in namespacePhase, so this put makes the count
            // visible to getNamespaceDetails.
            if (!isCluster && dataArray != null) {
                metaMap.put(phaseName, data);
            } else if (isCluster && dataArray != null) {
                clusterPodRunning = running ? data : clusterPodRunning;
                clusterPodPending = pending ? data : clusterPodPending;
                clusterPodSucceeded = succeeded ? data : clusterPodSucceeded;
                clusterPodFailed = failed ? data : clusterPodFailed;
                clusterPodUnknown = unknown ? data : clusterPodUnknown;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNamespaceAndClusterData()::::Exception occurred while parsing response::Exception::" + e.getMessage());
        }
    }


    /**
     * Joins the collected messages with <br>. An empty set yields an empty string, which callMain
     * treats as "no error to report".
     */
    private String getErrorMessage(){
        String errorMessage ="";
        if(errorMessages != null && !errorMessages.isEmpty()){
            errorMessage =  String.join("<br>", errorMessages);
        }
        return errorMessage;
    }
    
    /**
     * Copies AzureResourcesConstants.FRAMEWORKGROUPNAMES and removes the requested group by its
     * fixed position, so that list's order must match these indexes. For example, NodePoolDetails
     * removes index 2. An unknown group name removes nothing. The shared constant is never
     * modified because only the copy is changed.
     */
    private String getNotSupportedGroupNames(String groupName){
        List<String> notSupportedGroupNamesList = new ArrayList<>(AzureResourcesConstants.FRAMEWORKGROUPNAMES);
        try{
            switch (groupName) {
                case "ClustersLevelMetrics":
                    notSupportedGroupNamesList.remove(0);
                    break;
                case "ClustersAutoscalerMetrics":
                    notSupportedGroupNamesList.remove(1);
                    break;
                case "NodePoolDetails":
                    notSupportedGroupNamesList.remove(2);
                    break;
                case "NodeDetailsAvailableInAM":
                    notSupportedGroupNamesList.remove(3);
                    break;
                case "NampespacePodsDetails":
                    notSupportedGroupNamesList.remove(4);
                    break;
                case "NodeDetailsAvailableInCI":
                    notSupportedGroupNamesList.remove(5);
                    break;
                case "NodeDetailsNotAvailableInCI":
                    notSupportedGroupNamesList.remove(6);
                    break;
                case "ClusterNodesReadyCount":
                    notSupportedGroupNamesList.remove(7);
                    break;
                case "ClusterNodesNotReadyCount":
                    notSupportedGroupNamesList.remove(8);
                    break;
                case "ClusterAMNodesReadyCount":
                    notSupportedGroupNamesList.remove(9);
                    break;
                case "ClusterAMNodesNotReadyCount":
                    notSupportedGroupNamesList.remove(10);
                    break;

            }
            
        } catch(Exception e){
            e.printStackTrace();
            AMLog.debug("Azure::" + monitorType + "::ResID::" + this.resourceID + "::getNotSupportedGroupNames()::::Exception occurred while getting not supported group ids::Exception::"+e.getMessage());
        }
        return String.join(",", notSupportedGroupNamesList);
    }
}
