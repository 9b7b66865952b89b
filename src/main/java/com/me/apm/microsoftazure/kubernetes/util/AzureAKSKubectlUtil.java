/*
 * Turns cached kubectl JSON responses for an Azure Kubernetes cluster into tab-and-pipe delimited
 * text tables, and can run a shell command to get such output. The caller first sets the resource
 * ID, the timeout and two maps: commandResponse, keyed by the exact kubectl command string, and
 * containerResponse, keyed by pod name. Each get*Details method then reads its own entry and
 * writes a header row and one row per usable item. All but getClusterDetails wrap their rows in
 * start and end markers. Missing fields become "N.D" or "-", and failures are logged per item so
 * other rows survive. getOutputFromCmd is independent of the maps and uses only the timeout,
 * resource ID and monitor type.
 */
package com.me.apm.microsoftazure.kubernetes.util;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.RuntimeProcessStreamReader;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureAKSKubectlUtil {

	/**
	 * Written into every log line and passed to the CloudUtility and AzureResourcesUtil helpers;
	 * stays -1 until setResourceID is called.
	 */
	private long resourceID = -1;
	
	/**
	 * Handed unchanged to the reader thread in getOutputFromCmd; stays -1 until setTimeout is
	 * called.
	 */
	private int timeout = -1;
	
	/**
	 * Passed to the CloudUtility date and size helpers and written into getOutputFromCmd log
	 * lines.
	 */
	private String monitorType = AzureResourcesConstants.AZUREKUBERNETES;
	
	/**
	 * Keys must equal the exact command strings the getters look up, such as "kubectl get services
	 * -o json --all-namespaces"; a key with different spacing or flag order is simply not found.
	 * setCommandResponse replaces this reference with the caller's map.
	 */
	private HashMap<String,JSONObject> commandResponse = new HashMap<>();
	
	/**
	 * The key becomes the ContainerPodsName column and the value is that pod's array of container
	 * status objects; only getContainerDetails reads it.
	 */
	private HashMap<String,JSONArray> containerResponse = new HashMap<>();

	/**
	 * Each call builds a new instance with empty maps and default IDs, so nothing is shared
	 * between callers.
	 */
	public static AzureAKSKubectlUtil getAzureAKSKubectlUtil(){
		return new AzureAKSKubectlUtil();
	}

	public void setResourceID(long resID)
	{
	    this.resourceID = resID;
	}
	
	public void setTimeout(int timeoutValue){
		this.timeout = timeoutValue;
	}
	
	/**
	 * Stores the caller's map itself, so entries the caller adds later are seen by the getters.
	 */
	public void setCommandResponse(HashMap<String,JSONObject> cmdResponse){
		this.commandResponse = cmdResponse;
	}
	
	/**
	 * Stores the caller's map itself; getContainerDetails iterates whatever it holds at call time.
	 */
	public void setcontainerResponse(HashMap<String,JSONArray> cntrResponse){
		this.containerResponse = cntrResponse;
	}
	
	/**
	 * This function is used to get Kubernetes Cluster details and convert the format of parsed details output.
	 * @return cluster details string
	 */
	public String getClusterDetails()
	{
		// The "-" defaults survive when the version entry or its serverVersion object is missing,
		// so the four key=value lines are always written, e.g. "GitVersion=-".
		String gitVersion = "-";
		String buildDate = "-";
		String compiler = "-";
		String platform = "-";
		JSONObject jo_serverVersion = null;
		
		StringBuilder output = new StringBuilder();
		try {
		    // Looks up the exact command key; a missing key yields null and falls to the debug log
		    // below.
		    JSONObject versionJsonObject = commandResponse.get("kubectl version -o json");
			if(versionJsonObject != null && versionJsonObject.optJSONObject("serverVersion") != null)
			{
				jo_serverVersion = versionJsonObject.optJSONObject("serverVersion");
				if(jo_serverVersion != null){
					gitVersion = jo_serverVersion.optString("gitVersion", "-");
					// A missing buildDate still goes through CloudUtility.dateFormat as "-" rather
					// than skipping the call.
					buildDate = CloudUtility.dateFormat(jo_serverVersion.optString("buildDate", "-"),monitorType,resourceID,"Azure");
					compiler = jo_serverVersion.optString("compiler", "-");
					platform = jo_serverVersion.optString("platform", "-");
				}
			}
			else{
				AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getClusterDetails()::"+
						"No data in kubectl response for command kubectl version -o json");
			}
		} catch (Exception e) {
			// Fields assigned before the failure keep their parsed values; the rest stay "-" and
			// the lines are still written below.
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getClusterDetails()::"+
					"Error in parsing cluster details from kubectl response::"+
					"Response="+ commandResponse.get("kubectl version -o json"));
		}

        // prepare the output
		output.append("GitVersion").append("=").append(gitVersion).append("\n");
		output.append("BuildDate").append("=").append(buildDate).append("\n");
		output.append("Compiler").append("=").append(compiler).append("\n");
		output.append("Platform").append("=").append(platform).append("\n");
		return output.toString();
	}

	/**
	 * This function is used to get Kubernetes Component details and convert in to a string format and return it.
	 * @return component details string
	 */
	public String getComponentDetails()
	{
		StringBuilder output = new StringBuilder();
		String componentName = null;
		String customRowAvailability, customRowMessage;
		try {
			// The header row is written before any lookup, so even with no data the result holds
			// the header and the end marker.
			output.append("<--table Component Details starts-->").append("\n");
			output.append("ComponentName").append("\t|");
			output.append("custom_row_availability").append("\t|");
			output.append("custom_row_message").append("\n");
			// An absent key skips both the rows and the "no response" log; only a key mapped to
			// null reaches the else branch.
			if(commandResponse.containsKey("kubectl get componentstatuses -o json --all-namespaces"))
			{
				JSONObject jsonObj =commandResponse.get("kubectl get componentstatuses -o json --all-namespaces");
				if(jsonObj!=null)
				{
					JSONArray ja_items = jsonObj.optJSONArray("items");
					if(ja_items!=null)
					{
						for(int i=0; i < ja_items.length();i++){
							// Reset for each item so values from the previous component cannot
							// leak into this row.
							customRowAvailability = "-"; customRowMessage = "-";
							componentName = null;
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null ){
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									// A component without metadata is still listed, under the name
									// "N.D".
									componentName = jo_metadata != null ? jo_metadata.optString("name", "N.D") : "N.D";
									JSONArray ja_Condition = jo_items.optJSONArray("conditions");
									if (ja_Condition != null) {
										for (int j = 0; j < ja_Condition.length(); j++) {
											try {
												JSONObject jo_condition = ja_Condition.optJSONObject(j);
												if (jo_condition != null) {
													// Only conditions of type "Healthy" matter, and a
													// later one overwrites an earlier result: status
													// "True" gives availability "1", any other status
													// gives "0" and copies that condition's message.
													// With no Healthy condition both cells stay "-".
													if ("Healthy".equalsIgnoreCase(jo_condition.optString("type"))
															&& "True".equalsIgnoreCase(jo_condition.optString("status"))) {
														customRowAvailability = "1";
													} else if ("Healthy".equalsIgnoreCase(jo_condition.optString("type"))) {
														customRowAvailability = "0";
														customRowMessage = jo_condition.optString("message");
													}
												}
											} catch(Exception e)
											{
												// A bad condition is logged and the scan moves on to
												// the next index, keeping what earlier conditions
												// set.
												e.printStackTrace();
												AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getComponentDetails()::"+
														"Error in iterating namespace conditions from kubectl response::"+
														"Component name="+ componentName+"::Conditions="+ ja_Condition+"::Index="+j);
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getComponentDetails()::"+
										"Error in parsing and iterating details from kubectl response::"+
										"Component items="+ ja_items+"::Index="+i);
							}
							// A row is written only once a name was set, so non-object items, and
							// items that failed before the name was read, are left out, e.g.
							// "etcd-0\t|1\t|-".
							if(componentName != null  && !componentName.isEmpty())
							{ // prepare the output
								output.append(componentName).append("\t|");
								output.append(customRowAvailability).append("\t|");
								output.append(customRowMessage).append("\n");
							}
						}
					}
				}
				else{
					AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getComponentDetails()::"+
							"No response data found for kubectl command " +
							"kubectl get componentstatuses -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getComponentDetails()::"+
					"Error in parsing namespace details from kubectl response::"+
					"Response="+ commandResponse.get("kubectl get componentstatuses -o json --all-namespaces"));
		}
        // prepare the output
		output.append("<--table Component Details ends-->").append("\n");
		return output.toString();
	}

	/**
	 * This function is used to get Kubernetes POD container details and convert the format of parsed details output.
	 * @return pod container details string
	 */
	public String getContainerDetails()
	{
		StringBuilder output = new StringBuilder();
		String containerName,   containerImage, containerRestartCount;
		String podsName = null;
		String containerRunningStatus, containerStartedTime;
		long containerAge;
		
		JSONObject jo_status, jo_containerStatus;
		JSONArray ja_containerStatus = null;
		
		try {
			// Header columns must stay in the same order as the values appended per row below.
			output.append(AzureResourcesConstants.AKS_CONTAINERDETAILS_STARTS).append("\n");
			output.append("ContainerId").append("\t|");
			output.append("ContainerName").append("\t|");
			output.append("ContainerImage").append("\t|");
			output.append("ContainerPodsName").append("\t|");
			output.append("ContainerRestartCount").append("\t|");
			output.append("ContainerRunningStatus").append("\t|");
			output.append("ContainerStartedTime").append("\t|");
			output.append("ContainerAge").append("\n");
			// An empty map writes no rows and logs once; the header and end marker are still
			// returned.
			if(!containerResponse.isEmpty())
			{
				// HashMap iteration gives no fixed pod order, so rows from different pods may come
				// out in any order.
				for(Map.Entry<String,JSONArray> m:containerResponse.entrySet()){
					podsName = m.getKey();
					ja_containerStatus = m.getValue();
					for(int i=0; i < ja_containerStatus.length();i++){
						// Defaults are reset for each container; containerName starts null so a
						// non-object entry produces no row.
						String containerID = "N.D";
						containerName = null;
						containerImage = "N.D";
						containerRestartCount = "N.D";
						containerRunningStatus = "N.D";
						containerStartedTime = "N.D";
						// -1 is written as the age whenever the container is not running or no age
						// was computed.
						containerAge = -1L;
						try {
							jo_containerStatus = ja_containerStatus.optJSONObject(i);
							if(jo_containerStatus != null){
								containerID = jo_containerStatus.optString("containerID", "N.D");
								containerName = jo_containerStatus.optString("name", "N.D");
								containerImage = jo_containerStatus.optString("image", "N.D");
								containerRestartCount = jo_containerStatus.optString("restartCount", "N.D");
								// The checks run in the order running, terminated, waiting, so the
								// first key found wins. A state object with none of these keys
								// leaves the status "N.D". A container with no state key at all is
								// reported as "Terminated".
								if(jo_containerStatus.has("state"))
								{
									jo_status = jo_containerStatus.optJSONObject("state");
									if(jo_status != null){
										if(jo_status.has("running")){
											JSONObject jo_running = jo_status.optJSONObject("running");
											containerRunningStatus = "Running";
											// The start time is formatted first and that formatted
											// string is what calculateAge receives, so both cells
											// depend on the same value.
											containerStartedTime = CloudUtility.dateFormat(jo_running != null ?jo_running.optString("startedAt", "N.D"):"N.D",monitorType,resourceID,"Azure");
											containerAge = AzureResourcesUtil.calculateAge(containerStartedTime,resourceID);
										} 
										else if(jo_status.has("terminated")){ 
											JSONObject jo_terminated = jo_status.optJSONObject("terminated");
											String containerStatus= jo_terminated !=null? jo_terminated.optString("reason", "N.D"):"N.D";
											// Only a terminated reason of "Completed", in any
											// case, is shown as Completed; every other reason, or
											// a missing one, becomes Terminated.
											if("Completed".equalsIgnoreCase(containerStatus))
											{
												containerRunningStatus = "Completed";
											}
											else{
												containerRunningStatus = "Terminated";
											}
										} 
										else if(jo_status.has("waiting")){
											JSONObject jo_waiting = jo_status.optJSONObject("waiting");
											// A waiting container shows its reason, e.g.
											// "CrashLoopBackOff", and plain "Waiting" only when no
											// reason is given.
											if(jo_waiting != null && jo_waiting.has("reason"))
												containerRunningStatus =jo_waiting.optString("reason", "N.D");
											else
												containerRunningStatus = "Waiting";
										}
									}
								}
								else{
									containerRunningStatus = "Terminated";
								}
								
							}
						} catch (Exception ex) {
							// The failing container is logged and the loop goes on; a row is still
							// written if the name was read before the failure.
							ex.printStackTrace();
							AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getContainerDetails()::"+
									"Error in iterating and parsing data for containers::"+"Pod name="+ podsName+
									"::Container details="+ ja_containerStatus+"::Index="+i);
						}
						// Every column is written for each named container, with the pod name from
						// the map key in the fourth column.
						if(containerName != null && !containerName.isEmpty())
						{// prepare the output
							output.append(containerID).append("\t|");
							output.append(containerName).append("\t|");
							output.append(containerImage).append("\t|");
							output.append(podsName).append("\t|");
							
							output.append(containerRestartCount).append("\t|");
							output.append(containerRunningStatus).append("\t|");
							output.append(containerStartedTime).append("\t|");
							output.append(containerAge).append("\n");
						}
					}
				}
			}
			else{
				AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getContainerDetails()::"+
						"No data found for container response.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getContainerDetails()::"+
					"Error in parsing data from data of containers::"+"Container details="+ containerResponse);
		}
        // prepare the output
		output.append(AzureResourcesConstants.AKS_CONTAINERDETAILS_ENDS).append("\n");
		return output.toString();
	}

	/**
	 * This function is used to get Kubernetes Service details and convert the format of parsed details output.
	 * @return service details string
	 */
	public String getServicesDetails()
	{
		StringBuilder output = new StringBuilder();
		String serviceName,  serviceUuid,serviceNamespace, serviceCreatedTime, serviceType, serviceHostIP, serviceProtocol, serviceTargetPort, serviceApplication;
		
		JSONObject jo_metadata, jo_spec, jo_app, jo_port;
		try {
			// Header columns must stay in the same order as the row values appended below.
			output.append(AzureResourcesConstants.AKS_SERVICEDETAILS_STARTS).append("\n");
			output.append("ServiceName").append("\t|");
			output.append("ServiceUuid").append("\t|");
			output.append("ServiceNamespace").append("\t|");
			output.append("ServiceCreatedTime").append("\t|");
			output.append("ServiceType").append("\t|");
			output.append("ServiceHostIP").append("\t|");
			output.append("ServiceProtocol").append("\t|");
			output.append("ServiceTargetPort").append("\t|");
			output.append("ServiceApplication").append("\n");
			
			if(commandResponse.containsKey("kubectl get services -o json --all-namespaces"))
			{
				JSONObject jsonObj =commandResponse.get("kubectl get services -o json --all-namespaces");
				if(jsonObj!=null)
				{
					JSONArray ja_items = jsonObj.optJSONArray("items");
					if(ja_items!=null)
					{
						for(int i=0; i < ja_items.length();i++){
							// serviceName is reset to null so an item without metadata produces no
							// row; every other cell defaults to "N.D".
							serviceName = null; 
							serviceUuid = "N.D"; serviceNamespace = "N.D"; serviceCreatedTime = "N.D"; serviceType = "N.D"; serviceHostIP = "N.D"; 
							serviceProtocol = "N.D"; serviceTargetPort = "N.D"; serviceApplication = "N.D";
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null ){
									jo_metadata = jo_items.optJSONObject("metadata");
									if(jo_metadata != null){
										serviceNamespace = jo_metadata.optString("namespace", "N.D");
										jo_spec = jo_items.optJSONObject("spec");
	
										serviceName = jo_metadata.optString("name", "N.D");
										serviceUuid = jo_metadata.optString("uid", "N.D");
										serviceCreatedTime = CloudUtility.dateFormat(jo_metadata.optString("creationTimestamp", "N.D"),monitorType,resourceID,"Azure");
										serviceType = jo_spec.optString("type", "N.D");
										if(jo_spec != null){
											// clusterIP is copied only when the key exists,
											// otherwise the host IP stays "N.D".
											if(jo_spec.has("clusterIP")){
												serviceHostIP = jo_spec.optString("clusterIP", "N.D");
											}
											if(jo_spec.has("ports")){
												JSONArray ja_port = jo_spec.optJSONArray("ports");
												// Only the first port entry is used, so a service
												// exposing several ports shows just one protocol and
												// target port. optString turns a numeric targetPort
												// such as 8080 into "8080".
												if(ja_port.length() > 0){
													jo_port = ja_port.optJSONObject(0);
													serviceProtocol = jo_port != null ?jo_port.optString("protocol", "N.D"):serviceProtocol;
													serviceTargetPort =jo_port!= null ? jo_port.optString("targetPort", "N.D"):serviceTargetPort;
												}
											}
										}
										// The "app" label is preferred; "k8s-app" is used only
										// when "app" is absent, and with neither the cell stays
										// "N.D".
										if(jo_metadata.has("labels"))
										{
											jo_app = jo_metadata.optJSONObject("labels");
											if(jo_app != null && jo_app.has("app"))
												serviceApplication = jo_app.optString("app", "N.D");
											else if(jo_app != null && jo_app.has("k8s-app"))
												serviceApplication = jo_app.optString("k8s-app", "N.D");
											
										}
									}
								}
							} catch (Exception e) {
								// The failing item is logged and skipped unless its name was
								// already read, in which case its row is still written with the
								// values set so far.
								e.printStackTrace();
								AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getServicesDetails()::"+
										"Error in iterating and parsing service data from kubectl response::"+
										"Service items="+ ja_items+"::Index="+i);
							}
							// Rows are written in the order the items appear in the kubectl
							// response.
							if(serviceName != null && !serviceName.isEmpty())
							{// prepare the output
								output.append(serviceName).append("\t|");
								output.append(serviceUuid).append("\t|");
								output.append(serviceNamespace).append("\t|");
								output.append(serviceCreatedTime).append("\t|");
								output.append(serviceType).append("\t|");
								output.append(serviceHostIP).append("\t|");
								output.append(serviceProtocol).append("\t|");
								output.append(serviceTargetPort).append("\t|");
								output.append(serviceApplication).append("\n");
							}
						}
					}
				}
				else{
					AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getServicesDetails()::"+
							"No response data found for kubectl command " +
							"kubectl get services -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getServicesDetails()::"+
					"Error in parsing service data from kubectl response::"+
					"Response="+ commandResponse.get("kubectl get services -o json --all-namespaces"));
		}
        // prepare the output
		output.append(AzureResourcesConstants.AKS_SERVICEDETAILS_ENDS).append("\n");
		return output.toString();
	}

	/**
	 * This function is used to get Kubernetes Deployment details and convert the format of parsed details output.
	 * @return deployment details string
	 */
	public String getDeploymentDetails()
	{
		StringBuilder output = new StringBuilder();
		String deploymentName,  deploymentUuid,deploymentNamespace, deploymentReplicaCount, deploymentAvailableReplica, deploymentAvailability;
		
		try {
			// Header columns must stay in the same order as the row values appended below.
			output.append(AzureResourcesConstants.AKS_DEPLOYMENTDETAILS_STARTS).append("\n");
			output.append("DeploymentName").append("\t|");
			output.append("DeploymentUuid").append("\t|");
			output.append("DeploymentNamespace").append("\t|");
			output.append("DeploymentReplicaCount").append("\t|");
			output.append("DeploymentAvailableReplica").append("\t|");
			output.append("DeploymentAvailability").append("\n");
			if(commandResponse.containsKey("kubectl get deployments -o json --all-namespaces"))
			{
				JSONObject jsonObj =commandResponse.get("kubectl get deployments -o json --all-namespaces");
				if(jsonObj!=null)
				{
					JSONArray ja_items = jsonObj.optJSONArray("items");
					if(ja_items!=null)
					{
						for(int i=0; i < ja_items.length();i++){
							deploymentName = null; 
							deploymentUuid = "N.D"; deploymentNamespace = "N.D"; deploymentReplicaCount = "N.D"; deploymentAvailableReplica = "N.D"; deploymentAvailability = "N.D";
							try {
								// Starts as "False" so a deployment with no "Available" condition
								// is reported as InActive.
								String availabilityStatus = "False";
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null ){
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
	
									if(jo_metadata != null){
										deploymentNamespace = jo_metadata.optString("namespace", "N.D");
	
										JSONObject jo_status  = jo_items.optJSONObject("status");
	
										deploymentName = jo_metadata.optString("name", "N.D");
										deploymentUuid =jo_metadata.optString("uid", "N.D");
										// Without a status object the replica and availability
										// cells all stay "N.D".
										if(jo_status != null ){
											// optString without a default returns an empty string
											// for a missing key, so a deployment without
											// availableReplicas gets an empty cell rather than
											// "N.D".
											deploymentReplicaCount = jo_status.optString("replicas");
											deploymentAvailableReplica = jo_status.optString("availableReplicas");
											JSONArray ja_availability = jo_status.optJSONArray("conditions");
											// If several conditions have type "Available", the
											// last one's status decides the result.
											for(int j=0; ja_availability != null && j<ja_availability.length(); j++){
												try {
													JSONObject jo_availability = ja_availability.optJSONObject(j);
													if(jo_availability != null && "Available".equalsIgnoreCase(jo_availability.optString("type"))){
														availabilityStatus = jo_availability.optString("status");
													}
												} catch (Exception e) {
													e.printStackTrace();
													AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getDeploymentDetails()::"+
															"Error in getting availability status for deployment details::"+
															"Availability="+ ja_availability+"::Index="+j);
												}
											}
											// Only a status of "True", in any case, gives Active;
											// "False", "Unknown" or an empty status all give
											// InActive.
											if("True".equalsIgnoreCase(availabilityStatus))
												deploymentAvailability = "Active";
											else
												deploymentAvailability = "InActive";
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getDeploymentDetails()::"+
										"Error in iterating and parsing deployment details from kubectl response::"+
										"Deployment items="+ ja_items+"::Index="+i);
							}
							if(deploymentName != null && !deploymentName.isEmpty())
							{ // prepare the output
								output.append(deploymentName).append("\t|");
								output.append(deploymentUuid).append("\t|");
								output.append(deploymentNamespace).append("\t|");
								output.append(deploymentReplicaCount).append("\t|");
								output.append(deploymentAvailableReplica).append("\t|");
								output.append(deploymentAvailability).append("\n");
							}
						}
					}
				}
				else{
					AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getDeploymentDetails()::"+
							"No response data found for kubectl command " +
							"kubectl get deployments -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getDeploymentDetails()::"+
					"Error in parsing deployment details from kubectl response::"+
					"Response="+ commandResponse.get("kubectl get deployments -o json --all-namespaces"));
		}
        // prepare the output
		output.append(AzureResourcesConstants.AKS_DEPLOYMENTDETAILS_ENDS).append("\n");
		return output.toString();
	}

	/**
	 * Returns the Persistent Volume Details of Azure Kubernetes Service
	 * @return persistent volume details string
	 */
	public String getPVDetails()
	{
		StringBuilder output = new StringBuilder();
		String pVName,  pVUuid, pVCreatedTime,pVStatus, pVStorageClass, pVAccessMode, pVClaim;
		double pVCapacity;
		
		try {
			// Header columns must stay in the same order as the row values appended below.
			output.append(AzureResourcesConstants.AKS_PVDETAILS_STARTS).append("\n");
			output.append("PVName").append("\t|");
			output.append("PVUuid").append("\t|");
			output.append("PVCreatedTime").append("\t|");
			output.append("PVStatus").append("\t|");
			output.append("PVStorageClass").append("\t|");
			output.append("PVCapacity").append("\t|");
			output.append("PVAccessMode").append("\t|");
			output.append("PVClaim").append("\n");
			if(commandResponse.containsKey("kubectl get persistentvolumes -o json --all-namespaces"))
			{
				JSONObject jsonObj =commandResponse.get("kubectl get persistentvolumes -o json --all-namespaces");
				if(jsonObj!=null)
				{
					JSONArray ja_items = jsonObj.optJSONArray("items");
					if(ja_items!=null)
					{
						for(int i=0; i < ja_items.length();i++){
							pVName = null; 
							// pVCapacity starts at -1.0 and, being a double, is printed as "-1.0"
							// when the capacity is never reached.
							pVUuid = "N.D";  pVCreatedTime = "N.D"; pVStatus = "N.D";  pVStorageClass= "N.D";  pVCapacity = -1.0; pVAccessMode= "N.D";  pVClaim= "N.D";
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null){
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									JSONObject jo_status  = jo_items.optJSONObject("status");
									JSONObject jo_spec = jo_items.optJSONObject("spec");
	
									// All three of metadata, status and spec must be present;
									// otherwise pVName stays null and the volume gets no row.
									if(jo_metadata != null && jo_status != null && jo_spec != null){
	
										pVName = jo_metadata.optString("name", "N.D");
										pVUuid = jo_metadata.optString("uid", "N.D");
	
										pVCreatedTime = CloudUtility.dateFormat(jo_metadata.optString("creationTimestamp", "N.D"),monitorType,resourceID,"Azure");
	
										pVStatus = jo_status.optString("phase", "N.D");
	
										pVStorageClass = jo_spec.optString("storageClassName", "N.D");
										JSONObject jo_capacity =  jo_spec.optJSONObject("capacity");
										// The storage string from spec.capacity, e.g. "5Gi", is
										// turned into bytes and then passed to memoryConvertion
										// with the literal 3. A missing capacity object sends -1
										// instead.
										long memoryInByte = jo_capacity != null ? CloudUtility.convertingToByte(jo_capacity.optString("storage"),monitorType,resourceID,"Azure"):-1L;
										pVCapacity = CloudUtility.memoryConvertion(3, memoryInByte,monitorType,resourceID,"Azure");
										
										JSONArray ja_accessMode = jo_spec.optJSONArray("accessModes");
										
										// Only the first access mode is shown; optString(0) gives
										// an empty string when the array is empty.
										pVAccessMode = ja_accessMode.optString(0);
										// A bound volume shows its claim as "name/namespace", e.g.
										// "data/default"; without claimRef the cell stays "N.D".
										if(jo_spec.has("claimRef"))
										{
										    JSONObject jo_claim = jo_spec.optJSONObject("claimRef");
											pVClaim = jo_claim != null ? jo_claim.optString("name") + "/" + jo_claim.optString("namespace"):"N.D";
										}
											
									}
								}
							} catch (Exception e) {
								// The failing volume is logged; its row is still written if the
								// name was read before the failure.
								e.printStackTrace();
								AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVDetails()::"+
										"Error in iterating and parsing Persistent Volume Details::PV items="+ ja_items+"::Index="+i);
							}
							if(pVName != null && !pVName.isEmpty())
							{ // prepare the output
								output.append(pVName).append("\t|");
								output.append(pVUuid).append("\t|");
								output.append(pVCreatedTime).append("\t|");
								output.append(pVStatus).append("\t|");
								
								output.append(pVStorageClass).append("\t|");
								output.append(pVCapacity).append("\t|");
								output.append(pVAccessMode).append("\t|");
								output.append(pVClaim).append("\n");
							}
						}
					}
				}
				else{
					AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVDetails()::"+
							"No response data found for kubectl command " +
							"kubectl get persistentvolumes -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVDetails()::"+
					"Error in parsing Persistent Volume Details from kubectl response::" +
					"Response="+ commandResponse.get("kubectl get persistentvolumes -o json --all-namespaces"));
		}
        // prepare the output
		output.append(AzureResourcesConstants.AKS_PVDETAILS_ENDS).append("\n");
		return output.toString();
	}

	/**
	 * Returns the Persistent Volume Claim Details of Azure Kubernetes Service
	 * @return persistent volume claim details string
	 */
	public String getPVCDetails()
	{
		StringBuilder output = new StringBuilder();
		String pVCName,  pVCUuid,pVCNamespace, pVCCreatedTime,pVCStatus, pVCStorageClass, pVCVolume, pVCAccessMode;
		double pVCRequest;
		
		try {
			// Header columns must stay in the same order as the row values appended below.
			output.append(AzureResourcesConstants.AKS_PVCDETAILS_STARTS).append("\n");
			output.append("PVCName").append("\t|");
			output.append("PVCUuid").append("\t|");
			output.append("PVCNamespace").append("\t|");
			output.append("PVCCreatedTime").append("\t|");			
			output.append("PVCStatus").append("\t|");
			output.append("PVCStorageClass").append("\t|");
			output.append("PVCVolume").append("\t|");
			output.append("PVCAccessMode").append("\t|");
			output.append("PVCRequest").append("\n");
			if(commandResponse.containsKey("kubectl get persistentvolumeclaims -o json --all-namespaces"))
			{
				JSONObject jsonObj =commandResponse.get("kubectl get persistentvolumeclaims -o json --all-namespaces");
				if(jsonObj!=null)
				{
					JSONArray ja_items = jsonObj.optJSONArray("items");
					if(ja_items!=null)
					{
						for(int i=0; i < ja_items.length();i++){
							pVCName = null; 
							// pVCRequest starts at -1.0 and stays there when the claim has no
							// resources object.
							pVCUuid = "N.D"; pVCNamespace = "N.D"; pVCCreatedTime = "N.D"; pVCStatus = "N.D"; pVCStorageClass= "N.D"; pVCVolume = "N.D"; pVCAccessMode= "N.D"; pVCRequest = -1.0; 
							try {
								JSONObject jo_items = ja_items.optJSONObject(i);
								if(jo_items != null ){
									JSONObject jo_metadata = jo_items.optJSONObject("metadata");
									JSONObject jo_status  = jo_items.optJSONObject("status");
									JSONObject jo_spec = jo_items.optJSONObject("spec");
	
									// As with volumes, a claim missing metadata, status or spec
									// gets no row because pVCName stays null.
									if(jo_metadata != null && jo_status != null && jo_spec != null){
	
										pVCNamespace = jo_metadata.optString("namespace", "N.D");
										pVCName = jo_metadata.optString("name", "N.D");
										pVCUuid = jo_metadata.optString("uid", "N.D");
	
										pVCCreatedTime = CloudUtility.dateFormat(jo_metadata.optString("creationTimestamp", "N.D"),monitorType,resourceID,"Azure");
	
										pVCStatus = jo_status.optString("phase", "N.D");
										pVCStorageClass = jo_spec.optString("storageClassName", "N.D");
										pVCVolume = jo_spec.optString("volumeName", "N.D");
										JSONArray ja_accessMode = jo_spec.optJSONArray("accessModes");
										// Only the first access mode is shown, and "N.D" when the
										// array is missing.
										pVCAccessMode = ja_accessMode != null ? ja_accessMode.optString(0):"N.D";
										JSONObject jo_resources = jo_spec.optJSONObject("resources");
										if(jo_resources != null)
										{
											JSONObject jo_requests = jo_resources.optJSONObject("requests");
											// A missing requests object passes the string "-1" to
											// convertingToByte instead of a storage size. The byte
											// count is then passed to memoryConvertion with the
											// literal 3, as for volumes.
											long memoryInByte = CloudUtility.convertingToByte(jo_requests != null ? jo_requests.optString("storage"):"-1",monitorType,resourceID,"Azure");
											pVCRequest = CloudUtility.memoryConvertion(3, memoryInByte,monitorType,resourceID,"Azure");
										}
									}
								}
							} catch (Exception e) {
								// The failing claim is logged; its row is still written if the
								// name was read before the failure.
								e.printStackTrace();
								AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVCDetails()::"+
										"Error in iterating and parsing Persistent Volume Claim Details::"+"PVC items="+ ja_items+"::Index="+i);
							}
							if(pVCName != null && !pVCName.isEmpty())
							{// prepare the output
								output.append(pVCName).append("\t|");
								output.append(pVCUuid).append("\t|");
								output.append(pVCNamespace).append("\t|");
								output.append(pVCCreatedTime).append("\t|");
								output.append(pVCStatus).append("\t|");
								output.append(pVCStorageClass).append("\t|");
								output.append(pVCVolume).append("\t|");
								output.append(pVCAccessMode).append("\t|");
								output.append(pVCRequest).append("\n");
							}
						}
					}
				}
				else{
					AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVCDetails()::"+
							"No response data found for kubectl command " +
							"kubectl get persistentvolumeclaims -o json --all-namespaces");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureAKSKubectlUtil::ResID::"+resourceID+"::getPVCDetails()::"+
					"Error in parsing Persistent Volume Claim Details from kubectl response::" +
					"Response="+ commandResponse.get("kubectl get persistentvolumeclaims -o json --all-namespaces"));
		}
        // prepare the output
		output.append(AzureResourcesConstants.AKS_PVCDETAILS_ENDS).append("\n");
		return output.toString();
	}

	/**
	 * Executes the given command through the system shell and returns its output.
	 * 
	 * @param command - the command string to execute
	 * @return String -  the command output, the error output, "Timeout Exceeded" or null
	 */
	public String getOutputFromCmd(String command)
	{
		Process p  = null;
		String commandOutput = null;
		boolean isThreadInterrupted = false;
		try {
		    
            // Passed to the reader thread only; the command always runs on the local machine
            // through ProcessBuilder.
            String host = "localhost";
            List<String> commandList = new ArrayList<String>();

            // The whole command goes to the shell as one argument, so pipes and quoting inside it
            // are handled by cmd or sh rather than split here.
            if( AppManagerUtil.isWindows() )
            {
                commandList.add("cmd");
                commandList.add("/C");
            }
            else
            {
                commandList.add("sh");
                commandList.add("-c");
            }
            
            commandList.add(command);
            
            ProcessBuilder pb = new ProcessBuilder(commandList);
            p = pb.start();
            
            // The reader thread receives the process and this instance's timeout; its finished
            // flag and buffers are read by the loop and checks below.
            RuntimeProcessStreamReader readerThread = new RuntimeProcessStreamReader(host,command,p,timeout);
            readerThread.setFixedTimeout(true);
            readerThread.start();
            // Polls every 200 ms and leaves on either completion or an exceeded timeout. An
            // exception while sleeping or checking is logged and polling simply continues.
            while(true)
            {
                if(!readerThread.finished)
                {
                    try
                    {
                        Thread.sleep(200);
                        if(readerThread.isTimeoutExceeded())
                        {
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::getOutputFromCmd()::"+
                                "Error in getting timeout value from reader thread for command::"+command+"::Exception::"+ex.getMessage());
                    }
                }
                else
                {
                    break;
                }
            }
            
            // Still unfinished after the loop means the timeout was hit, so the reader is stopped
            // and the result is marked interrupted.
            if(!readerThread.finished)
            {
                isThreadInterrupted = true;
                readerThread.intr();
            }

            if(readerThread.outputBuff != null && readerThread.outputBuff.length() > 0)
            {
                commandOutput = readerThread.outputBuff.toString();
                // After a timeout, partial output is returned only if it parses as a whole JSON
                // object; truncated JSON returns "Timeout Exceeded" instead. "kubectl describe
                // nodes" skips this check, so its partial text goes on to the steps below and is
                // returned if not empty.
                if(isThreadInterrupted && !("kubectl describe nodes".equals(command)))
                {
                    try
                    {
                        new JSONObject(commandOutput); // check if partial response can be parsed.
                        return commandOutput;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::getOutputFromCmd()::"+
                                "Timeout exceeded when executing command " + command +" with partial result="+
                                commandOutput+"::Exception::"+e.getMessage());
                        return "Timeout Exceeded";
                    }
                }
            }
            // Error output is always logged, but it is returned only when there is no standard
            // output; when both exist the standard output wins.
            if(readerThread.errorBuff != null && readerThread.errorBuff.length() > 0 )
            {
               AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::getOutputFromCmd()::"+
                       "Error in executing command "+command+"::Message="+readerThread.errorBuff.toString());
               if(commandOutput == null || commandOutput.length() <= 0) {
            	   return readerThread.errorBuff.toString();
               }
            }
            // Both buffers have already been copied into strings or logged before the reader is
            // cleared.
            readerThread.clear();

            // The result is chosen in order: non-empty output, then "Timeout Exceeded" for an
            // interrupted run with no output, else the null below.
            if(commandOutput != null && commandOutput.length() > 0)
            {
                return commandOutput;
            }
            else if(isThreadInterrupted)
            {
                AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::getOutputFromCmd()::"+
                        "Timeout exceeded for the command " + command);
                return "Timeout Exceeded";
            }
        } 
		catch(Exception ex) {
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::getOutputFromCmd()::"+
					"Error in executing command for Kubernetes cluster::"+command+"::Exception::"+ex.getMessage());
			ex.printStackTrace();
			// The exception message is returned as the result, so callers get a plain string here
			// just as they do for command output.
			return ex.getMessage();
		}
		finally{
			// Runs on every return path. exitValue throws IllegalThreadStateException while the
			// process is still running, and only then is it destroyed; a finished process is left
			// alone.
			if(p != null){
				try {
					p.exitValue();
				}
				catch( IllegalThreadStateException ex) {
					p.destroy();
				}
				catch(Exception ex) {
					ex.printStackTrace();
					p.destroy();
				}

				p = null;
			}
		}
		// Reached when the command finished in time with empty standard output and empty error
		// output.
		return null;
	}
	
}
