package com.soldetix.ice.util.data.artifact;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Trace information.
 * 
 */
public class ICEResultSetHistory implements ICEResultSetArtifact {
	/**
	 * The list of operations parts of the trace
	 */
	private Vector<ICEResultSetOperation> operations = new Vector<ICEResultSetOperation>();

	/**
	 * Empty constructor
	 */
	public ICEResultSetHistory() {

	}

	/**
	 * Creates a new <code>{@link ICEResultSetHistory}</code> from the given
	 * document
	 * 
	 * @param traceDocument
	 * @throws ICEDataException
	 *             if the document is invalid or null
	 */
	public ICEResultSetHistory(final Document traceDocument)
			throws ICEDataException {
		// Rejects null here so that init never receives a missing root.
		if (traceDocument == null) {
			throw new ICEDataException(
					"Unable to create result set history. Null document provided.");
		}
		final Element root = traceDocument.getDocumentElement();
		if (root == null) {
			throw new ICEDataException("Invalid document.");
		}
		init(root);
	}

	/**
	 * Gets the number of operation belonging to this trace
	 * 
	 * @return the number of operation belonging to this trace
	 */
	public final int getOperationsCount() {
		return this.operations.size();
	}

	@Override
	public final Document toXML() {
		final Document doc = ICEXmlUtil.createXmlDocument();
		final Node traceNode = doc.appendChild(doc.createElement(getType()
				.toString()));
		// Operations are written in insertion order. Any operation that yields no document or no
		// root element is skipped without notice.
		for (final ICEResultSetOperation op : this.operations) {
			final Document operationDoc = op.toXML();
			if (operationDoc == null) {
				continue;
			}
			final Element operationRoot = operationDoc.getDocumentElement();
			if (operationRoot == null) {
				continue;
			}
			// Each operation builds its own Document, so the node must be imported before it can
			// be appended here.
			traceNode.appendChild(doc.importNode(operationRoot, true));
		}

		return doc;
	}

	/**
	 * Adds an operation to this trace
	 * 
	 * @param operation
	 */
	public final void addOperation(final ICEResultSetOperation operation) {
		if (operation == null) {
			return;
		}
		this.operations.add(operation);
	}

	/**
	 * Retrieves the operation at the specified index
	 * 
	 * @param index
	 * @return the operation at the specified index, null if the index is
	 *         invalid
	 */
	public final ICEResultSetOperation getOperation(final int index) {
		// Out-of-range indexes, including negative ones, return null instead of throwing.
		return (index > -1 && index < this.operations.size()) ? this.operations
				.get(index) : null;
	}

	/**
	 * Retrieves the operation with the specified identifier
	 * 
	 * @param identifier
	 *            identifier of the operation to be retrieved
	 * @return the operation with the specified identifier, null if it was not
	 *         found
	 */
	public final ICEResultSetOperation getOperation(final String identifier) {
		if (identifier == null) {
			return null;
		}
		for (final ICEResultSetOperation operation : this.operations) {
			// Compared from the argument side because an operation's identifier could be null. The
			// first match wins.
			if (identifier.equals(operation.getIdentifier())) {
				return operation;
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return ICEXmlUtil.documentToString(toXML(), true);
	}

	@Override
	public final ICEResultSetArtifactType getType() {
		return ICEResultSetArtifactType.HISTORY;
	}

	@Override
	public final String getIdentifier() {
		return null;
	}
	
	@Override
	public void setAttribute(final String name, final String value) {

	}

	@Override
	public final String getAttribute(final String name) {
		return null;
	}

	@Override
	public final void init(final Element root) throws ICEDataException {
		// getElementsByTagName searches all descendants, so OPERATION elements nested at any depth
		// are collected. Entries are appended to any operations already present.
		final NodeList list = root.getElementsByTagName(ICEResultSetOperation.OPERATION_NODE_NAME);
		final int n = list.getLength();
		for (int i = 0; i < n; i++) {
			// Each operation gets its own standalone document, because the ICEResultSetOperation
			// constructor reads the document element as the operation root.
			final Document doc = ICEXmlUtil.createXmlDocument();
			doc.appendChild(doc.importNode(list.item(i), true));
			this.operations.add(new ICEResultSetOperation(doc));
		}
	}

}
