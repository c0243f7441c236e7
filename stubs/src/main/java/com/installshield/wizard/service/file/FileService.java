// Stand-in for the installer host's file service (com.installshield.wizard.service.file.FileService),
// used by the installer's ismp.Util for file attributes and executable scripts.
package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

public interface FileService extends Service {

    FileAttributes getFileAttributes(String path) throws ServiceException;

    void setFileAttributes(String path, FileAttributes attributes) throws ServiceException;

    void setFileExecutable(String path) throws ServiceException;

    void copyFile(String source, String target, boolean overwrite) throws ServiceException;

    void deleteFile(String path) throws ServiceException;

    boolean fileExists(String path) throws ServiceException;
}
