package com.calvodex.apminsight.server.attributes;

/**
 * The response time figures of an instance over a window (columns 4-9 of get.apdexrtvalues.byid).
 */
public class RTAttributeInfo {

	private final double responseTime;
	private final double throughPut;
	private final long requestCount;
	private final long errorCount;

	/**
	 * The attributes take the response time, the throughput (requests per minute) and the counts;
	 * the requests per second and errors per minute are the query's other rate columns.
	 */
	public RTAttributeInfo(double responseTime, long requestsPerSecond, long errorsPerMinute, double throughPut, long requestCount, long errorCount) {
		this.responseTime = responseTime;
		this.throughPut = throughPut;
		this.requestCount = requestCount;
		this.errorCount = errorCount;
	}

	public double getResponseTime() {
		return responseTime;
	}

	public double getThroughPut() {
		return throughPut;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public long getErrorCount() {
		return errorCount;
	}
}
