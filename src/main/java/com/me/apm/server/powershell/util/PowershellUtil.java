/*
 * Runs PowerShell scripts from the conf/application/scripts/powershell folder against a remote
 * host and turns their CSV-style output into one string for the caller. Two entry points build the
 * same PowerShell command line: getPSOutputWithPb hands it to ProcessBuilderUtil, and getPSOutput
 * starts the process itself and polls a RuntimeProcessStreamReader until it finishes or times out.
 * Both read HostName, UserName and Password from the given Properties, then shape the output by
 * mode: scalar, tabular or raw lines. Any error text is gathered and appended once at the end
 * between <--ErrorStarts--> and <--ErrorEnds-->. checkAuthenticationPowershell uses getPSOutput
 * with TestConnectivity.ps1 to decide whether the credentials pass.
 */
package com.me.apm.server.powershell.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProcessBuilderUtil;
import com.adventnet.appmanager.util.RuntimeProcessStreamReader;
import com.adventnet.appmanager.util.WMIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PowershellUtil{
	/**
	 * Absolute path under the SystemRoot environment variable, read once when the class loads;
	 * getPSOutputWithPb launches this executable, while getPSOutput runs plain powershell.exe.
	 */
	public static String powershellPath = System.getenv("SystemRoot") + File.separator + "System32" + File.separator + "WindowsPowerShell" + File.separator + "v1.0"+ File.separator
			+ "powershell.exe";
	
	/**
	 * Returns Properties with "authentication" set to the localized passed or failed text and
	 * "error" set to the message to show. The result stays "passed" unless the script reports a
	 * connection failure, returns code 0, 1 or 5, or returns output that cannot be parsed.
	 */
	public Properties checkAuthenticationPowershell(Properties props) {
		String resId = props.getProperty("resourceid");
		Properties authresult = new Properties();
		String availmess = FormatUtil.getString("Authentication Passed");
		String authentication = FormatUtil.getString("passed");
		String fileName = "TestConnectivity.ps1";
		
		// Connectivity mode joins the first column of every non-empty record with no separator, so
		// the script is expected to print a single "code version" line, for example "2 5.1".
		String credtest = getPSOutput(props, fileName, true, null, null, 300);
		if (credtest.indexOf("Error: Test connection with remote server failed.") != -1) {
			String errorMsg = "Error: Test connection with remote server failed.";
			// Keeps only the text before the first "(", so "Error: Test connection with remote
			// server failed. (details)" is cut to its leading sentence plus the trailing space.
			if (credtest.indexOf("(") != -1) {
				errorMsg = credtest.substring(0, credtest.indexOf("("));
				
			}
			AMLog.debug("PowershellUtil :: checkAuthenticationPowershell Failed for Hostname :: "
					+ props.getProperty("HostName") + " ResourceID :: " + resId + " :: Exception ::" + credtest);
			
			authentication = FormatUtil.getString("failed");
			availmess = FormatUtil.getString(errorMsg);
		} else {
			int errcode;
			String version = null;
			try {
				// For "2 5.1" this gives code 2 and version "5.1", which passes because only 0, 1
				// and 5 are mapped to failures. Output without a space makes index 1 throw, and a
				// non-numeric first word makes parseInt throw; both land in the catch below.
				errcode = Integer.parseInt(credtest.split(" ")[0]);
				version = credtest.split(" ")[1];
				if(errcode == 0){
						authentication = FormatUtil.getString("failed");
						availmess = FormatUtil.getString("am.powershell.pserrormsg");
				}else if(errcode == 1){
						authentication = FormatUtil.getString("failed");
						availmess = FormatUtil.getString("am.powershell.psErrorOne");
				}else if(errcode == 5){
					authentication = FormatUtil.getString("failed");
					availmess = FormatUtil.getString("am.powershell.psErrorFive");
				}
				AMLog.debug("PowershellUtil :: Hostname :: " + props.getProperty("HostName") + " ResourceId :: "+resId + " :: PowerShell Version Installed on server :: " + version);
			} catch (Exception e) {
				authentication = FormatUtil.getString("failed");
				availmess = FormatUtil.getString("am.powershell.pserrormsg");
				e.printStackTrace();
			}
		}
		authresult.setProperty("authentication", authentication);
		authresult.setProperty("error", availmess);
		AMLog.debug("PowershellUtil :: ResourceId :: "+ resId + " :: checkAuthenticationPowershell :: "+ authresult);
		return authresult;
	}
	
	/**
	 * Convenience overload that always uses CSV parsing (getDirectOutput false).
	 */
	public static String getPSOutputWithPb(Properties props, String filename, Boolean isConnectivityTest,ArrayList<String> psArgs, String scalarOrTabular, int timeout){
		return getPSOutputWithPb(props, filename, isConnectivityTest, psArgs, scalarOrTabular, timeout, false);
	}
	
	/**
	 * Returns the shaped script output, with any errors appended inside
	 * <--ErrorStarts-->/<--ErrorEnds-->, or "" if an exception escapes. isConnectivityTest and
	 * "scalar" keep first columns only, "tabular" keeps marker and pipe lines only, and any other
	 * value, including null, keeps every line. getDirectOutput returns the raw output buffer
	 * instead of parsed records.
	 */
	public static String getPSOutputWithPb(Properties props, String filename, Boolean isConnectivityTest,ArrayList<String> psArgs, String scalarOrTabular, int timeout, boolean getDirectOutput) {
		String output = null;
		String host = props.getProperty("HostName");
		String username = props.getProperty("UserName");
		String password = props.getProperty("Password");
		try {
			StringBuilder toreturn = new StringBuilder();
			String scriptExecute = "";
			String psFilePath = "conf" + File.separator +"application" + File.separator + "scripts" + File.separator
					+ "powershell" + File.separator + filename;
			File psFile = new File(psFilePath);
			// Absolute path of the script file, resolved against the process working directory.
			String scriptDir = psFile.getAbsolutePath();
			List<String> scriptArgs = new ArrayList<String>();
			scriptArgs.add("-ExecutionPolicy");
			scriptArgs.add("Bypass");
			scriptArgs.add("-NoLogo");
			scriptArgs.add("-NonInteractive");
			scriptArgs.add("-NoProfile");
			scriptArgs.add("-WindowStyle");
			scriptArgs.add("Hidden");
			// The opening "&{&" and the closing "}" pass the script path and its arguments to
			// PowerShell as one call inside a script block.
			scriptArgs.add("\"&{&");
			scriptArgs.add(WMIUtil.escapePSArgs(scriptDir));
			scriptArgs.add(WMIUtil.escapePSArgs(host));
			// When both credentials are present, the argument list only carries a masked
			// placeholder for the password; the real password travels in the child environment set
			// up below.
			if (username != null && username.length() > 0 && password != null && password.length() > 0) {
				scriptArgs.add(WMIUtil.escapePSArgs(username));
				scriptArgs.add(WMIUtil.escapePSArgs("*****"));
			} else if ("".equals(username) && "".equals(password)) {
				scriptArgs.add(WMIUtil.escapePSArgs(""));
				scriptArgs.add(WMIUtil.escapePSArgs(""));
			}
			if (psArgs != null && psArgs.size() > 0) {
				scriptArgs.addAll(psArgs);
			}
			scriptArgs.add("}\"");
			Map<String, String> env = new HashMap<String, String>();
			if (username != null && username.length() > 0 && password != null && password.length() > 0) {
				// The environment key is host + "##" + username, so the script has to build the
				// same key to find the password; the extra key/value pair is added only when
				// credentials are present.
				String envPasswordKey = WMIUtil.removeTrailingQuotes(host) + "##" +WMIUtil.removeTrailingQuotes(username);
				env.put(envPasswordKey, WMIUtil.removeTrailingQuotes(password));
				String additionalPwdKey = props.getProperty("AdditionalPwdKey");
				String additionalPwdValue = props.getProperty("AdditionalPwdValue");
				if (additionalPwdKey != null && additionalPwdKey.length() > 0 && additionalPwdValue != null && additionalPwdValue.length() > 0) {
					env.put(additionalPwdKey, additionalPwdValue);
				}
			}
			StringBuilder scriptToExecute = new StringBuilder();
			for(int i=0; i<scriptArgs.size(); i++){
				scriptToExecute.append(scriptArgs.get(i)+" ");
			}
			// This string is only used for logging here, unless the runtime invocation mode below
			// replaces it with the command actually run.
			scriptExecute = powershellPath + scriptToExecute.toString();
			AMLog.info("PowershellUtil :: getPSOutputWithPb() :: going to execute :: " + filename + " :: Host :: " + host + " :: ScriptExecutionCmd :: " + scriptExecute);
			
			StringBuilder errorFromOutput = new StringBuilder();
			ProcessBuilderUtil pbu = new ProcessBuilderUtil(powershellPath,scriptArgs,env,timeout);
			pbu.setHost(host);
			pbu.setIsPowershell(true);
			pbu.setStickToGivenTimeout(false);
			// CSV format is requested only when parsed records are wanted; for direct output the
			// raw buffer is read instead.
			if(!getDirectOutput){
				pbu.setCSVFormat(true);
			}
			// Global configuration switch for running one single command string. In that mode the
			// host, user, password and each psArgs entry are wrapped in single quotes after
			// quotePSLiteral, and the resulting string is passed to setScript.
			if(DBUtil.getGlobalConfigValueasBoolean("am.script.process.invocationmode.runtime")){
				String quotedDir = quotePSLiteral(scriptDir);
				String quotedHost = quotePSLiteral(host);
				String quotedUser = quotePSLiteral(username);
				String quotedPassword = quotePSLiteral(password);
				if (psArgs != null && psArgs.size() > 0) {
					scriptExecute = powershellPath + " -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' '" + quotedPassword;
					for(int i=0; i<psArgs.size(); i++){
						scriptExecute+="' '"+quotePSLiteral(psArgs.get(i));
					}
					scriptExecute+="'}\"";
				} else {
					scriptExecute = powershellPath + " -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' '" + quotedPassword + "'}\""; 
				}
				pbu.setScript(scriptExecute);
			}
			// A false result from runProcess skips all output parsing and reports only the generic
			// "Script Execution Failed" error.
			if(pbu.runProcess()){
				// If direct output was asked for but the buffer is null, the code falls through to
				// the CSV path below.
				if (getDirectOutput && pbu.getOutputBuff() != null) {
					toreturn.append(pbu.getOutputBuff().toString());
				} else {
					List<String[]> Allrecords = pbu.getOutputfromCSV();
					if (Allrecords != null) {
						if ("scalar".equalsIgnoreCase(scalarOrTabular) || isConnectivityTest) {
							for (String[] line : Allrecords) {
								// Records whose first column is empty are dropped, so blank lines
								// add nothing to scalar output.
								if (!line[0].equals("")) {
									if (isConnectivityTest) {
										toreturn.append(line[0]);
									} else {
										toreturn.append(line[0] + "\n");
									}
								}
							}
						}
						else if("tabular".equalsIgnoreCase(scalarOrTabular)){
							// Holds the name of the table section that is still open, as taken
							// from the last "...starts-->" line, so a missing closing marker can
							// be added after the loop.
							String matchTableStartEnd="";
							for (String[] line : Allrecords) {
								if (line.length == 0) {
									continue;
								}
								String lineStr;
								List<String> linesList = Arrays.asList(line);
								// Rebuilds the record as a comma-joined line: ["a", "b|c"] becomes
								// "[a, b|c]" and then "a,b|c". Brackets and ", " that appear
								// inside the fields themselves are also changed.
								lineStr = linesList.toString().replace("[", "").replace("]", "").replaceAll(", ", ",");
								// replaceAll does not overlap its matches, so "a|||b" first
								// becomes "a| - ||b" and only a second pass gives "a| - | - |b";
								// the loop repeats until no empty cell is left.
								while(lineStr.indexOf("||")!=-1){
									lineStr=lineStr.replaceAll("\\|\\|", "| - |");
								}
								if(lineStr.contains("starts-->")){
									matchTableStartEnd=lineStr.replace("starts-->", "");
								}
								// A closing line clears the open section only when its name
								// matches; for example "Xstarts-->" followed by "Xends-->" leaves
								// nothing open, while "Yends-->" leaves X open.
								if(lineStr.contains("ends-->") && lineStr.replace("ends-->", "").equals(matchTableStartEnd)){
									matchTableStartEnd="";
								}
								// Error lines go to the error buffer with newline separators. Only
								// lines containing "<--" or "|" are kept as data, so plain text
								// lines are dropped in tabular mode.
								if(lineStr.contains("<--ErrorStarts-->")){
									errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution(lineStr)).append("\n");
								}else if(lineStr.contains("<--") || lineStr.contains("|") ){
									toreturn.append(lineStr + "\n");
								}
							}
							// Appends "Xends-->" for a section that was never closed, so callers
							// always see balanced markers.
							if(!"".equals(matchTableStartEnd)){
								toreturn.append(matchTableStartEnd+"ends-->");
							}
						} else {
							// Fallback for any other mode: same joining and marker tracking as
							// tabular mode, but every non-error line is kept and errors are
							// separated by ".".
							String matchTableStartEnd="";
							for (String[] line : Allrecords) {
								if (line.length == 0) {
									continue;
								}
								String lineStr;
								List<String> linesList = Arrays.asList(line);
								lineStr = linesList.toString().replace("[", "").replace("]", "").replaceAll(", ", ",");
								while(lineStr.indexOf("||")!=-1){
									lineStr=lineStr.replaceAll("\\|\\|", "| - |");
								}
								if(lineStr.contains("starts-->")){
									matchTableStartEnd=lineStr.replace("starts-->", "");
								}
								if(lineStr.contains("ends-->") && lineStr.replace("ends-->", "").equals(matchTableStartEnd)){
									matchTableStartEnd="";
								}
								if(lineStr.contains("<--ErrorStarts-->")){
									errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution(lineStr)).append(".");
								}else{
									
									toreturn.append(lineStr + "\n");
								}
							}
							if(!"".equals(matchTableStartEnd)){
								toreturn.append(matchTableStartEnd+"ends-->\n");
							}
						}
					} else {
						AMLog.debug("PowershellUtil :: getPSOutputWithPb() :: RESOURCEID :: " + props.getProperty("resourceid") + " for :: " + props.getProperty("HostName") + "SCRIPT :: " + filename + " :: No data from script output :: Error :: " + pbu.getErrorMsg());
					}
					// An error message reported by ProcessBuilderUtil is added even when records
					// were parsed, so partial data can come back together with an error block.
					if(pbu.getErrorMsg()!=null){
						errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution(pbu.getErrorMsg()));																	
					}
				}
			}else{
				// The literal is passed through the error handler like script error lines, so it
				// is reported in the same form.
				errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution("Script Execution Failed"));
				AMLog.debug("PowershellUtil :: getPSOutputWithPb() :: RESOURCEID :: " + props.getProperty("resourceid") + " for :: " + props.getProperty("HostName") + "SCRIPT :: " + filename + " :: Script Execution Failed :: Error :: " + pbu.getErrorMsg());
			}
			// Errors are always placed after the data in a single block, so callers can split on
			// the markers.
			if(errorFromOutput.length()>0){
				toreturn.append("<--ErrorStarts-->").append(errorFromOutput).append("<--ErrorEnds-->");
			}
			output = toreturn.toString();
		} catch (Exception ex) {
			// Any exception is logged and turned into an empty string rather than being thrown to
			// the caller.
			AMLog.debug("PowershellUtil :: getPSOutputWithPb() :: Exception occurred during Powershell DataCollection :: RESOURCEID :: " + props.getProperty("resourceid") + " for :: " + props.getProperty("HostName") + "SCRIPT :: " + filename + " :: Exception :: " + ex.getMessage());
			ex.printStackTrace();
			output = "";
		}
		return output;
	}
	/**
	 * Takes psArgs as one preformatted string that is appended unchanged, and returns "" on any
	 * exception. Unlike getPSOutputWithPb, it starts the process directly and watches the timeout
	 * itself.
	 */
	public static String getPSOutput(Properties props, String filename, Boolean isConnectivityTest,String psArgs, String scalarOrTabular, int timeout) {
		String output = null;
		String host = props.getProperty("HostName");
		String username = props.getProperty("UserName");
		String password =  props.getProperty("Password");
		try {
			StringBuilder toreturn = new StringBuilder();
			String scriptExecute = "";
			String scriptToExecuteLogging = "";
			Process proc = null;
			String psFilePath = "conf" + File.separator +"application" + File.separator + "scripts" + File.separator
					+ "powershell" + File.separator + filename;
			File psFile = new File(psFilePath);
			// In runtime mode the password is embedded in the executed command. A second copy of
			// the command with 'XXXXX' in its place is kept for logging and for the stream reader.
			if(DBUtil.getGlobalConfigValueasBoolean("am.script.process.invocationmode.runtime")){
				Runtime runtime = Runtime.getRuntime();
				String quotedDir = quotePSLiteral(psFile.getAbsolutePath());
				String quotedHost = quotePSLiteral(host);
				String quotedUser = quotePSLiteral(username);
				String quotedPassword = quotePSLiteral(password);
				if(psArgs!=null){
					// Here psArgs is appended without quotePSLiteral, so the caller must quote its
					// own values.
					scriptExecute = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' '" + quotedPassword + "' " + psArgs + "}\"";
					scriptToExecuteLogging = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' 'XXXXX' " + psArgs + "}\"";
				}else{
					scriptExecute = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' '" + quotedPassword + "'}\"";
					scriptToExecuteLogging = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -WindowStyle Hidden \"&{&'" + quotedDir + "' '" + quotedHost + "' '" + quotedUser + "' 'XXXXX'}\"";
				}
				proc = runtime.exec(scriptExecute);
			}else{
					String scriptDir = psFile.getAbsolutePath();
					List<String> scriptArgs = new ArrayList<String>();
					// This branch resolves plain powershell.exe through the system search path
					// instead of using powershellPath.
					scriptArgs.add("powershell.exe");
					scriptArgs.add("-ExecutionPolicy");
					scriptArgs.add("Bypass");
					scriptArgs.add("-NoLogo");
					scriptArgs.add("-NonInteractive");
					scriptArgs.add("-NoProfile");
					scriptArgs.add("-WindowStyle");
					scriptArgs.add("Hidden");
					scriptArgs.add("\"&{&");
					scriptArgs.add(WMIUtil.escapePSArgs(scriptDir));
					scriptArgs.add(WMIUtil.escapePSArgs(host));
					if(username != null && username.length()>0 && password!=null && password.length()>0){
						scriptArgs.add(WMIUtil.escapePSArgs(username));
						scriptArgs.add(WMIUtil.escapePSArgs("*****"));
					}else if("".equals(username) && "".equals(password)){
						scriptArgs.add(WMIUtil.escapePSArgs(""));
						scriptArgs.add(WMIUtil.escapePSArgs(""));
					}
					if(psArgs !=null){
						scriptArgs.add(psArgs);
					}
					scriptArgs.add("}\"");
					// pb.environment() starts as a copy of this process's environment, so the
					// password entry added below reaches only the child process.
					ProcessBuilder pb = new ProcessBuilder(scriptArgs);
					Map<String, String> env = pb.environment();
					// Adding a name or value the platform rejects can throw
					// IllegalArgumentException, which is handled by the dedicated catch at the end
					// of the method.
					if(username != null && username.length()>0 && password!=null && password.length()>0){
						String envPasswordKey =  WMIUtil.removeTrailingQuotes(host) + "##" + WMIUtil.removeTrailingQuotes(username);
						env.put(envPasswordKey, WMIUtil.removeTrailingQuotes(password));
						String additionalPwdKey = props.getProperty("AdditionalPwdKey");
						String additionalPwdValue = props.getProperty("AdditionalPwdValue");
						if(additionalPwdKey != null && additionalPwdKey.length()>0 && additionalPwdValue != null && additionalPwdValue.length()>0){
							env.put(additionalPwdKey,additionalPwdValue);
						}
					}
					StringBuilder scriptToExecute = new StringBuilder();
					for(int i=0; i<scriptArgs.size(); i++){
						scriptToExecute.append(scriptArgs.get(i)+" ");
					}
					scriptExecute = scriptToExecute.toString();
					scriptToExecuteLogging = scriptExecute;
					proc = pb.start();
			}
			AMLog.info("PowershellUtil :: going to execute :: " + filename + " :: Host :: "+ host + " :: ScriptExecutionCmd :: " + scriptToExecuteLogging);

			StringBuilder errorFromOutput = new StringBuilder(); 
			// The reader thread collects the process output as CSV records into outputfromCSV and
			// sets finished when it is done.
			RuntimeProcessStreamReader readerThread = new RuntimeProcessStreamReader(host,scriptToExecuteLogging,proc,timeout, true, "inputstream", true);
			readerThread.start();
			// Polls every 100 ms; with a timeout of -1 no timeout check is made and the loop waits
			// only for the reader to finish.
			while (!readerThread.finished)
			{
				try
				{
					if (timeout != -1 )
					{
						Thread.sleep(100);
						if(readerThread.isTimeoutExceeded())
						{
							// On timeout the error is recorded, the reader is stopped and
							// interrupted, the process is destroyed, and the loop ends; whatever
							// records were collected are still parsed below.
							errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution("<--ErrorStarts-->Error: Timeout Exceeded<--ErrorEnds-->"));
							readerThread.killProcess();
							readerThread.intr();
							proc.destroy();
							AMLog.debug("PowershellUtil :: Powershell Script Execution Timed Out :: "+filename+" :: Host :: "+host+" :: ScriptExecutionCmd :: "+ scriptToExecuteLogging);
							break;
						}
					}
				}
				catch(Exception ex) {
					// An exception here, such as an interrupted sleep, is logged and the loop
					// keeps polling.
					AMLog.debug("PowershellUtil :: getPSOutput() :: Exception occurred during Powershell DataCollection -> Timeout Checking :: RESOURCEID :: " + props.getProperty("resourceid") + " :: Exception :: " + ex.getMessage()+" :: ScriptExecutionCmd :: "+ scriptToExecuteLogging);
					ex.printStackTrace();
				}
			}
			
			// If the reader produced no records, the result can hold only the timeout error block,
			// or be "".
			if(readerThread.outputfromCSV !=null){
				List<String[]> Allrecords = readerThread.outputfromCSV;
				// Same shaping rules as in getPSOutputWithPb: connectivity and scalar keep first
				// columns, tabular keeps marker and pipe lines, and anything else keeps every
				// line.
				if ("scalar".equalsIgnoreCase(scalarOrTabular) || isConnectivityTest) {
					for (String[] line : Allrecords) {
						if (!line[0].equals("")) {
							if (isConnectivityTest) {
								toreturn.append(line[0]);
							} else {
								toreturn.append(line[0] + "\n");
							}
						}
					}
				}
				else if("tabular".equalsIgnoreCase(scalarOrTabular)){
					String matchTableStartEnd="";
					for (String[] line : Allrecords) {
						if (line.length == 0) {
							continue;
						}
						String lineStr;
						List<String> linesList = Arrays.asList(line);
						lineStr = linesList.toString().replace("[", "").replace("]", "").replaceAll(", ", ",");
						while(lineStr.indexOf("||")!=-1){
							lineStr=lineStr.replaceAll("\\|\\|", "| - |");
						}
						if(lineStr.contains("starts-->")){
							matchTableStartEnd=lineStr.replace("starts-->", "");
						}
						if(lineStr.contains("ends-->") && lineStr.replace("ends-->", "").equals(matchTableStartEnd)){
							matchTableStartEnd="";
						}
						if(lineStr.contains("<--ErrorStarts-->")){
							errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution(lineStr)).append("\n");
						}else if(lineStr.contains("<--") || lineStr.contains("|") ){
							toreturn.append(lineStr + "\n");
						}
					}
					if(!"".equals(matchTableStartEnd)){
						toreturn.append(matchTableStartEnd+"ends-->");
					}
				} else {
					String matchTableStartEnd="";
					for (String[] line : Allrecords) {
						if (line.length == 0) {
							continue;
						}
						String lineStr;
						List<String> linesList = Arrays.asList(line);
						lineStr = linesList.toString().replace("[", "").replace("]", "").replaceAll(", ", ",");
						while(lineStr.indexOf("||")!=-1){
							lineStr=lineStr.replaceAll("\\|\\|", "| - |");
						}
						if(lineStr.contains("starts-->")){
							matchTableStartEnd=lineStr.replace("starts-->", "");
						}
						if(lineStr.contains("ends-->") && lineStr.replace("ends-->", "").equals(matchTableStartEnd)){
							matchTableStartEnd="";
						}
						if(lineStr.contains("<--ErrorStarts-->")){
							errorFromOutput.append(PowershellErrorHandler.getErrorDescriptionSolution(lineStr)).append(".");
						}else{
							
							toreturn.append(lineStr + "\n");
						}
					}
					if(!"".equals(matchTableStartEnd)){
						toreturn.append(matchTableStartEnd+"ends-->\n");
					}
				}
			} 
			// Timeout and script errors share one trailing block in the order they were found.
			if(errorFromOutput.length()>0){
				toreturn.append("<--ErrorStarts-->").append(errorFromOutput).append("<--ErrorEnds-->");
			}
			output = toreturn.toString();
		} catch (IllegalArgumentException ex){
			// Logs a fixed message about an invalid environment variable value and returns "".
			AMLog.debug("PowershellUtil :: getPSOutput() :: Exception occurred during Powershell DataCollection :: RESOURCEID :: " + props.getProperty("resourceid") + " for :: " + props.getProperty("HostName") + "SCRIPT :: " + filename + " :: Exception :: java.lang.IllegalArgumentException: Invalid environment variable value");
			Thread.dumpStack() ;
			output = "";		
		}catch (Exception ex) {
			AMLog.debug("PowershellUtil :: getPSOutput() :: Exception occurred during Powershell DataCollection :: RESOURCEID :: " + props.getProperty("resourceid") + " for :: " + props.getProperty("HostName") + "SCRIPT :: " + filename + " :: Exception :: " + ex.getMessage());
			ex.printStackTrace();
			output = "";
		}
		return output;
	}

	/**
	 * Escapes a value for a PowerShell single-quoted literal; null is passed through as null.
	 */
	private static String quotePSLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Doubles each straight or typographic single quote, since PowerShell reads a doubled
		// quote as a literal one inside single quotes; for example, it's becomes it''s.
		return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
	}
}
