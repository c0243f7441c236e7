/*
 * Installer action that merges two XML files under the install location by passing both paths to
 * XmlMerge.merge. At build time it registers XmlMerge and Util as classes the action needs. At
 * install time, and again when an earlier action is replaced, it resolves the install location,
 * appends the two configured relative paths, and merges only when both files exist. Both paths
 * come from bean properties set through the setters, and failures go to Util.processException
 * rather than being thrown.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XmlMerge;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;

/**
 * This class is used to call {@link XmlMerge} to do XML merge for files<br/>
 * <code>
 * <pre>
 * &lt;bean name="xml-merge" class="com.soldetix.muse.install.ismp.beans.XmlMergeSimpleCall"
        uninstaller="true"
        buildEnabled="false"
        description="Merging of two XML documents."
        newFileWithEmptyValues="/admin/temp/MuseAdmin.xml"
        oldFileWithValues="/admin/MuseAdmin.xml" &gt;
 * </pre>
 * </code>
 */
public class XmlMergeSimpleCall extends ProductAction {

	/**
	 * Relative path appended directly to the install location, so it should begin with a
	 * separator, as in /admin/temp/MuseAdmin.xml; it is the first argument to XmlMerge.merge.
	 */
	private String newFileWithEmptyValues = "";
	private String oldFileWithValues = "";

	/**
	 * {@inheritDoc}
	 */
	public void build(ProductBuilderSupport support) {
		try {
			Util.addRequiredClass(this, support, XmlMerge.class.getName());
			Util.addRequiredClass(this, support, Util.class.getName());
		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void install(ProductActionSupport support) throws ProductException {
		try {
			String museHome = resolveString("$P(absoluteInstallLocation)");
			// If the file is missing on either side there is nothing to merge, so the action
			// returns quietly.
			if (!new File(museHome + newFileWithEmptyValues).exists() || !new File(museHome + oldFileWithValues).exists()) {
				return;
			}

			XmlMerge.merge(museHome + newFileWithEmptyValues, museHome + oldFileWithValues);

		} catch (Exception e) {
			// The wrapper names the configured path of the new file so the report shows which
			// merge failed; the original exception is kept as the cause.
			Util.processException(getServices(), this, new Exception("Failed at " + newFileWithEmptyValues, e), "err");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
		// Replacing an earlier version of this action performs the same merge again with the
		// current paths.
		install(support);
	}

	public String getNewFileWithEmptyValues() {
		return newFileWithEmptyValues;
	}

	public void setNewFileWithEmptyValues(String newFileWithEmptyValues) {
		this.newFileWithEmptyValues = newFileWithEmptyValues;
	}

	public String getOldFileWithValues() {
		return oldFileWithValues;
	}

	public void setOldFileWithValues(String oldFileWithValues) {
		this.oldFileWithValues = oldFileWithValues;
	}
}
