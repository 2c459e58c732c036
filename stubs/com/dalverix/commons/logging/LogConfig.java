/*
 * Small working replacement for the maker's logging library, which no registry serves.
 * Only the members that EncryptUI and DecryptUI call are here.
 */
package com.dalverix.commons.logging;

/**
 * Names the classpath resource, such as "/conf/logging.xml", that holds the logging settings.
 */
public class LogConfig {

	private final String resource;

	public LogConfig(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}
}
