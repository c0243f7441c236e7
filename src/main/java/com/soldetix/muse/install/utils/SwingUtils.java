/*
 * Two Swing helpers. One places a child component centred over its parent on screen, then shows
 * and focuses it. The other enables or disables a whole container tree and recolours text panes
 * with the look-and-feel text colours.
 */
package com.soldetix.muse.install.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JTextPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class SwingUtils {  
  public synchronized void showCenteredOnParent(Component parent, Component child){
    Point wpos = parent.getLocationOnScreen();
    Dimension wdim = parent.getSize();
    Dimension abounds = child.getSize();
    // Offsets by half the size difference. A 400x300 parent at (100,100) with a 200x100 child puts
    // the child at (200,200).
    child.setLocation(wpos.x + (wdim.width - abounds.width) / 2,
    wpos.y + (wdim.height - abounds.height) / 2);
    child.show();
    child.requestFocus();
  }

  static Color disabledTextColor = null;
  static Color enabledTextColor = null;
  public static void setEnabled(Container container, boolean enabled) {
    // The colours are read once and cached in static fields, so a later look-and-feel change is
    // not picked up.
    if(enabledTextColor==null){
      UIDefaults uidefs = UIManager.getLookAndFeel().getDefaults();
      disabledTextColor = (Color)uidefs.get("textInactiveText");
      enabledTextColor = (Color)uidefs.get("textText");
    }
    Component comps[] = container.getComponents();
    for (int i=comps.length-1; i>=0; i--){
      Component comp = comps[i];
      if (comp instanceof JTextPane) {
        JTextPane tp = (JTextPane)comp;
        if(enabled){
          tp.setForeground(enabledTextColor);      
        }else{      
          tp.setForeground(disabledTextColor);
        }
      }
      
      if (comp instanceof Container){
        // Recursion runs first, so nested components change state before the container that holds
        // them.
        setEnabled((Container) comp, enabled);
      }
      comps[i].setEnabled(enabled);
    }
  }
}
