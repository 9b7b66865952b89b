/*
 * Schedules periodic usage-statistics uploads through the METrack library and stops them on
 * shutdown. callMain checks the local host name and the edition, then starts a TrackerStarter
 * thread that sets up two timers: a one-off run after one minute, and a repeating run that starts
 * after thirty minutes and repeats every seven days, or every day for user type "T". Each run
 * rechecks the "usagestatistics" global setting and, when it is on, calls dataUpload. dataUpload
 * starts a METrack thread, waits two minutes, then pushes user details, usage properties gathered
 * from database queries, and add-on licence status. The timer fields are shared between the
 * starter thread and shutDown, which cancels whichever timers exist and signals METrack to shut
 * down.
 */
package com.calvodex.metrack.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.ExtProdUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.adventnet.appmanager.util.SWMgmtUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.LoadQuery;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Implements RunProcessInterface; besides the constructor, its public members are callMain to
 * start tracking, isInitialized to report that callMain ran, and shutDown to stop it.
 */
public class APMTracker implements RunProcessInterface {

    /**
     * Set to true at the end of callMain whether the tracker started, was skipped or hit an
     * exception, so it does not mean any upload happened.
     */
    private boolean isInitialized = false;

    /**
     * Timer for the single upload one minute after start; its own task cancels it after running,
     * and shutDown cancels it again if it is set.
     */
    private Timer immediateTimer = null;

    /**
     * Repeating upload timer created by TrackerStarter; it stays null when callMain did not start
     * the tracker or the starter thread has not run yet, hence the null check in shutDown.
     */
    private Timer trackerTimer = null;

    public APMTracker() {

    }

    public void callMain(String[] strings) {
        try {
            // If the local host name cannot be resolved, the exception skips both the timestamp
            // insert and the tracker start and goes to the catch below.
            String domainName = InetAddress.getLocalHost().getCanonicalHostName();
            // Runs before the domain and edition checks, so the timestamp is recorded even on
            // hosts where the tracker is not started.
            TrackerUtil.insertMETrackerTimeStampDetails();
            // Case-insensitive substring match: any canonical host name containing the fixed
            // internal domain text blocks the tracker.
            boolean isValidDomain = (domainName != null && !domainName.toLowerCase().contains("corp-internal.example"));
            Boolean isValidBuildType = EnterpriseUtil.isAdminServer() || EnterpriseUtil.isProfEdition();
            // The tracker runs only outside the internal domain and on an admin server or professional edition
            if(isValidDomain && isValidBuildType) {
                // Timer setup runs on its own thread, so callMain returns without waiting for it.
                TrackerStarter trackerRunnable = new TrackerStarter();
                Thread t = new Thread(trackerRunnable, "APMTrackerStarter");
                t.start();
                AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is Initialized");
            } else {
                if(!isValidDomain) {
                    AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is not Initialized. Reason: Build installed in our internal domain.");
                } else {
                    AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is not Initialized. Reason: Build type is different.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Outside the try, so it is reached even after an exception above.
        isInitialized = true;
    }

    /**
     * Inner, non-static class so its timer tasks can assign the outer immediateTimer and
     * trackerTimer fields and call dataUpload.
     */
    class TrackerStarter implements Runnable {
         public void run() {
             try {
                 // Each java.util.Timer owns one background thread and runs its tasks one after
                 // another on it, so a long dataUpload delays that timer's later runs.
                 immediateTimer = new Timer();
                 immediateTimer.schedule(new TimerTask() {
                     public void run() {
                         try {
                             // The setting is read on every run, so switching usage statistics on
                             // or off takes effect at the next run without rescheduling.
                             boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
                             if (isUpload) {
                                 dataUpload();
                                 AMLog.logTrackerInfo("APMTracker :: Immediate scheduler is initialized at: " + System.currentTimeMillis());
                             } else if (!isUpload) {
                                 AMLog.logTrackerInfo("APMTracker :: Data was not updated to the ME Tracker Application. Reason: User disabled the data push.");
                             }
                         } catch (Exception ex) {
                             AMLog.logTrackerInfo("APMTracker ::  Exception occurred while scheduling the immediate tracker with one min delay at: " + System.currentTimeMillis() + " :: Error: " + ex.getMessage());
                             ex.printStackTrace();
                         }
                         // Reached after success and after a caught exception alike, so the
                         // one-off timer and its thread end after this single run.
                         immediateTimer.cancel();
                     }
                 }, (1 * 60 * 1000));
                 // First repeating run after 30 × 60000 = 1,800,000 ms, that is 30 minutes.
                 long delay = 30 * 60000L;
                 // Default period of 7 × 24 × 60 × 60000 = 604,800,000 ms, that is one week.
                 long timeperiod = 7 * 24 * 60 * 60000L;
                 // For user type "T" the period drops to 1440 × 60000 = 86,400,000 ms, that is one
                 // day.
                 if ("T".equals(FreeEditionDetails.getFreeEditionDetails().getUserType())) {
                     timeperiod = 1440 * 60000L;
                 }
                 trackerTimer = new Timer();
                 // Fixed-rate scheduling times each run from the first start, not from the end of
                 // the previous run, so runs delayed past their slot are followed by catch-up runs
                 // in quick succession.
                 trackerTimer.scheduleAtFixedRate(new TimerTask() {
                     public void run() {
                         try {
                             boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
                             if (isUpload) {
                                 dataUpload();
                                 AMLog.logTrackerInfo("APMTracker :: Tracker scheduler is initialized at: " + System.currentTimeMillis());
                             } else if (!isUpload) {
                                 AMLog.logTrackerInfo("APMTracker :: Data was not updated to the ME Tracker Application. Reason: User disabled the data push.");
                             }
                         } catch (Exception ex) {
                             AMLog.logTrackerInfo("APMTracker :: Exception occurred while scheduling the tracker with 30 mins delay at: " + System.currentTimeMillis() + " ::  Error: " + ex.getMessage());
                             ex.printStackTrace();
                         }
                     }
                 }, delay, timeperiod);
             }catch (Exception ex) {
                 ex.printStackTrace();
             }
         }
    }

    /**
     * Exceptions thrown here propagate to the calling timer task, which logs them; in that case
     * the three send steps below do not run.
     */
    private void dataUpload() throws  Exception {

        boolean isProxyConnection = ExtProdUtil.isProxyConfigured();
        String productHome = System.getProperty("webnms.rootdir");
        String confdir = productHome + File.separator+ "conf";

        Properties proxyProp = null;
        // Proxy properties are loaded only when a proxy is configured; otherwise proxyProp stays
        // null and is passed as null to every METrack call below.
        if(isProxyConnection) {
            proxyProp = ProxyUtil.getProxyProps();
        }

        // Only the last constructor argument differs, chosen by database type: PostgreSQL first,
        // then SQL Server, then any other database.
        METrack me = null;
        if(DBQueryUtil.isPgsql()) {
            me = new METrack(confdir, productHome, null, null, null, false, proxyProp, null, 3);
        }
        else if(DBQueryUtil.isMssql()) {
            me = new METrack(confdir, productHome, null, null, null, false, proxyProp, null, 2);
        }
        else {
            me = new METrack(confdir, productHome, null, null, null, false, proxyProp, null, 1);
        }

        // The METrack instance runs as a Runnable on its own thread; this method never joins it.
        Thread metrack = new Thread(me);
        metrack.start();
        // Blocks the timer thread for 120,000 ms (two minutes); nothing here checks whether the
        // METrack thread has finished before the updates below.
        Thread.sleep(120000);
        // The pushes run in this order: user details, then usage properties, then licence add-on
        // status.
        updateDetails(proxyProp);
        sendUsageDetails(proxyProp);
        sendLicenceDetails(proxyProp);

        AMLog.logTrackerInfo("APMTracker :: dataUpload :: Data has updated to the ME Tracker Application");
    }

    private void updateDetails(Properties proxyprop) {
        METrack.updateUserDetails(proxyprop);
    }

    /**
     * Builds five property sets, each starting with the build number, fills them from query groups
     * defined by a remote query view, and sends them together in one multi-form update. Each query
     * runs in its own try block, so a failing query is logged and skipped while the rest still
     * run; only a failure outside them, such as fetching the query view, drops the whole push.
     */
    private void sendUsageDetails(Properties proxyProps) {
        Properties inputload = new Properties();
        Properties inputfault = new Properties();
        Properties inputintegration = new Properties();
        Properties inputWebApps = new Properties();
        Properties inputErrorLogs = new Properties();
        try {
            ResultSet rs = null;
            String queryName = null;
            String keyName = null;
            String BuildNumber = AppManagerUtil.getString("product.build.number");
            // Fetches the query definitions through METrack using the queryview name from its
            // configuration; LoadQuery returns each named group as properties whose key is also
            // the result column read back from that query's SQL.
            Element selectQueryEle = METrack.getZCUtil().viewRecord(METrack.getZCUtil().getConfValue().getProperty("queryview"), null, proxyProps).getDocumentElement();
            LoadQuery lq = new LoadQuery(selectQueryEle);
            Properties faultQueries = lq.getLoadQuery("fault");
            inputfault.setProperty("BuildNumber", BuildNumber);
            // The fault, integration and web-app groups go through loadValuesInProperties, which
            // reads a "value" column, unlike the main group below, which reads "count".
            loadValuesInProperties(faultQueries, inputfault);
            Properties integrationQueries = lq.getLoadQuery("integration");
            inputintegration.setProperty("BuildNumber", BuildNumber);
            loadValuesInProperties(integrationQueries, inputintegration);
            Properties WebAppsQueries = lq.getLoadQuery("webapps");
            inputWebApps.setProperty("BuildNumber", BuildNumber);
            loadValuesInProperties(WebAppsQueries, inputWebApps);

            inputErrorLogs.setProperty("BuildNumber", BuildNumber);
            // Startup and Security error-log summaries share inputErrorLogs under separate keys;
            // 50 is passed to the error-log query as the message count.
            loadStartupLogDetails(inputErrorLogs);
            loadErrorLogDetails(inputErrorLogs, "Security", 50, "SecurityLogDetails", "SecurityLogLastUpdatedTime");

            Properties mainQueries = lq.getLoadQuery("All");
            Enumeration primaryValues = mainQueries.propertyNames();
            inputload.setProperty("BuildNumber", BuildNumber);
            while(primaryValues.hasMoreElements()) {
                keyName = (String) primaryValues.nextElement();
                // The monitortype keys are cleaned of whitespace, hyphens, slashes and dots only
                // on non-PostgreSQL databases; on PostgreSQL this key falls through to the
                // branches below without cleaning, and the POSTGRESQL group afterwards applies the
                // cleaning.
                if ("monitortype".equals(keyName) && !DBQueryUtil.isPgsql()) {
                    try {
                        queryName = keyName;
                        String query = mainQueries.getProperty(keyName);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        // Example: a row "File-Directory Monitor" with count 4 becomes the
                        // property FileDirectoryMonitor=4.
                        Pattern pattern = Pattern.compile("[\\s\\-\\/\\.]");
                        while(rs.next()) {
                            String key = rs.getString(keyName);
                            Matcher mat = pattern.matcher(key);
                            inputload.setProperty(mat.replaceAll(""), rs.getString("count"));
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: " + queryName + " :: Error Message :: " + ex.getMessage());
                        ex.printStackTrace();
                    }finally{
                        AMConnectionPool.closeResultSet(rs);
                    }
                } else {
                    // Queries listed in TrackerUtil.singleColumnQuery yield one value: only the
                    // first row is read, and the query's key name is the property name.
                    if (TrackerUtil.singleColumnQuery.contains(keyName)) {
                        try{
                            queryName = keyName;
                            String query = mainQueries.getProperty(keyName);
                            rs = AMConnectionPool.executeQueryStmt(query);
                            if(rs.next()) {
                                inputload.setProperty(keyName, rs.getString(keyName));
                            }
                        } catch (Exception ex) {
                            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: " + queryName + " :: Error Message :: " + ex.getMessage());
                            ex.printStackTrace();
                        } finally {
                            AMConnectionPool.closeResultSet(rs);
                        }
                    } else {
                        // Multi-row queries: each row adds a property named by its keyName column
                        // with its count column as value. Properties rejects null keys and values,
                        // so a null in either throws, the catch logs it and the remaining rows of
                        // that query are lost.
                        try {
                            queryName = keyName;
                            String query = mainQueries.getProperty(keyName);
                            rs = AMConnectionPool.executeQueryStmt(query);
                            while(rs.next()) {
                                String key = rs.getString(keyName);
                                String value = rs.getString("count");
                                inputload.setProperty(key, value);
                            }
                        } catch(Exception ex) {
                            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: " + queryName + " :: Error Message :: " + ex.getMessage());
                            ex.printStackTrace();
                        }finally{
                            AMConnectionPool.closeResultSet(rs);
                        }
                    }
                }
            }
            if(DBQueryUtil.isPgsql()) {
                Properties pgsqlQueries = lq.getLoadQuery("POSTGRESQL");
                Enumeration pgsqlValues = pgsqlQueries.propertyNames();
                while (pgsqlValues.hasMoreElements()){
                    keyName = (String) pgsqlValues.nextElement();
                    try {
                        queryName = keyName;
                        String query = pgsqlQueries.getProperty(keyName);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        Pattern pattern = Pattern.compile("[\\s\\-\\/\\.]");
                        while(rs.next()) {
                            String key = rs.getString(keyName);
                            Matcher mat = pattern.matcher(key);
                            inputload.setProperty(mat.replaceAll(""), rs.getString("count"));
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: "+queryName+" :: Error Message :: "+ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        AMConnectionPool.closeResultSet(rs);
                    }
                }
            }

            // The did value is added only when that global setting exists.
            if(DBUtil.hasGlobalConfigValue("did")){
                inputload.setProperty("did", DBUtil.getGlobalConfigValue("did"));
            }

            //For Plugin
            String isOPMPlus = PluginUtil.isOPMPlus() ? "true" : "false";
            String isOPMPlusElBasedLic = PluginUtil.isOPMPlusElBasedLic() ? "true" : "false";
            String isPlugin = PluginUtil.isPlugin() ? "true" : "false";
            // Later setProperty calls replace earlier ones with the same name, so rows from the
            // tracker tables below can overwrite these flags or any query result above.
            inputload.setProperty("IsOPMPlus",isOPMPlus);
            inputload.setProperty("IsOPMPlusElementBasedLicense",isOPMPlusElBasedLic);
            inputload.setProperty("IsPlugin",isPlugin);

            String tableName = null;
            // Each table in TrackerUtil.trackerTableDetails is read as NAME/VALUE pairs straight
            // into inputload, with the table name concatenated into the SQL text.
            Iterator<String> tablesList = TrackerUtil.trackerTableDetails.iterator();
            while (tablesList.hasNext()) {
                tableName = tablesList.next();
                try{
                String query = "select NAME,VALUE from "+tableName;
                rs = AMConnectionPool.executeQueryStmt(query);
                while (rs.next()) {
                    String name = rs.getString("NAME");
                    String value = rs.getString("VALUE");
                    inputload.setProperty(name, value);
                }
                } catch(Exception ex) {
                    AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Table Name : "+ tableName + " :: Exception occurred while executing the default query of METRACK table. Error Message :: "+ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    AMConnectionPool.closeResultSet(rs);
                }
            }

            try {
                StringBuffer query = new StringBuffer();
                String typeId = Constants.getTypeId("RBM");
                // Counts non-parent monitors per browserType in the AM_ARGS table of the RBM type
                // id, with column names escaped for the current database.
                query.append("SELECT ").append(DBQueryUtil.escapeDBColumn("browserType")).append(" AS EUMType, Count(*) AS value FROM AM_ARGS_").append(typeId).append(" WHERE ").append(DBQueryUtil.escapeDBColumn("isParent")).append("='false' GROUP BY ").append(DBQueryUtil.escapeDBColumn("browserType"));
                AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: EUM Args Query :: "+query.toString());
                rs = AMConnectionPool.executeQueryStmt(query.toString());
                while (rs.next()){
                    String type = rs.getString("EUMType");
                    // Browser type "1" maps to the Firefox key and "2" to the Chrome key; any
                    // other value, including null, goes under the Edge key, where a later row
                    // replaces an earlier one.
                    type = "1".equals(type) ? "TotalFirefoxMonitors" : "2".equals(type) ? "TotalChromeMonitors" : "TotalEdgeMonitors";
                    String value = rs.getString("value");
                    // Written after the webapps query group ran, so these counts replace any
                    // same-named key from it.
                    inputWebApps.setProperty(type, value);
                }
            } catch(Exception ex) {
                AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while collecting EUM Monitor count for each browser type from args table. Error Message :: "+ex.getMessage());
                ex.printStackTrace();
            } finally {
                AMConnectionPool.closeResultSet(rs);
            }


            // These record names are what METrack receives; the web-app set is sent under the name
            // inputWebTeam.
            ApplicationData appData = new ApplicationData();
            appData.addRecord("inputload", inputload);
            appData.addRecord("inputfault", inputfault);
            appData.addRecord("inputintegration", inputintegration);
            appData.addRecord("inputWebTeam", inputWebApps);
            appData.addRecord("inputErrorLogs", inputErrorLogs);
            // All five sets go out in a single call, only after every query above has run.
            METrack.updateMultiFormdData(appData, proxyProps);

            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Usage Data has updated in ME Tracker.");
        } catch(Exception e) {
            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while sending data. Error Message :: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs every query in queryProps and stores each row as a property named by the row's keyName
     * column with its "value" column as the value. A failing query, or a null key or value in a
     * row, is logged and the loop moves to the next query; rows already stored stay.
     */
    private void loadValuesInProperties(Properties queryProps, Properties resultProps){
        ResultSet rs = null;
        String keyName = null;
        String queryName = null;
        try {
            Enumeration queryValues = queryProps.propertyNames();
            while(queryValues.hasMoreElements()) {
                keyName = (String) queryValues.nextElement();
                try {
                    queryName = keyName;
                    String query = queryProps.getProperty(keyName);
                    rs = AMConnectionPool.executeQueryStmt(query);
                    while (rs.next()) {
                        String key = rs.getString(keyName);
                        String value = rs.getString("value");
                        resultProps.setProperty(key, value);
                    }
                } catch(Exception ex) {
                    AMLog.logTrackerInfo("APMTracker :: loadValuesInProperties :: Exception occurred while executing the Query. Query Name :: "+queryName+" :: Error Message :: "+ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    AMConnectionPool.closeResultSet(rs);
                }
            }
        } catch (Exception e) {
            AMLog.logTrackerInfo("APMTracker :: loadValuesInProperties :: Exception occurred while loading the Query output. Error Message :: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * To get startup log details from table and prepare string with last updated time
     * @param resultProps
     */
    private void loadStartupLogDetails(Properties resultProps){
        // lastUpdatedTime doubles as a first-row flag: the first row's LASTUPDATEDTIME becomes the
        // reported time, and each later row adds ", " before its message. Example: rows (1000,
        // "A") then (900, "B") give StartupLogDetails "A, B" with the time 1000, so the query's
        // row order decides which time is reported.
        ResultSet rs = null;
        long lastUpdatedTime = 0L;
        StringBuffer str = new StringBuffer();
        try {
            String query = DBQueryUtil.getDBQuery("am.metracker.startuplog.details");
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                if(lastUpdatedTime == 0L){
                    lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                }else {
                    str.append(", ");
                }
                str.append(rs.getString("MESSAGE"));
            }
            // With no rows neither key is set, so the pushed data then carries no startup log
            // entry.
            if(lastUpdatedTime > 0L) {
                resultProps.setProperty("StartupLogDetails", str.toString());
                resultProps.setProperty("StartupLogLastUpdatedTime", TrackerUtil.convertToMETrackerTimestamp(lastUpdatedTime));
            }
        } catch (Exception ex){
            AMLog.logTrackerInfo("APMTracker :: loadStartupLogDetails() :: Exception occurred while fetching the startup log details for tracker push. :: Error Message :: "+ ex.getMessage());
            ex.printStackTrace();
        } finally{
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * To get error log details like security module details from table and prepare string with last updated time
     * @param resultProps
     * @param moduleName
     * @param errorMessageCount
     * @param moduleKeyName
     * @param timestampKeyName
     */
    private void loadErrorLogDetails(Properties resultProps, String moduleName, int errorMessageCount, String moduleKeyName, String timestampKeyName){
        // Same first-row rule as loadStartupLogDetails, but each message is prefixed with its own
        // converted time, giving "[t1] : msg1, [t2] : msg2", and the summary time is the first
        // row's.
        ResultSet rs = null;
        long lastUpdatedTime = 0L;
        StringBuffer str = new StringBuffer();
        try {
            // The module name and the message count fill the two parameters of the named query.
            String query = DBQueryUtil.getDBQuery("am.metracker.error.log.details", new String[]{moduleName, String.valueOf(errorMessageCount)});
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                if(lastUpdatedTime == 0L){
                    lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                }else {
                    str.append(", ");
                }
                String errorTimeStamp = TrackerUtil.convertToMETrackerTimestamp(rs.getLong("LASTUPDATEDTIME"));
                str.append("[").append(errorTimeStamp).append("] : ").append(rs.getString("MESSAGE"));
            }
            if(lastUpdatedTime > 0L) {
                resultProps.setProperty(moduleKeyName, str.toString());
                resultProps.setProperty(timestampKeyName, TrackerUtil.convertToMETrackerTimestamp(lastUpdatedTime));
            }
        } catch (Exception ex){
            AMLog.logTrackerInfo("APMTracker :: loadErrorLogDetails() :: Exception occurred while fetching the "+moduleName+" security module error log details for tracker push. :: Error Message :: "+ ex.getMessage());
            ex.printStackTrace();
        } finally{
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * Sends the add-on status properties from the free edition details as the inputlicense record.
     */
    private void sendLicenceDetails(Properties proxyProp) {
        Properties addontypes = FreeEditionDetails.getFreeEditionDetails().getAddonStatus();
        METrack.updateRecord(addontypes, "inputlicense",  proxyProp);
    }

    /**
     * True once callMain has run to its end, whatever it decided about starting the tracker.
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Cancels both timers first so no new upload starts; Timer.cancel does not interrupt an upload
     * already running on a timer thread.
     */
    public void shutDown() {
        try {
            if(immediateTimer != null) {
                immediateTimer.cancel();
            }
            if(trackerTimer != null) {
                trackerTimer.cancel();
            }
            // Writes the software info on admin servers regardless of the usage statistics
            // setting.
            if(EnterpriseUtil.isAdminServer()) {
                SWMgmtUtil.writeDownMASSWInfo();
            }
            boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
            // Unlike callMain, this check also accepts the cloud edition and compares the server
            // type constant; it depends on the current usagestatistics setting, so
            // METrack.shutdown is skipped while uploads are off.
            if(isUpload && (EnterpriseUtil.getServerType().equals(EnterpriseUtil.ADMIN_SERVER) || EnterpriseUtil.isProfEdition() || EnterpriseUtil.isCloudEdition())) {
                boolean isProxyConnection = ExtProdUtil.isProxyConfigured();
                // Proxy properties are passed to METrack.shutdown only when a proxy is configured.
                if(isProxyConnection) {
                    Properties proxyProp = ProxyUtil.getProxyProps();
                    METrack.shutdown(proxyProp);
                } else {
                    METrack.shutdown();
                }
            }
        } catch (Exception ex) {
            AMLog.logTrackerInfo("APMTracker :: shutDown :: Exception occurred while shutdown ME Tracker. Error Message :: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
