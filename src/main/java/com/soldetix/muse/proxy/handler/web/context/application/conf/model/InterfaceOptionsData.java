package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An object meant to encapsulate the stylesheets specific elements 
 * and their default values. Those values will contain those values which 
 * have a particular default setting inside a Web Application scope.
 */
public class InterfaceOptionsData {
	/**
	 * The default display type.
	 */
	private String defaultDisplayType;
	/**
	 * The default per page option.
	 */
	private String defaultPerPage;
	/**
	 * The default sort by option.
	 */
	private String defaultSortBy;
	/**
	 * The default sort direction.
	 */
	private String defaultSortDirection;
	
	/**
	 * The list of display types.
	 */
	private List<String> displayTypes;
	/**
	 * The list of per page options.
	 */
	private List<String> perPages;
	/**
	 * The list of sort by options.
	 */
	private List<String> sortBy;
	/**
	 * The list of sort direction options.
	 */
	private List<String> sortDirections;
	
	/**
	 * Default constructor for the Interface Options Data. Initializes
	 * the option lists.
	 */
	public InterfaceOptionsData() {
		// Defaults stay null until set. Nothing here checks that a default appears in its matching
		// option list.
		this.defaultDisplayType = null;
		this.defaultPerPage = null;
		this.defaultSortBy = null;
		this.defaultSortDirection = null;
		
		// Option lists start empty, so the add methods can append without a null check.
		this.displayTypes = new ArrayList<String>();
		this.perPages = new ArrayList<String>();
		this.sortBy = new ArrayList<String>();
		this.sortDirections = new ArrayList<String>();
	}

	/**
	 * Gets the default display type.
	 * @return the defaultDisplayType
	 */
	public String getDefaultDisplayType() {
		return this.defaultDisplayType;
	}

	/**
	 * Sets the default display type.
	 * @param defaultDisplayType the defaultDisplayType to set
	 */
	public void setDefaultDisplayType(String defaultDisplayType) {
		this.defaultDisplayType = defaultDisplayType;
	}

	/**
	 * Gets the default per page option.
	 * @return the defaultPerPage
	 */
	public String getDefaultPerPage() {
		return this.defaultPerPage;
	}

	/**
	 * Sets the default per page option.
	 * @param defaultPerPage the defaultPerPage to set
	 */
	public void setDefaultPerPage(String defaultPerPage) {
		this.defaultPerPage = defaultPerPage;
	}

	/**
	 * Gets the default sort by option.
	 * @return the defaultSortBy
	 */
	public String getDefaultSortBy() {
		return this.defaultSortBy;
	}

	/**
	 * Sets the default sort by option.
	 * @param defaultSortBy the defaultSortBy to set
	 */
	public void setDefaultSortBy(String defaultSortBy) {
		this.defaultSortBy = defaultSortBy;
	}

	/**
	 * Gets the default sort direction.
	 * @return the defaultSortDirection
	 */
	public String getDefaultSortDirection() {
		return this.defaultSortDirection;
	}

	/**
	 * Sets the default sort direction.
	 * @param defaultSortDirection the defaultSortDirection to set
	 */
	public void setDefaultSortDirection(String defaultSortDirection) {
		this.defaultSortDirection = defaultSortDirection;
	}

	/**
	 * Retrieves the list of display type options.
	 * @return the displayTypes
	 */
	public List<String> getDisplayTypes() {
		// The list itself is returned, so callers can change the options directly.
		return this.displayTypes;
	}

	/**
	 * Adds a new display type to the list of display types.
	 * @param displayType the displayType to add
	 */
	public void addDisplayType(String displayType) {
		// Duplicates and null entries are kept, and the list keeps the order in which items were
		// added.
		this.displayTypes.add(displayType);
	}
	
	/**
	 * Retrieves the list of sort by options.
	 * @return the sortBy
	 */
	public List<String> getSortBy() {
		return this.sortBy;
	}
	
	/**
	 * Adds a new sort by option.
	 * @param sortByItem the sortByItem to add
	 */
	public void addSortBy(String sortByItem) {
		this.sortBy.add(sortByItem);
	}
	
	/**
	 * Retrieves the list of per page options.
	 * @return the perPages
	 */
	public List<String> getPerPages() {
		return this.perPages;
	}
	
	/**
	 * Adds a new per page item to the per page items list.
	 * @param perPage the perPage to add
	 */
	public void addPerPage(String perPage) {
		this.perPages.add(perPage);
	}
	
	/**
	 * Retrieves the list of sort directions.
	 * @return the sortDirections
	 */
	public List<String> getSortDirections() {
		return this.sortDirections;
	}

	/**
	 * Adds a new sort direction to the sort directions list.
	 * @param sortDirection the sortDirection to add
	 */
	public void addSortDirection(String sortDirection) {
		this.sortDirections.add(sortDirection);
	}
}
