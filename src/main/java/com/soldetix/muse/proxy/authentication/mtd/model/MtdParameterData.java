package com.soldetix.muse.proxy.authentication.mtd.model;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupInterfaceOptionsData;

/**
 * One PARAMETER of a login module meta data description (MTD): its name, its description and its
 * INTERFACE_OPTIONS (the label).
 */
public class MtdParameterData {

	/**
	 * The parameter name.
	 */
	private String name									= null;

	/**
	 * The parameter description.
	 */
	private String description							= null;

	/**
	 * The interface options; they exist from the start, so the loader sets the label directly.
	 */
	private AuthenticationGroupInterfaceOptionsData interfaceOptions	= new AuthenticationGroupInterfaceOptionsData();

	/**
	 * Sets the parameter name.
	 * @param name the parameter name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the parameter description.
	 * @param description the parameter description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the interface options of this parameter.
	 * @return the interface options.
	 */
	public AuthenticationGroupInterfaceOptionsData getInterfaceOptions() {
		// Never null: the field is set at creation and has no setter. The caller changes this
		// object itself.
		return interfaceOptions;
	}
}
