/*
 * Console version of the start-proxy panel. It prints the install message, then loops over a
 * single checkbox item and toggles it each time the user picks it. Each toggle is written to the
 * panel bean's state as the string "true" or "false". The state is reset to "false" on entry, so a
 * choice from an earlier pass through the panel is not carried in.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyStartMuseProxyConsoleImpl extends DefaultConsoleWizardPanelImpl
{

    protected ProxyStartMuseProxy getProxyStartMuseProxy()
    {
        return (ProxyStartMuseProxy) getPanel();
    }


    protected void consoleInteraction(TTYDisplay ttyI)
    {
        ttyI.setBaseIndent(0);
        super.consoleInteraction(ttyI);

        String state = "false";
        getProxyStartMuseProxy().setState(state);

        String textDescription = "Muse Proxy was successfully installed. \n\n" +
                "If you want Muse Proxy to be started now, before you exit Muse Proxy Setup, check the option from below:";
        ttyI.printLine(textDescription);
        ttyI.printLine("");

        while (true)
        {
            ttyI.printLine("");
            ttyI.setBaseIndent(2);

            // The marker mirrors the bean's current state; after one pick of item 1 it reads [X].
            if (getProxyStartMuseProxy().getState().equals("true"))
            {
                ttyI.print("[X]   - 1. ");
            }
            else
            {
                ttyI.print("[ ]   - 1. ");
            }

            ttyI.setBaseIndent(0);
            ttyI.printLine("Start Muse Proxy");
            ttyI.printLine("");

            ttyI.setBaseIndent(4);


            // Entering 0 ends the loop; any other accepted answer toggles the item.
            int index = ttyI.promptInt("To select an item enter its number, or 0 when you are finished:", 0, 0, 1);

            if (index == 0)
                break;


            // Flips the state. Trace from entry: false, pick 1 gives true, pick 1 again gives
            // false. A state string other than these two leaves the local value unchanged.
            if (getProxyStartMuseProxy().getState().equals("true"))
            {
                state = "false";
            }
            else if (getProxyStartMuseProxy().getState().equals("false"))
            {
                state = "true";
            }


            getProxyStartMuseProxy().setState(state);

        }
        ttyI.printLine("");
        ttyI.printLine("");

        // Leaves the display at base indent 0.
        ttyI.setBaseIndent(0);
    }
}
