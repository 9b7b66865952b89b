package com.calvodex.apminsight.framework.datamgmt;

public enum DataType {
	RAW
}
