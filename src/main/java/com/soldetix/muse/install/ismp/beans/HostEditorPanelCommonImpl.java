/*
 * Common getters for the chosen port and host entries of both panels.
 */
package com.soldetix.muse.install.ismp.beans;

import java.util.Vector;

public interface HostEditorPanelCommonImpl {
	public int getPortBoxValue();
	public Vector getHostEntries();
}
