/*
 * Small working replacement for the maker's logging library, which no registry serves.
 * Only the members that EncryptUI and DecryptUI call are here; reload4j does the work.
 */
package com.dalverix.commons.logging;

public class Logger {

	private final org.apache.log4j.Logger log;

	Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}
}
