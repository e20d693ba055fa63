package com.ws.wbem.profiles.dmtf.recordlog;

import javax.wbem.WBEMException;

/**
 * Takes the records of a log file one by one.
 */
public interface RecordConsumerIF {

	/**
	 * @return false to stop reading.
	 */
	boolean consumeRecord(String fileName, Record record) throws WBEMException;
}
