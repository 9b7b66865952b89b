/*
 * Collects monitoring data for one Amazon EKS cluster and renders it as newline-separated
 * key=value lines plus tab-and-pipe tables framed by "<--table X starts-->" and "<--table X
 * ends-->" markers. callMain validates the arguments, authenticates through AWSUtil and describes
 * the cluster with the EKS SDK. For an active cluster it then lists Fargate profiles and node
 * groups, writes the AWS CLI credentials and a kubeconfig, and runs a fixed list of kubectl
 * commands. JSON replies are cached in commandResponse and the "kubectl describe nodes" text in
 * nodeResponse, and parseAndSetPerformanceData turns those caches into resource tables and summary
 * counts. The parse steps share per-node and per-pod maps held in instance fields, so they must
 * run in the order that method uses; most errors are logged and gathered into
 * customDCErrorMessage, which callMain emits at the end.
 */
package com.calvodex.appmanager.amazon.datacollection;

import HTTPClient.HTTPConnection;

import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.adventnet.appmanager.util.RuntimeProcessStreamReader;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.Cluster;
import com.amazonaws.services.eks.model.DescribeClusterResult;
import com.amazonaws.services.eks.model.DescribeFargateProfileResult;
import com.amazonaws.services.eks.model.DescribeNodegroupResult;
import com.amazonaws.services.eks.model.FargateProfile;
import com.amazonaws.services.eks.model.ListFargateProfilesResult;
import com.amazonaws.services.eks.model.ListNodegroupsResult;
import com.amazonaws.services.eks.model.Nodegroup;
import com.calvodex.appmanager.amazon.comm.EKSRequests;
import com.calvodex.appmanager.amazon.util.AWSUtil;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both the discovery check used when the monitor is configured and the periodic
 * callMain collection. All collection state lives in instance fields that are created once per
 * instance and are never cleared by this class, including the output buffer and the error joiner.
 */
public class AmazonEKSMainDataCollector implements CustomDCInf, DiscoveryInterface {

	/**
	 * Maps a pod-name fragment to the app label a built-in pod carries; podsType flags a pod as
	 * default when its name contains a key and its app label equals that key's value, ignoring
	 * case. A "-" value matches pods whose labels have neither "app" nor "k8s-app", because
	 * getPodsDetails sets podApp to "-" in that case.
	 */
	private static HashMap<String, String> defaultPods = new HashMap<String, String>();
	/**
	 * Run in list order by getResultForAllCommands, and the strings double as commandResponse
	 * keys, so each parse method must look up exactly the same text. A fatal reply stops the loop,
	 * so commands later in the list are skipped.
	 */
	private static ArrayList<String> kubectlCommands = new ArrayList<String>();
	/**
	 * Parsed JSON reply per kubectl command, keyed by the command text without the --kubeconfig
	 * suffix; a command missing here means it failed, timed out or was never run.
	 */
	private HashMap<String, JSONObject> commandResponse = new HashMap<String, JSONObject>();
	/**
	 * Raw lines of "kubectl describe nodes", replaced as a whole when that command succeeds and
	 * walked once by getNodeResponseDetails.
	 */
	private List<String> nodeResponse = new Vector<String>();
	/**
	 * Scratch list that getAllocatedResourceDetail appends percentages to; getNodeResponseDetails
	 * gives it a new list before each node's allocated-resources block and then stores it in
	 * nodeMemory.
	 */
	private ArrayList<Integer> nodeMemoryValue;
	/**
	 * Keyed "namespace/pod" from the describe-nodes pod rows; each value holds the bracketed
	 * percentages in row order, read back by getPodsMemoryDetails.
	 */
	private HashMap<String, ArrayList<Integer>> podsMemory = new HashMap<>();
	/**
	 * Node name to its allocated percentages in the order CPU request, CPU limit, memory request,
	 * memory limit; appendNodeMemoryDetails reads indexes 0 and 2 for the cluster totals.
	 */
	private HashMap<String, ArrayList<Integer>> nodeMemory = new HashMap<>();
	/**
	 * Per-node count of pods whose namespace equals "Kube-System" ignoring case; nksPodsCount
	 * counts every other pod. getPodsDetails fills both and getNodeDetails reads them, so pods
	 * must be parsed first.
	 */
	private HashMap<String, Integer> ksPodsCount = new HashMap<>();
	private HashMap<String, Integer> nksPodsCount = new HashMap<>();
	/**
	 * Pod name to its containerStatuses array, filled by getPodsDetails and turned into rows by
	 * getContainerDetails; keyed by name alone, so two pods with one name in different namespaces
	 * keep only the later array.
	 */
	private HashMap<String, JSONArray> containerResponse = new HashMap<>();
	/**
	 * Set to the number of items in the pods reply, so it counts every pod whatever its phase;
	 * used as the numerator of PodsCountPercentage.
	 */
	private int usedPodsCount = 0;
	private int masterNodeCount = 0;
	private int workerNodeCount = 0;
	/**
	 * Sum of each node's allocatable "pods" value; getNodeDetails adds to it but, unlike the other
	 * node totals, does not zero it first.
	 */
	private int totalPodsCount = 0;
	/**
	 * Running sums of the CPU and memory request percentages of all nodes, added by
	 * appendNodeMemoryDetails and divided by the node count in parseAndSetPerformanceData.
	 */
	private int clusterCPUAlloc = 0;
	private int clusterMemoryAlloc = 0;
	/**
	 * Resource id of the node row being parsed, set to 0 before each node and to the database id
	 * when one exists; appendNodeConditions only applies thresholds when it is above 0.
	 */
	private int nodeResourceId;
	private long resourceId;
	/**
	 * Raised by checkNodeConitions for the current node: critical for a condition whose status is
	 * "True", warning for "Unknown"; getNodeDetails resets both before each node's conditions.
	 */
	private boolean nodeRowCritical;
	private boolean nodeRowWarning;
	/**
	 * Comma-joined messages of the raised conditions of the current node, used both as the
	 * NodeCondition cell and as the text passed to applyThreshold.
	 */
	private StringJoiner nodeCustomRC;
	/**
	 * Condition type to status, and type to message, for the node currently being checked;
	 * appendNodeConditions replaces both maps on every call.
	 */
	private HashMap<String, String> nodeConditions;
	private HashMap<String, String> nodeConditionMessage;
	private AMThresholdApplier applyThreshold = new AMThresholdApplier();
	/**
	 * Set in callMain from the AMLog level and only gates the extra logging of the Fargate profile
	 * and node group name lists.
	 */
	private boolean isInfoLogEnabled = false;

	static {
		// The nine "get"/"version" commands request JSON output with -o json; the last one,
		// "describe nodes", yields plain text and is the only one stored line by line.
		kubectlCommands.add("kubectl version -o json");
		kubectlCommands.add("kubectl get namespaces -o json");
		kubectlCommands.add("kubectl get componentstatuses -o json --all-namespaces");
		kubectlCommands.add("kubectl get nodes -o json");
		kubectlCommands.add("kubectl get pods -o json --all-namespaces");
		kubectlCommands.add("kubectl get services -o json --all-namespaces");
		kubectlCommands.add("kubectl get deployments -o json --all-namespaces");
		kubectlCommands.add("kubectl get persistentvolumes -o json --all-namespaces");
		kubectlCommands.add("kubectl get persistentvolumeclaims -o json --all-namespaces");
		kubectlCommands.add("kubectl describe nodes");

		// Each entry pairs a name fragment with an app label; the four entries whose label is "-"
		// only match pods that have no app label at all.
		defaultPods.put("kube-proxy", "kube-proxy");
		defaultPods.put("kube-flannel-ds", "flannel");
		defaultPods.put("coredns", "kube-dns");
		defaultPods.put("kubernetes-dashboard", "kubernetes-dashboard");
		defaultPods.put("kube-scheduler", "-");
		defaultPods.put("kube-controller", "-");
		defaultPods.put("kube-apiserver", "-");
		defaultPods.put("etcd", "-");
	}

	/* discover() is the implemented method of DiscoveryInterface */
	
	@Override
	public Properties discover(Properties config) {
		// Discovery and authentication share one check, so discovery here only validates the
		// timeout field and never contacts AWS.
		return CheckAuthentication(config);
	}
	 
	/* CheckAuthentication is the implemented method of DiscoveryInterface. Validates the timeout field */
	
	@Override
	public Properties CheckAuthentication(Properties p) {
		// Validates only the "timeout" property: a value below 30, a non-number or a missing value
		// fails. For example "25" fails, "30" passes, and a missing property makes
		// Integer.parseInt throw, which the catch also turns into a failure with the same message.
		Properties authresult = new Properties();
		String authentication = "passed";
		String resourceID =  p.getProperty("resourceid");
		
		/* Timeout */
		final String errorMessage = FormatUtil.getString("am.amazon.eks.eks.timeout");
		try {
			int timeout =  Integer.parseInt(p.getProperty("timeout")); //since value is the form of string in properties 
			if (timeout < 30) {
				authentication = "failed";
	    		authresult.setProperty("error", errorMessage);    
	    	}
		} 
		catch (Exception e) {
			authentication = "failed";
			authresult.setProperty("error", errorMessage);
			AMLog.debug("AmazonMonitor::EKS::[" + resourceID + "]::CheckAuthentication()::Error in validating timeout field in EKS. Value::" + p.getProperty("timeout"));
			e.printStackTrace();
		}
		authresult.setProperty("authentication", authentication);
		return authresult;
	}

	/* callMain() is where the actual data collection happens using EKSRequests 
	 * and also constructing the table format*/
	
	private StringJoiner customDCErrorMessage = new StringJoiner("<br>");
	/**
	 * The single output buffer every method appends to; its text is the string callMain returns.
	 */
	private StringBuilder toReturn = new StringBuilder();
	/**
	 * Builds the complete poll output. An invalid argument set, a failed authentication or an
	 * empty describeCluster reply each add a message and skip collection; a non-active cluster
	 * returns early through setErrorBasedOnClusterStatus. Only an active cluster gets the SDK
	 * tables, the kubectl tables and the status trailer. The EKS client is shut down in the
	 * finally block on every path, including the early return.
	 */
	@Override
	public String callMain(Properties args) {
		String accessKey = args.getProperty("accessKey");
		String secretAccessKey = args.getProperty("Password");
		String region = args.getProperty("REGION");
		String clusterName = args.getProperty("EKSClusterName");
		String availability = "0"; // 0 stands for up
		AmazonEKS amazonEKSClient = null;
		try {
			// A missing or non-numeric resourceid, poll interval or timeout throws here; the outer
			// catch only logs it, so the run ends with just script_availability=0 and no data.
			resourceId = Long.valueOf(args.getProperty("resourceid"));
			final int pollInterval = Integer.parseInt(args.getProperty("pollintervalinmin"));
			final int timeout = Integer.parseInt(args.getProperty("timeout"));
			isInfoLogEnabled = (AMLog.getLogLevel() == 4);

			// Region is not checked here; an empty accessKey or secret still passes this test,
			// since only null is rejected for them.
			if((accessKey == null || secretAccessKey == null) || resourceId <= 0 || clusterName == null || clusterName.isEmpty()) {
				customDCErrorMessage.add(FormatUtil.getString("am.webclient.amazon.main.customdc.invalidargs"));
				toReturn.append(AWSUtil.getMonitorErrorMessage(1, customDCErrorMessage.toString())).append("\n");
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain():: Invalid input monitor arguments. accessKey=" + accessKey + "::Cluster Name=" + clusterName + "::region=" + region);
			} else {
				AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretAccessKey);
				
				//To check whether authentication details are valid
				Properties checkAuth = AWSUtil.getInstance().CheckAuthentication(args);
				if(!"passed".equals(checkAuth.getProperty("authentication"))) {
					// Only this branch marks the monitor unavailable; the other failures above and
					// below leave availability at "0".
					availability = "1";
					customDCErrorMessage.add(FormatUtil.getString("am.amazon.rds.authfailed.customdcmsg", new  String[] {checkAuth.getProperty("error")}));
					toReturn.append("script_message").append("=").append(customDCErrorMessage.toString()).append("\n");
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain()::checkAuthentication failed::"+checkAuth.getProperty("error"));
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain()::Authenticated and data collection is initiated for EKS Cluster::"+clusterName+"::region::"+region);
					amazonEKSClient = EKSRequests.getEKSServiceClient(credentials, region);
					
					DescribeClusterResult result = EKSRequests.describeCluster(amazonEKSClient, clusterName, region, credentials, resourceId);
					
					// A null result or a result without a cluster is treated as a failed describe
					// call, and no cluster fields are written.
					if(result == null || result.getCluster() == null) {
						customDCErrorMessage.add(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.api.describe.clusters.null")}));
						toReturn.append(AWSUtil.getMonitorErrorMessage(1, customDCErrorMessage.toString())).append("\n");
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain()::Null value for describeClusterResult::"+clusterName+"::region::"+region);
					} else {
						Cluster cluster = result.getCluster();
						// A missing status becomes "", which is not "active" and so routes the
						// cluster to setErrorBasedOnClusterStatus.
						String clusterStatus = cluster.getStatus() != null ? cluster.getStatus() : "";
						
						toReturn.append("Status=").append(clusterStatus).append("\n");
						toReturn.append("ClusterEndpoint=").append(cluster.getEndpoint() != null ? cluster.getEndpoint() : "").append("\n");
						toReturn.append("ClusterARN=").append(cluster.getArn() != null ? cluster.getArn() : "").append("\n");
						
						// The SDK tables are written before the kubectl work, so Fargate profile
						// and node group rows appear even when kubectl later fails.
						if("active".equalsIgnoreCase(clusterStatus)) {
							
							// Fargate Profiles
							getFargateProfiles(amazonEKSClient, clusterName, region);
							// Node Groups
							getNodeGroups(amazonEKSClient, clusterName, region);
							toReturn.append(EKSRequests.getCwClusterFailedNodeCount(clusterName, region, credentials, pollInterval, resourceId)).append("\n");
							
							String clusterEndpoint = cluster.getEndpoint();
							if(clusterEndpoint != null && clusterEndpoint.length() > 0) {
								try {
									clusterEndpoint=clusterEndpoint.substring(clusterEndpoint.lastIndexOf("//")+2); // removing https://
								} catch (Exception e) {
									e.printStackTrace();
									AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain()::Error in setting endpoint for cluster="+clusterName+"::Endpoint="+clusterEndpoint+"::Message="+e.getMessage()); 
								}
							}
							
							//Setting the Access Key and Secret Access key in aws configure and getting kubectl data 
							getKubectlData(clusterName, accessKey, region, timeout, secretAccessKey, credentials, pollInterval, cluster.getArn(), clusterEndpoint);
							// Appended after all tables and summary lines, before the availability
							// trailer.
							toReturn.append(AWSUtil.getMonitorErrorMessage(1, null)).append("\n");
							
						} else {
							// The cluster name is passed as the error code;
							// setErrorBasedOnClusterStatus compares it with exception names, so a
							// cluster object whose name carries one of those names selects the
							// matching error branch.
							String clusterErrorCode = cluster.getName() != null ? cluster.getName() : "";
							return setErrorBasedOnClusterStatus(clusterErrorCode, clusterStatus, clusterName, args);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::callMain():: Error occured in Data collection. accessKey=" + accessKey + "::Cluster Name=" + clusterName + "::region=" + region);
		} finally {
			if(amazonEKSClient != null) {
				amazonEKSClient.shutdown();
			}
		}
		
		// The trailer is skipped when the method returned early above;
		// setErrorBasedOnClusterStatus then writes its own lines.
		toReturn.append("script_availability").append("=").append(availability).append("\n");
		if(customDCErrorMessage.length() > 0) {
			toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
			toReturn.append("custom_dc_error_message").append("=").append(customDCErrorMessage.toString()).append("\n");
		}

		return toReturn.toString();
	}
	
	/**
	 * Chooses the error output for a cluster that is not active. The checks run in a fixed order:
	 * a ResourceNotFoundException code first, then status FAILED, then DELETING, then the
	 * AccessDenied, AmazonClientException and Exception codes. The first three branches write
	 * their own availability and message lines; any other status, such as one still being created,
	 * falls through to the generic "not active" lines at the end, which carry no availability
	 * line.
	 */
	private String setErrorBasedOnClusterStatus(String clusterErrorCode, String clusterStatus, String clusterName, Properties args) {
		String customDCErrorMsg = null;
		boolean isAccessDenied = false;
		try {
			/*
			 * errorcodes : ("AccessDeniedException".equals(clusterErrorCode)) // IAM access denied
			 * ("AmazonClientException".equals(clusterErrorCode)))    // Unable to connect
			 * ("Exception".equals(clusterErrorCode)) 				// Other Exceptions
			 * 
			 * clusterstatus : "FAILED", 	"DELETING"
			 */
			
			if("ResourceNotFoundException".equals(clusterErrorCode)) {
				// For a missing or deleting cluster, availability is "0" when AWSUtil reports that
				// alerts are stopped for deleted resources and "1" otherwise; a FAILED cluster is
				// always "1".
				toReturn.append("script_availability").append("=").append((AWSUtil.checkIfAlertStoppedForDeletedResource(args) ? "0" : "1")).append("\n");
				toReturn.append("script_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.not.found", new String[] {clusterName})}) ).append("\n");
				toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
				toReturn.append("custom_dc_error_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.not.found", new String[] {clusterName})}) ).append("\n");
				return toReturn.toString();
			} else if ("FAILED".equalsIgnoreCase(clusterStatus)) {
				toReturn.append("script_availability").append("=").append("1").append("\n");
				toReturn.append("script_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.failed")})).append("\n");
				toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
				toReturn.append("custom_dc_error_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.failed")})).append("\n");
				return toReturn.toString();
			} else if ("DELETING".equalsIgnoreCase(clusterStatus)) {
				toReturn.append("script_availability").append("=").append((AWSUtil.checkIfAlertStoppedForDeletedResource(args) ? "0" : "1")).append("\n");
				toReturn.append("script_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.deleting")})).append("\n");
				toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
				toReturn.append("custom_dc_error_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.deleting")})).append("\n");
				return toReturn.toString();
			} else if ("AccessDeniedException".equals(clusterErrorCode)) {
				// Only for access denied is the prerequisites link added, and only to
				// custom_dc_error_message, because the link is appended after the monitor error
				// line has already been written.
				customDCErrorMsg = FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.describe.cluster.api")});
				isAccessDenied = true;
			} else if (("AmazonClientException".equals(clusterErrorCode)))
				customDCErrorMsg = FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.authfailed.proxymsg")});
			else if ("Exception".equals(clusterErrorCode)) {
				customDCErrorMsg = FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.ecs.api.describe.clusters", new String[] { "'describeCluster' API"})});
			} 
			
			// Reached only for the three error codes; a non-null message means the output is
			// complete and the generic fallback is skipped.
			if(customDCErrorMsg != null) {
				toReturn.append(AWSUtil.getMonitorErrorMessage(1, customDCErrorMsg)).append("\n");
				if(isAccessDenied) {
					customDCErrorMsg = customDCErrorMsg + FormatUtil.getString("am.amazon.pre.requisites.link", new String[] {"eks"});
				}
				toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
				toReturn.append("custom_dc_error_message").append("=").append(customDCErrorMsg).append("\n");
				return toReturn.toString();
			}
			
		} catch (Exception e) {
			// An exception in any branch falls through to the generic "not active" lines below.
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::setErrorBasedOnClusterStatus()::Cluster "+clusterName+":: Exception occurred. ExpMsg="+e.getMessage());
		}
		
		// Fallback for statuses and codes that no branch above handles.
		toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
		toReturn.append("custom_dc_error_message").append("=").append(FormatUtil.getString("am.aws.eks.dc.failed", new String[] { FormatUtil.getString("am.amazon.eks.cluster.not.active")})).append("\n");
		AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::setErrorBasedOnClusterStatus()::Cluster "+clusterName+" is not in ACTIVE state. Data collection has stopped. Status::"+clusterStatus);
		return toReturn.toString();
	}

	/*to set the user access details in aws configure and get the command for the given command*/
	private void getKubectlData(String clusterName, String accessKey, String region, int timeout, String secretAccessKey, AWSCredentials credentials, int pollInterval, String clusterARN, String clusterEndpoint) {
		// Everything from the credential writes to the kubeconfig cleanup runs while holding the
		// lock on this class's Class object, because "aws configure set" changes one CLI
		// configuration shared by every monitor in the process. Parsing happens after the lock is
		// released and works only on this instance's fields. The access key write must print
		// nothing: runCommand returns null only when there is no output, no error text and no
		// timeout, so null is the success signal. Any text is classified by substring into missing
		// CLI, unreachable server or a logged-only error, and in those cases the secret and region
		// are never written.
		try {
			
			// Check if AWS CLI & Kubectl installed
			if(isAWSCLIAndKubectlInstalled(timeout)) {
				/*
				 *  Need to synchronize the below block of code because we are writing credentials.
				 *  Need to make sure two or more cluster monitors shouln't go concurrently to below block.
				*/
				
				synchronized(getClass()) {
					String response = getOutputFromCmd(new String[] {"aws", "configure", "set", "aws_access_key_id", String.valueOf(accessKey)}, timeout);
					if(response == null) {
						getOutputFromCmd(new String[] {"aws", "configure", "set", "aws_secret_access_key", String.valueOf(secretAccessKey)}, timeout);
						getOutputFromCmd(new String[] {"aws", "configure", "set", "default.region", String.valueOf(region)}, timeout);
						getResultForAllCommands(clusterName, region, timeout, clusterARN, clusterEndpoint);
					} else if (response.contains("is not recognized") || response.contains("not found") || response.contains("No such file or directory") || response.contains("cannot find the file")) {
						customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.aws.cli.kubectl.not.installed", new String[] { "aws-cli" }));
					} else if (response.contains("Unable to connect to the server")) {
						customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.cluster.unable.connect"));			
					} else {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getKubectlData()::Error while setting access key via AWS CLI. Cluster "+clusterName+":: ErrorMessage="+response);
					}
				}
				
				// If no JSON reply was cached, no kubectl table is written at all, even when the
				// describe-nodes text was captured.
				if(!commandResponse.isEmpty()) {
					parseAndSetPerformanceData(clusterName, credentials, region, pollInterval);
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getKubectlData()::Error in getting kubectl data for cluster "+clusterName);
			e.printStackTrace();
		}
	}
	
	// Returns true if aws-cli and kubectl are installed
	private boolean isAWSCLIAndKubectlInstalled(int timeout) {
		// Both tools count as installed only when their version output contains the expected
		// marker: "aws-cli" for the AWS CLI and "Client Version" for kubectl. Because runCommand
		// returns the error stream when standard output is empty, a version string printed only to
		// stderr still passes. The first missing tool adds a message naming it, and kubectl is not
		// probed when the AWS CLI check fails.
		String awsInstalled = getOutputFromCmd("aws --version", timeout);
		if(!StringUtils.isBlank(awsInstalled) && awsInstalled.contains("aws-cli")) {
			String kubectlInstalled = getOutputFromCmd("kubectl version --short --client", timeout);
			if(!StringUtils.isBlank(kubectlInstalled) && kubectlInstalled.contains("Client Version")) {
				return true;
			} else {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::isAWSCLIAndKubectlInstalled()::Unable to find kubectl::Response="+kubectlInstalled);
				customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.aws.cli.kubectl.not.installed", new String[] { "kubectl" }));
			}
		} else {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::isAWSCLIAndKubectlInstalled()::Unable to find aws-cli::Response="+awsInstalled);
			customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.aws.cli.kubectl.not.installed", new String[] {"aws-cli"}));
		}
		return false;
	}
	
	/**
	 * Order matters: getNodeResponseDetails fills podsMemory and nodeMemory, getPodsDetails then
	 * fills the pod counts and containerResponse, and getNodeDetails and getContainerDetails read
	 * them afterwards. Node parsing also sets the master and worker counts and the cluster
	 * allocation sums that the summary lines below divide.
	 */
	private void parseAndSetPerformanceData(String clusterName, AWSCredentials credentials, String region, int pollInterval) {
		try {
			//Getting the details of Cluster metrics
			getNodeResponseDetails();

			getNamespaceDetails(clusterName, credentials, region, pollInterval);
			getPodsDetails(clusterName, credentials, region, pollInterval);
			getNodeDetails(clusterName, credentials, region, pollInterval);
			getServicesDetails(clusterName, credentials, region, pollInterval);
			getClusterDetails();
			getContainerDetails();
			getComponentDetails();
			getDeploymentDetails();
			getPVDetails();
			getPVCDetails();
			
			//Basic Details table
			toReturn.append("MasterNodeCount").append("=").append(masterNodeCount).append("\n");
			toReturn.append("WorkerNodeCount").append("=").append(workerNodeCount).append("\n");
			toReturn.append("UsedPodsCount").append("=").append(usedPodsCount).append("\n");
			toReturn.append("TotalPodsCount").append("=").append(totalPodsCount).append("\n");
			// For 12 pods in use and 58 allocatable, 12/58 = 0.2069, written as about 20.69; with
			// no allocatable pods the divider returns -1 and "N.D" is written.
			double podsCountPercentage = checkAndDivideValues(usedPodsCount, totalPodsCount);
			toReturn.append("PodsCountPercentage").append("=").append(podsCountPercentage >= 0 ? podsCountPercentage * 100 : "N.D" ).append("\n");
			// Average request percentage per node: two nodes at 30% and 50% CPU request give 80 /
			// 2 = 40.0. With no nodes counted the value is -1.0.
			toReturn.append("ClusterCPUAlloc").append("=").append(checkAndDivideValues(clusterCPUAlloc, masterNodeCount+workerNodeCount)).append("\n");
			toReturn.append("ClusterMemoryAlloc").append("=").append(checkAndDivideValues(clusterMemoryAlloc, masterNodeCount+workerNodeCount)).append("\n");
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::parseAndSetPerformanceData()::Error in parsing kubectl data for cluster "+clusterName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only inside the credential lock held by getKubectlData. It builds the kubeconfig path
	 * under <user.dir>/conf/AmazonEKSConfigurations/config and uses the file only if its canonical
	 * path stays inside that folder. "aws eks update-kubeconfig" writes the cluster context into
	 * it, and a reply containing "Added new context" or "Updated context" counts as success. After
	 * that the proxy is set and every kubectl command runs with the same --kubeconfig suffix; the
	 * file is deleted in the finally block whatever the outcome, so every poll creates it again.
	 */
	private void getResultForAllCommands(String clusterName, String region, int timeout, String clusterARN, String clusterEndpoint) {
		// Stays "" when the path check fails, but in that case no kubectl command is run.
		String kubeconfigArg = "";
		File kubeFile = null;
		try {
			kubeFile = new File(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "AmazonEKSConfigurations" + File.separator + "config");
			File eksFolder = new File(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "AmazonEKSConfigurations");
			if (kubeFile.getCanonicalPath().startsWith(eksFolder.getCanonicalPath())) {
				kubeconfigArg = " --kubeconfig " + kubeFile.getCanonicalPath();
				String kubeConfigResponse = getOutputFromCmd(new String[] {"aws", "eks", "--region=" + region, "update-kubeconfig", "--name=" + clusterName, "--kubeconfig", kubeFile.getCanonicalPath()}, timeout);
				if (kubeConfigResponse != null && kubeConfigResponse.length() > 0 && (kubeConfigResponse.contains("Added new context") || kubeConfigResponse.contains("Updated context"))) {
					// Runs before the kubectl loop so that every command already uses the proxy
					// entry written into this kubeconfig.
					setProxyUrl(clusterARN, clusterEndpoint, clusterName, kubeconfigArg, timeout);
					// A missing command, an unreachable server or an unauthorized reply stops the
					// loop, so later commands are not run and their tables come out empty. A JSON
					// reply is never taken for one of these, whatever its messages say. A
					// timeout only records a message, and the loop continues. A reply that is not
					// valid JSON is logged by the catch, and that command is simply absent from
					// commandResponse.
					for (String command : kubectlCommands) {
						String result = null;
						try {
							result = getOutputFromCmd(command+kubeconfigArg, timeout);
							if (result != null) {

								// All the failure markers are plain substring tests on the
								// combined reply text, so a non-JSON reply that mentions one of
								// them anywhere is treated as that failure.
								if (!result.startsWith("{") && (result.contains("is not recognized") || result.contains("not found") || result.contains("No such file or directory") || result.contains("cannot find the file"))) {
									customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.aws.cmd.not.found"));
									break;
								}
								
								else if (!result.startsWith("{") && result.contains("Unable to connect to the server")) {
									customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.cluster.unable.connect"));
									break;
								}

								else if (!result.startsWith("{") && (result.contains("Unauthorized") || result.contains("You must be logged in"))) {
									customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.cluster.unauthorized"));
									break;
								}

								else if ("Timeout Exceeded".equals(result)) {
										customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.kubectl.timeout", new String[] {command}));
								}
								
								else if (command.equalsIgnoreCase("kubectl describe nodes")) {
									nodeResponse = IOUtils.readLines(new StringReader(result));
								}
								
								else {
									// The JSONObject constructor throws on non-JSON text, and the
									// catch below logs it, leaving the command out of
									// commandResponse.
									JSONObject jsonObject = new JSONObject(result);
									commandResponse.put(command, jsonObject);
								}
							} else {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getResultForAllCommands()::Cluster:"+clusterName+"::Null response for kubectl command:: "+command);
							}

						} catch (Exception e) {
							AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getResultForAllCommands()::Cluster:"+clusterName+"::Error in parsing result for kubectl command:: "+command+"::Output="+result);
							e.printStackTrace();
						}
				
					}
				} else if (kubeConfigResponse == null) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getResultForAllCommands()::Cluster:"+clusterName+"::Null response for kubectl command:: "+String.format("aws eks --region %s update-kubeconfig --name %s", region, clusterName));
				} else if ("Timeout Exceeded".equals(kubeConfigResponse)) {
					customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.kubectl.timeout", new String[] {String.format("aws eks --region %s update-kubeconfig --name %s", region, clusterName)}));
							
				}  else if (kubeConfigResponse.contains("is not recognized") || kubeConfigResponse.contains("not found") || kubeConfigResponse.contains("No such file or directory")) {
					customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.aws.cli.kubectl.not.installed", new String[] { "aws-cli" }));
				} else if (kubeConfigResponse.contains("Unable to connect to the server")) {
					customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.cluster.unable.connect"));
				} else {
					// Any other reply, such as a permission error from the CLI, is shown to the
					// user with the raw response embedded in the message.
					customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.kubectl.config", new String[] {kubeConfigResponse}));
				}
			} else {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getResultForAllCommands()::Cluster:"+clusterName+"::Filepath didn't match for kubeconfig file.");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getResultForAllCommands()::Cluster:"+clusterName+"::Error occured::"+e.getMessage());
			e.printStackTrace();
		} finally {
			// Removing the file after every run keeps the cluster context from persisting between
			// polls.
			if(kubeFile != null && kubeFile.exists()) {
				kubeFile.delete();
			}
		}
	}

	private void setProxyUrl(String clusterARN, String clusterEndpoint, String clusterName, String kubeconfigArg, int timeout) {
		try {
			String fqdnHostName = clusterEndpoint;
			try {
				// If resolution fails, fqdnHostName keeps the raw endpoint, so both non-proxy
				// checks test the same name.
				fqdnHostName = InetAddress.getByName(clusterEndpoint).getCanonicalHostName();
			}
			catch (Exception e) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::setProxyUrl()::Cluster:"+clusterName+"::Exception while resolving canonical host name for endpoint="+clusterEndpoint);
			}
			if (DBUtil.getGlobalConfigValueasBoolean("useproxy")
					&& !HTTPConnection.matchNonProxy(clusterEndpoint.trim().toLowerCase())
					&& !HTTPConnection.matchNonProxy(fqdnHostName.trim().toLowerCase())) {

				Properties proxyProps = ProxyUtil.getProxyProps();
				String proxyHost = proxyProps.getProperty("host");
				String proxyPort = proxyProps.getProperty("port");
				if (proxyHost != null && proxyPort != null && !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
					String proxyURL = "http://" + proxyHost + ":" + proxyPort;
					String proxyResponse = getOutputFromCmd(String.format("kubectl config set clusters.%s.proxy-url %s", clusterARN, proxyURL) + kubeconfigArg, timeout);
					if(!proxyResponse.contains("proxy-url\" set")) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::setPoxyUrl()::Cluster:"+clusterName+"::Unable to set proxy for Endpoint="+clusterEndpoint+"::proxyURL::" + proxyURL + "::Response="+proxyResponse);
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::setPoxyUrl()::Cluster:"+clusterName+"::proxy host or port is null or empty::Endpoint="+clusterEndpoint);
				}
			}
		} catch(Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getProxyURL()::Cluster:"+clusterName+"::Error in getting proxy properties::Message="+e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * Walks the "kubectl describe nodes" lines once, tracking the current node from each "Name:"
	 * line (the second space-separated token after AWSUtil.removeStringSpace). It recognises three
	 * blocks: the "Resource Requests Limits" table, whose next two lines after the separator are
	 * the CPU and memory rows; a one-line "CPU Requests CPU Limits Memory Requests Memory Limits"
	 * header followed by one row of four values; and the "Non-terminated Pods:" list. Lines inside
	 * a block are consumed through the same iterator, so the outer loop resumes after them. A line
	 * that fails, such as running out of lines mid-block, is logged and the walk continues.
	 */
	private void getNodeResponseDetails() {

		try {
			Iterator<String> itr = nodeResponse.iterator();
			String nodeName = null;
			while (itr.hasNext()) {
				String response = itr.next();
				try {
					if (response.contains("Name:")) {
						response = AWSUtil.removeStringSpace(response);
						String[] node = response.split(" ");
						nodeName = node[1].trim();
					} else if(response.contains("Resource") && response.contains("Requests") && response.contains("Limits")) {
						// Skips the dashed separator line under the header. A row such as "cpu
						// 650m (33%) 0 (0%)" then yields 33 and 0, and the memory row adds its two
						// percentages after them, giving the four-value order that
						// appendNodeMemoryDetails expects.
						itr.next();
						nodeMemoryValue = new ArrayList<>();
						String cpuValue = itr.next();
						String memoryValue = itr.next();

						cpuValue = AWSUtil.removeStringSpace(cpuValue.trim());
						if (cpuValue != null)
							getAllocatedResourceDetail(cpuValue);

						memoryValue = AWSUtil.removeStringSpace(memoryValue.trim());
						if (memoryValue != null)
							getAllocatedResourceDetail(memoryValue);

						nodeMemory.put(nodeName, nodeMemoryValue);
					} else if(response.contains("CPU Requests") && response.contains("CPU Limits") && response.contains("Memory Requests") && response.contains("Memory Limits")) {
						itr.next();
						nodeMemoryValue = new ArrayList<>();
						String resourceValue = itr.next();
						resourceValue = AWSUtil.removeStringSpace(resourceValue.trim());

						if (resourceValue != null)
							getAllocatedResourceDetail(resourceValue);

						nodeMemory.put(nodeName, nodeMemoryValue);
					} else if(response.contains("Non-terminated Pods:")) {
						// The two skipped lines are the column header and the separator. Each
						// following row is read until one equals "Allocated resources:" ignoring
						// case; that line is consumed by the inner loop, so the outer loop next
						// sees the lines that follow it and still finds the resource table.
						itr.next(); //considering the pod details header row
						itr.next();
						while(itr.hasNext()) {
							String podsValue = itr.next(); //pod details
							if("Allocated resources:".equalsIgnoreCase(podsValue)) {
								break;
							}
							podsValue = AWSUtil.removeStringSpace(podsValue);
							// Pod rows split into 10 or 11 tokens, so getAllocatedResourceDetail
							// files them under podsMemory rather than under the node.
							getAllocatedResourceDetail(podsValue);
						}
					}
				}
				catch (Exception e) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeResponseDetails()::Error in parsing node response details::Response="+response);
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeResponseDetails()::Error in getting iterator for node response::Node response="+nodeResponse);
			e.printStackTrace();
		}

	}

	//Getting details for the tab Clusters under Resources.
	private void getClusterDetails() {
		// Reads only the serverVersion object of the version reply; all four lines are always
		// written, as empty strings when the reply or that object is missing.
		String gitVersion = "";
		String buildDate = "";
		String compiler = "";
		String platform = "";
		try {
			JSONObject versionJsonObject = commandResponse.get("kubectl version -o json");
			if(versionJsonObject != null && versionJsonObject.optJSONObject("serverVersion") != null) {
				JSONObject serverVersionJObj = versionJsonObject.optJSONObject("serverVersion");
				gitVersion = serverVersionJObj.optString("gitVersion");
				buildDate = EKSRequests.dateFormat(serverVersionJObj.optString("buildDate"));
				compiler = serverVersionJObj.optString("compiler");
				platform = serverVersionJObj.optString("platform");
			} else {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getClusterDetails()::No data in kubectl response for command " + "kubectl version -o json");
			}

		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getClusterDetails()::Error in parsing cluster details from kubectl response::Response="+commandResponse.get("kubectl version -o json"));
			e.printStackTrace();
		}
		toReturn.append("GitVersion").append("=").append(gitVersion).append("\n");
		toReturn.append("BuildDate").append("=").append(buildDate).append("\n");
		toReturn.append("Compiler").append("=").append(compiler).append("\n");
		toReturn.append("Platform").append("=").append(platform).append("\n");

	}

	//Getting details for the tab Namespace under Resources.
	private void getNamespaceDetails(String clusterName, AWSCredentials credentials, String region, int pollInterval) {
		
		// Makes two passes over the namespace items. The first pass collects every name into one
		// comma-joined list so that EKSRequests.getCwNamespaceRunningPodsCount is called once. The
		// second pass writes one row per namespace that has a name, repeating the name in the
		// display-name column. Status is "Active" only for phase Active and "InActive" otherwise,
		// including when status is missing. The running-pod count is a double, so a namespace
		// without a metric shows "-1.0". Only the header is written when the items array is empty.
		String namespaceName = null;
		String namespaceUuid = null;
		String createdTime = null;
		String status = null;
		String resourceVersion = null;
		double namespaceRunningPods = -1;

		try {
			toReturn.append("<--table Namespace Details starts-->").append("\n");
			toReturn.append("NamespaceName\t|NamespaceUuid\t|display name\t\t|NamespaceCreatedTime\t|NamespaceStatus\t|ResourceVersion\t|NamespaceRunningPodsCount").append("\n");
			
			if(commandResponse.containsKey("kubectl get namespaces -o json")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get namespaces -o json");
				if(jsonObj != null) {
					JSONArray namespaceJArray = jsonObj.optJSONArray("items");

					if(namespaceJArray != null && namespaceJArray.length() > 0) {

						StringJoiner namespaceNames= new StringJoiner(",");
						for (int i = 0; i < namespaceJArray.length(); i++) {
							try {
								JSONObject namespaceItems = namespaceJArray.optJSONObject(i);
								if (namespaceItems != null) {
									JSONObject namespaceMetaData = namespaceItems.optJSONObject("metadata");
									if (namespaceMetaData != null) {
										namespaceName = namespaceMetaData.optString("name");
										namespaceNames.add(namespaceName);
									}
								}
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNamespaceDetails()::Error in setting namespace names for cloudwatch request::Namespace array="+namespaceJArray);
								e.printStackTrace();
							}
						}
						
						HashMap<String, HashMap<String, Double>> namespaceCwMap = EKSRequests.getCwNamespaceRunningPodsCount(clusterName, region, credentials, pollInterval, namespaceNames.toString(), resourceId);

						// Every column is reset before each item, so a failed item cannot carry
						// values over from the previous one.
						for (int i = 0; i < namespaceJArray.length(); i++) {
							namespaceName = null;
							namespaceUuid = "N.D";
							createdTime = "N.D";
							status = "N.D";
							resourceVersion = "N.D";
							namespaceRunningPods = -1;
							try {
								JSONObject namespaceItems = namespaceJArray.optJSONObject(i);
								if (namespaceItems != null) {

									JSONObject namespaceMetaData = namespaceItems.optJSONObject("metadata");
									if(namespaceMetaData != null) {
										namespaceName = namespaceMetaData.optString("name");
										namespaceUuid = namespaceMetaData.optString("uid");
										createdTime = EKSRequests.dateFormat(namespaceMetaData.optString("creationTimestamp"));
										resourceVersion = namespaceMetaData.optString("resourceVersion");

										JSONObject namespaceStatus = namespaceItems.optJSONObject("status");
										if(namespaceStatus != null && "Active".equalsIgnoreCase(namespaceStatus.optString("phase"))) {
											status = "Active";
										} else {
											status = "InActive";
										}
										
										if(namespaceCwMap != null && namespaceCwMap.get(namespaceName) != null  && namespaceCwMap.get(namespaceName).get("NamespaceRunningPodsCount") != null) {
											namespaceRunningPods = namespaceCwMap.get(namespaceName).get("NamespaceRunningPodsCount");
										}
									}
								}
							}
							catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNamespaceDetails()::Error in iterating namespace details from kubectl response::Namespace array="+namespaceJArray+"::Index="+i); 
								e.printStackTrace();
							}
							
							// An item whose metadata is missing keeps namespaceName null and is
							// left out of the table.
							if(namespaceName != null && !namespaceName.isEmpty()) {
								toReturn.append(namespaceName).append("\t|");
								toReturn.append(namespaceUuid).append("\t|");
								toReturn.append(namespaceName).append("\t|");
								toReturn.append(createdTime).append("\t|");
								toReturn.append(status).append("\t|");
								toReturn.append(resourceVersion).append("\t|");
								toReturn.append(namespaceRunningPods).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNamespaceDetails()::No response data found for kubectl command " + "kubectl get namespaces -o json");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNamespaceDetails()::Error in parsing namespace details from kubectl response::Response="+commandResponse.get("kubectl version -o json"));
			e.printStackTrace();
		}
		toReturn.append("<--table Namespace Details ends-->").append("\n");

	}

	//Getting details for the tab Component Details under Resources.
	private void getComponentDetails() {
		// Writes one row per component status. Of the conditions, only those of type "Healthy"
		// matter, and the last one wins: status "True" gives availability "1" with message "-",
		// any other status gives "0" with that condition's message. A component without a Healthy
		// condition keeps "-" in both columns. Items without metadata get an empty name and are
		// skipped.
		String componentName = null;
		String customRowAvailability = "-";
		String customRowMessage = "-";
		
		try {
			toReturn.append("<--table Component Details starts-->").append("\n");
			toReturn.append("ComponentName\t|custom_row_availability\t|custom_row_message").append("\n");
			
			if(commandResponse.containsKey("kubectl get componentstatuses -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get componentstatuses -o json --all-namespaces");
				if(jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");

					if (ja_items != null) {
						
						for(int i=0; i < ja_items.length(); i++) {
							componentName = null;
							customRowAvailability = "-";
							customRowMessage = "-";
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null) {
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									componentName = jo_metadata != null ? jo_metadata.optString("name") : "";

									JSONArray ja_Condition = jo_items.optJSONArray("conditions");
									if (ja_Condition != null) {
										for (int j = 0; j < ja_Condition.length(); j++) {
											try {
												JSONObject jo_condition = ja_Condition.optJSONObject(j);
												if (jo_condition != null) {
													if ("Healthy".equalsIgnoreCase(jo_condition.optString("type"))
															&& "True".equalsIgnoreCase(jo_condition.optString("status"))) {
														customRowAvailability = "1";
													} else if ("Healthy".equalsIgnoreCase(jo_condition.optString("type"))) {
														customRowAvailability = "0";
														customRowMessage = jo_condition.optString("message");
													}
												}
											} catch (Exception e) {
												AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getComponentDetails()::Error in iterating namespace conditions from kubectl response::Component name="+componentName+"::Conditions="+ja_Condition+"::Index="+j); 
												e.printStackTrace();
											}
										}
									}
								}
							}
							catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getComponentDetails()::Error in parsing and iterating details from kubectl response::Component items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
							
							if(componentName != null && !componentName.isEmpty()) {
								toReturn.append(componentName).append("\t|");
								toReturn.append(customRowAvailability).append("\t|");
								toReturn.append(customRowMessage).append("\t").append("\n");
							}

						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getComponentDetails()::No response data found for kubectl command " + "kubectl get componentstatuses -o json --all-namespaces");
				}
			}

		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getComponentDetails()::Error in parsing namespace details from kubectl response::Response="+commandResponse.get("kubectl get componentstatuses -o json --all-namespaces"));
			e.printStackTrace();
		}
		toReturn.append("<--table Component Details ends-->").append("\n");

	}

	//Getting details for the tab Pods Details under Resources.
	private void getPodsDetails(String clusterName, AWSCredentials credentials, String region, int pollInterval) {
		// Makes two passes over the pod items. The first pass builds "workload###namespace" keys
		// for one EKSRequests.getCwMetricsForPods call. The second pass writes one row per pod
		// and, as side effects, fills the per-node kube-system and other pod counts, caches
		// containerStatuses for the container table, and sets usedPodsCount. CPU and memory
		// columns come from podsMemory, so getNodeResponseDetails must already have run. Unset
		// numeric columns stay -1 and text columns "N.D".
		String podName = null;
		String podUuid = "N.D";
		String podNamespace =  "N.D";			
		String podCreatedTime =  "N.D";			
		String podApp =  "N.D";	
		String podType =  "N.D";	
		String podStatus =  "N.D";
		String podStartTime =  "N.D";			
		String podNodeName =  "N.D";	
		int podContainersCount = -1;	
		String podPVC =  "N.D";			
		int podsCPURequest = -1;
		int podsCPULimit = -1;
		int podsMemoryRequest = -1;
		int podsMemoryLimit = -1;
		String podCreated = "N.D";
		String podCreatedMemory = "N.D";	
		double podNetworkTxBytes = -1;
		double podNetworkRxBytes = -1;
		
		try {
			toReturn.append("<--table Pods Details starts-->").append("\n");
			toReturn.append("PodsName\t|PodsUuid\t|PodsNamespace\t|PodsCreatedTime\t|PodsApp\t|PodsType\t|PodsStatus\t|PodsStartTime\t|PodsNodeName\t|ContainersCount\t|PodsPVC\t|PodsCPURequest\t|PodsCPULimit\t|PodsMemoryRequest\t|PodsMemoryLimit\t|PodsCreated\t|PodsCreatedMemory\t|PodsNetworkTxBytes\t|PodsNetworkRxBytes").append("\n");
			
			if(commandResponse.containsKey("kubectl get pods -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get pods -o json --all-namespaces");
				if (jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");
					usedPodsCount = ja_items != null ? ja_items.length() : 0;
					
					StringJoiner podNames = new StringJoiner(",");
					for (int i = 0; i < usedPodsCount; i++) {
						try {
							JSONObject jo_items = ja_items.optJSONObject(i);
							if(jo_items != null) {
								String hash = "-";
								JSONObject jo_metadata = jo_items.optJSONObject("metadata");
								if(jo_metadata != null) {
									String cwPodNamespace = jo_metadata.optString("namespace");
									// The workload name is derived from generateName. For
									// "coredns-5d8f7b4c9-" with pod-template-hash "5d8f7b4c9", the
									// text before the hash is "coredns-", and dropping the last
									// character leaves "coredns". Without a hash label,
									// "aws-node-" becomes "aws-node", and an empty generateName
									// becomes "-". If the hash is not found, substring(0, -1)
									// throws and that pod is left out of the request.
									String cwPodName = jo_metadata.optString("generateName");

									JSONObject jo_app = jo_metadata.optJSONObject("labels");
									if(jo_app != null && jo_app.has("pod-template-hash")) {
										hash = jo_app.optString("pod-template-hash");
										cwPodName = cwPodName.substring(0,cwPodName.indexOf(hash));
									}
									if (cwPodName.length() > 0) {
										cwPodName = cwPodName.substring(0,cwPodName.length() - 1);
									} else {
										cwPodName = "-";
									}
									podNames.add(cwPodName + "###" + (cwPodNamespace.length() > 0 ? cwPodNamespace : "-"));
									
								}
							}
						} catch (Exception e) {
							AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsDetails()::Error in adding pod name and namespace for cloudwatch response::Pod items="+ja_items+"::Index="+i); 
							e.printStackTrace();
						}
						
					}

					//Geting values from CW for Pods Network tx and rx
					HashMap<String, HashMap<String, Double>> podDetails = EKSRequests.getCwMetricsForPods(clusterName, region, credentials, pollInterval, podNames.toString(), resourceId);
					
					for (int i = 0; i < usedPodsCount; i++) {
						
						podName = null;
						podUuid = "N.D";
						podNamespace =  "N.D";			
						podCreatedTime =  "N.D";			
						podApp =  "N.D";	
						podType =  "N.D";	
						podStatus =  "N.D";
						podStartTime =  "N.D";			
						podNodeName =  "N.D";	
						podContainersCount = -1;	
						podPVC =  "N.D";			
						podsCPURequest = -1;
						podsCPULimit = -1;
						podsMemoryRequest = -1;
						podsMemoryLimit = -1;
						podCreated = "N.D";
						podCreatedMemory = "N.D";	
						podNetworkTxBytes = -1;
						podNetworkRxBytes = -1;
						
						try {
							JSONObject jo_items = ja_items.optJSONObject(i);
							if(jo_items != null) {
								// Set to "-" once the item exists, so a pod with no app or k8s-app
								// label matches the "-" entries of defaultPods.
								podApp = "-";				
								JSONObject jo_metadata = jo_items.optJSONObject("metadata");
								if(jo_metadata != null) {
									podNamespace = jo_metadata.optString("namespace");

									JSONObject jo_status = jo_items.optJSONObject("status");
									JSONObject jo_spec = jo_items.optJSONObject("spec"); 

									podName = jo_metadata.optString("name");			
									podUuid = jo_metadata.has("uid") ? jo_metadata.optString("uid") : "N.D";			
									podCreatedTime = EKSRequests.dateFormat(jo_metadata.has("creationTimestamp") ? jo_metadata.optString("creationTimestamp") : "N.D");

									if(jo_metadata.has("labels")) {
										JSONObject jo_app = jo_metadata.optJSONObject("labels");
										if(jo_app.has("app")) {
											podApp = jo_app.optString("app");
										} else if(jo_app.has("k8s-app")) {
											podApp = jo_app.optString("k8s-app");
										}
									}

									if(jo_metadata.has("ownerReferences")) {
										JSONArray ja_type = jo_metadata.optJSONArray("ownerReferences");
										if(ja_type.length() > 0) {
											JSONObject jo_type = ja_type.optJSONObject(0);
											// Pod type is the kind of the first owner reference
											// only; a pod without owners keeps "N.D".
											podType = jo_type.optString("kind");
										}	
									}

									podStatus = jo_status != null ? jo_status.optString("phase") : "N.D";
									podStartTime = EKSRequests.dateFormat(jo_status != null ? jo_status.optString("startTime") : "N.D");
									podNodeName = jo_spec.optString("nodeName");

									// The node key comes from spec.nodeName, which optString turns
									// into "" for a pod not yet scheduled, so such pods are
									// counted under the empty key.
									if("Kube-System".equalsIgnoreCase(jo_metadata.optString("namespace"))) {
										if(ksPodsCount.containsKey(podNodeName)) {
											int temp = ksPodsCount.get(podNodeName);
											ksPodsCount.put(podNodeName, temp+1);
										}else {
											ksPodsCount.put(podNodeName, 1);
										}

									} else {
										if(nksPodsCount.containsKey(podNodeName)) {
											int temp = nksPodsCount.get(podNodeName);
											nksPodsCount.put(podNodeName, temp+1);
										} else {
											nksPodsCount.put(podNodeName, 1);
										}
									}
									
									// Container statuses are preferred because they are also
									// cached for the container table; a pod with only
									// spec.containers is counted but yields no container rows.
									if(jo_status != null && jo_status.has("containerStatuses")) {
										JSONArray ja_containerStatus = jo_status.optJSONArray("containerStatuses");
										podContainersCount = ja_containerStatus != null ? ja_containerStatus.length() : 0;
										containerResponse.put(jo_metadata.optString("name"), ja_containerStatus);
									} else if(jo_spec.has("containers")) {
										JSONArray ja_containers = jo_spec.optJSONArray("containers");
										podContainersCount = ja_containers != null ? ja_containers.length() : 0;
									}

									JSONArray ja_volume = jo_spec.optJSONArray("volumes");
									if(ja_volume != null) {
										for(int j=0; j<ja_volume.length(); j++) {
											try {
												JSONObject jo_volume = ja_volume.optJSONObject(j);
												// Only the first volume that carries a
												// persistentVolumeClaim is reported; later claims of
												// the same pod are ignored.
												if (jo_volume.has("persistentVolumeClaim")) {
													JSONObject jo_pvc = jo_volume.optJSONObject("persistentVolumeClaim");
													podPVC = jo_pvc.optString("claimName");
													break;
												}
											}
											catch (Exception e) {
												AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsDetails()::Error in getting PVC details of pod::volume data="+ja_volume+"::Index="+j);
												e.printStackTrace();
											}
										}
									}

									// The key matches the "namespace/pod" keys written by
									// getPodMemoryDetails; for a pod absent from describe-nodes
									// output all four columns stay -1.
									int[] podCpuMemory = getPodsMemoryDetails(podNamespace+"/"+podName);
									podsCPURequest = podCpuMemory[0];
									podsCPULimit = podCpuMemory[1];
									podsMemoryRequest = podCpuMemory[2];
									podsMemoryLimit = podCpuMemory[3];

									if(podsType(podName, podApp)) {
										podCreated = "Default";
										podCreatedMemory = "Default";
									} else {
										podCreated = "Client";
										podCreatedMemory = "User";
									}
									
									// Rebuilds the same workload key as the first pass to look up
									// this pod's network metrics. Here an empty generateName is
									// not replaced by "-": substring(0, -1) throws, the catch logs
									// it, and the row is still written with the values already set
									// and both network columns at -1.
									String hash = "-";
									String podsName = jo_metadata.optString("generateName");
									if(jo_metadata.has("labels")) {
										JSONObject jo_app = jo_metadata.optJSONObject("labels");
										if(jo_app != null && jo_app.has("pod-template-hash")) {
											hash = jo_app.optString("pod-template-hash");
											podsName = podsName.substring(0,podsName.indexOf(hash));
										}
									}
									podsName = podsName.substring(0,podsName.length() - 1);
									if(podDetails != null && podDetails.containsKey(podsName + "###" + podNamespace)) {
										HashMap<String, Double> podNwData = podDetails.get(podsName + "###" + podNamespace);
										if(podNwData != null) {
											podNetworkTxBytes = podNwData.get("PodsNetworkTxBytes");
											podNetworkRxBytes = podNwData.get("PodsNetworkRxBytes");
										}
									}
								}
							}
						} catch (Exception ex) {
							AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsDetails()::Error in iterating and parsing data of pods from kubectl response::Pod items="+ja_items+"::Index="+i);
							ex.printStackTrace();
						}
						
						if(podName != null && !podName.isEmpty()) {
							toReturn.append(podName).append("\t|");
							toReturn.append(podUuid).append("\t|");
							toReturn.append(podNamespace).append("\t|");
							toReturn.append(podCreatedTime).append("\t|");
							toReturn.append(podApp).append("\t|");
							toReturn.append(podType).append("\t|");
							toReturn.append(podStatus).append("\t|");
							toReturn.append(podStartTime).append("\t|");
							toReturn.append(podNodeName).append("\t|");
							toReturn.append(podContainersCount).append("\t|");
							toReturn.append(podPVC).append("\t|");
							toReturn.append(podsCPURequest).append("\t|");
							toReturn.append(podsCPULimit).append("\t|");
							toReturn.append(podsMemoryRequest).append("\t|");
							toReturn.append(podsMemoryLimit).append("\t|");
							toReturn.append(podCreated).append("\t|");
							toReturn.append(podCreatedMemory).append("\t|");
							toReturn.append(podNetworkTxBytes).append("\t|");
							toReturn.append(podNetworkRxBytes).append("\t").append("\n");
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsDetails()::No response data found for kubectl command " + "kubectl get pods -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsDetails()::Error in parsing data of pods from kubectl data::Response="+commandResponse.get("kubectl get pods -o json --all-namespaces"));
			e.printStackTrace();
		}
		toReturn.append("<--table Pods Details ends-->").append("\n");
	}
	
	//Getting details for the tab Containers Details under Resources.
	private void getContainerDetails() {
		
		// Writes one row per entry of every containerStatuses array cached by getPodsDetails, so
		// it must run after that method; HashMap iteration means the row order across pods is not
		// fixed. State mapping: "running" gives "Running" with its startedAt; "terminated" gives
		// "Completed" when the reason is Completed and "Terminated" otherwise; "waiting" gives its
		// reason or "Waiting"; no state at all gives "Terminated". The start time is set only for
		// running containers.
		String containerID = null;
		String containerName = null;
		String containerImage = "N.D";
		String containerRestartCount = "N.D";
		String containerRunningStatus = "N.D";
		String containerStartedTime = "N.D";
		String podsName = null;
		JSONArray ja_containerStatus = null;

		try {
			toReturn.append("<--table Container Details starts-->").append("\n");
			toReturn.append("ContainerId\t|ContainerName\t|ContainerImage\t|ContainerPodsName\t|ContainerRestartCount\t|ContainerRunningStatus\t|ContainerStartedTime").append("\n");
			
			if(!containerResponse.isEmpty()) {
				for(Map.Entry<String, JSONArray> m: containerResponse.entrySet()) {
					podsName= m.getKey();
					ja_containerStatus = m.getValue();
					for(int i=0; i<ja_containerStatus.length(); i++) {
						containerID = "N.D";
						containerName = null;
						containerImage = "N.D";
						containerRestartCount = "N.D";
						containerRunningStatus = "N.D";
						containerStartedTime = "N.D";
						try {
							JSONObject jo_containerStatus = ja_containerStatus.optJSONObject(i);
							if(jo_containerStatus != null) {
								containerID = jo_containerStatus.optString("containerID");
								containerName = jo_containerStatus.optString("name");
								containerImage = jo_containerStatus.optString("image");
								containerRestartCount = jo_containerStatus.optString("restartCount");

								if(jo_containerStatus.has("state")) {
									JSONObject jo_status = jo_containerStatus.optJSONObject("state");
									if(jo_status != null) {

										if(jo_status.has("running")) {
											JSONObject jo_running = jo_status.optJSONObject("running");
											containerRunningStatus = "Running";
											containerStartedTime = EKSRequests.dateFormat(jo_running!=null ? jo_running.optString("startedAt") : "N.D");

										} else if(jo_status.has("terminated")) {
											JSONObject jo_terminated = jo_status.optJSONObject("terminated");
											String containerStatus = jo_terminated!= null ? jo_terminated.optString("reason") : "N.D";
											if("Completed".equalsIgnoreCase(containerStatus)) {
												containerRunningStatus = "Completed"; 
											} else {
												containerRunningStatus = "Terminated"; 
											}
										} else if (jo_status.has("waiting")) {
											JSONObject jo_waiting = jo_status.optJSONObject("waiting");
											if(jo_waiting != null && jo_waiting.has("reason")) {
												containerRunningStatus = jo_waiting.optString("reason");
											} else {
												containerRunningStatus = "Waiting";
											}
										}
									}

								} else {
									containerRunningStatus = "Terminated";
								}
							}
						} catch (Exception ex) {
							AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getContainerDetails()::Error in iterating and parsing data for containers::Pod name="+podsName+"::Container details="+ja_containerStatus+"::Index="+i);
							ex.printStackTrace();
						}
						// A status entry without a name is left out; the container id may still be
						// "" here, since optString returns an empty string for a missing field.
						if(containerName != null && !containerName.isEmpty()) {
							toReturn.append(containerID).append("\t|");
							toReturn.append(containerName).append("\t|");
							toReturn.append(containerImage).append("\t|");
							toReturn.append(podsName).append("\t|");
							toReturn.append(containerRestartCount).append("\t|");
							toReturn.append(containerRunningStatus).append("\t|");
							toReturn.append(containerStartedTime).append("\t").append("\n");
						}
					}
				}
			} else {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getContainerDetails()::No data found for container response.");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getContainerDetails()::Error in parsing data from data of containers::Container details="+containerResponse);
			e.printStackTrace();
		}
		toReturn.append("<--table Container Details ends-->").append("\n");
	}

	//Getting details for the tab Node Details under Resources.
	private void getNodeDetails(String clusterName, AWSCredentials credentials, String region, int pollInterval) {
		// Makes two passes over the node items. The first builds "node###instanceId" keys for one
		// EKSRequests.getCwMetricsForNode call. The second writes one row per node, counts master
		// and worker nodes, adds allocatable pods to totalPodsCount, applies condition thresholds
		// through appendNodeConditions, and adds request percentages to the cluster totals through
		// appendNodeMemoryDetails. It depends on getPodsDetails for the pod counts and on
		// getNodeResponseDetails for the CPU and memory percentages.
		String nodeName = null;
		String nodeCreatedTime ="N.D";
		String nodeOSImage = "N.D";
		String nodeOS ="N.D";
		String nodeArchitecture ="N.D";
		String nodeKubeletVersion ="N.D";
		String nodeType ="N.D";
		String nodeInstanceID ="N.D";
		int imageCount = -1;
		int kSPodsCount = -1;
		int nKSPodsCount = -1;
		int nodesPodsCount = -1;
		long nodeCPU = -1;
		String nodeMaxPods ="N.D";
		double nodeMemory = -1;
		double nodeEphemeralStorage = -1;
		int nodeCPURequest = -1;
		int nodeCPULimit = -1;
		int nodeMemoryRequest = -1;
		int nodeMemoryLimit = -1;
		String customRowAvailability = "-";
		String nodeCondition = "N.D";
		double nodeNetworkTotalUsage = -1;
		double nodeFileSystemUsage =  -1;
		double nodeRunningContainersCount = -1;
		
		try {
			toReturn.append("<--table Node Details starts-->").append("\n");
			toReturn.append("NodeName\t|NodeCreatedTime\t|NodeOSImage\t|NodeOS\t|NodeArchitecture\t|NodeKubeletVersion\t|NodeType\t|NodeInstanceID\t|ImageCount\t|KSPodsCount\t|NKSPodsCount\t|NodesPodsCount\t|NodeCPU\t|NodeMaxPods\t|NodeMemory\t|NodeEphemeralStorage\t|NodeCPURequest\t|NodeCPULimit\t|NodeMemoryRequest\t|NodeMemoryLimit\t|custom_row_availability\t|NodeCondition\t|NodeNetworkTotalUsage\t|NodeFileSystemUsage\t|NodeRunningContainersCount").append("\n");
			
			// These totals restart for each call because the summary lines divide them;
			// totalPodsCount is not among them.
			masterNodeCount = 0;
			workerNodeCount = 0;
			clusterCPUAlloc = 0;
			clusterMemoryAlloc = 0;

			if(commandResponse.containsKey("kubectl get nodes -o json")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get nodes -o json");
				if(jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");

					if (ja_items != null) {
						StringJoiner nodeNames= new StringJoiner(",");
						for (int i = 0; i < ja_items.length(); i++) {
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);

								if(jo_items != null) {
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									if (jo_metadata != null) {
										String cwNodeName = jo_metadata.optString("name");
										cwNodeName = cwNodeName.length() > 0 ? cwNodeName : "-";
										JSONObject jo_label = jo_metadata.optJSONObject("labels");

										String instanceID = "-";
										if(jo_label != null && jo_label.has("alpha.eksctl.io/instance-id")) {
											instanceID = jo_label.optString("alpha.eksctl.io/instance-id");
										} else if (jo_items.has("spec")) {
											JSONObject spec = jo_items.optJSONObject("spec");
											String providerID = spec.optString("providerID");
											instanceID = providerID.substring(providerID.lastIndexOf('/') + 1);
										}
										instanceID = instanceID.length() > 0 ? instanceID : "-";
										nodeNames.add(cwNodeName + "###" + instanceID);
									}
								}
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeDetails()::Error in iterating node data for cloudwatch::Node items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
						}

						//Geting node metrics from CW
						HashMap<String, HashMap<String, Double>> nodeCwMetrics = EKSRequests.getCwMetricsForNode(clusterName, region, credentials, pollInterval, nodeNames.toString(), resourceId);
						
						for(int i=0; i<ja_items.length(); i++) {
						
							nodeName = null;
							nodeCreatedTime ="N.D";
							nodeOSImage = "N.D";
							nodeOS ="N.D";
							nodeArchitecture ="N.D";
							nodeKubeletVersion ="N.D";
							nodeType ="N.D";
							nodeInstanceID ="N.D";
							imageCount = -1;
							kSPodsCount = -1;
							nKSPodsCount = -1;
							nodesPodsCount = -1;
							nodeCPU = -1;
							nodeMaxPods ="N.D";
							nodeMemory = -1;
							nodeEphemeralStorage = -1;
							nodeCPURequest = -1;
							nodeCPULimit = -1;
							nodeMemoryRequest = -1;
							nodeMemoryLimit = -1;
							customRowAvailability = "-";
							nodeCondition = "N.D";
							nodeNetworkTotalUsage = -1;
							nodeFileSystemUsage =  -1;
							nodeRunningContainersCount = -1;
							
							try {
								// Reset before each node so that appendNodeConditions skips
								// thresholds for a node whose id lookup fails or returns nothing.
								nodeResourceId = 0;
								JSONObject jo_items = ja_items.optJSONObject(i);

								if(jo_items != null) {
									
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									JSONObject jo_status = jo_items.optJSONObject("status");

									if (jo_metadata != null && jo_status != null) {
										nodeName = jo_metadata.optString("name");
										// The database resource name follows the pattern "Node
										// Details_<node>_<monitor resource id>".
										String nodeResId = DBUtil.getResourceIdForResourceName("Node Details_" + nodeName + "_" + resourceId);
										if (nodeResId != null) {
											nodeResourceId = Integer.parseInt(nodeResId);
										}
										nodeCreatedTime = EKSRequests.dateFormat(jo_metadata.optString("creationTimestamp"));

										JSONObject jo_nodeInfo = jo_status.optJSONObject("nodeInfo");
										if (jo_nodeInfo != null) {
											nodeOSImage = jo_nodeInfo.optString("osImage");
											nodeOS = jo_nodeInfo.optString("operatingSystem");
											nodeArchitecture = jo_nodeInfo.optString("architecture");
											nodeKubeletVersion = jo_nodeInfo.optString("kubeletVersion");

										}
										//Label details
										JSONObject jo_label = jo_metadata.optJSONObject("labels");
										// Master and worker counts change only for nodes that have
										// labels; a node without labels keeps type "N.D" and is
										// not counted.
										if (jo_label != null) {
											if(jo_label.has("node-role.kubernetes.io/master")) {
												nodeType = "Master";
												masterNodeCount++;
											} else { 
												nodeType = "Worker";
												workerNodeCount++;
											}

											if(jo_label.has("alpha.eksctl.io/instance-id")) {
												nodeInstanceID = jo_label.optString("alpha.eksctl.io/instance-id");
											}else if (jo_items.has("spec")) {
												JSONObject spec = jo_items.optJSONObject("spec");
												String providerID = spec.optString("providerID");
												// Unlike the first pass, an empty id is not turned
												// into "-" here, so such a node's CloudWatch key
												// does not match and its three metric columns stay
												// -1.
												nodeInstanceID = providerID.substring(providerID.lastIndexOf('/') + 1);
											}
										}
										
										JSONArray ja_images = jo_status.optJSONArray("images");
										imageCount = ja_images != null ? ja_images.length() : 0;
										
										if(ksPodsCount.get(nodeName) != null) {
											kSPodsCount = ksPodsCount.get(nodeName);
										}

										if(nksPodsCount.get(nodeName) != null) {
											nKSPodsCount = nksPodsCount.get(nodeName);
										}
										// Missing counts are treated as 0 when adding: 3
										// kube-system pods and no other pods give 3, while the two
										// count columns still show 3 and -1.
										nodesPodsCount = Math.max(kSPodsCount, 0) + Math.max(nKSPodsCount, 0);
										
										//Allocatable details
										JSONObject jo_allocatable = jo_status.optJSONObject("allocatable");
										if(jo_allocatable != null) {
											// A non-numeric "pods" value throws here, and the
											// catch leaves the rest of this node's columns at
											// their defaults.
											totalPodsCount += Integer.parseInt(jo_allocatable.optString("pods"));
											nodeCPU = EKSRequests.cpuProcessorDetails(jo_allocatable.optString("cpu"));
											nodeMaxPods = jo_allocatable.optString("pods");
											long memoryInByte = EKSRequests.convertingToByte(jo_allocatable.optString("memory"));
											// Memory and ephemeral storage go through
											// EKSRequests.convertingToByte and then
											// memoryConvertion with the same first argument, 3,
											// used for the PV and PVC sizes.
											nodeMemory = EKSRequests.memoryConvertion(3, memoryInByte);
											if(jo_allocatable.has("ephemeral-storage")) {
												memoryInByte = EKSRequests.convertingToByte(jo_allocatable.optString("ephemeral-storage"));
												nodeEphemeralStorage = EKSRequests.memoryConvertion(3, memoryInByte);
											}
										}
										//Condition details
										JSONArray ja_conditions = jo_status.optJSONArray("conditions");
										if(ja_conditions != null) {
											// The joiner and flags are reset per node because
											// checkNodeConitions only adds to them.
											nodeCustomRC = new StringJoiner(",");
											nodeRowCritical = false;
											nodeRowWarning = false;
											String[] nodeConditionsArr= appendNodeConditions(ja_conditions);
											// appendNodeConditions always returns two elements, so
											// for a Ready node with no raised condition
											// NodeCondition becomes "" rather than "N.D".
											if(nodeConditionsArr.length ==2) {
												customRowAvailability = nodeConditionsArr[0];
												nodeCondition = nodeConditionsArr[1];
											}
										}

										ArrayList<Integer> cpuMem = appendNodeMemoryDetails(nodeName);
										// The list is the one stored in nodeMemory; if it holds
										// fewer than four values, get throws and the catch leaves
										// the remaining columns at their defaults.
										if(!cpuMem.isEmpty()) {
											nodeCPURequest = cpuMem.get(0);
											nodeCPULimit = cpuMem.get(1);
											nodeMemoryRequest = cpuMem.get(2);
											nodeMemoryLimit = cpuMem.get(3);
										}
										
										//Geting values from CloudWatch
										if(nodeCwMetrics != null && nodeCwMetrics.containsKey(nodeName+"###"+nodeInstanceID)) {
											HashMap<String, Double> nodeDetail = nodeCwMetrics.get(nodeName+"###"+nodeInstanceID);
											if(nodeDetail != null) {
												nodeNetworkTotalUsage = nodeDetail.get("NodeNetworkTotalUsage");
												nodeFileSystemUsage = nodeDetail.get("NodeFileSystemUsage");
												nodeRunningContainersCount = nodeDetail.get("NodeRunningContainersCount");
											}
										}
									}
								}
							} catch (Exception ex) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeDetails()::Error in iterating and parsing node data from kubectl data::Node items="+ja_items+"::Index="+i);
								ex.printStackTrace();

							}
							if(nodeName != null && !nodeName.isEmpty()) {
								toReturn.append(nodeName).append("\t|");
								toReturn.append(nodeCreatedTime).append("\t|");
								toReturn.append(nodeOSImage).append("\t|");
								toReturn.append(nodeOS).append("\t|");
								toReturn.append(nodeArchitecture).append("\t|");
								toReturn.append(nodeKubeletVersion).append("\t|");
								toReturn.append(nodeType).append("\t|");
								toReturn.append(nodeInstanceID).append("\t|");
								toReturn.append(imageCount).append("\t|");
								toReturn.append(kSPodsCount).append("\t|");
								toReturn.append(nKSPodsCount).append("\t|");
								toReturn.append(nodesPodsCount).append("\t|");
								toReturn.append(nodeCPU).append("\t|");
								toReturn.append(nodeMaxPods).append("\t|");
								toReturn.append(nodeMemory).append("\t|");
								toReturn.append(nodeEphemeralStorage).append("\t|");
								toReturn.append(nodeCPURequest).append("\t|");
								toReturn.append(nodeCPULimit).append("\t|");
								toReturn.append(nodeMemoryRequest).append("\t|");
								toReturn.append(nodeMemoryLimit).append("\t|");
								toReturn.append(customRowAvailability).append("\t|");
								toReturn.append(nodeCondition).append("\t|");
								toReturn.append(nodeNetworkTotalUsage).append("\t|");
								toReturn.append(nodeFileSystemUsage).append("\t|");
								toReturn.append(nodeRunningContainersCount).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeDetails()::No response data found for kubectl command " + "kubectl get nodes -o json");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeDetails()::Error in parsing node data from kubectl response::Response="+commandResponse.get("kubectl get nodes -o json"));
			e.printStackTrace();
		}

		toReturn.append("<--table Node Details ends-->").append("\n");
	}

	//Getting details for the tab Service Details under Resources.
	private void getServicesDetails(String clusterName, AWSCredentials credentials, String region, int pollInterval) {
		// Makes two passes over the service items: the first gathers "name###namespace" keys for
		// one EKSRequests.getServiceRunningPodsCount call, and the second writes one row per
		// service. Protocol and target port come from the first port only, and the target port is
		// read as a string whether it is a number or a port name. The application column uses the
		// "app" label and falls back to "k8s-app".
		String serviceName =  null;
		String serviceUuid = "N.D";
		String serviceNamespace = "N.D";
		String serviceCreatedTime = "N.D";
		String serviceType = "N.D";
		String serviceHostIP = "N.D";
		String serviceProtocol =  "N.D";
		String serviceTargetPort = "N.D";
		String serviceApplication = "N.D";
		double serviceRunningPodsCount = -1;

		try {
			toReturn.append("<--table Service Details starts-->").append("\n");
			toReturn.append("ServiceName\t|ServiceUuid\t|ServiceNamespace\t|ServiceCreatedTime\t|ServiceType\t|ServiceHostIP\t|ServiceProtocol\t|ServiceTargetPort\t|ServiceApplication\t|ServiceRunningPodsCount").append("\n");
			
			if(commandResponse.containsKey("kubectl get services -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get services -o json --all-namespaces");
				if(jsonObj != null) {

					JSONArray ja_items = jsonObj.optJSONArray("items");
					if (ja_items != null) {
						StringJoiner serviceNames = new StringJoiner(",");
						for (int i = 0; i < ja_items.length(); i++) {
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);

								if(jo_items != null) {
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									if (jo_metadata != null) {
										String namespaceName = jo_metadata.optString("namespace");
										String cwServiceName = jo_metadata.optString("name");
										serviceNames.add(cwServiceName + "###" + namespaceName);
									}
								}
								
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getServicesDetails()::Error in iterating service data for cloudwatch::Service items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
						}

						HashMap<String, HashMap<String, Double>> runningPodsCount = EKSRequests.getServiceRunningPodsCount(clusterName, region, credentials, pollInterval, serviceNames.toString(), resourceId);
						
						for(int i=0; i<ja_items.length(); i++) {
							serviceName =  null;
							serviceUuid = "N.D";
							serviceNamespace = "N.D";
							serviceCreatedTime = "N.D";
							serviceType = "N.D";
							serviceHostIP = "N.D";
							serviceProtocol =  "N.D";
							serviceTargetPort = "N.D";
							serviceApplication = "N.D";
							serviceRunningPodsCount = -1;
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null) {
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									if (jo_metadata != null) {
										serviceNamespace = jo_metadata.optString("namespace");

										JSONObject jo_spec = jo_items.optJSONObject("spec");
										serviceName = jo_metadata.optString("name");
										serviceUuid = jo_metadata.optString("uid");
										serviceCreatedTime = EKSRequests.dateFormat(jo_metadata.optString("creationTimestamp"));
										serviceType = jo_spec.optString("type");

										if(jo_spec != null) {
											if(jo_spec.has("clusterIP")) {
												serviceHostIP = jo_spec.optString("clusterIP");
											}
											if(jo_spec.has("ports")) {
												JSONArray ja_port = jo_spec.optJSONArray("ports");
												if(ja_port.length() > 0) {
													JSONObject jo_port = ja_port.optJSONObject(0);
													serviceProtocol = jo_port.optString("protocol");
													serviceTargetPort = jo_port.optString("targetPort");
												}
											}
										}

										if(jo_metadata.has("labels")) {
											JSONObject jo_app = jo_metadata.optJSONObject("labels");
											if(jo_app.has("app")) {
												serviceApplication = jo_app.optString("app");
											} else if(jo_app.has("k8s-app")) {
												serviceApplication = jo_app.optString("k8s-app");
											}
										}
										// The lookup key is built exactly like the first pass, so
										// only services listed there can get a count; others show
										// -1.0.
										if(runningPodsCount != null && runningPodsCount.containsKey(jo_metadata.optString("name")+"###"+serviceNamespace)) {
											serviceRunningPodsCount = runningPodsCount.get(jo_metadata.optString("name")+"###"+serviceNamespace).get("ServiceRunningPodsCount");
										}
									}
								}
							} catch(Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getServicesDetails()::Error in iterating and parsing service data from kubectl response::Service items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
							if(serviceName != null && !serviceName.isEmpty()) {
								
								toReturn.append(serviceName).append("\t|");
								toReturn.append(serviceUuid).append("\t|");
								toReturn.append(serviceNamespace).append("\t|");
								toReturn.append(serviceCreatedTime).append("\t|");
								toReturn.append(serviceType).append("\t|");
								toReturn.append(serviceHostIP).append("\t|");
								toReturn.append(serviceProtocol).append("\t|");
								toReturn.append(serviceTargetPort).append("\t|");
								toReturn.append(serviceApplication).append("\t|");
								toReturn.append(serviceRunningPodsCount).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getServicesDetails()::No response data found for kubectl command " + "kubectl get services -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getServicesDetails()::Error in parsing service data from kubectl response::Response="+commandResponse.get("kubectl get services -o json --all-namespaces"));
			e.printStackTrace();
		}

		toReturn.append("<--table Service Details ends-->").append("\n");
	}

	//Getting details for the tab Deployment Details under Resources.
	private void getDeploymentDetails() {
		// Writes one row per deployment with the replica counts read as strings; optString gives
		// "" when a count field is absent. Availability is "Active" only when the last "Available"
		// condition has status "True", and "InActive" otherwise, including when no such condition
		// exists. When status itself is missing, the count and availability columns keep "N.D".
		String deploymentName = null;
		String deploymentUuid = "N.D";
		String deploymentNamespace = "N.D";
		String deploymentReplicaCount = "N.D";
		String deploymentAvailableReplica = "N.D"; 
		String deploymentAvailability = "N.D";
		
		try {
			toReturn.append("<--table Deployment Details starts-->").append("\n");
			toReturn.append("DeploymentName\t|DeploymentUuid\t|DeploymentNamespace\t|DeploymentReplicaCount\t|DeploymentAvailableReplica\t|DeploymentAvailability").append("\n");
			
			if(commandResponse.containsKey("kubectl get deployments -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get deployments -o json --all-namespaces");
				if(jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");

					if( ja_items != null) {
						for(int i=0; i<ja_items.length(); i++) {
							deploymentName = null;
							deploymentUuid = "N.D";
							deploymentNamespace = "N.D";
							deploymentReplicaCount = "N.D";
							deploymentAvailableReplica = "N.D"; 
							deploymentAvailability = "N.D";
							try {
								String availabilityStatus = "False";
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null) {

									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									if (jo_metadata != null) {
										deploymentNamespace = jo_metadata.optString("namespace");

										JSONObject jo_status = jo_items.optJSONObject("status");

										deploymentName = jo_metadata.optString("name");
										deploymentUuid = jo_metadata.optString("uid");

										if(jo_status != null) {

											deploymentReplicaCount = jo_status.optString("replicas");
											deploymentAvailableReplica = jo_status.optString("availableReplicas");
											JSONArray ja_availability = jo_status.optJSONArray("conditions");

											for(int j=0; ja_availability != null && j<ja_availability.length(); j++) {
												try {
													JSONObject jo_availability =ja_availability.optJSONObject(j);
													if("Available".equalsIgnoreCase(jo_availability.optString("type"))) {
														availabilityStatus = jo_availability.optString("status");
													}
												} catch (Exception e) {
													AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getDeploymentDetails()::Error in getting availability status for deployment details::Availability="+ja_availability+"::Index="+j);
													e.printStackTrace();
												}
											}
											if("True".equalsIgnoreCase(availabilityStatus)) {
												deploymentAvailability = "Active";
											} else {
												deploymentAvailability = "InActive";
											}
										}
									}
								}
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getDeploymentDetails()::Error in iterating and parsing deployment details from kubectl response::Deployment items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
							if(deploymentName != null && !deploymentName.isEmpty()) {
								toReturn.append(deploymentName).append("\t|");
								toReturn.append(deploymentUuid).append("\t|");
								toReturn.append(deploymentNamespace).append("\t|");
								toReturn.append(deploymentReplicaCount).append("\t|");
								toReturn.append(deploymentAvailableReplica).append("\t|"); 
								toReturn.append(deploymentAvailability).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getDeploymentDetails()::No response data found for kubectl command " + "kubectl get deployments -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getDeploymentDetails()::Error in parsing deployment details from kubectl response::Response="+commandResponse.get("kubectl get deployments -o json --all-namespaces"));
			e.printStackTrace();
		}
		toReturn.append("<--table Deployment Details ends-->").append("\n");

	}

	//Getting details for the tab Persistent Volumes Details under Resources.
	private void getPVDetails() {
		// Writes one row per persistent volume that has metadata, status and spec, repeating the
		// name in the display-name column. Capacity is spec.capacity.storage converted with
		// convertingToByte and memoryConvertion(3, ...). Only the first access mode is shown. The
		// claim column reads "name/namespace" of claimRef, or "N.D" for an unbound volume.
		String pVName = null;
		String pVUuid = "N.D";
		String pVCreatedTime = "N.D";
		String pVStatus = "N.D";
		String pVStorageClass = "N.D";
		double pVCapacity = -1;
		String pVAccessMode = "N.D";
		String pVClaim = "N.D";
		
		try {
			toReturn.append("<--table Persistent Volumes Details starts-->").append("\n");
			toReturn.append("PVName\t|PVUuid\t|display name\t|PVCreatedTime\t|PVStatus\t|PVStorageClass\t|PVCapacity\t|PVAccessMode\t|PVClaim").append("\n");
			
			if(commandResponse.containsKey("kubectl get persistentvolumes -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get persistentvolumes -o json --all-namespaces");
				if(jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");

					if(ja_items != null) {
						for(int i=0; i<ja_items.length(); i++) {
							pVName = null;
							pVUuid = "N.D";
							pVCreatedTime = "N.D";
							pVStatus = "N.D";
							pVStorageClass = "N.D";
							pVCapacity = -1;
							pVAccessMode = "N.D";
							pVClaim = "N.D";
							
							try {
								JSONObject jo_items = ja_items.optJSONObject(i) ;
								if(jo_items != null) {
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									JSONObject jo_status  = jo_items.optJSONObject("status");
									JSONObject jo_spec  = jo_items.optJSONObject("spec");

									if (jo_metadata != null && jo_status != null && jo_spec != null) {
										pVName = jo_metadata.optString("name");
										pVUuid = jo_metadata.optString("uid");
										pVCreatedTime = EKSRequests.dateFormat(jo_metadata.optString("creationTimestamp"));
										pVStatus = jo_status.optString("phase");
										pVStorageClass = jo_spec.optString("storageClassName");

										JSONObject jo_capacity = jo_spec.optJSONObject("capacity");
										long memoryInByte = EKSRequests.convertingToByte(jo_capacity.optString("storage"));
										pVCapacity = EKSRequests.memoryConvertion(3, memoryInByte);

										JSONArray ja_accessMode = jo_spec.optJSONArray("accessModes");
										pVAccessMode = ja_accessMode.optString(0);
										if(jo_spec.has("claimRef")) {
											JSONObject jo_claim = jo_spec.optJSONObject("claimRef");
											pVClaim = jo_claim.optString("name") + "/" + jo_claim.optString("namespace");
										}
									}
								}
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVDetails()::Error in iterating and parsing Persistent Volume Details::PV items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
							if(pVName != null && !pVName.isEmpty()) {
								toReturn.append(pVName).append("\t|");
								toReturn.append(pVUuid).append("\t|");
								toReturn.append(pVName).append("\t|");
								toReturn.append(pVCreatedTime).append("\t|");
								toReturn.append(pVStatus).append("\t|");
								toReturn.append(pVStorageClass).append("\t|");
								toReturn.append(pVCapacity).append("\t|");
								toReturn.append(pVAccessMode).append("\t|"); 
								toReturn.append(pVClaim).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVDetails()::No response data found for kubectl command " + "kubectl get persistentvolumes -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVDetails()::Error in parsing Persistent Volume Details from kubectl response::Response="+commandResponse.get("kubectl get persistentvolumes -o json --all-namespaces"));
			e.printStackTrace();
		}
		toReturn.append("<--table Persistent Volumes Details ends-->").append("\n");
	}

	//Getting details for the tab Persistent Volumes Claim Details under Resources.
	private void getPVCDetails() {
		// Writes one row per claim that has metadata, status and spec. The requested size comes
		// from spec.resources.requests.storage; when requests is missing, "-1" is converted
		// instead, and when resources is missing the column keeps -1. Only the first access mode
		// is shown, with "N.D" when the list is absent.
		String pVCName =  null;
		String pVCUuid = "N.D";
		String pVCNamespace = "N.D";
		String pVCCreatedTime = "N.D";
		String pVCStatus = "N.D";
		String pVCStorageClass = "N.D";
		String pVCVolume = "N.D";
		String pVCAccessMode = "N.D";
		double pVCRequest = -1;
		
		try {
			toReturn.append("<--table Persistent Volumes Claim Details starts-->").append("\n");
			toReturn.append("PVCName\t|PVCUuid\t|PVCNamespace\t|PVCCreatedTime\t|PVCStatus\t|PVCStorageClass\t|PVCVolume\t|PVCAccessMode\t|PVCRequest").append("\n");
			
			if(commandResponse.containsKey("kubectl get persistentvolumeclaims -o json --all-namespaces")) {
				JSONObject jsonObj  = commandResponse.get("kubectl get persistentvolumeclaims -o json --all-namespaces");
				if(jsonObj != null) {
					JSONArray ja_items = jsonObj.optJSONArray("items");

					if(ja_items != null) {
						for(int i=0; i<ja_items.length(); i++) {
							pVCName =  null;
							pVCUuid = "N.D";
							pVCNamespace = "N.D";
							pVCCreatedTime = "N.D";
							pVCStatus = "N.D";
							pVCStorageClass = "N.D";
							pVCVolume = "N.D";
							pVCAccessMode = "N.D";
							pVCRequest = -1;
							
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null) {

									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									JSONObject jo_status  = jo_items.optJSONObject("status");
									JSONObject jo_spec  = jo_items.optJSONObject("spec");

									if (jo_metadata != null && jo_status != null && jo_spec != null) {
										pVCNamespace=  jo_metadata.optString("namespace");
										pVCName =  jo_metadata.optString("name");
										pVCUuid = jo_metadata.optString("uid");
										pVCCreatedTime = EKSRequests.dateFormat(jo_metadata.optString("creationTimestamp"));
										pVCStatus = jo_status.optString("phase");
										pVCStorageClass = jo_spec.optString("storageClassName");
										pVCVolume = jo_spec.optString("volumeName");

										JSONArray ja_accessMode = jo_spec.optJSONArray("accessModes");
										pVCAccessMode = ja_accessMode != null ? ja_accessMode.optString(0) : "N.D";

										JSONObject jo_resources = jo_spec.optJSONObject("resources");
										if(jo_resources != null) {
											JSONObject jo_requests = jo_resources.optJSONObject("requests");
											long memoryInByte = EKSRequests.convertingToByte(jo_requests != null ? jo_requests.optString("storage") : "-1");
											pVCRequest = EKSRequests.memoryConvertion(3, memoryInByte); 
										}
									}
								}
							} catch (Exception e) {
								AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVCDetails()::Error in iterating and parsing Persistent Volume Claim Details::PVC items="+ja_items+"::Index="+i);
								e.printStackTrace();
							}
							
							if(pVCName != null && !pVCName.isEmpty()) {

								toReturn.append(pVCName).append("\t|");
								toReturn.append(pVCUuid).append("\t|");
								toReturn.append(pVCNamespace).append("\t|");
								toReturn.append(pVCCreatedTime).append("\t|");
								toReturn.append(pVCStatus).append("\t|");
								toReturn.append(pVCStorageClass).append("\t|");
								toReturn.append(pVCVolume).append("\t|");
								toReturn.append(pVCAccessMode).append("\t|"); 
								toReturn.append(pVCRequest).append("\t").append("\n");
							}
						}
					}
				} else {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVCDetails()::No response data found for kubectl command " + "kubectl get persistentvolumeclaims -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPVCDetails()::Error in parsing Persistent Volume Claim Details from kubectl response::Response="+commandResponse.get("kubectl get persistentvolumeclaims -o json --all-namespaces"));
			e.printStackTrace();
		}
		toReturn.append("<--table Persistent Volumes Claim Details ends-->").append("\n");
	}

	//Runs the given command and returns its output.
	private String getOutputFromCmd(String command, int timeout) {
		// Runtime.exec(String) splits the text on whitespace with no quoting, so this form suits
		// only commands whose arguments contain no spaces.
		return runCommand(command, null, timeout);
	}

	//Runs the given command, passing each element as a separate argument, and returns its output.
	private String getOutputFromCmd(String[] commandArgs, int timeout) {
		// Each element reaches the process as one argument, so values with spaces stay intact; the
		// space-joined text is used only for logging and for the prefix tests in runCommand.
		return runCommand(String.join(" ", commandArgs), commandArgs, timeout);
	}

	/**
	 * Starts the process and lets RuntimeProcessStreamReader collect its standard output and error
	 * streams. It polls every 200 ms until the reader finishes or reports the timeout, and
	 * interrupts the reader if it has not finished. Result precedence: after a timeout, partial
	 * output is returned only when it parses as JSON, or as-is for describe nodes; otherwise
	 * stdout; the error text when stdout is empty; "Timeout Exceeded" when interrupted with no
	 * output; the exception message if starting or reading fails; and null when the command
	 * printed nothing at all. callers treat that null as success for "aws configure set".
	 */
	private String runCommand(String command, String[] commandArgs, int timeout) {
		Process p = null;
		String commandOutput = null;
		boolean isThreadInterrupted = false;
		// keeps the secret access key out of the logs
		String logCommand = command.startsWith("aws configure set aws_secret_access_key") ? "aws configure set aws_secret_access_key ****" : command;
		try {
			String host = "localhost";
			// The array form bypasses whitespace tokenizing; the string form leaves splitting to
			// Runtime.exec.
			p = commandArgs != null ? Runtime.getRuntime().exec(commandArgs) : Runtime.getRuntime().exec(command);
			RuntimeProcessStreamReader readerThread = new RuntimeProcessStreamReader(host, null, p, timeout);
			readerThread.setFixedTimeout(true);
			readerThread.start();

			// The finished flag is read directly from the reader on each wake-up; the timeout
			// check is what bounds the loop when the process hangs.
			while (!readerThread.finished) {
				try {
					Thread.sleep(200);
					if (readerThread.isTimeoutExceeded()) {
						break;
					}
				} catch (Exception ex) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId
							+ "]::getOutputFromCmd()::Error in getting timeout value from reader thread for command::"
							+ logCommand);
					ex.printStackTrace();
				}
			}
			if (!readerThread.finished) {
				isThreadInterrupted = true;
				readerThread.intr();
			}
			
			if(readerThread.outputBuff != null && readerThread.outputBuff.length() > 0) {
				commandOutput = readerThread.outputBuff.toString();
				
				// After a timeout, partial stdout is returned only if it parses as one complete
				// JSON object. Any other partial text becomes "Timeout Exceeded", which
				// getResultForAllCommands compares by exact equality. The exemption applies to
				// "kubectl describe nodes", with or without the --kubeconfig argument after it.
				if(isThreadInterrupted && !command.startsWith("kubectl describe nodes")) {
					try {
						new JSONObject(commandOutput);
						return commandOutput;
					} catch (Exception e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::Timeout exceeded when executing command "+logCommand+" with partial result="+commandOutput);
						e.printStackTrace();
						return "Timeout Exceeded";
					}
				}
			} 
			
			// Error text is logged whenever present but returned only when stdout is empty, so a
			// command that prints both is judged by its stdout.
			if(readerThread.errorBuff != null && readerThread.errorBuff.length() > 0) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::Error in executing command "+logCommand+"::Message=" + readerThread.errorBuff.toString());
				if(commandOutput == null || commandOutput.length() <= 0) {
					return readerThread.errorBuff.toString();
				}
			}
			
			// Called only after both buffers have been read into strings.
			readerThread.clear();
			
			if(commandOutput != null && commandOutput.length() > 0) {
				return commandOutput;
			} else if(isThreadInterrupted) {
				return "Timeout Exceeded";
			} 
			
		} catch (Exception ex) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getOutputFromCmd()::Error in executing command for EKS cluster::"+logCommand);
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (p != null) {
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running, which is how a timed-out process is detected and destroyed; a
					// process that has exited is left alone.
					p.exitValue();
				} catch (IllegalThreadStateException ex) {
					p.destroy();
				} catch (Exception ex) {
					ex.printStackTrace();
					p.destroy();
				}
				p = null;
			}
		}
		return null;
	}

	// getting AllocatedResource of node
	private void getAllocatedResourceDetail(String nodeValue) {
		// Dispatches one collapsed describe-nodes line by its token count. A pod row such as
		// "kube-system aws-node-abc 25m (1%) 0 (0%) 0 (0%) 0 (0%) 5d" splits into 11 tokens (10
		// without the age column) and goes to getPodMemoryDetails. Any other count is treated as a
		// node resource row, and each "(n%)" token is added to nodeMemoryValue, so "cpu 650m (33%)
		// 0 (0%)" adds 33 and then 0.
		try {
			String[] nodeArrayValue = nodeValue.split(" ");

			if (nodeArrayValue.length != 11 && nodeArrayValue.length != 10) {
				for (int i = 0; i < nodeArrayValue.length; i++) {
					try {
						if (nodeArrayValue[i].contains("(") && nodeArrayValue[i].contains("%") && nodeArrayValue[i].contains(")")) {
							String nodePercentage = nodeArrayValue[i];
							nodePercentage = nodePercentage.replace("(", "");
							nodePercentage = nodePercentage.replace("%", "");
							nodePercentage = nodePercentage.replace(")", "");
							nodeMemoryValue.add(Integer.parseInt(nodePercentage));

						}
					}
					catch (Exception e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getAllocatedResourceDetail()::Error in parsing node percentage from array."); 
						e.printStackTrace();
					}
				}
			} else {
				getPodMemoryDetails(nodeArrayValue);
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getAllocatedResourceDetail()::Error in parsing allocated resource details of node."); 
			e.printStackTrace();
		}

	}

	// getting Pod Memeory details in the map object with pods name as key.
	private void getPodMemoryDetails(String[] pods) { 
		// Keys the row by its first two tokens, "namespace/pod", and stores every bracketed
		// percentage in order; the example row above stores "kube-system/aws-node-abc" with [1, 0,
		// 0, 0]. A later row with the same key replaces the earlier list.
		try {
			String podsName = pods[0] + "/" + pods[1];
			ArrayList<Integer> al = new ArrayList<>();
			for (int i = 0; i < pods.length; i++) {
				try {
					if (pods[i].contains("(") && pods[i].contains("%") && pods[i].contains(")")) {
						String podsPercentage = pods[i];
						podsPercentage = podsPercentage.replace("(", "");
						podsPercentage = podsPercentage.replace("%", "");
						podsPercentage = podsPercentage.replace(")", "");
						al.add(Integer.parseInt(podsPercentage));
					}
				} catch (Exception e) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodMemoryDetails()::Error in getting pods percentage values from array."); 
					e.printStackTrace();
				}
			}
			podsMemory.put(podsName, al);
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodMemoryDetails()::Error in parsing pod memory details."); 
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stored percentages into CPU request, CPU limit, memory request and memory limit,
	 * with -1 for any that are missing. A list longer than four throws once the array is full, and
	 * the catch returns the first four already copied.
	 */
	private int[] getPodsMemoryDetails(String podsValue) {
		int[] podCpuMemory = new int[] {-1,-1,-1,-1};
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
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getPodsMemoryDetails()::Error in iterating and setting pod CPU and memory details."); 
			e.printStackTrace();
		}
		return podCpuMemory;
	}

	//To check the type and application running on the Pods.
	private boolean podsType(String podsName, String podsApp) {
		// Checks every defaultPods entry and returns true if any matches. For example, pod
		// "coredns-5d8f7b4c9-x2k4p" with app label "kube-dns" is default, while the same pod
		// labelled "coredns" is not; the caller writes "Default" or "Client"/"User" from the
		// result.
		boolean toReturn = false;
		try {
			for (Map.Entry<String, String> m : defaultPods.entrySet()) {
				if (podsName.contains(m.getKey()) && podsApp.equalsIgnoreCase(m.getValue())) {
					toReturn = true;
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::podsType()::Error in checking pod type from default pods data."); 
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Returns the list stored for the node itself, or an empty list, and adds its CPU request
	 * (index 0) and memory request (index 2) to the cluster totals. The sums grow only once both
	 * reads succeed, so a list with fewer than three values adds nothing but is still returned.
	 */
	private ArrayList<Integer> appendNodeMemoryDetails(String nodeName) {
		ArrayList<Integer> al = new ArrayList<>();
		try {
			int cpuRequest = 0;
			int memoryRequest = 0;
			if (nodeMemory.containsKey(nodeName)) {
				al = nodeMemory.get(nodeName);
				cpuRequest = al.get(0);
				memoryRequest = al.get(2);
				clusterCPUAlloc += cpuRequest;
				clusterMemoryAlloc += memoryRequest;
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::appendNodeMemoryDetails()::Error in parsing and getting data of CPU and memory details of nodes."); 
			e.printStackTrace();
		}

		return al;
	}

	/**
	 * Records every condition of one node by type, and a duplicate type keeps the last status and
	 * message. It returns {availability, condition text}: "0" with an empty text when Ready is not
	 * "True", otherwise "1" with the comma-joined messages of the raised pressure conditions. Each
	 * of the five checked conditions is tested only when its server configuration flag is on. It
	 * relies on getNodeDetails having reset nodeCustomRC and the two flags and set nodeResourceId
	 * for this node.
	 */
	private String[] appendNodeConditions(JSONArray ja_conditions) {
		String[] nodeConditionsArr = {"",""};
		try {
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
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::appendNodeConditions()::Error in interating and setting node condition."); 
					e.printStackTrace();
				}
			}

			if ("True".equalsIgnoreCase(nodeConditions.get("Ready"))) {
				nodeConditionsArr[0] = "1";
				checkNodeConitions("am.eks.memoryPressure", "MemoryPressure");
				checkNodeConitions("am.eks.diskPressure", "DiskPressure");
				checkNodeConitions("am.eks.pidPressure", "PIDPressure");
				checkNodeConitions("am.eks.outOfDisk", "OutOfDisk");
				checkNodeConitions("am.eks.network", "NetworkUnavailable");

				if (nodeRowCritical || nodeRowWarning) {
					nodeConditionsArr[1] = nodeCustomRC.toString();
				}
				// The call with 1L and the condition text is made only for a node with a known
				// resource id and a raised condition. A node that is not Ready gets 1L with the
				// Ready message, and the 5L call below runs only for a healthy node with a known id.
				if (nodeResourceId > 0 && (nodeRowCritical || nodeRowWarning)) {
					nodeHealthUp = false;
					applyThreshold.applyThreshold(nodeResourceId, 45553, 1L, System.currentTimeMillis(), nodeCustomRC.toString());
				}

			} else {
				nodeConditionsArr[0] = "0";
				nodeHealthUp = false;
				if (nodeResourceId > 0) {
					applyThreshold.applyThreshold(nodeResourceId, 45553, 1L, System.currentTimeMillis(), nodeConditionMessage.get("Ready"));
				}
			}

			if (nodeHealthUp && nodeResourceId > 0) {
				applyThreshold.applyThreshold(nodeResourceId, 45553, 5L, System.currentTimeMillis());
			}
		} catch(Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::appendNodeConditions()::Error in checking node condition."); 
			e.printStackTrace();
		}

		return nodeConditionsArr;
	}

	/**
	 * A "True" status marks the node critical and always adds the message. An "Unknown" status
	 * marks it warning but adds the message only for the first Unknown condition. For example,
	 * MemoryPressure True with DiskPressure and PIDPressure both Unknown yields the memory and
	 * disk messages, and the PID message is dropped.
	 */
	private void checkNodeConitions(String dbKeyValue, String hashMapKey) {
		try {
			if(DBUtil.getServerConfigValueasBoolean(dbKeyValue) && nodeConditions.containsKey(hashMapKey)) {
				if ("True".equalsIgnoreCase(nodeConditions.get(hashMapKey))) {
					nodeRowCritical = true;
					nodeCustomRC.add(nodeConditionMessage.get(hashMapKey));

				} else if ("Unknown".equalsIgnoreCase(nodeConditions.get(hashMapKey))) {
					if (!nodeRowWarning) {
						nodeCustomRC.add(nodeConditionMessage.get(hashMapKey));
					}
					nodeRowWarning = true;
				}
			}
		} catch(Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::checkNodeConitions()::Error in processing node condition from hashmap."); 
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the Fargate profile table straight from the EKS SDK, one describe call per listed
	 * name, and the header and end markers are written even when listing fails. An access denied
	 * on a describe call adds a message and stops the loop, so the remaining profiles are skipped.
	 * Any other per-profile error is logged and the loop moves on. Rows end without the trailing
	 * tab used by the kubectl tables, and the creation time is the Date's default string form.
	 */
	private void getFargateProfiles(AmazonEKS amazonEKS, String clusterName, String region) {

		toReturn.append("<--table Fargate Profile Details starts-->").append("\n");
		toReturn.append("FargateProfileName\t|FPCreatedAt\t|FPStatus\t|FPSubnets").append("\n");

		try {			
			ListFargateProfilesResult listFargateProfilesResult = EKSRequests.listFargateProfiles(amazonEKS, clusterName);
			if(listFargateProfilesResult != null) {

				if(isInfoLogEnabled) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::listFargateProfiles Result::Fargate profile names::" + listFargateProfilesResult.getFargateProfileNames());
				}

				for(String fargateProfileName: listFargateProfilesResult.getFargateProfileNames()) {

					try {
						DescribeFargateProfileResult describeFargateProfileResult = EKSRequests.describeFargateProfile (amazonEKS, clusterName, fargateProfileName);

						if(describeFargateProfileResult != null ) {
							FargateProfile fargateProfileDetails = describeFargateProfileResult.getFargateProfile();

							if(fargateProfileDetails != null) {
								// fargateProfileName	FPCreatedAt	FPStatus	FPSubnets
								toReturn.append(fargateProfileDetails.getFargateProfileName()).append("\t|")
										.append(fargateProfileDetails.getCreatedAt()).append("\t|")
										.append(fargateProfileDetails.getStatus()).append("\t|")
										.append(String.join(",", fargateProfileDetails.getSubnets()))
										.append("\n");
							}
						}
					} catch (AmazonServiceException serviceExp) {
						String errCode = serviceExp.getErrorCode();
						// The break here skips the remaining profiles, and the log below is not
						// reached for this case.
						if(errCode != null && "AccessDeniedException".equals(errCode)) {
							customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.access.denied.fp.ng", new String[] { FormatUtil.getString("am.amazon.fargate.profile"), "'describeFargateProfile' API"} ));
							break;
						}

						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::AmazonServiceException occurred::" + serviceExp.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						serviceExp.printStackTrace();
					} catch(AmazonClientException e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::AmazonClientException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						e.printStackTrace();
					} catch(Exception e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::Error in describing fargate profiles::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						e.printStackTrace();
					}
				}

			} // listFargateProfilesResult != null
		} 
		catch (AmazonServiceException serviceExp) {
			String errCode = serviceExp.getErrorCode();
			// Access denied on the list call gets a user message and is also logged; other service
			// errors are only logged.
			if(errCode != null && "AccessDeniedException".equals(errCode)) {
				customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.access.denied.fp.ng", new String[] { FormatUtil.getString("am.amazon.fargate.profile"), "'listFargateProfiles' API"} ));
			}

			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::AmazonServiceException occurred::" + serviceExp.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			serviceExp.printStackTrace();
		} 
		catch (AmazonClientException e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::AmazonClientException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			e.printStackTrace();
		}
		catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getFargateProfiles()::Error in listing fargate profiles::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			e.printStackTrace();
		}
		toReturn.append("<--table Fargate Profile Details ends-->").append("\n");
	}

	/**
	 * Builds the node group table in the same way as the Fargate profiles: one listNodegroups
	 * call, then one describe call per name. Access denied on a describe call stops the loop with
	 * a message, while other errors are logged per group. Each row takes minimum, maximum and
	 * desired sizes from the scaling configuration and comma-joins the instance types. The header
	 * and end markers are always written.
	 */
	private void getNodeGroups(AmazonEKS amazonEKS, String clusterName, String region) {

		toReturn.append("<--table Node Group Details starts-->").append("\n");
		toReturn.append("NodeGroupName\t|NGStatus\t|NGKubernetesVersion\t|NGReleaseVersion\t|NGMinSize\t|NGMaxSize\t|NGDesiredSize\t|NGInstanceTypes\t|NGCreatedAt").append("\n");

		try {
			ListNodegroupsResult listNodegroupsResult = EKSRequests.listNodegroups(amazonEKS, clusterName);
			if(listNodegroupsResult != null) {

				if(isInfoLogEnabled) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::listNodegroups Result::Node group names::" + listNodegroupsResult.getNodegroups());
				}

				for(String nodeGroupName: listNodegroupsResult.getNodegroups()) {

					try {
						DescribeNodegroupResult describeNodegroupResult = EKSRequests.describeNodegroup(amazonEKS, clusterName, nodeGroupName);

						if(describeNodegroupResult != null ) {
							Nodegroup nodeGroup = describeNodegroupResult.getNodegroup();

							if(nodeGroup != null) {
								// NodeGroupName	NGStatus	NGKubernetesVersion	NGReleaseVersion	NGMinSize	NGMaxSize	NGDesiredSize	NGInstanceTypes	NGCreatedAt
								toReturn.append(nodeGroup.getNodegroupName()).append("\t|")
										.append(nodeGroup.getStatus()).append("\t|")
										.append(nodeGroup.getVersion()).append("\t|")
										.append(nodeGroup.getReleaseVersion()).append("\t|")
										.append(nodeGroup.getScalingConfig().getMinSize()).append("\t|")
										.append(nodeGroup.getScalingConfig().getMaxSize()).append("\t|")
										.append(nodeGroup.getScalingConfig().getDesiredSize()).append("\t|")
										.append(String.join(",", nodeGroup.getInstanceTypes())).append("\t|")
										.append(nodeGroup.getCreatedAt())
										.append("\n");
							}
						}
					} catch (AmazonServiceException serviceExp) {
						String errCode = serviceExp.getErrorCode();
						// As for Fargate profiles, a denied describe call ends the loop, so later
						// node groups get no rows.
						if(errCode != null && "AccessDeniedException".equals(errCode)) {
							customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.access.denied.fp.ng", new String[] { FormatUtil.getString("am.amazon.node.group"), "'describeNodegroup' API"} ));
							break;
						}

						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::AmazonServiceException occurred::" + serviceExp.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						serviceExp.printStackTrace();
					} catch(AmazonClientException e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::AmazonClientException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						e.printStackTrace();
					} catch(Exception e) {
						AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::Error in describing node groups::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
						e.printStackTrace();
					}
				}

			} // listNodegroupsResult != null
		} 
		catch (AmazonServiceException serviceExp) {
			String errCode = serviceExp.getErrorCode();
			// A denied list call leaves the table with only its header, and the user message names
			// the listNodegroups API.
			if(errCode != null && "AccessDeniedException".equals(errCode)) {
				customDCErrorMessage.add(FormatUtil.getString("am.amazon.eks.access.denied.fp.ng", new String[] { FormatUtil.getString("am.amazon.node.group"), "'listNodegroups' API"} ));
			}

			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::AmazonServiceException occurred::" + serviceExp.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			serviceExp.printStackTrace();
		} 
		catch (AmazonClientException e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::AmazonClientException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			e.printStackTrace();
		}
		catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getNodeGroups()::Error in listing node groups::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion="+region);
			e.printStackTrace();
		}

		toReturn.append("<--table Node Group Details ends-->").append("\n");
	}
	
	/**
	 * To divide the values in Double
	 * @param dividend
	 * @param divisor
	 * @return
	 * -1 in case of error or invalid values.
	 */
	public double checkAndDivideValues (int dividend, int divisor) {
		// Integer operands are cast so the quotient keeps its fraction: 80 and 2 give 40.0, and 1
		// and 3 give 0.333.... A zero or negative divisor, or a negative dividend, returns -1,
		// which parseAndSetPerformanceData turns into "N.D" for the pod percentage but prints as
		// -1.0 for the two allocation lines.
		try {
			if (divisor > 0 && dividend >= 0) {
				return ( (double) dividend / divisor );
			}
			else {
				return -1;
			}
		}
		catch (Exception e) {
			AMLog.debug( "AmazonMonitor::EKS::[" + resourceId + "]::checkAndDivideValues()::Error while dividing values : dividend -"+dividend+", divisor:"+divisor);
			e.printStackTrace();
		}
		return -1;
	}
	
}
