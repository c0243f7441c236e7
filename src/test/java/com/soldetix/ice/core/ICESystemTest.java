/*
 * Checks that ICESystem's static and instance field readers return null, without failing, when the
 * field they reach holds null.
 */
package com.soldetix.ice.core;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ICESystemTest {

    public static Holder holder = new Holder();

    public static class Holder {
        public Object value = null;
    }

    @Test
    public void fieldHoldingNullGivesNull() throws Exception {
        ICESystem system = new ICESystem();
        // The path "holder.value" goes from this class's static field holder into that object's
        // value field.
        assertNull(system.getStaticFieldValue(ICESystemTest.class.getName(), "holder.value"));
        assertNull(system.getFieldValue(holder, "value"));
    }
}
