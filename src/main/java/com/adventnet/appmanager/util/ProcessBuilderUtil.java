/*
 * Runs an external command and collects its output. The caller passes the command path, arguments,
 * environment values and a timeout to the constructor, sets optional flags, then calls runProcess
 * and reads the results through the getters. runProcess starts the process with either
 * Runtime.exec or ProcessBuilder, chosen by a global config flag, and hands it to a
 * RuntimeProcessStreamReader thread. The calling thread polls that reader until it finishes or
 * reports a timeout, then copies its buffers here. runProcess rewrites path and script, so a
 * second call reuses the built script and, with addWindowsPath, prefixes the path again.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ProcessBuilderUtil {
	private String path = null;
	/**
	 * Built once from the SystemRoot variable; if that variable is unset, string concatenation
	 * makes the prefix start with "null".
	 */
	private static String defaultWindowsPath = System.getenv("SystemRoot")+File.separator+"System32"+File.separator;
	private List<String> scriptArgs = null;
	private Map<String, String> passwordArgs = null;
	private int timeout = -1;
	private boolean addWindowsPath = false;
	private boolean isDirectCommand = false;
	private boolean isPowershell = false;
	private boolean isCSVFormat = false;
	private boolean stickToGivenTimeout = true;
	private boolean printFullOutput = false;
	private String host = "";
	private String script = "";
	private File executionDirectory = null;
	private String errorMsg = null;
	private StringBuffer outputBuff = null;
	private List outputfromCSV = null;
	private StringBuffer errorBuff = null;
	
	/**
	 * Empty argument lists and maps are kept as null, so the later null checks also cover empty
	 * input.
	 */
	public ProcessBuilderUtil(String path, List<String> scriptArgs, Map<String, String> passwordArgs, int timeout) {
		this.path = path;
		if(scriptArgs != null && scriptArgs.size()>0){
			this.scriptArgs = scriptArgs;
		}
		if(passwordArgs != null && passwordArgs.size() > 0){
			this.passwordArgs = passwordArgs;
		}
		this.timeout = timeout;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public StringBuffer getOutputBuff() {
		return outputBuff;
	}

	public List getOutputfromCSV() {
		return outputfromCSV;
	}

	public StringBuffer getErrorBuff() {
		return errorBuff;
	}

	public void setAddWindowsPath(boolean addWindowsPath) {
		this.addWindowsPath = addWindowsPath;
	}

	public void setDirectCommand(boolean isDirectCommand) {
		this.isDirectCommand = isDirectCommand;
	}

	public void setIsPowershell(boolean isPowershell) {
		this.isPowershell = isPowershell;
	}

	public void setCSVFormat(boolean isCSVFormat) {
		this.isCSVFormat = isCSVFormat;
	}

	public void setStickToGivenTimeout(boolean stickToGivenTimeout) {
		this.stickToGivenTimeout = stickToGivenTimeout;
	}

	public void setPrintFullOutput(boolean printFullOutput) {
		this.printFullOutput = printFullOutput;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setExecutionDirectory(File executionDirectory) {
		this.executionDirectory = executionDirectory;
	}

	public boolean runProcess(){
		Process proc = null;
		try{
			if(path == null || path.isEmpty()){
				errorMsg = "Path null or empty";
				AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: Command path is null or empty");
				return false;
			}
			
			// The existence check is skipped for direct commands, so a command that the system
			// resolves by name can be passed without a full path.
			if(isDirectCommand == false) {
				if(addWindowsPath){
					path = defaultWindowsPath + path;
				}
				File filePath=new File(path);
				if(filePath.exists() == false){
					errorMsg = "Path does not exist";
					AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: Command path does not exist");
					return false;
				}
			}
			AMLog.info("ProcessBuilderUtil :: runProcess() :: Command to be executed :: "+ path);

			// The script string is built only when setScript was not called. For example, path
			// /bin/ls with arguments -l and /tmp gives "/bin/ls -l /tmp " with a trailing space.
			if(script.isEmpty()){
				StringBuilder scriptToExecute = new StringBuilder();
				scriptToExecute.append(path).append(" ");
				if(scriptArgs != null){
					for(int i=0; i < scriptArgs.size(); i++){
						scriptToExecute.append(scriptArgs.get(i)+" ");
					}
				}
				script = scriptToExecute.toString();

				AMLog.info("ProcessBuilderUtil :: runProcess() :: going to execute :: ScriptExecutionCmd :: "+script);
			}

			// In this branch the single script string is split on whitespace, so an argument
			// containing spaces becomes several, and passwordArgs and executionDirectory are not
			// applied.
			if(DBUtil.getGlobalConfigValueasBoolean("am.script.process.invocationmode.runtime")) {
				Runtime runtime = Runtime.getRuntime();
				proc = runtime.exec(script);
			} else {
				ProcessBuilder pb = new ProcessBuilder(path);

				if(scriptArgs != null){
					pb.command().addAll(scriptArgs);
					AMLog.info("ProcessBuilderUtil :: runProcess() :: Arguments passed for the command to be executed :: "+scriptArgs.toString());
				}

				// Values from passwordArgs go into the child's environment instead of onto the
				// command line.
				if(passwordArgs != null){
					Map<String, String> env = pb.environment();
					try{
						env.putAll(passwordArgs);
					}catch(IllegalArgumentException ex){
						errorMsg = "Exception :: java.lang.IllegalArgumentException: Invalid environment variable value";
						AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: Exception occurred while setting Environment Variable :: "+errorMsg);
						Thread.dumpStack();
						return false;
					}catch(Exception ex){
						errorMsg = "Exception occured while setting Environment variable :: Error : " +ex.getMessage();
						AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: Exception occurred while setting Environment Variable :: "+errorMsg);
						ex.printStackTrace();
						return false;
					}
				}

				if(executionDirectory != null){
					pb.directory(executionDirectory);
				}
				proc = pb.start();
			}
			
			RuntimeProcessStreamReader readerThread =  new RuntimeProcessStreamReader(host,script,proc,timeout,isCSVFormat,"",isPowershell); 
			readerThread.setFixedTimeout(stickToGivenTimeout);
			readerThread.start();
			
			// With timeout -1 the loop skips the sleep and the timeout check and rechecks finished
			// continuously; otherwise it checks every 100 ms.
			while(true){
				if(readerThread.finished){
					break;
				}
				try{
					if(timeout == -1){
						continue;
					}

					Thread.sleep(100);

					if(readerThread.isTimeoutExceeded()){
						errorMsg = "Error: Timeout Exceeded";
						AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: "+errorMsg);
						// PowerShell runs get an extra killProcess call before the reader is
						// interrupted and the process destroyed.
						if(isPowershell){
							readerThread.killProcess();
						}
						readerThread.intr();
						proc.destroy();
						break;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			// After a timeout, whatever was read so far is still copied and true is returned with
			// errorMsg set, so callers must check getErrorMsg to tell a timeout apart from
			// success.
			if(readerThread.outputBuff != null){
				outputBuff = readerThread.outputBuff;
				if(printFullOutput){
					AMLog.info("ProcessBuilderUtil :: runProcess() :: Full output from output buff :: "+outputBuff);
				}
			}

			if(readerThread.errorBuff != null){
				errorBuff = readerThread.errorBuff;
			    AMLog.info("ProcessBuilderUtil :: runProcess() :: Error output from error buff :: "+errorBuff);
			}
			
			// The CSV list is copied only when CSV format was requested.
			if(isCSVFormat && readerThread.outputfromCSV != null){
				outputfromCSV = readerThread.outputfromCSV;
			}
			
			readerThread.clear();
			return true;

		}catch(Exception e){
			errorMsg = "Exception :: " +e.getMessage();
			AMLog.debug("ProcessBuilderUtil :: runProcess() :: Command :: "+path+" :: Exception occurred while running a process :: "+errorMsg);
			e.printStackTrace();
			return false;
		}
		finally{
			// exitValue throws while the process is still running, so any process still alive when
			// runProcess returns is destroyed here.
			if(proc != null) {
				try {
					proc.exitValue();
				}catch(Exception ex) {
					ex.printStackTrace();
					proc.destroy();
				}
				proc = null;
			}
		}
	}
}
