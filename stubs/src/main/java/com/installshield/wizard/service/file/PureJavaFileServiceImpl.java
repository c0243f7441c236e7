// Stand-in for the installer host's pure-Java file service (com.installshield.wizard.service.file.PureJavaFileServiceImpl),
// used by StartupInitializerBean directly and, as "fileService", by ismp.Util.
package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class PureJavaFileServiceImpl implements FileService {

    private static final PosixFilePermission[] PERMISSIONS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };

    public FileAttributes getFileAttributes(String path) throws ServiceException {
        File f = new File(path);
        if (!f.exists()) {
            throw new ServiceException("file not found: " + path);
        }
        FileAttributes attributes = new FileAttributes();
        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
            for (int i = 0; i < PERMISSIONS.length; i++) {
                attributes.setAttributeState(1 << i, perms.contains(PERMISSIONS[i]));
            }
        } catch (UnsupportedOperationException | IOException e) {
            attributes.setAttributeState(1, f.canRead());
            attributes.setAttributeState(2, f.canWrite());
            attributes.setAttributeState(4, f.canExecute());
        }
        return attributes;
    }

    public void setFileAttributes(String path, FileAttributes attributes) throws ServiceException {
        Path p = new File(path).toPath();
        try {
            Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (attributes.getAttributeState(1 << i)) {
                    perms.add(PERMISSIONS[i]);
                }
            }
            Files.setPosixFilePermissions(p, perms);
        } catch (UnsupportedOperationException e) {
            File f = p.toFile();
            f.setReadable(attributes.getAttributeState(1));
            f.setWritable(attributes.getAttributeState(2));
            f.setExecutable(attributes.getAttributeState(4));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public void setFileExecutable(String path) throws ServiceException {
        File f = new File(path);
        if (!f.exists() || !f.setExecutable(true, false)) {
            throw new ServiceException("cannot make executable: " + path);
        }
    }

    public void copyFile(String source, String target, boolean overwrite) throws ServiceException {
        try {
            Path t = new File(target).toPath();
            if (t.getParent() != null) {
                Files.createDirectories(t.getParent());
            }
            if (overwrite) {
                Files.copy(new File(source).toPath(), t, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(new File(source).toPath(), t);
            }
        } catch (FileAlreadyExistsException e) {
            // not overwritten, as asked
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public void deleteFile(String path) throws ServiceException {
        try {
            Files.deleteIfExists(new File(path).toPath());
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }
}
