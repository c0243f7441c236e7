// Part of the installer-host stand-in: the build step. It calls build() on the startup beans, the wizard
// tree, the product tree and their conditions, and is the WizardBuilderSupport / ProductBuilderSupport
// they pack into: classes, packages, archives and resources land in a setup directory that
// WizardServices.setResourceDirectory then serves at run time.
package com.installshield.product;

import com.installshield.archive.ArchiveEntry;
import com.installshield.archive.ArchiveFilter;
import com.installshield.archive.ArchiveWriter;
import com.installshield.archive.ResourceWriterFactory;
import com.installshield.util.Condition;
import com.installshield.wizard.StartupBean;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SetupBuilder implements ProductBuilderSupport {

    private final Wizard wizard;
    private final ArchiveWriter writer;
    private final Set<String> requiredServices = new LinkedHashSet<>();

    public SetupBuilder(Wizard wizard, File setupDirectory) {
        this.wizard = wizard;
        this.writer = new ArchiveWriter(setupDirectory);
    }

    /** Builds every bean of the wizard; returns the names of the services the setup needs. */
    public Set<String> build() {
        for (StartupBean bean : wizard.getStartupBeans()) {
            bean.build(this);
        }
        buildWizardBeans(wizard.getWizardTree().getRoot());
        ProductTree tree = wizard.getProductTree();
        if (tree != null) {
            for (ProductBean bean : tree.preOrder()) {
                if (bean instanceof ProductAction) {
                    ((ProductAction) bean).build(this);
                }
                for (Enumeration<Condition> e = bean.getConditionSet().conditions(); e.hasMoreElements(); ) {
                    Condition c = e.nextElement();
                    if (c instanceof ProductBeanCondition) {
                        ((ProductBeanCondition) c).build(this);
                    }
                }
            }
        }
        return getRequiredServices();
    }

    private void buildWizardBeans(WizardBean bean) {
        bean.build(this);
        for (Enumeration<Condition> e = bean.getConditionSet().conditions(); e.hasMoreElements(); ) {
            Condition c = e.nextElement();
            if (c instanceof WizardBeanCondition) {
                ((WizardBeanCondition) c).build(this);
            }
        }
        for (WizardBean child : wizard.getWizardTree().getChildren(bean)) {
            buildWizardBeans(child);
        }
    }

    public Set<String> getRequiredServices() {
        return new LinkedHashSet<>(requiredServices);
    }

    public Wizard getWizard() {
        return wizard;
    }

    public ArchiveWriter getWriter() {
        return writer;
    }

    public void putRequiredService(String serviceName) {
        requiredServices.add(serviceName);
    }

    public void putClass(String className) {
        String name = className.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("class not found: " + className);
            }
            writer.putResource(in, name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void putPackage(String packageName) {
        putPackage(packageName, false);
    }

    public void putPackage(String packageName, boolean recurse) {
        String path = packageName.replace('.', '/') + "/";
        int found = 0;
        try {
            for (Enumeration<URL> e = loader().getResources(path); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                if ("file".equals(url.getProtocol())) {
                    found += putDirectory(new File(url.toURI()), path, recurse);
                } else if ("jar".equals(url.getProtocol())) {
                    found += putJarPackage(((JarURLConnection) url.openConnection()).getJarFile(), path, recurse);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalArgumentException("cannot read package " + packageName, e);
        }
        if (found == 0) {
            throw new IllegalArgumentException("package not found: " + packageName);
        }
    }

    private int putDirectory(File dir, String path, boolean recurse) throws IOException {
        int count = 0;
        File[] children = dir.listFiles();
        for (File c : children == null ? new File[0] : children) {
            if (c.isDirectory()) {
                if (recurse) {
                    count += putDirectory(c, path + c.getName() + "/", true);
                }
            } else if (c.getName().endsWith(".class")) {
                try (InputStream in = c.toURI().toURL().openStream()) {
                    writer.putResource(in, path + c.getName());
                }
                count++;
            }
        }
        return count;
    }

    private int putJarPackage(JarFile jar, String path, boolean recurse) throws IOException {
        int count = 0;
        for (Iterator<JarEntry> it = jar.stream().iterator(); it.hasNext(); ) {
            JarEntry entry = it.next();
            String name = entry.getName();
            if (!entry.isDirectory() && name.startsWith(path) && name.endsWith(".class")
                    && (recurse || name.indexOf('/', path.length()) < 0)) {
                try (InputStream in = jar.getInputStream(entry)) {
                    writer.putResource(in, name);
                }
                count++;
            }
        }
        return count;
    }

    public void putArchive(String archivePath, ArchiveFilter filter) {
        ResourceWriterFactory factory = new ResourceWriterFactory(writer);
        try (ZipFile zip = new ZipFile(wizard.getServices().resolveString(archivePath))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory() && (filter == null || filter.filter(new ArchiveEntry(entry.getName(), entry.getSize()), factory))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        writer.putResource(in, entry.getName());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read archive " + archivePath, e);
        }
    }

    public void putResource(String path, String resourceName) {
        File f = new File(wizard.getServices().resolveString(path));
        try (InputStream in = f.toURI().toURL().openStream()) {
            writer.putResource(in, resourceName);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read resource " + f, e);
        }
    }

    public void putResource(URL url, String resourceName) {
        if (url == null) {
            throw new IllegalArgumentException("no resource for " + resourceName);
        }
        try (InputStream in = url.openStream()) {
            writer.putResource(in, resourceName);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read resource " + url, e);
        }
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.logEvent(wizard.getServices(), source, type, message);
    }

    private ClassLoader loader() {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l != null ? l : SetupBuilder.class.getClassLoader();
    }
}
