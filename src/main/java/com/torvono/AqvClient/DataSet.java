package com.torvono.AqvClient;

/**
* DataSet is used to represent the different data classes
* a tag can belong to.
*/

class DataSet
{
	// No classification
	public static final byte NONE = 0;
	// Process data
	public static final byte DATA = 1;
	// Alarm data
	public static final byte ALARM = 2;
	// Configuration data
	public static final byte CONFIG = 3;
	// Status data
	public static final byte STATUS = 4;
	// Maintenance data
	public static final byte MAINTENANCE = 5;
	
}
