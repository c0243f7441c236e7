// Stand-in for the installer host's single-column layout (com.installshield.wizard.awt.ColumnLayout),
// used by the installer's AWT and Swing views: components one under the other, gap pixels apart,
// left-aligned or filling the width as their ColumnConstraints say.
package com.installshield.wizard.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class ColumnLayout implements LayoutManager2 {

    private final int gap;
    private final Map<Component, Boolean> fill = new HashMap<>();

    public ColumnLayout() {
        this(5);
    }

    public ColumnLayout(int gap) {
        this.gap = gap;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        fill.put(comp, constraints instanceof ColumnConstraints && ((ColumnConstraints) constraints).isHorizontalFill());
    }

    public void addLayoutComponent(String name, Component comp) {
        fill.put(comp, false);
    }

    public void removeLayoutComponent(Component comp) {
        fill.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private Dimension size(Container parent, boolean preferred) {
        int w = 0;
        int h = 0;
        int n = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                w = Math.max(w, d.width);
                h += d.height;
                n++;
            }
        }
        Insets in = parent.getInsets();
        return new Dimension(w + in.left + in.right, h + Math.max(0, n - 1) * gap + in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        int y = in.top;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                int w = Boolean.TRUE.equals(fill.get(c)) ? width : Math.min(d.width, width);
                c.setBounds(in.left, y, w, d.height);
                y += d.height + gap;
            }
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    public void invalidateLayout(Container target) {
    }
}
