// Part of the installer-host stand-in: reads and writes bean properties by name, as the host does
// for $W(bean.property) / $P(bean.property) strings and for -W / -P options.
package com.installshield.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class BeanProperties {

    /** Follows a '.'-separated property path from bean; null when a step is missing. */
    public static Object getProperty(Object bean, String path) {
        Object value = bean;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            PropertyDescriptor pd = find(value.getClass(), name);
            if (pd == null || pd.getReadMethod() == null) {
                return null;
            }
            try {
                value = pd.getReadMethod().invoke(value);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return value;
    }

    /** Sets a property from its text form (strings, numbers, booleans, comma-separated string arrays). */
    public static void setProperty(Object bean, String name, String text) {
        PropertyDescriptor pd = find(bean.getClass(), name);
        if (pd == null || pd.getWriteMethod() == null) {
            throw new IllegalArgumentException("no writable property " + name + " on " + bean.getClass().getName());
        }
        Method setter = pd.getWriteMethod();
        Class<?> type = pd.getPropertyType();
        Object value;
        if (type == String.class || type == Object.class) {
            value = text;
        } else if (type == boolean.class || type == Boolean.class) {
            value = Boolean.valueOf(text.trim());
        } else if (type == int.class || type == Integer.class) {
            value = Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            value = Long.valueOf(text.trim());
        } else if (type == String[].class) {
            value = text.length() == 0 ? new String[0] : text.split(",");
        } else {
            throw new IllegalArgumentException("property " + name + " of type " + type.getName() + " cannot be set from text");
        }
        try {
            setter.invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot set property " + name, e);
        }
    }

    private static PropertyDescriptor find(Class<?> type, String name) {
        try {
            BeanInfo info = Introspector.getBeanInfo(type);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getName().equals(name)) {
                    return pd;
                }
            }
            // properties a BeanInfo leaves out are still reachable through plain getters/setters
            for (PropertyDescriptor pd : Introspector.getBeanInfo(type, Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors()) {
                if (pd.getName().equals(name)) {
                    return pd;
                }
            }
        } catch (IntrospectionException e) {
            return null;
        }
        return null;
    }
}
