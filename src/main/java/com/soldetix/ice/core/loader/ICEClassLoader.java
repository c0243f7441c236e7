/*
 * Builds a web-application class loader over a list of file URLs. It watches the timestamps of
 * every directory, jar and missing path it was given, and filters or renames classes as they load.
 * The constructor adds each directory as a repository, copies each jar into an optional temporary
 * directory, registers the copy, records timestamps, and then starts the loader. modified()
 * compares those recorded times and the dirty flag against the disk to tell a caller the loader is
 * stale. findClass applies ordered allow/deny rules, and loadClass maps names through an optional
 * aliases.properties before delegating in a privileged block.
 */
package com.soldetix.ice.core.loader;

import com.soldetix.ice.util.ICERegExpUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.loader.WebappClassLoader;

public class ICEClassLoader extends WebappClassLoader {
	/**
	 * File-URL strings of the configured paths, one entry per distinct path.
	 */
	private HashSet<String> classpathURLs = new HashSet<String>();
	private URL[] urls = null;
	/**
	 * Ordered allow/deny rules checked by findClass; null turns the check off.
	 */
	private ICEClassRight[] rights = null;
	/**
	 * Class-name aliases read lazily on the first loadClass; stays null when no aliases.properties
	 * resource exists or reading it fails.
	 */
	private Properties aliases = null;
	/**
	 * Set false after a completed lookup (found or not) or a zip failure; other failures leave it
	 * true so the next loadClass tries again.
	 */
	private boolean aliasesMayLoad = true;
	/**
	 * Set when a jar cannot be copied, opened or registered, or when alias loading fails;
	 * modified() returns true while it is set.
	 */
	public boolean dirty;

	/**
	 * Last-modified time of each tracked path: missing URLs, directories and every file beneath
	 * them, as compared by modified().
	 */
	private final ConcurrentHashMap<File, Long> diskFiles;
	/**
	 * The original jars, not their copies, with the time and size seen at construction.
	 */
	private final Vector<FileEntry> realJarFiles;

	public ICEClassLoader(URL[] urls) {
		this(urls, null, null);
	}

	public ICEClassLoader(URL[] urls, ICEClassRight[] rights) {
		this(urls, rights, null);
	}

	public ICEClassLoader(URL[] urls, ClassLoader parentClassLoader) {
		this(urls, null, parentClassLoader);
	}

	public ICEClassLoader(URL[] urls, ICEClassRight[] rights, ClassLoader parentClassLoader) {
		this(urls, rights, parentClassLoader, null);
	}

	/**
	 * Example: given a classes directory, lib/a.jar and a tmpDir, the directory is added directly,
	 * while a.jar is copied to tmpDir/a.jar and the loader reads that copy; the original's
	 * timestamp is the one modified() watches.
	 */
	public ICEClassLoader(URL[] urls, ICEClassRight[] rights, ClassLoader parentClassLoader, File tmpDir) {
		super(parentClassLoader);
		diskFiles = new ConcurrentHashMap<File, Long>();
		realJarFiles = new Vector<FileEntry>();

		this.urls = urls;
		this.rights = rights;

		for (int i = 0; i < urls.length; i++) {
			File f = new File(urls[i].getFile());
			try {
				String url = f.toURL().toString();
				if (!classpathURLs.contains(url)) {
					classpathURLs.add(url);
				}
			} catch (MalformedURLException e) {
			}
		}

		// The copy step below runs only when tmpDir exists, so a failed mkdirs leaves jars
		// registered from their original location.
		if (tmpDir != null && !tmpDir.exists()) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() {
						return new Boolean(tmpDir.mkdirs());
					}
				});
			} catch (SecurityException e) {
			} catch (PrivilegedActionException e) {
			}
		}

		// Jar file names already registered; a second jar with the same name is skipped, so two
		// jars never share one copy path in tmpDir.
		Vector<String> tempJars = new Vector<String>();

		for (int i = 0; i < urls.length; i++) {
			File f = new File(urls[i].getFile());

			boolean fileExist = f.exists();

			if (!fileExist) {
				// File.lastModified() gives 0 for a missing path, so if the path appears later,
				// modified() sees a different time and reports a change.
				diskFiles.put(f, new Long(f.lastModified())); // not exist yet
			} else {
				if (f.isDirectory()) { // directory
					addRepository(f.toURI().toString());
					addPermission(urls[i].toString());
					addDirectoryTimes(f);
				} else { // jar file
					String fileName = f.getName();
					if (fileName.endsWith(".jar")) {
						// Recorded before the copy attempt, so a jar that later fails to load is
						// still watched for changes.
						realJarFiles.add(new FileEntry(f, f.lastModified(), f.length()));

						if (fileExist && f.isFile() && !tempJars.contains(fileName)) {
							final File finalFile = f;
							File newFile = f;
							try {
								if (tmpDir != null && tmpDir.exists()) {
									newFile = AccessController.doPrivileged(new PrivilegedExceptionAction<File>() {
										public File run() {
											try {
												return copyJarFile(finalFile, tmpDir);
											} catch (FileNotFoundException e) {
												log.error(e.getMessage());
												return null;
											}
										}
									});
								}
							} catch (PrivilegedActionException e) {
							}

							// A null result means the source vanished, the copy failed or the
							// destination could not be opened; the jar is skipped and the loader
							// marked dirty.
							if (newFile == null) {
								dirty = true;
								continue;
							}
							JarFile jarFile = null;
							try {
								// Opening the jar and listing its entries proves the copy is a
								// readable zip before it is registered; any failure, errors
								// included, marks the loader dirty.
								jarFile = new JarFile(newFile);
								jarFile.entries();
							} catch (Throwable t) {
								dirty = true;
								continue;
							}

							try {
								// the jar is searched in the order it was added; the opened copy
								// only checked that it is readable
								addRepository(newFile.toURI().toString());
								jarFile.close();
								addPermission(newFile.getAbsolutePath());
								tempJars.add(fileName);
							} catch (IOException ioe) {
								dirty = true;
								continue;
							}
						}
					}
				}
			}
		}

		tempJars.clear();
		tempJars = null;

		try {
			// A start failure is swallowed here, but modified() keeps returning true while the
			// loader is not started.
			start();
		} catch (LifecycleException e) {
		}
	}

	/**
	 * Rules are scanned in order, and the first one whose pattern matches the name decides: DENY
	 * throws AccessControlException and ALLOW delegates. Rules of another type or with a null
	 * pattern are skipped, and no match also delegates. Example: with [ALLOW p1, DENY p2], a name
	 * matching both patterns loads because p1 comes first.
	 */
	@Override
	public Class findClass(String name) throws ClassNotFoundException {
		if (rights == null) {
			return super.findClass(name);
		} else {
			for (int i = 0; i < rights.length; i++) {
				if ((rights[i].type == ICEClassRight.ALLOW) || (rights[i].type == ICEClassRight.DENY)) {
					if (rights[i].classPattern != null) {
						if (ICERegExpUtil.match(name, rights[i].classPattern)) {
							if (rights[i].type == ICEClassRight.DENY) {
								throw new AccessControlException("Licensing Access Denied for: " + name);
							} else {
								return super.findClass(name);
							}
						}
					}
				}
			}
		}
		return super.findClass(name);
	}

	/**
	 * Aliases are resolved before loading, so a request for an alias name returns the class of the
	 * name it maps to.
	 */
	@Override
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (aliases == null && aliasesMayLoad) {
			aliases = new Properties();
			try {
				// The leading-slash resource name is tried first, then the bare name.
				InputStream is = getResourceAsStream("/aliases.properties");
				if (is == null) {
					is = getResourceAsStream("aliases.properties");
				}
				if (is != null) {
					aliases.load(is);
					is.close();
				} else {
					aliases = null;
				}
				aliasesMayLoad = false;
			} catch (EOFException e) {
				aliases = null;
				// An EOF whose message mentions ZLIB is handled like a broken zip: alias loading
				// stops and a ClassFormatError asks for a restart. Any other EOF leaves
				// aliasesMayLoad true so loading is retried.
				if (e.getMessage() != null && e.getMessage().indexOf("ZLIB") != -1) {
					aliasesMayLoad = false;
					System.err
							.println("Information Connection Engine: ICE Server needs to be restarted in order to take the last JAR file into consideration. We are sorry for this inconvenience.");
					throw new ClassFormatError(
							"ICE Server needs to be restarted in order to take the last JAR file into consideration. We are sorry for this inconvenience.");
				}
			} catch (ZipException e) {
				aliases = null;
				aliasesMayLoad = false;
				System.err
						.println("Information Connection Engine: ICE Server needs to be restarted in order to take the last JAR file into consideration. We are sorry for this inconvenience.");
				throw new ClassFormatError(
						"ICE Server needs to be restarted in order to take the last JAR file into consideration. We are sorry for this inconvenience.");
			} catch (Exception e) {
				// Any other failure marks the loader dirty so modified() reports it, and the load
				// is retried on the next call.
				setDirty(true);
				aliases = null;
			}
		}

		// Only one lookup is done, so an alias that maps to another alias is not followed further.
		if (aliases != null) {
			String newName = name;
			if ((newName = aliases.getProperty(name)) != null) {
				name = newName;
			}
		}

		final String finalName = name;
		final boolean finalResolve = resolve;
		final ICEClassLoader finalClassLoader = this;
		try {
			// The parent class's loading runs with this code's own permissions. A checked failure
			// arrives wrapped and is unwrapped back to ClassNotFoundException, the only checked
			// exception run() declares.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Class>() {
				public Class run() throws ClassNotFoundException {
					return finalClassLoader.loadClassSuper(finalName, finalResolve);
				}
			});
		} catch (PrivilegedActionException e) {
			throw (ClassNotFoundException) e.getException();
		}
	}

	private Class loadClassSuper(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	/**
	 * Checks run in order and stop at the first sign of change: the dirty flag, a not-started
	 * loader, any original jar whose time differs, then the tracked paths.
	 */
	public boolean modified() {

		// check dirty variable
		if (dirty) {
			return true;
		}

		// check if this class has been started
		if (!started) {
			return true;
		}

		// check if any of the jars have changed
		boolean isModified = false;
		final Vector<FileEntry> files = realJarFiles;
		Boolean tmpBoolean = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				for (int j = 0; j < files.size(); j++) {
					File f = files.elementAt(j).file;
					long previousTime = files.elementAt(j).lastModified;

					if (f.lastModified() != previousTime) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}
		});

		if (tmpBoolean.booleanValue()) {
			return true;
		}

		// check if any of the tracked disk files or directories have changed
		final ConcurrentHashMap<File, Long> diskFiles = this.diskFiles;
		tmpBoolean = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				Iterator<File> iterator = diskFiles.keySet().iterator();
				while (iterator.hasNext()) {
					File f = iterator.next();
					long previousTime = 0L;

					Long prevLong = diskFiles.get(f);
					if (prevLong != null) {
						previousTime = prevLong.longValue();
					}

					// Any change of time counts, including a path that was missing at construction
					// and now exists.
					if (f.lastModified() != previousTime) {
						return Boolean.TRUE;
					} else {
						// A directory whose own time is unchanged still counts as modified if it
						// holds an entry that was never recorded.
						if (f.isDirectory()) {
							File[] subFiles = f.listFiles();
							if (subFiles != null) {
								for (int i = 0; i < subFiles.length; i++) {
									if (!diskFiles.containsKey(subFiles[i])) {
										return Boolean.TRUE;
									}
								}
							}
						}

					}
				}
				return Boolean.FALSE;
			}
		});

		isModified = tmpBoolean.booleanValue();

		return (isModified);
	}

	public URL[] getURLs() {
		return urls;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Stops the underlying web application class loader in a privileged block.
	 * 
	 * @exception LifecycleException
	 *                if a lifecycle error occurs
	 */
	@Override
	public void stop() throws LifecycleException {
		final ICEClassLoader thisClassLoader = this;
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws LifecycleException {
					if (thisClassLoader != null) {
						thisClassLoader.superStop();
					}
					return null;
				}
			});
		} catch (Exception e) {
			throw new LifecycleException(e.getMessage());
		}
	}

	private void superStop() throws LifecycleException {
		super.stop();
	}

	/**
	 * Walks breadth-first from rootDirectory and records the time of each directory and each file
	 * beneath it into diskFiles. An error ends the walk quietly and keeps whatever was recorded so
	 * far.
	 */
	private void addDirectoryTimes(File rootDirectory) {
		if (diskFiles == null) {
			return;
		}

		LinkedList<File> directories = new LinkedList<File>();
		if (rootDirectory != null) {
			directories.add(rootDirectory);
		}

		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					while (directories.size() != 0) {
						File file = directories.remove();
						diskFiles.put(file, new Long(file.lastModified()));

						File[] files = file.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								if (files[i].isDirectory()) {
									directories.add(files[i]);
								} else {
									diskFiles.put(files[i], new Long(files[i].lastModified()));
								}
							}
						}
					}

					return null;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the file the loader should use: dest/sourceName when dest is a directory, otherwise
	 * dest itself. A corrupt source falls back to an existing destination. Otherwise the copy is
	 * refreshed whenever size or time differ, and null is returned when the source is missing or
	 * the copy fails.
	 */
	private File copyJarFile(File source, File dest) throws FileNotFoundException {
		if (!source.exists()) {
			return null;
		}

		File destination = dest;
		if (dest.isDirectory()) {
			destination = new File(dest, source.getName());
		}

		try {

			JarFile jf = new JarFile(source);
			jf.entries();
			jf.close();

		} catch (IOException e) {
			log.info("Source file is corrupt [" + e.getMessage()
					+ "]. Trying to use the destination, if any: " + destination.getAbsolutePath());
			if (destination.exists()) {
				return destination;
			}
		}

		// A missing destination reports length 0 and time 0, so it usually differs from an
		// existing source and gets copied.
		if (destination.length() != source.length()
				|| destination.lastModified() != source.lastModified()) {

			log.info("Source and destination jars differ. Copying: " + source.getAbsolutePath()
					+ " to " + destination.getAbsolutePath());
			try {
				FileChannel srcChannel = new FileInputStream(source).getChannel();
				FileChannel dstChannel = new FileOutputStream(destination).getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
				srcChannel.close();
				dstChannel.close();
			} catch (IOException e) {
				return null;
			}
			// Copying the source time onto the copy makes the next comparison match, so an
			// unchanged jar is not copied again.
			destination.setLastModified(source.lastModified());
		}

		return destination;
	}

	/**
	 * Snapshot of one original jar; modified() compares only its lastModified.
	 */
	private class FileEntry {
		public File file;
		public long lastModified;
		public long length;

		public FileEntry(File file, long lastModified, long length) {
			this.file = file;
			this.lastModified = lastModified;
			this.length = length;
		}

		@Override
		public String toString() {
			return file.getAbsolutePath() + ", " + lastModified;
		}
	}
}
