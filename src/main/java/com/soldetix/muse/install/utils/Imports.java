package com.soldetix.muse.install.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Finds, at build time, the classes a set of classes needs: the class names referenced by their
 * class files, followed from class to class, kept only when they start with the package prefix.
 * The start list holds Class objects or class names; names of classes that cannot be found are
 * skipped.
 */
public class Imports {

	/** Prefix used when none is given. */
	public static final String DEFAULT_PACKAGE = "com.soldetix";

	/**
	 * Filled once by the constructor. getImports() hands out this same list, so changes by a
	 * caller show up here.
	 */
	private ArrayList imports = new ArrayList();

	public Imports(ArrayList classes) {
		this(classes, DEFAULT_PACKAGE);
	}

	public Imports(ArrayList classes, String packagePrefix) {
		// Each name is queued at most once, which also ends cycles between classes that reference
		// each other.
		HashSet seen = new HashSet();
		ArrayList toSearch = new ArrayList();
		for (int i = 0; i < classes.size(); i++) {
			Object o = classes.get(i);
			String name = (o instanceof Class) ? ((Class) o).getName() : String.valueOf(o);
			if (seen.add(name))
				toSearch.add(name);
		}
		// toSearch grows while it is walked, and its size is re-read on every pass, so classes are
		// visited breadth-first.
		for (int i = 0; i < toSearch.size(); i++) {
			String name = (String) toSearch.get(i);
			String[] refs;
			try {
				refs = readClassReferences(name);
			} catch (IOException e) {
				continue;
			}
			if (refs == null)
				continue;
			// Start classes outside the prefix are still searched for references but are not
			// listed.
			if (name.startsWith(packagePrefix))
				imports.add(name);
			for (int j = 0; j < refs.length; j++) {
				if (refs[j].startsWith(packagePrefix) && seen.add(refs[j]))
					toSearch.add(refs[j]);
			}
		}
	}

	/**
	 * The names of the classes needed, in the order they were found.
	 */
	public ArrayList getImports() {
		return imports;
	}

	/**
	 * Reads the class names in the constant pool of the class file; null when the class file
	 * cannot be found.
	 */
	private static String[] readClassReferences(String className) throws IOException {
		// The class loader is null when this class was loaded by the bootstrap loader, so the
		// system loader is asked instead.
		ClassLoader loader = Imports.class.getClassLoader();
		InputStream in = (loader != null) ? loader.getResourceAsStream(className.replace('.', '/') + ".class")
				: ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class");
		if (in == null)
			return null;
		DataInputStream data = new DataInputStream(in);
		try {
			if (data.readInt() != 0xCAFEBABE)
				return null;
			// The minor and major versions are read past without any check.
			data.readUnsignedShort();
			data.readUnsignedShort();
			// The count is one more than the number of entries and slot 0 is unused, hence the
			// loop starts at 1.
			int count = data.readUnsignedShort();
			String[] utf8 = new String[count];
			int[] classIndexes = new int[count];
			int classCount = 0;
			for (int i = 1; i < count; i++) {
				int tag = data.readUnsignedByte();
				switch (tag) {
				case 1: // Utf8
					// readUTF reads a two-byte length and then modified UTF-8, which matches the
					// Utf8 entry layout.
					utf8[i] = data.readUTF();
					break;
				case 7: // Class
					// A Class entry may point at a Utf8 entry that comes later, so names are
					// resolved only after the whole pool has been read.
					classIndexes[classCount++] = data.readUnsignedShort();
					break;
				case 8: case 16: case 19: case 20: // String, MethodType, Module, Package
					data.readUnsignedShort();
					break;
				case 15: // MethodHandle
					data.readUnsignedByte();
					data.readUnsignedShort();
					break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
					data.readInt();
					break;
				case 5: case 6: // Long, Double take two entries
					data.readLong();
					i++;
					break;
				default:
					// The rest of the pool cannot be parsed past an unknown tag. The constructor
					// skips a class whose read throws IOException.
					throw new IOException("Unknown constant pool tag " + tag + " in " + className);
				}
			}
			ArrayList names = new ArrayList();
			for (int i = 0; i < classCount; i++) {
				String name = utf8[classIndexes[i]];
				// Array descriptors such as "[Ljava/lang/String;" are not class names and are
				// skipped.
				if (name == null || name.startsWith("["))
					continue;
				names.add(name.replace('/', '.'));
			}
			return (String[]) names.toArray(new String[names.size()]);
		} finally {
			data.close();
		}
	}
}
