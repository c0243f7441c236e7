package com.soldetix.ice.util.data.artifact;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an operation done on a result set.
 * 
 */
public class ICEResultSetOperation {
	/**
	 * Generates identifier values
	 */
	private static AtomicLong idGenerator = new AtomicLong(System
			.currentTimeMillis());

	public static final String OPERATION_NODE_NAME = "OPERATION";
	
	/**
	 * The name of the operation
	 */
	private String name = null;
	/**
	 * The command that triggered this operation
	 */
	private String command = null;
	/**
	 * The identifier of the operation
	 */
	private String identifier = null;
	/**
	 * The list of input parameters for that operation
	 */
	private Map<String, Vector<String>> inputParameters = Collections
			.synchronizedMap(new LinkedHashMap<String, Vector<String>>());
	/**
	 * The output parameters for that operation
	 */
	private Map<String, Vector<String>> outputParameters = Collections
			.synchronizedMap(new LinkedHashMap<String, Vector<String>>());

	/**
	 * The list of target result-set ids that take part in the operation
	 */
	private Vector<String> operands = new Vector<String>();

	/**
	 * Constructs a clear operation and generates an identifier for it
	 */
	public ICEResultSetOperation() {
		// Shared counter seeded from the clock when the class loads. incrementAndGet gives each
		// new operation the next value even across threads; for example, seed 1000 gives 1001,
		// then 1002.
		this.identifier = Long.toString(ICEResultSetOperation.idGenerator
				.incrementAndGet());
	}

	/**
	 * Creates the operation object from the given XML buffer.
	 * 
	 * @param operationDocument
	 * @throws ICEDataException
	 */
	public ICEResultSetOperation(final Document operationDocument)
			throws ICEDataException {
		if (operationDocument == null) {
			throw new ICEDataException("Null or invalid XML document.");
		}
		final Element root = operationDocument.getDocumentElement();
		if (root == null) {
			throw new ICEDataException("Invalid XML document.");
		}
		// DOM getAttribute returns an empty string for a missing attribute, so the trim check
		// below is what rejects a missing identifier.
		this.identifier = root
				.getAttribute("identifier");
		if (this.identifier == null || this.identifier.trim().length() == 0) {
			throw new ICEDataException(
					"Invalid ResultSet Operation document. Identifier must be specified.");
		}
		// name and command become empty strings, not null, when the attributes are absent. toXML
		// will then write them back as empty attributes.
		this.name = root
				.getAttribute("name");
		this.command = root
				.getAttribute("command");
		// retrieve the elements
		final Element inputNode = ICEXmlUtil
				.goToSection(
						"INPUT",
						root);
		final Element operandsNode = ICEXmlUtil
				.goToSection(
						"OPERANDS",
						root);
		final Element outputNode = ICEXmlUtil
				.goToSection(
						"OUTPUT",
						root);

		// n is reused as the count for each section in turn.
		int n = 0;
		if (inputNode != null) {
			final NodeList inputParametersList = inputNode
					.getElementsByTagName("PARAMETER");
			n = inputParametersList.getLength();
			for (int i = 0; i < n; i++) {
				final Node node = inputParametersList.item(i);
				final String parameterName = ((Element) node).getAttribute("name");
				// Parameters without a usable name are dropped, matching the rule in addParameter.
				if (parameterName == null || parameterName.trim().length() == 0) {
					continue;
				}
				final NodeList parameterValues = ((Element) node).getElementsByTagName("VALUE");
				Vector<String> values;
				int m = parameterValues.getLength();
				// The get-then-put runs under the map lock so the check and the insert happen as
				// one step. Repeated PARAMETER elements with the same name merge into one value
				// list.
				synchronized (this.inputParameters) {
					values = this.inputParameters.get(parameterName);
					if (values == null) {
						values = new Vector<String>();
						this.inputParameters.put(parameterName, values);
					}
					for (int j = 0; j < m; j++) {
						final String value = ICEXmlUtil
								.getNodeValue(parameterValues.item(j));
						// Only null values are skipped. Empty strings are kept as values, unlike
						// names.
						if (value != null) {
							values.add(value);
						}
					}
				}
			}

		}
		if (operandsNode != null) {
			final NodeList operandsList = operandsNode.getElementsByTagName("ID");
			n = operandsList.getLength();
			for (int i = 0; i < n; i++) {
				final String operand = ICEXmlUtil.getNodeValue(operandsList.item(i));
				// Blank operand ids are skipped, whereas addOperand accepts blank ones.
				if (operand == null || operand.trim().length() == 0) {
					continue;
				}
				this.operands.add(operand);
			}

		}
		
		// With no OUTPUT section the operation simply has no output parameters.
		if(outputNode == null){
			return;
		}
		
		final NodeList outputParametersList = outputNode.getElementsByTagName("PARAMETER");
		n = outputParametersList.getLength();
		for (int i = 0; i < n; i++) {
			final Node node = outputParametersList.item(i);
			final String parameterName = ((Element) node).getAttribute("name");
			if (parameterName == null || parameterName.trim().length() == 0) {
				continue;
			}
			final NodeList parameterValues = ((Element) node)
					.getElementsByTagName("VALUE");
			Vector<String> values;
			int m = parameterValues.getLength();
			synchronized (this.outputParameters) {
				values = this.outputParameters.get(parameterName);
				if (values == null) {
					values = new Vector<String>();
					this.outputParameters.put(parameterName, values);
				}
				for (int j = 0; j < m; j++) {
					final String value = ICEXmlUtil
							.getNodeValue(parameterValues.item(j));
					if (value != null) {
						values.add(value);
					}
				}
			}
		}
	}

	@Override
	public final String toString() {
		return ICEXmlUtil.documentToString(toXML(), true);
	}

	/**
	 * Saves the operation in XML format, ready to be stored in the trace
	 * 
	 * @return
	 */
	public final Document toXML() {
		final Document doc = ICEXmlUtil.createXmlDocument();
		// Attributes are written only when non-null, so an operation built from XML keeps its
		// identifier when written back.
		final Element operationNode = (Element) doc.appendChild(doc
				.createElement(ICEResultSetOperation.OPERATION_NODE_NAME));
		if (this.name != null) {
			operationNode
					.setAttribute(
							"name",
							this.name);
		}
		if (this.identifier != null) {
			operationNode
					.setAttribute(
							"identifier",
							this.identifier);
		}
		if (this.command != null) {
			operationNode
					.setAttribute(
							"command",
							this.command);
		}
		// Save the data
		final Element inputNode = (Element) operationNode.appendChild(doc
				.createElement("INPUT"));
		// Iteration over a synchronizedMap view must hold the map's lock, or concurrent adds could
		// throw ConcurrentModificationException.
		synchronized (this.inputParameters) {
			final Iterator<String> iterator = this.inputParameters.keySet().iterator();
			while (iterator.hasNext()) {
				final String parameterName = iterator.next();
				final Vector<String> values = this.inputParameters.get(parameterName);
				// Names with no values are omitted, so a parameter never appears as an empty
				// PARAMETER element.
				if (parameterName.trim().length() == 0 || values == null
						|| values.isEmpty()) {
					continue;
				}
				final Element parameterNode = (Element) inputNode.appendChild(doc
						.createElement("PARAMETER"));
				parameterNode
						.setAttribute("name",
								parameterName);
				for (final String value : values) {
					final Element valueNode = (Element) parameterNode
							.appendChild(doc.createElement("VALUE"));
					valueNode.appendChild(doc.createTextNode(value));
				}
			}
		}

		// INPUT, OPERANDS and OUTPUT are always written, even when empty. The constructor accepts
		// either form.
		final Element operandsNode = (Element) operationNode.appendChild(doc
				.createElement("OPERANDS"));
		for (final String operand : this.operands) {
			final Element operandNode = doc
					.createElement("ID");
			operandNode.appendChild(doc.createTextNode(operand));
			operandsNode.appendChild(operandNode);
		}

		final Element outputNode = (Element) operationNode.appendChild(doc
				.createElement("OUTPUT"));
		synchronized (this.outputParameters) {
			final Iterator<String> iterator = this.outputParameters.keySet().iterator();
			while (iterator.hasNext()) {
				final String parameterName = iterator.next();
				final Vector<String> values = this.outputParameters.get(parameterName);
				if (parameterName.trim().length() == 0 || values == null
						|| values.isEmpty()) {
					continue;
				}
				final Element parameterNode = (Element) outputNode.appendChild(doc
						.createElement("PARAMETER"));
				parameterNode
						.setAttribute("name",
								parameterName);
				for (final String value : values) {
					final Element valueNode = (Element) parameterNode
							.appendChild(doc.createElement("VALUE"));
					valueNode.appendChild(doc.createTextNode(value));
				}
			}
		}
		return doc;
	}

	/**
	 * Retrieves the name of the operation
	 * 
	 * @return the name of the operation, null if it was not set
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name of the operation to be performed
	 * 
	 * @param operationName
	 *            the name of the operation
	 */
	public final void setName(final String operationName) {
		this.name = operationName;
	}

	/**
	 * Returns the internal identifier for this operation. An operation always
	 * has an identifier, that is generated internally.
	 * 
	 * @return the identifier of the operation
	 */
	public final String getIdentifier() {
		return this.identifier;
	}

	/**
	 * Adds a response RSI the current operation was applied upon
	 * 
	 * @param operand
	 *            the collective response RSI
	 */
	public final void addOperand(final String operand) {
		if (operand == null) {
			return;
		}
		this.operands.add(operand);
	}

	/**
	 * Gets the list of operands used in the operation. Do not modify the array
	 * 
	 * @return the list of operands used in the operation.
	 */
	public final String[] getOperands() {
		// Returns a snapshot copy, so changes to the array do not affect the operation.
		return this.operands.toArray(new String[this.operands.size()]);
	}

	/**
	 * Adds an output parameter in the operation. A parameter can have multiple
	 * values but as long as it is the same parameter, they must use the same
	 * name. Null or empty names and null values are ignored.
	 * 
	 * @param parameterName
	 * @param parameterValue
	 */
	public final void addOutputParameter(final String parameterName,
			final String parameterValue) {
		addParameter(parameterName, parameterValue, this.outputParameters);
	}

	/**
	 * Adds an input parameter in the operation. A parameter can have multiple
	 * values but as long as it is the same parameter, they must use the same
	 * name. Null or empty names and null values are ignored.
	 * 
	 * @param parameterName
	 *            cannot be null or void
	 * @param parameterValue
	 *            cannot be null
	 */
	public final void addParameter(final String parameterName,
			final String parameterValue) {
		addParameter(parameterName, parameterValue, this.inputParameters);
	}

	/**
	 * Shared by input and output adds. Null or blank names and null values are ignored without
	 * error.
	 */
	private void addParameter(final String parameterName,
			final String parameterValue, final Map<String, Vector<String>> parametersList) {

		if (parameterName == null || parameterName.trim().length() == 0
				|| parameterValue == null) {
			return;
		}

		if (parametersList == null) {
			return;
		}

		// Locks the map so that two threads adding the same new name do not each create a separate
		// value list.
		synchronized (parametersList) {
			Vector<String> values = parametersList.get(parameterName);
			if (values == null) {
				values = new Vector<String>();
				parametersList.put(parameterName, values);
			}
			values.add(parameterValue);
		}
	}

	/**
	 * Gets the list of parameter names used in the operation. Do not modify the
	 * array
	 * 
	 * @return the list of parameter names used in the operation.
	 */
	public final String[] getParametersNames() {
		if (this.inputParameters == null) {
			return null;
		}
		// Names come out in first-insertion order because the map is a LinkedHashMap.
		return this.inputParameters.keySet().toArray(
				new String[this.inputParameters.size()]);
	}

	/**
	 * Gets the list of output parameter names used in the operation. Do not
	 * modify the array
	 * 
	 * @return the list of output parameter names used in the operation.
	 */
	public final String[] getOutputParametersNames() {
		if (this.outputParameters == null) {
			return null;
		}
		return this.outputParameters.keySet().toArray(
				new String[this.outputParameters.size()]);
	}

	/**
	 * Retrieves the values for the specified parameter
	 * 
	 * @param parameterName
	 *            the name of the parameter to be retrieved
	 * @return the values for the specified input parameter, null if the
	 *         parameter was not used by the operation at hand
	 */
	public final String[] getParameterValues(final String parameterName) {
		String[] values = null;
		Vector<String> ret = null;
		// Returns a copy of the values, so the caller cannot modify the stored list through it.
		if (parameterName != null && this.inputParameters.containsKey(parameterName)) {
			ret = this.inputParameters.get(parameterName);
			values = ret.toArray(new String[ret.size()]);
		}
		return values;
	}

	/**
	 * Retrieves the values for the specified parameter
	 * 
	 * @param parameterNname
	 *            the name of the parameter to be retrieved
	 * @return the values for the specified parameter, null if the parameter was
	 *         not used by the operation at hand
	 */
	public final String[] getOutputParameterValues(final String parameterNname) {
		String[] values = null;
		Vector<String> ret = null;
		if (parameterNname != null
				&& this.outputParameters.containsKey(parameterNname)) {
			ret = this.outputParameters.get(parameterNname);
			values = ret.toArray(new String[ret.size()]);
		}
		return values;
	}

	/**
	 * Returns the command that triggered this operation
	 * 
	 * @return null if no command was set, the specified command otherwise
	 */
	public final String getCommand() {
		return this.command;
	}

	/**
	 * Sets the command that triggered the current operation
	 * 
	 * @param commandName
	 *            the name of the command that was triggered
	 */
	public final void setCommand(final String commandName) {
		this.command = commandName;
	}

}
