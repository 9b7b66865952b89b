/*
 * Maps each agent type to the environment-parameter keys and display labels shown for that agent,
 * and lists script file names marked for removal. The lookup builds a new map on every call, so
 * callers can change the result without affecting later calls. The parameter names and the label
 * text differ by agent type.
 */
package com.calvodex.apminsight.apm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class APMInsightAPMConstants {
    
    /**
     * Any type not matched below, including an unrecognised or differently cased one, gets the
     * same five entries as "dotnet". A null agentType throws a NullPointerException because equals
     * is called on it.
     */
    public static Map<String, String> GET_AGENT_ENVIRONMENTAL_PARAMETERS(String agentType) {
        // LinkedHashMap keeps the insertion order below, so the parameters come back in the order
        // they were put, for example agentInstallPath first for "java".
        Map<String,String> AGENT_ENVIRONMENTAL_PARAMETERS=new LinkedHashMap<>();
        if(agentType.equals("java")){
               AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "Agent Install Path");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OS Arch");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OS Version");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("javaVersion", "Java Version");
        }
        else if(agentType.equals("dotnet")){
               AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("dotNetVersion", ".NET version");
        }
        else if(agentType.equals("ruby")){
               AGENT_ENVIRONMENTAL_PARAMETERS.put("rubyVersion", "Ruby Version");
        }
        else if(agentType.equals("nodejs")){
               AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("nodeJsVersion", "NODEJS version");
        }
        else if(agentType.equals("php") || agentType.equals("php_windows")){
               AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "installPath");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "os_type");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "os_arch");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "os_version");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("phpVersion", "php_version");
        }
        else{
               AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
               AGENT_ENVIRONMENTAL_PARAMETERS.put("dotNetVersion", ".NET version");
        }
        return AGENT_ENVIRONMENTAL_PARAMETERS;
    }
    
    /**
     * The array is public, static and not final, so any code can replace it or change its
     * elements.
     */
    public static String[] unUsedJsfilesToBeRemoved = new String[]{
        "apminsight-action-events.js",
        "apminsight-event-handler.js",
        "apminsight-globals.js",
        "apminsight-hash-handler.js",
        "apminsight.js",
        "ie-fix.js",
        "jquery.datetimepicker.js",
        "jquery.htmlClean.min.js",
        "jquery.tablesorter.min.js",
        "jquery.tablesorter.pager.min.js"
    };
}
