/*
 * Writes each given message to a single static SLF4J logger at INFO level; instances hold no state
 * of their own.
 */
package com.teltetro.projectdocs.bulkupload.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadResultsLogger {

	private final static Logger logger = LoggerFactory.getLogger(UploadResultsLogger.class);
	
	public void log(String message) {
		logger.info(message);
	}
}
