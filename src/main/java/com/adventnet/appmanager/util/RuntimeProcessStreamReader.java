package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a started process until it ends: stdout into outputBuff (and, for CSV output, one record per
 * line into outputfromCSV) and stderr into errorBuff.
 */
public class RuntimeProcessStreamReader extends Thread {

	public volatile boolean finished = false;
	public StringBuffer outputBuff = new StringBuffer();
	public StringBuffer errorBuff = new StringBuffer();
	public List<String[]> outputfromCSV = null;

	private final String host;
	private final String command;
	private Process proc;
	private final int timeoutSeconds;
	private final boolean csvFormat;
	private final boolean isPowershell;
	private boolean fixedTimeout = true;
	private final long startTime = System.currentTimeMillis();
	private volatile long lastOutputTime = startTime;

	public RuntimeProcessStreamReader(String host, String command, Process proc, int timeoutSeconds) {
		this(host, command, proc, timeoutSeconds, false, "", false);
	}

	public RuntimeProcessStreamReader(String host, String command, Process proc, int timeoutSeconds, boolean csvFormat, String stream, boolean isPowershell) {
		super("RuntimeProcessStreamReader");
		setDaemon(true);
		this.host = host;
		this.command = command;
		this.proc = proc;
		this.timeoutSeconds = timeoutSeconds;
		this.csvFormat = csvFormat;
		this.isPowershell = isPowershell;
		if (csvFormat) {
			outputfromCSV = new ArrayList<>();
		}
	}

	/**
	 * true keeps to the given timeout; false counts it from the process's latest output, so a
	 * process that is still writing is not cut off.
	 */
	public void setFixedTimeout(boolean fixedTimeout) {
		this.fixedTimeout = fixedTimeout;
	}

	public boolean isTimeoutExceeded() {
		long since = fixedTimeout ? startTime : lastOutputTime;
		return timeoutSeconds != -1 && System.currentTimeMillis() - since > timeoutSeconds * 1000L;
	}

	public void run() {
		Process process = proc;
		StringBuffer output = outputBuff;
		StringBuffer errors = errorBuff;
		List<String[]> records = outputfromCSV;
		try {
			if (isPowershell) {
				process.getOutputStream().close();
			}
			Thread errorReader = new Thread(() -> readStream(process.getErrorStream(), errors, null), "RuntimeProcessStreamReader-stderr");
			errorReader.setDaemon(true);
			errorReader.start();
			readStream(process.getInputStream(), output, records);
			errorReader.join();
			process.waitFor();
		} catch (Exception ex) {
			AMLog.debug("RuntimeProcessStreamReader :: run() :: Host :: " + host + " :: Command :: " + command + " :: Exception while reading the process output :: " + ex.getMessage());
		} finally {
			finished = true;
		}
	}

	private void readStream(InputStream stream, StringBuffer buffer, List<String[]> records) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lastOutputTime = System.currentTimeMillis();
				buffer.append(line).append("\n");
				if (records != null) {
					records.add(splitCSV(line));
				}
			}
		} catch (IOException ex) {
			AMLog.debug("RuntimeProcessStreamReader :: readStream() :: Host :: " + host + " :: Stream closed :: " + ex.getMessage());
		}
	}

	/**
	 * One CSV record; a blank line gives one empty field and a line that is not valid CSV is kept
	 * whole.
	 */
	private static String[] splitCSV(String line) {
		try {
			List<CSVRecord> parsed = CSVFormat.DEFAULT.parse(new java.io.StringReader(line)).getRecords();
			return parsed.isEmpty() ? new String[]{""} : parsed.get(0).values();
		} catch (Exception ex) {
			return new String[]{line};
		}
	}

	/**
	 * Ends the process and its children.
	 */
	public void killProcess() {
		Process process = proc;
		if (process != null) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
	}

	/**
	 * Stops reading: the process's streams are closed, so the reader ends.
	 */
	public void intr() {
		Process process = proc;
		interrupt();
		if (process != null) {
			try {
				process.getInputStream().close();
				process.getErrorStream().close();
			} catch (IOException ex) {
				AMLog.debug("RuntimeProcessStreamReader :: intr() :: Host :: " + host + " :: " + ex.getMessage());
			}
		}
	}

	/**
	 * Drops the reader's references; the buffers a caller took before stay as they are.
	 */
	public void clear() {
		proc = null;
		outputBuff = null;
		errorBuff = null;
		outputfromCSV = null;
	}
}
