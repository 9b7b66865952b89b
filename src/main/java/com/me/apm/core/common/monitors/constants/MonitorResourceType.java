/*
 * Enum giving four resource types an integer id each, plus string constants naming other resource
 * types, which are plain static values not tied to any enum constant.
 */
package com.me.apm.core.common.monitors.constants;

public enum MonitorResourceType {

	// Resource Types
	VCENTRE_HAI(3),
	RHV_HAI(1014),
	OVM_HAI(5),
	HORIZON_HAI(4);
	
	public static final String UNKNOWN_SYS ="Unknown";
	public static final String JMX_AGENT_SER ="AdventNet JMX Agent";
	public static final String WINDOWS_AZURE_CLD = "WindowsAzure";
	public static final String AZURE_SERVICE_BUS_MOM = "AzureServiceBus";
	public static final String APM_INSIGHT_INSTANCE_APP = "APM-Insight-Instance";
	public static final String AZURE_ROLE_INSTANCE_CLD = "AzureRoleInstance";
	public static final String ORACLE_VM_SERVER_VIR = "OracleVM Server"; 
	public static final String RHEV_HOST_VIR = "RHEV Host";
	public static final String APM_INSIGHT_APP = "APM Insight";
	public static final String EXCHANGE_SERVER_MS = "Exchange-server";
	public static final String DOT_NET_APP = ".Net";
	public static final String WINDOWS_PERFORMANCE_COUNTERS = "Generic WMI";
	public static final String PING_EUM_SER = "Ping Monitor";
	public static final String TELNET_EUM_SER = "Telnet (EUM)";

	private int id;

	/**
	 * Leaves id at its default of 0; none of the four constants uses this constructor.
	 */
	MonitorResourceType() {
	}
	
	MonitorResourceType(int id) {
		this.setId(id);
	}
	

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		// Enum constants are single shared instances, so a changed id is seen by every user of
		// that constant for the rest of the run.
		this.id = id;
	}
}
