/*
 * Adds one automatically discovered server on its own thread. It pings the address from the given
 * properties, asks the DeviceCount whether another device may still be added, and only then has
 * Discovery add the server. When a node comes back and its resource ID is found, run writes a
 * host-info row through updateAMHostInfoTable, records an audit entry and sets the managed
 * object's description. Each failure is logged or printed and ends that path without rethrowing.
 */
package com.adventnet.appmanager.server.framework.rediscovery;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.discovery.Discovery;
import com.adventnet.appmanager.server.discovery.HostDiscoveryHandler;
import com.adventnet.appmanager.util.AppManagerPing;
import com.adventnet.nms.topodb.Node;
import com.me.apm.server.audit.AuditUtil;

import java.sql.PreparedStatement;
import java.util.Properties;

public class ADServerAdditionThread extends Thread{

    private Properties adServerProperties;
    private Discovery disc;

    /**
     * Passed as the ping timeout; it is static, so every thread uses the same value, and the local
     * timeout in updateAMHostInfoTable shadows it.
     */
    private static int timeout = 5;
    
    private DeviceCount deviceCount;
    
    /**
     * Only stores the references; no work happens until the thread is started.
     */
    public ADServerAdditionThread(Properties adServerProperties, Discovery disc, DeviceCount deviceCount) {
        this.adServerProperties = adServerProperties;
        this.disc = disc;
        this.deviceCount = deviceCount;
    }
    
    @Override
    public void run() {
        try {
            // The ping reports its outcome as a string under "result", and Boolean.valueOf treats
            // a null or any text other than "true" (ignoring case) as false, so a missing result
            // counts as down.
            Properties p = AppManagerPing.getExecPingProps(adServerProperties.getProperty("IpAddress"), timeout, "1");
            boolean up = Boolean.valueOf(p.getProperty("result"));
            if(up) {
                // The limit check runs before the increment, and the increment runs before
                // addServersForAD, so an add that fails or returns null still uses up one slot.
                if(deviceCount.checkAddedAndTotalDeviceCount()) {
                    deviceCount.incrementAddedDeviceCount(); 
                    Node addedNode = disc.addServersForAD(adServerProperties);
                    if(addedNode != null) {                        
                        HostDiscoveryHandler hostDiscoveryHandler = new HostDiscoveryHandler();
                        int resourceID = hostDiscoveryHandler.getAMMID(addedNode.getDisplayName(), addedNode.getType());

                        // A lookup result of -1 skips the host-info row, the audit entry and the
                        // description update without any log line.
                        if(resourceID != -1) {
                            Properties serverProperties = new Properties();
                            serverProperties.setProperty("os", addedNode.getType());
                            serverProperties.setProperty("name", addedNode.getDisplayName());
                            serverProperties.setProperty("id", resourceID+"");

                            // Any node type containing "windows" in any case gets WMI and every
                            // other type gets SSH; MODE also drives the WMI timeout floor in
                            // updateAMHostInfoTable.
                            if (addedNode.getType().toLowerCase().contains("windows")) {
                                serverProperties.setProperty("MODE", "WMI");
                            }
                            else {
                                serverProperties.setProperty("MODE", "SSH");
                            }                       
                            serverProperties.setProperty("DISPLAYNAME", addedNode.getDisplayName());

                            // These properties carry no SNMPPORT, TELNETPORT or TIMEOUT keys, so
                            // the insert falls back to port 161, community "public" and telnet 23.
                            // The timeout becomes 180 for WMI hosts and stays -1 for SSH hosts.
                            updateAMHostInfoTable(serverProperties);

                            AuditUtil audit = new AuditUtil();
                            String addAutoDiscoveryAuditMessage = "am.webclient.autodiscovery.auditmessage";
                            String hostName = "-";
                            String userName = "-";
                            // The single message argument renders as " name (type, id)", and host
                            // and user are recorded as "-".
                            audit.addChangestoAudit(182, resourceID,addAutoDiscoveryAuditMessage,new String[]{" " + addedNode.getDisplayName() + " " + "(" + addedNode.getType() + ", "+resourceID+")"},System.currentTimeMillis(), hostName,userName);

                            // The description update uses its own statement, so a failure here is
                            // only logged and leaves the host row and audit entry already written.
                            PreparedStatement ps = null;
                            try {
                                String descQuery = "update AM_MANAGEDOBJECT set DESCRIPTION='Added via Automatic server discovery' where RESOURCEID=?";
                                ps = AMConnectionPool.getPreparedStatement(descQuery);
                                ps.setLong(1, resourceID);
                                ps.executeUpdate();
                            } catch (Exception e) {
                                AMLog.logDiscoveryInfo("Auto Discovery : Exception occurred while updating description in AM_MANAGEDOBJECT table for ResourceId : "+resourceID);
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (ps != null) {
                                        ps.close();
                                    }
                                } catch (Exception e1) {}
                            }
                        }                            
                    } else {
                        AMLog.logDiscoveryInfo("Auto Discovery : NULL value for addedNode. Server Details : "+adServerProperties);
                    }
                } else {
                    AMLog.logDiscoveryInfo("Auto Discovery : Already "+deviceCount.getTotalDeviceCount()+" devices are added hence getting out of scheduler. Server details : "+adServerProperties);
                }
            } else {
                AMLog.logDiscoveryInfo("Auto Discovery : Server down : "+adServerProperties);
            }
        } catch (Exception e) {
            // Any exception from the ping, discovery or ID lookup ends the thread with only a
            // stack trace; nothing reaches the code that started it.
            e.printStackTrace();
        }
    }
    
    /**
     * Inserts the host details into the AM_HOSTINFO table.
     * @param p
     * @return boolean - always true
     */
    public boolean updateAMHostInfoTable(Properties p) {
        try {
            // id must parse as a long when bound; a non-numeric id throws inside the inner try and
            // is logged with that id.
            String id = p.getProperty("id");
            String mode = p.getProperty("MODE");
            String snmp = p.getProperty("SNMPPORT");
            String snmpUserName = "";
            String snmpContextName = "";
            String snmpSecurityLevel = "";
            String snmpAuthProtocol = "";
            String snmpAuthPassword = "";
            String snmpPrivProtocol = "";
            String snmpPrivPassword = "";
            String snmpcommunity = "";
            String snmpVersion = p.getProperty("SNMPVERSION", "V1V2");
            snmpcommunity = p.getProperty("SNMPCOMMUNITY");

            // The community becomes "public" only when SNMPPORT is absent; if a port is given
            // without SNMPCOMMUNITY, the community stays null when it is encoded.
            if (snmp == null) {
                snmp = "161";
                snmpcommunity = "public";
            }

            // A non-empty privateKey or sshPKAuthChecked replaces whatever community was chosen
            // above with the key-based marker.
            if ((p.getProperty("privateKey") != null && !(p.getProperty("privateKey").equals(""))) || (p.getProperty("sshPKAuthChecked") != null && !(p.getProperty("sshPKAuthChecked").equals("")))) {
                snmpcommunity = "keyBasedAuth";
            }

            String telnet = p.getProperty("TELNETPORT");

            if (telnet == null) {
                telnet = "23";
            }
            // A missing TIMEOUT makes parseInt throw on null, so absent and non-numeric values
            // both end up as -1.
            int timeout = -1;
            try {
                timeout = Integer.parseInt(p.getProperty("TIMEOUT"));
            } catch (Exception ex) {
                timeout = -1;
            }
            // Any value below 120, including -1, is raised to 180; for example 100 becomes 180
            // while 150 is kept.
            if (mode.equalsIgnoreCase("WMI")) {
                //for wmi it has to be greater than 2 mins
                if (timeout < 120) {
                    timeout = 180;
                }
            }
            int kerberosStatus = 0;
            // The community and both v3 passwords are encoded and written into the statement text
            // at columns 5, 11 and 13, while the other twelve values are bound. Placeholder 5
            // therefore fills column 6, and placeholders 11 and 12 fill columns 14 and 15.
            snmpcommunity = DBQueryUtil.encode(snmpcommunity);
            snmpAuthPassword = DBQueryUtil.encodetoBytes(snmpAuthPassword);
            snmpPrivPassword = DBQueryUtil.encodetoBytes(snmpPrivPassword);
            String fetchQuery = "insert into AM_HOSTINFO values(?,?,?,?," + snmpcommunity + ",?,?,?,?,?," + snmpAuthPassword + ",?," + snmpPrivPassword + ",?,?)";
            PreparedStatement ps = null;
            try {
                ps = AMConnectionPool.getPreparedStatement(fetchQuery);
                ps.setLong(1, Long.parseLong(id));
                ps.setString(2, mode);
                ps.setLong(3, Long.parseLong(telnet));
                ps.setLong(4, Long.parseLong(snmp));
                ps.setString(5, snmpVersion);
                //version 3 components  
                ps.setString(6, snmpUserName);
                ps.setString(7, snmpContextName);
                ps.setString(8, snmpSecurityLevel);
                ps.setString(9, snmpAuthProtocol);
                ps.setString(10, snmpPrivProtocol);
                //version 3 components end     
                ps.setInt(11, timeout);
                ps.setInt(12, kerberosStatus);
                ps.executeUpdate();
            } catch (Exception e) {
                AMLog.logDiscoveryInfo("Exception occurred while inserting data into AM_HOSTINFO table for ResourceId : "+id);
                e.printStackTrace();
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception e1) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
