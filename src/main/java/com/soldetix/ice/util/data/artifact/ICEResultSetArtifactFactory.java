package com.soldetix.ice.util.data.artifact;

import com.soldetix.ice.util.data.ICEDataException;

import org.w3c.dom.Element;

/**
 * Static factory only; the private constructor blocks instantiation.
 */
public final class ICEResultSetArtifactFactory {

	private ICEResultSetArtifactFactory()
	{
		
	}

	/**
	 * Creates a new instance of the specified type
	 * 
	 * @param type
	 * @return a new instance of the specified type
	 * @throws ICEDataException
	 *             if the type is invalid or not supported
	 */
	public static ICEResultSetArtifact createArtifact(final ICEResultSetArtifactType type)
			throws ICEDataException {

		return null;

	}
	/**
	 * Creates an artifact from an XML section
	 * 
	 * @param artifactRoot
	 * @return
	 * @throws ICEDataException
	 *             if the type of the XML section is invalid, or the section is
	 *             invalid
	 */
	public static ICEResultSetArtifact createArtifact(final Element artifactRoot)
			throws ICEDataException {

		final String nodeName = artifactRoot.getNodeName();

		ICEResultSetArtifact meta = null;

		// fromString compares names case-insensitively against the XML friendly names, such as
		// TRACE or SOURCE-INFORMATION, not against the enum constant names.
		final ICEResultSetArtifactType type;
		try {
			type = ICEResultSetArtifactType.fromString(nodeName);
		} catch (final IllegalArgumentException e) {
			throw new ICEDataException("No such meta information");
		}
		switch (type) {

		case HISTORY:
			meta = new ICEResultSetHistory();
			break;
		case SOURCE_INFORMATION:
			meta = new ICEResultSetSourceInformation();
			break;
		default:
			throw new ICEDataException("No such meta information");
		}

		// The artifact is built empty and then filled from the same element it was chosen by.
		meta.init(artifactRoot);
		return meta;

	}

}
