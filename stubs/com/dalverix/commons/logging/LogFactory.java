/*
 * Small working replacement for the maker's logging library, which no registry serves.
 * Only the members that EncryptUI and DecryptUI call are here; reload4j does the work.
 */
package com.dalverix.commons.logging;

import org.apache.log4j.xml.DOMConfigurator;

public class LogFactory {

	/**
	 * Configures logging from the XML resource that the config names.
	 */
	public LogFactory(LogConfig config) {
		DOMConfigurator.configure(LogFactory.class.getResource(config.getResource()));
	}

	public Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}
}
