/*
 * Takes a snapshot of a file's size and last-modified time so that a later snapshot, compared with
 * equals, shows whether the file changed since it was read.
 */
package com.soldetix.muse.proxy.handler.web;

import java.io.File;

public class ConfigurationFileMetadata {

	/**
	 * Returns null for a null path, a missing file or a directory, so callers must treat null as
	 * no usable metadata.
	 */
	public static ConfigurationFileMetadata getConfigurationFileMetadata(File configurationFile) {
		if (configurationFile == null) {
			return null;
		}
		if (configurationFile.exists() && !configurationFile.isDirectory()) {
			return new ConfigurationFileMetadata(configurationFile);
		}
		return null;
	}

	private long lastKnownSize = 0;

	private long lastModifiedDate = 0;

	/**
	 * Both values are read once here, so the snapshot keeps them even if the file changes later.
	 */
	private ConfigurationFileMetadata(File configurationFile) {
		this.lastKnownSize = configurationFile.length();
		this.lastModifiedDate = configurationFile.lastModified();
	}

	public void setLastKnownSize(long lastKnownSize) {
		this.lastKnownSize = lastKnownSize;
	}

	public long getLastKnownSize() {
		return lastKnownSize;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * Equal only when size and modified time both match; a same-length rewrite with a newer
	 * timestamp still counts as changed.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfigurationFileMetadata)) {
			return false;
		}
		ConfigurationFileMetadata configurationFileMetadata = (ConfigurationFileMetadata)obj;
		if (configurationFileMetadata.getLastKnownSize() != this.getLastKnownSize()) {
			return false;
		}
		if (configurationFileMetadata.getLastModifiedDate() != this.getLastModifiedDate()) {
			return false;
		}
		return true;
	}
}
