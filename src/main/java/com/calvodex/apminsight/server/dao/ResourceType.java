/*
 * The two kinds of resource. Attribute rows are matched by the constant's name().
 */
package com.calvodex.apminsight.server.dao;

public enum ResourceType {
	APPLICATION,
	INSTANCE
}
