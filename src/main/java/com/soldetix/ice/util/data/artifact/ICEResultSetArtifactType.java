/*
 * Maps each artifact type to the name of its XML element and back; HISTORY is written and read as
 * "TRACE", and SOURCE_INFORMATION uses a hyphen where its constant name has an underscore.
 */
package com.soldetix.ice.util.data.artifact;

public enum ICEResultSetArtifactType {
	INDIVIDUAL_QUERY("INDIVIDUAL_QUERY"),
	HISTORY("TRACE"),
	TERMS_EXTRACTED("TERMS_EXTRACTED"),
	SOURCE_INFORMATION("SOURCE-INFORMATION");

	private String friendlyName = null;

	private ICEResultSetArtifactType(final String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String toString() {
		return friendlyName;
	}

	public static ICEResultSetArtifactType fromString(final String text) {
		if (text != null) {
			for (ICEResultSetArtifactType b : ICEResultSetArtifactType.values()) {
				// Case is ignored, so "trace" yields HISTORY; null or unmatched text falls through
				// to the exception, which the factory turns into an ICEDataException.
				if (text.equalsIgnoreCase(b.friendlyName)) {
					return b;
				}
			}
		}
		throw new IllegalArgumentException("No constant with text " + text + " found");
	}
	
}
