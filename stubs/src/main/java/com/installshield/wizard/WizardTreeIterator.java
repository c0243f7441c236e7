// Stand-in for the installer host's wizard tree iterator (com.installshield.wizard.WizardTreeIterator),
// which walks the live tree in run order, skipping inactive beans and beans whose conditions fail
// (with the beans under them); Wizard.getIterator returns it while the wizard runs.
package com.installshield.wizard;

public class WizardTreeIterator {

    private final WizardTree tree;

    public WizardTreeIterator(WizardTree tree) {
        this.tree = tree;
    }

    /** The first bean to run, or null. */
    public WizardBean first() {
        return skipToRunnable(tree.getFirstChild(tree.getRoot()));
    }

    /** The bean to run after bean (which ran), or null at the end. */
    public WizardBean next(WizardBean bean) {
        WizardBean child = tree.getFirstChild(bean);
        if (child != null) {
            return skipToRunnable(child);
        }
        return skipToRunnable(following(bean));
    }

    /** The first bean to run from bean on (bean itself when it can run), or null. */
    public WizardBean from(WizardBean bean) {
        return skipToRunnable(bean);
    }

    /** The bean to run after bean and the beans under it, or null. */
    public WizardBean after(WizardBean bean) {
        return skipToRunnable(following(bean));
    }

    private WizardBean following(WizardBean bean) {
        for (WizardBean b = bean; b != null; b = tree.getParent(b)) {
            WizardBean sibling = tree.getNextSibling(b);
            if (sibling != null) {
                return sibling;
            }
        }
        return null;
    }

    private WizardBean skipToRunnable(WizardBean bean) {
        WizardBean b = bean;
        while (b != null && !(b.isActive() && b.conditionsMet())) {
            b = following(b);
        }
        return b;
    }
}
