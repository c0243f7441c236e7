// Stand-in for the installer host's set of conditions attached to a wizard or product bean,
// used by the installer's product actions and CustomFeaturePanel through getConditionSet().conditions().
package com.installshield.util;

import java.util.Enumeration;
import java.util.Vector;

public class ConditionSet {

    private final Vector<Condition> conditions = new Vector<>();

    public void add(Condition condition) {
        conditions.add(condition);
    }

    public void remove(Condition condition) {
        conditions.remove(condition);
    }

    public Enumeration<Condition> conditions() {
        return conditions.elements();
    }

    /** True when every condition of the set is met (an empty set is met). */
    public boolean isMet() {
        for (Condition c : conditions) {
            if (!c.isMet()) {
                return false;
            }
        }
        return true;
    }
}
