// Stand-in for the process framework's RunProcessInterface: a process the server starts at start-up
// and shuts down at stop. Only the members this program calls.
package com.adventnet.nms.util;

public interface RunProcessInterface {

	void callMain(String[] args);

	boolean isInitialized();

	void shutDown();
}
