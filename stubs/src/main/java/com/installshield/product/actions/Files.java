// Stand-in for the installer host's file copy action (com.installshield.product.actions.Files), added
// to the product tree by the installer's FactoryUsersProductAction: at build time it packs its source
// files (with an index of them) into the setup, at install time it copies them to its install location.
package com.installshield.product.actions;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Files extends ProductAction {

    private final List<SourceFile> files = new ArrayList<>();
    private String installLocation = "";
    private int replaceType;

    public void addFile(SourceFile file) {
        files.add(file);
    }

    public String getInstallLocation() {
        return installLocation;
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

    public int getReplaceType() {
        return replaceType;
    }

    public void setReplaceType(int replaceType) {
        this.replaceType = replaceType;
    }

    private String resourcePrefix() {
        return "files/" + String.valueOf(getBeanId()).replaceAll("[^A-Za-z0-9._-]", "_") + "/";
    }

    public void build(ProductBuilderSupport support) {
        StringBuilder index = new StringBuilder();
        for (SourceFile sf : files) {
            File source = new File(resolveString(sf.getFileName()));
            List<String> names = new ArrayList<>();
            if (sf.getEntryType() == SourceFile.DIRECTORY) {
                collect(source, "", sf.isIncludeSubdirs(), names);
                for (String name : names) {
                    support.putResource(new File(source, name).getPath(), resourcePrefix() + name);
                }
            } else {
                names.add(source.getName());
                support.putResource(source.getPath(), resourcePrefix() + source.getName());
            }
            for (String name : names) {
                index.append(name).append('\n');
            }
        }
        try {
            File indexFile = File.createTempFile("files", ".index");
            indexFile.deleteOnExit();
            java.nio.file.Files.write(indexFile.toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
            support.putResource(indexFile.getPath(), resourcePrefix() + ".index");
        } catch (IOException e) {
            support.logEvent(this, "err", e);
        }
    }

    private static void collect(File dir, String prefix, boolean subdirs, List<String> names) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                if (subdirs) {
                    collect(c, prefix + c.getName() + "/", true, names);
                }
            } else {
                names.add(prefix + c.getName());
            }
        }
    }

    public void install(ProductActionSupport support) throws ProductException {
        File target = targetDirectory();
        try {
            for (String name : index()) {
                URL url = getServices().getResource(resourcePrefix() + name);
                if (url == null) {
                    throw new ProductException("setup resource missing: " + resourcePrefix() + name);
                }
                File f = new File(target, name);
                f.getParentFile().mkdirs();
                try (InputStream in = url.openStream()) {
                    java.nio.file.Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new ProductException(e);
        }
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        File target = targetDirectory();
        try {
            for (String name : index()) {
                java.nio.file.Files.deleteIfExists(new File(target, name).toPath());
            }
        } catch (IOException e) {
            throw new ProductException(e);
        }
    }

    private File targetDirectory() {
        String location = resolveString(installLocation);
        if (new File(location).isAbsolute()) {
            return new File(location);
        }
        ProductComponent parent = getParentComponent();
        return parent == null ? new File(location) : new File(parent.getAbsoluteInstallLocation(), location);
    }

    private List<String> index() throws IOException {
        List<String> names = new ArrayList<>();
        URL url = getServices().getResource(resourcePrefix() + ".index");
        if (url == null) {
            return names;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.length() > 0) {
                    names.add(line);
                }
            }
        }
        return names;
    }
}
