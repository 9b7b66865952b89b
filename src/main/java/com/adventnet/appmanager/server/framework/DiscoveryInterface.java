package com.adventnet.appmanager.server.framework;

import java.util.Properties;

/**
 * A data collector that the framework asks to discover a monitor before it is added.
 */
public interface DiscoveryInterface {

	Properties discover(Properties props);
}
