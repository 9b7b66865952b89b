package com.adventnet.appmanager.server.framework;

import java.util.Properties;

/**
 * A data collector that the data-collection framework calls for each poll of a monitor.
 */
public interface CustomDCInf {

	Properties CheckAuthentication(Properties props);

	String callMain(Properties props);
}
