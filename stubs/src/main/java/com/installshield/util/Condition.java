// Stand-in for the installer host's common condition base, shared by WizardBeanCondition and
// ProductBeanCondition (the installer's *Condition beans).
package com.installshield.util;

public abstract class Condition {

    /** getEvaluate() value: the condition is met when evaluateTrueCondition() is true. */
    public static final int TRUE = 1;
    /** getEvaluate() value: the condition is met when evaluateTrueCondition() is false. */
    public static final int FALSE = 0;

    private int evaluate = TRUE;

    public int getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(int evaluate) {
        this.evaluate = evaluate;
    }

    public String defaultName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public String describe() {
        return defaultName();
    }

    protected boolean evaluateTrueCondition() {
        return true;
    }

    /** Whether the condition holds, taking getEvaluate() into account. */
    public boolean isMet() {
        boolean result = evaluateTrueCondition();
        return evaluate == TRUE ? result : !result;
    }
}
