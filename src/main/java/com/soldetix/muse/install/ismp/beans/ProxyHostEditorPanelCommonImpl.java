/*
 * Lets callers read the edited port and host entries from any panel implementing it.
 */
package com.soldetix.muse.install.ismp.beans;

import java.util.Vector;

public interface ProxyHostEditorPanelCommonImpl
{
	public int getPortBoxValue();
	public Vector getHostEntries();
}
