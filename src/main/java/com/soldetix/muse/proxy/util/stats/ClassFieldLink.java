/*
 * Link named after a reflected field, using ObjectProfiler.fieldName with its flag set to false.
 */
package com.soldetix.muse.proxy.util.stats;

import java.lang.reflect.Field;

final class ClassFieldLink
    implements
        ILink {

    public String name() {
        return ObjectProfiler.fieldName(m_field, false);
    }

    ClassFieldLink(final Field field) {
        super();
        m_field = field;
    }

    private final Field m_field;

}
