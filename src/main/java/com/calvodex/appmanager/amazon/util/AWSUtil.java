package com.calvodex.appmanager.amazon.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.ListClustersRequest;
import com.calvodex.appmanager.amazon.comm.EKSRequests;

import java.util.Properties;

public class AWSUtil {

	private static final AWSUtil AWS_UTIL = new AWSUtil();

	public static AWSUtil getInstance() {
		return AWS_UTIL;
	}

	/**
	 * Checks the monitor's access key (accessKey) and secret (Password) with a signed EKS call in its
	 * region (REGION): authentication passed, or failed with the error AWS gave.
	 */
	public Properties CheckAuthentication(Properties args) {
		Properties authResult = new Properties();
		AmazonEKS eksClient = null;
		try {
			eksClient = EKSRequests.getEKSServiceClient(new BasicAWSCredentials(args.getProperty("accessKey"), args.getProperty("Password")), args.getProperty("REGION"));
			eksClient.listClusters(new ListClustersRequest().withMaxResults(1));
			authResult.setProperty("authentication", "passed");
		} catch (AmazonServiceException ex) {
			authResult.setProperty("authentication", "failed");
			authResult.setProperty("error", ex.getErrorMessage());
		} catch (Exception ex) {
			AMLog.debug("AWSUtil :: CheckAuthentication() :: Exception while checking the credentials of " + args.getProperty("resourceid") + " :: " + ex.getMessage());
			authResult.setProperty("authentication", "failed");
			authResult.setProperty("error", FormatUtil.getString("am.amazon.authfailed.proxymsg"));
		} finally {
			if (eksClient != null) {
				eksClient.shutdown();
			}
		}
		return authResult;
	}

	/**
	 * The monitor's message line: the error message, or the success text when there is none.
	 */
	public static String getMonitorErrorMessage(int messageType, String errorMessage) {
		return "script_message=" + (errorMessage != null ? errorMessage : FormatUtil.getString("am.amazon.dc.success"));
	}

	/**
	 * The text trimmed, with every run of white space made one space.
	 */
	public static String removeStringSpace(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Whether alerts stop for AWS resources that were deleted (global setting
	 * am.aws.stopalert.deletedresource), so that such a monitor is reported up.
	 */
	public static boolean checkIfAlertStoppedForDeletedResource(Properties args) {
		return DBUtil.getGlobalConfigValueasBoolean("am.aws.stopalert.deletedresource");
	}
}
