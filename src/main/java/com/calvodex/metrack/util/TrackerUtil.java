package com.calvodex.metrack.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMErrorPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * TrackerUtil holds the helpers for the METRACK, ErrorLogDetails and StartupLogDetails tables.
 */
public class TrackerUtil {

	public static ArrayList<String> singleColumnQuery = new ArrayList<>();	// will hold the individual list to fetch the data content from NameValuePairList
	public static ArrayList<String> trackerTableDetails = new ArrayList<>();	// Hold the tables which hold the tracker related details 

	static {
		singleColumnQuery.add("windowstype");
		singleColumnQuery.add("cpucorecount");
		singleColumnQuery.add("AvgMGassociatedCount");
		singleColumnQuery.add("DBINITIALISED");


		// None of the methods in this class read this list.
		trackerTableDetails.add("METRACK");
		trackerTableDetails.add("METRACK_CLOUD");

	}

	/**
	 * Only these keys are overwritten when they already exist in METRACK. Any other key keeps the
	 * first value stored for it, so adding a key here changes it from write-once to refreshed on
	 * every call.
	 */
	private static ArrayList<String> timestampUpdate = new ArrayList<String>();	// Acts as variable, used to decide whether the timestamp entry needs to be updated or created

	static {
		timestampUpdate.add("APMStartedTime");
		timestampUpdate.add("LastLoginAccessed");
		timestampUpdate.add("METrackerStartedTime");
		timestampUpdate.add("TwoFactorAuthentication");
		timestampUpdate.add("APMSuccessfullyStartedTime");
	}
	/**
	 * The below method will insert the tracker started, product installed and JVM started times to the METRACK table
	 */
	public static void insertMETrackerTimeStampDetails(){
		insertTimeforMetrack("METrackerStartedTime");
		insertProductInstalledTime();
		insertAPMStartedTime();
	}
	/**
	 * The method will insert the installed time of the product to the METRACK table, if not already present
	 */
	private static void insertProductInstalledTime(){
		try{
			// InstalledDate is computed and written only once. It is not in timestampUpdate, so
			// later calls could not overwrite it anyway.
			if(!isKeyPresentinMetrack("InstalledDate")){
				String productHome = System.getProperty("webnms.rootdir");
				// If neither file exists, the current time is kept, so the first run's time
				// becomes the installed date.
				long lastModifiledTime = System.currentTimeMillis();
				// The modification time of customerInfo.txt wins; ManagementServer.jar is
				// consulted only when that file is absent.
				File file = new File(productHome+File.separator+"blog"+File.separator+"customerInfo.txt");
				if(file.exists()){
					lastModifiledTime = file.lastModified();
				}else{
					file = new File(productHome+File.separator+"classes"+File.separator+"ManagementServer.jar");
					if(file.exists()){
						lastModifiledTime = file.lastModified();
					}
				}
				String installedDate = convertToMETrackerTimestamp(lastModifiledTime);
				insertOrUpdateDataforMetrack("InstalledDate",installedDate);
			}
		}catch(Exception ex){
			AMLog.logTrackerInfo("TrackerUtil :: insertProductInstalledTime() :: Exception occurred while collecting the Installed Date. Error Message :: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * The method will insert the JVM started time to the METRACK table
	 */
	private static void insertAPMStartedTime(){
		// This is the JVM start in epoch milliseconds. APMStartedTime is in timestampUpdate, so
		// each restart overwrites the stored value.
		long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
		insertOrUpdateDataforMetrack("APMStartedTime",convertToMETrackerTimestamp(jvmStartTime));
	}
	/**
	 * This method will insert the current time for the key from which it is passed.
	 * @param key
	 */
	public static void insertTimeforMetrack(String key){
		try{
			String timestamp =  convertToMETrackerTimestamp(System.currentTimeMillis());
			insertOrUpdateDataforMetrack(key,timestamp);
		}
		catch(Exception ex)
		{
			AMLog.logTrackerInfo("TrackerUtil :: insertTimeforMetrack() :: Exception occured while inserting timestamp for "
					+ key + " key in METRACK table. Error Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * This method will insert the given value for the key from which it is passed.
	 * @param key
	 * @param value
	 */
	public static void insertTimeforMetrack(String key, String value){
		PreparedStatement ps = null;
		try{
			// There is no column list, so this relies on METRACK having exactly two columns in the
			// order name, value. There is no presence check here; insertOrUpdateDataforMetrack
			// adds one.
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO METRACK VALUES (?,?)");
			ps.setString(1, key);
			ps.setString(2, value);
			AMConnectionPool.executeUpdateStmt(ps);
		}
		catch(Exception ex)
		{
			AMLog.logTrackerInfo("TrackerUtil :: insertTimeforMetrack() :: Exception occured while inserting timestamp for "
					+ key + " key in METRACK table. Error Message: " + ex.getMessage());
			ex.printStackTrace();
		}
		finally{
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	/**
	 * The method will check whether the given key is present in METRACK table, if not will insert the key and value else
	 * will update the entry with new value when the key is one of the updatable timestamps
	 * @param key
	 * @param value
	 */
	public static void insertOrUpdateDataforMetrack(String key, String value){
		PreparedStatement ps = null;
		// isKeyPresentinMetrack returns false when its own query fails, so a lookup error sends
		// this method down the insert branch.
		boolean isKeyPresent = isKeyPresentinMetrack(key);
		try{
			if(!isKeyPresent){
				insertTimeforMetrack(key, value);
			}else if(isKeyPresent && timestampUpdate.contains(key)){
				ps = AMConnectionPool.getPreparedStatement("UPDATE METRACK SET VALUE=? WHERE NAME=?");
				ps.setString(1, value);
				ps.setString(2, key);
				AMConnectionPool.executeUpdateStmt(ps);
			}
		}catch(Exception ex){
			AMLog.logTrackerInfo("TrackerUtil :: insertOrUpdateDataforMetrack() :: Exception occured while insert or update value for "
					+ key + "  key in METRACK table. Error Message: " + ex.getMessage());
			ex.printStackTrace();
		}finally{
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	/**
	 * This will check whether the given key is present in the METRACK table.
	 * @param key
	 * @return
	 */  
	public static boolean isKeyPresentinMetrack(String key) {
		boolean retVal = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("select VALUE from METRACK where NAME=?");
			ps.setString(1, key);
			rs = AMConnectionPool.executeQuery(ps);
			// Only the existence of a row matters here; VALUE is not read.
			if (rs.next()) {
				retVal = true;
			}
		} catch (Exception e) {
			AMLog.logTrackerInfo("TrackerUtil :: isKeyPresentinMetrack() :: Exception occured while checking whether "
					+ key + " key is present in METRACK table. Error Message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return retVal;
	}
	/**
	 * One shared instance is used by every call, one call at a time. No Locale is given, so the
	 * month abbreviation follows the JVM default locale.
	 */
	private static final SimpleDateFormat TRACKER_TIME_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Will convert the given long value into ME Tracker Expected Timestamp format.
	 * @param timeInMilliSec
	 * @return
	 */
	public static String convertToMETrackerTimestamp(long timeInMilliSec){
		// This is preset to the raw millisecond string so a formatting failure still returns a
		// value, for example "86400000".
		String toReturn =  String.valueOf(timeInMilliSec);
		try{
			Date date = new Date(timeInMilliSec);
			// The zone is reset on every call, so output is always GMT whatever the server zone
			// is. For example, 86400000 gives "02-Jan-1970 00:00:00".
			synchronized (TRACKER_TIME_FORMAT) {
				TRACKER_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
				toReturn = TRACKER_TIME_FORMAT.format(date);
			}
		}catch(Exception ex){
			AMLog.logTrackerInfo("TrackerUtil :: convertToMETrackerTimestamp() :: Exception occurred while converting to the ME Tracker Timestamp. Error Message :: "+ex.getMessage());
			ex.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * This Will insert the passed Error Message to the DB Table
	 * @param errorMessage
	 * @param moduleName
	 */
	public static void insertErrorLogDetails(String errorMessage,String moduleName){
		PreparedStatement ps = null;
		try{
			if(errorMessage != null && moduleName != null){
				ps = AMConnectionPool.getPreparedStatement("INSERT INTO ErrorLogDetails (MESSAGE,MODULE,LASTUPDATEDTIME) VALUES(?,?,?)");
				// Messages longer than 2000 characters keep only their first 2000. A null message
				// or module skips the insert without logging.
				if(errorMessage.length() > 2000){
					errorMessage = errorMessage.substring(0,2000);
				}
				ps.setString(1, errorMessage);
				ps.setString(2, moduleName);
				ps.setLong(3, System.currentTimeMillis());
				AMConnectionPool.executeUpdateStmt(ps);
			}
		}catch(Exception ex){
			AMLog.logTrackerInfo("TrackerUtil :: insertErrorLogDetails() :: An exception occurred while inserting the message: "+errorMessage+" :: in the ErrorLogDetails table. Error Message: "+ex.getMessage());
			ex.printStackTrace();
		}finally{
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	/**
	 * This will update the time of an existing error message, or insert it when not present
	 * @param errorMessage
	 * @param moduleName
	 */
	public static void insertorUpdateErrorLogDetails(String errorMessage,String moduleName){
		PreparedStatement ps = null;
		try{
			if(errorMessage != null && moduleName != null){
				// Truncation has to happen before the lookup so the WHERE compares the same
				// 2000-character text that insertErrorLogDetails stores. Without it, a longer
				// message would never match and would be inserted again each time.
				if(errorMessage.length() > 2000){
					errorMessage = errorMessage.substring(0,2000);
				}
				// A match needs the exact same message text and module; the selected ID is only
				// used to test that a row exists.
				if(isErrorLogPresentinDB(errorMessage, moduleName)){
					ps = AMConnectionPool.getPreparedStatement("UPDATE ErrorLogDetails SET LASTUPDATEDTIME=? WHERE MESSAGE=? AND MODULE=?");
					ps.setLong(1, System.currentTimeMillis());
					ps.setString(2, errorMessage);
					ps.setString(3, moduleName);
					AMConnectionPool.executeUpdateStmt(ps);
				}else{
					insertErrorLogDetails(errorMessage, moduleName);
				}
			}
		}catch(Exception ex){
			AMLog.logTrackerInfo("TrackerUtil :: insertErrorLogDetails() :: An exception occurred while inser or update the message: "+errorMessage+" :: in the ErrorLogDetails table. Error Message: "+ex.getMessage());
			ex.printStackTrace();
		}finally{
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	/**
	 * Checks whether the error logs are present in the ErrorLogDetails table
	 * @param errorMessage
	 * @param moduleName
	 * @return
	 */
	public static boolean isErrorLogPresentinDB(String errorMessage,String moduleName) {
		boolean toReturn = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT ID from ErrorLogDetails where MESSAGE=? AND MODULE=?");
			ps.setString(1, errorMessage);
			ps.setString(2, moduleName);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				toReturn = true;
			}
		} catch (Exception e) {
			AMLog.logTrackerInfo("TrackerUtil :: isErrorLogPresentinDB() :: Exception occured while checking whether error message is present in ErrorLogDetails"
					+ " table. Error Message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return toReturn;
	}
	
	/**
	 * Moves the lines of the startup log file to the StartupLogDetails table and deletes the file
	 */
	public static void saveStartupLogsinDB(){
		BufferedReader br = null;
		PreparedStatement ps = null;
		try{
			File startupLogFile = new File(AMErrorPage.STARTUP_LOGACTION_FILE);
			if(startupLogFile.exists()){
				br = new BufferedReader(new FileReader(startupLogFile));
				String line = null;
				// One statement is reused for every line and sent as a single batch after the
				// whole file is read. An empty file adds no rows to the batch.
				ps = AMConnectionPool.getPreparedStatement("INSERT INTO StartupLogDetails(MESSAGE,LASTUPDATEDTIME) VALUES(?,?)");	
				while ((line = br.readLine()) != null)  {
					// Each line is cut to its first 500 characters.
					if(line.length()>500){
						line = line.substring(0,500);
					}
					ps.setString(1, line);
					// Each row gets the time its line was read, so rows from one file can carry
					// different times.
					ps.setLong(2, System.currentTimeMillis());
					ps.addBatch();
				}
				AMConnectionPool.executeBatch(ps);
			}
		}catch(Exception ex){
			AMLog.debug("AppManagerUtil :: saveStartupLogsinDB() :: An exception occurred while moving the StartupLogs.txt "
					+ "Logs prints to StartupLogDetails table. Error Message: "+ex.getMessage());
			ex.printStackTrace();
		}finally{
			try {
				if(br != null){
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			AMConnectionPool.closePreparedStatement(ps);
			// This runs in finally, so the file is deleted whether or not the batch insert
			// succeeded, and lines from a failed run are not retried on a later call.
			deleteStartupLogActionFile();
		}
	}

	/**
	 * This will delete the file which holds the current startup details of the APM
	 */

	private static void deleteStartupLogActionFile(){
		try{
			File startupLogFile = new File(AMErrorPage.STARTUP_LOGACTION_FILE);
			if(startupLogFile.exists()){
				startupLogFile.delete();
				AMLog.debug("AppManagerUtil :: deleteStartupLogActionFile() :: Delete Startup related Logs");
			}
		}catch(Exception ex){
			AMLog.debug("AppManagerUtil :: deleteStartupLogActionFile() :: An exception occurred while deleting the StartupLogs.txt "
					+ "Logs. Error Message: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
}
