package com.soldetix.muse.proxy.util.stats;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimates the memory used by an object graph. Starting from an object, every object reachable
 * through its instance fields, array elements, or (for JDK collections whose fields cannot be read)
 * their elements, keys and values, is visited once and gets a node; the size of each object is
 * estimated from its fields for a 64-bit JVM with compressed references (12 byte header, 4 byte
 * references, 16 byte array header, sizes rounded up to 8 bytes). Class objects are not followed.
 */
public final class ObjectProfiler {

    private static final int OBJECT_HEADER = 12;

    private static final int ARRAY_HEADER = 16;

    private static final int REFERENCE = 4;

    private static final int ALIGNMENT = 8;

    private ObjectProfiler() {
    }

    /**
     * Profiles the graph reachable from the object.
     */
    public static IObjectProfileNode profile(final Object obj) {
        // No ignored references.
        return profile(obj, new IdentityHashMap());
    }

    /**
     * Profiles the graph reachable from the object, leaving out the objects (keys) of
     * <code>ignoredReferences</code> and everything reachable only through them.
     */
    public static IObjectProfileNode profile(final Object obj, final IdentityHashMap ignoredReferences) {
        final IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();
        if (ignoredReferences != null) {
            for (Object ignored : ignoredReferences.keySet()) {
                // Ignored objects are marked with TRUE rather than a node. References to them are
                // then neither followed nor counted, since child counts only ObjectProfileNode
                // values.
                visited.put(ignored, Boolean.TRUE);
            }
        }

        final ObjectProfileNode root = new ObjectProfileNode(null, obj, null);
        // A null root has size 0 and no children.
        if (obj == null) {
            return root;
        }
        visited.put(obj, root);

        final List<ObjectProfileNode> nodes = new ArrayList<ObjectProfileNode>();
        final Deque<ObjectProfileNode> pending = new ArrayDeque<ObjectProfileNode>();
        // An explicit stack avoids deep recursion on long reference chains. Each node enters nodes
        // after its parent, because a child is pushed only while its parent is expanded.
        pending.push(root);
        while (!pending.isEmpty()) {
            final ObjectProfileNode node = pending.pop();
            nodes.add(node);
            expand(node, visited, pending);
        }

        // Children are always listed after their parent, so adding each size to the parent in
        // reverse order sums every subtree before it is used.
        for (int i = nodes.size() - 1; i > 0; i--) {
            // Index 0 is the root, which has no parent. Every other parent is an
            // ObjectProfileNode.
            final ObjectProfileNode node = nodes.get(i);
            ((ObjectProfileNode) node.parent()).addSize(node.size());
        }
        return root;
    }

    private static void expand(final ObjectProfileNode node, final IdentityHashMap<Object, Object> visited,
            final Deque<ObjectProfileNode> pending) {
        final Object object = node.object();
        final Class type = object.getClass();

        if (type.isArray()) {
            final int length = Array.getLength(object);
            final Class componentType = type.getComponentType();
            final ArrayShellProfileNode shell = new ArrayShellProfileNode(node, componentType, length);
            // int[10] gives 16 + 40 = 56. byte[3] gives 19, aligned to 24. The node's own size is
            // the shell's size, and the shell is not in the nodes list, so it is not added twice.
            shell.setSize(align(ARRAY_HEADER + length * sizeOf(componentType)));
            node.setShell(shell);
            node.setOwnSize(shell.size());
            // Primitive arrays have no children.
            if (!componentType.isPrimitive()) {
                for (int i = 0; i < length; i++) {
                    child(node, Array.get(object, i), new ArrayIndexLink(node.link(), i), visited, pending);
                }
            }
            return;
        }

        node.setOwnSize(shallowSize(type));

        // A String's fields are not followed; its characters are added as an estimated array
        // instead. "abc" gives 16 + 3 = 19, aligned to 24.
        if (object instanceof String) {
            // the characters: one byte each when all are Latin-1, else two
            final String string = (String) object;
            int bytes = string.length();
            for (int i = 0; i < string.length(); i++) {
                if (string.charAt(i) > 0xFF) {
                    bytes = string.length() * 2;
                    break;
                }
            }
            node.addSize(align(ARRAY_HEADER + bytes));
            return;
        }

        // A Class only gets here as the root, since child skips Class values; its fields are not
        // followed.
        if (object instanceof Class) {
            return;
        }

        boolean fieldsRead = true;
        final List<Field> referenceFields = new ArrayList<Field>();
        // Inherited instance fields belong to the object too.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    referenceFields.add(field);
                }
            }
        }
        for (Field field : referenceFields) {
            try {
                field.setAccessible(true);
                child(node, field.get(object), new ClassFieldLink(field), visited, pending);
            } catch (RuntimeException e) {
                // a field of a module that is not open: its value cannot be read
                fieldsRead = false;
            } catch (IllegalAccessException e) {
                fieldsRead = false;
            }
        }

        // Fields read before a failure are still children. The visited map keeps the entries
        // reached again here from being counted twice.
        if (!fieldsRead) {
            // what the fields hold is reached through the public view of the object, each entry
            // counted as one small internal object
            if (object instanceof Map) {
                int index = 0;
                for (Object entryObject : ((Map) object).entrySet()) {
                    final Map.Entry entry = (Map.Entry) entryObject;
                    // 12 + 4 × 4 = 28, aligned to 32 bytes per entry.
                    node.addSize(align(OBJECT_HEADER + 4 * REFERENCE));
                    child(node, entry.getKey(), new ElementLink("key", index), visited, pending);
                    child(node, entry.getValue(), new ElementLink("value", index), visited, pending);
                    index++;
                }
            } else if (object instanceof Collection) {
                int index = 0;
                for (Object element : (Collection) object) {
                    // One 4-byte slot per element.
                    node.addSize(REFERENCE);
                    child(node, element, new ElementLink("element", index), visited, pending);
                    index++;
                }
            }
        }
    }

    private static void child(final ObjectProfileNode parent, final Object value, final ILink link,
            final IdentityHashMap<Object, Object> visited, final Deque<ObjectProfileNode> pending) {
        // Null and Class values are neither followed nor counted.
        if (value == null || value instanceof Class) {
            return;
        }
        final Object known = visited.get(value);
        if (known != null) {
            // An ignored object maps to TRUE and gets no count.
            if (known instanceof ObjectProfileNode) {
                ((ObjectProfileNode) known).addReference();
            }
            return;
        }
        final ObjectProfileNode node = new ObjectProfileNode(parent, value, link);
        // Marked before it is pushed, so a second reference seen while it is pending only adds to
        // its count.
        visited.put(value, node);
        parent.addChild(node);
        pending.push(node);
    }

    /**
     * The memory of an instance of the class without the objects it refers to.
     */
    private static int shallowSize(final Class type) {
        int size = OBJECT_HEADER;
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // Fields are counted at their natural sizes with no padding between them; only
                    // the total is aligned. One int and one reference give 12 + 4 + 4 = 20,
                    // aligned to 24.
                    size += sizeOf(field.getType());
                }
            }
        }
        return align(size);
    }

    private static int sizeOf(final Class type) {
        if (type == long.class || type == double.class) {
            return 8;
        }
        if (type == int.class || type == float.class) {
            return 4;
        }
        if (type == short.class || type == char.class) {
            return 2;
        }
        if (type == byte.class || type == boolean.class) {
            return 1;
        }
        return REFERENCE;
    }

    private static int align(final int size) {
        // Rounds up to a multiple of 8: 19 gives 24, and 24 stays 24.
        return (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
    }

    /**
     * The nodes from the root of the profile down to the node.
     */
    static IObjectProfileNode[] path(final IObjectProfileNode node) {
        final List<IObjectProfileNode> path = new ArrayList<IObjectProfileNode>();
        for (IObjectProfileNode n = node; n != null; n = n.parent()) {
            // Inserted at the front so the root comes first.
            path.add(0, n);
        }
        return path.toArray(new IObjectProfileNode[path.size()]);
    }

    /**
     * The name of a field as "DeclaringType#field".
     */
    public static String fieldName(final Field field, final boolean shortClassNames) {
        return typeName(field.getDeclaringClass(), shortClassNames) + "#" + field.getName();
    }

    /**
     * The name of a type, with "[]" for each array dimension; <code>shortClassNames</code> leaves
     * out the package.
     */
    public static String typeName(Class type, final boolean shortClassNames) {
        final StringBuilder dimensions = new StringBuilder();
        while (type.isArray()) {
            dimensions.append("[]");
            type = type.getComponentType();
        }
        String name = type.getName();
        if (shortClassNames) {
            // Nested classes keep their outer name: "java.util.Map$Entry" gives "Map$Entry". A
            // name without a package is kept whole.
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        // int[][] gives "int[][]".
        return name + dimensions;
    }

    /**
     * The link to an entry reached through the public view of a collection or map.
     */
    private static final class ElementLink
        implements
            ILink {

        ElementLink(final String kind, final int index) {
            m_kind = kind;
            m_index = index;
        }

        public String name() {
            return m_kind + "[" + m_index + "]";
        }

        private final String m_kind;

        private final int m_index;
    }
}
