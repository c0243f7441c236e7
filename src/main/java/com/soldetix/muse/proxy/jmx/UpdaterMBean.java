package com.soldetix.muse.proxy.jmx;

import java.io.IOException;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * This class is used to obtain local and global packages version, and to obtain the latest
 * package version from the Source Factory. It executes updates at specified moments, backups
 * for current version of a package and restores older versions (for the same package).
 */
public interface UpdaterMBean
{
  /** Saves the current configuration to disk.
   */
  public void        saveToDisk();
  
  
  /** Sets the scheduler to the specified type.
   */
  public void        scheduleUpdate(String type, int year, int month, int day, int day_of_week, int hour, int minute); 
  
  
  /** Checks the version of the current local package and, if it is different
   * than the one from the SourceFactory, it downloads the latest version.
   * Also, makes a backup for the current installed version.
   * @param skipSourceFactoryConnection whether the connection to the source factory is skipped
   */
  public String      updatePackage(boolean skipSourceFactoryConnection);

  /** Retrieves the backup directory location.
   * @return the backup directory
   */
  public String      getBackupDirectory();
  
  
  /** Retrieves a list of all backup files.
   * @return a String containing a list of all backup files
   */
  public String      listBackupFiles();

  /** Restores a previously backed-up package.
   * @param fileName the file to restore
   * @exception IOException the package could not be restored
   */
  public void        restore(String fileName) throws IOException;
  
  /** Retrieves the maximum number of backups.
   * @return the maximum number of backups
   */
  public int         getMaxBackups();
  
  /** Sets the maximum number of backups.
   * @param maxBackups the maximum number of backups
   */
  public void        setMaxBackups(int maxBackups);
  
  /** Makes the backup for the current local package.
   * @param comment the backup comment
   */
  public void        backupPackage(String comment);


  /**
   * The Updater MBean description.
   */
  static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
    "Updater",     // class name
    "This class is used to obtain local and global packages version, " +
    "and to obtain the latest package version from the Source Factory. " +
    "It executes updates at specified moments, backups for current " +
    "version of a package and restores older versions (for the same package).",                 // description
    new ModelMBeanAttributeInfo[] {
      // name, java.lang type, description, isReadable, isWritable, isIs,
      // Descriptor of the information to use when building
      // the metadata for the attribute.
        new ModelMBeanAttributeInfo(
          "backupDirectory",
          "java.lang.String",
          "Directory to keep backup files.",
          true,
          false,
          false,
          new DescriptorSupport(
            "name=backupDirectory",
            "descriptorType=attribute",
            "getMethod=getBackupDirectory"
          )
        ),
        new ModelMBeanAttributeInfo(
          "maxBackups",
          "int",
          "Maximum number of backup files.",
          true,
          true,
          false,
          new DescriptorSupport(
            "name=maxBackups",
            "descriptorType=attribute",
            "getMethod=getMaxBackups",
            "setMethod=setMaxBackups"
          )
        )
    }, // end of ModelMBeanAttributeInfo[] - Attributes
    (ModelMBeanConstructorInfo[])null, // No constructors...
    new ModelMBeanOperationInfo[] {
        new ModelMBeanOperationInfo(
          "saveToDisk",                // operation name
          "scheduleUpdate(): Saves the current configuration to disk.",// Description
          new MBeanParameterInfo[] {},      // no parameters
          "void",                      // return type is void
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "scheduleUpdate",                // operation name
          "scheduleUpdate(String, int, int, " +
          "int, int, int, int): " +
          "Sets the scheduler to the specified " +
          "type.",                // description
          new MBeanParameterInfo[] {
            // name, type, description
            new MBeanParameterInfo(
              "type",
              "java.lang.String",
              "Type of the scheduling. Can have the " +
              "following values: \"never\", " +
              "\"once\", \"daily\", \"weekly\", " +
              "\"monthly\". If none of these " +
              "values is entered, no schedule will " +
              "be made.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new String[] {
                  ""
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "year",
              "int",
              "Year to run the update on. Used only " +
              "if the type is \"once\". " +
              "Otherwise its value will be ignored.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  0
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "month",
              "int",
              "Month to run the update on. Used only " +
              "if the type is \"once\". " +
              "Otherwise its value will be ignored.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  1
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "dayOfMonth",
              "int",
              "Day of month to run the update on. Used only " +
              "if the type is \"once\" or \"monthly\". " +
              "Otherwise its value will be ignored.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  1
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "dayOfWeek",
              "int",
              "Day of week to run the update on. Used only " +
              "if the type is \"weekly\". Otherwise " +
              "its value will be ignored.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  1
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "hour",
              "int",
              "Hour to run the update at. Used for " +
              "any valid value of type, except " +
              "\"never\" (in this case, its value " +
              "will be ignored).",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  0
                }
              )
            ),
            // name, type, description
            new MBeanParameterInfo(
              "minute",
              "int",
              "Minute to run the update at. Used for " +
              "any valid value of type, except " +
              "\"never\" (in this case, its value " +
              "will be ignored).",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new Integer[] {
                  0
                }
              )
            )
          },      // end of MBeanParameterInfo[]
          "void",                      // return type is void
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "updatePackage",                // operation name
          "updatePackage(): Checks the version of the current " +
          "local package and if it is different " +
          "than the one from the SourceFactory, " +
          "it downloads the latest version. " +
          "Also, makes a backup for the " +
          "current installed version.",                // description
          new MBeanParameterInfo[] {
            // name, type, description
            new MBeanParameterInfo(
              "skipSourceFactoryConnection",
              "boolean",
              "Whether the connection to the source factory is skipped."
            )
          },      // end of MBeanParameterInfo[]
          "java.lang.String",              // return type
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "listBackupFiles",                // operation name
          "listBackupFiles(): Retrieves a list of all backup files.",                // description
          (MBeanParameterInfo[])null,      // no parameters
          "java.lang.String",              // return type
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "restore",                // operation name
          "restore(): Restores a previously backed-up package.",                // description
          new MBeanParameterInfo[] {
            // name, type, description
            new MBeanParameterInfo(
              "fileName",
              "java.lang.String",
              "Name of the file to restore.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new String[] {
                  ""
                }
              )
            )
          },      // end of MBeanParameterInfo[]
          "void",                      // return type is void
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "getBackupDirectory",                // operation name
          "getBackupDirectory(): Retrieves the " +
          "backup directory location.",                // description
          (MBeanParameterInfo[])null,      // no parameters
          "java.lang.String",              // return type
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "getMaxBackups",                // operation name
          "getMaxBackups(): Retrieves the maximum " +
          "number of backups.",                // description
          (MBeanParameterInfo[])null,      // no parameters
          "int",                              // return type
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "setMaxBackups",                // operation name
          "setMaxBackups(): Sets the maximum " +
          "number of backups.",                // description
          new MBeanParameterInfo[] {
            // name, type, description
            new MBeanParameterInfo(
              "maxBackups",
              "int",
              "Maximum number of backups.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new String[] {
                  ""
                }
              )
            )
          },      // end of MBeanParameterInfo[]
          "void",                              // return type
          ModelMBeanOperationInfo.INFO
        ),
        new ModelMBeanOperationInfo(
          "backupPackage",                // operation name
          "backupPackage(): Makes the backup " +
          "for the current local package.",                // description
          new MBeanParameterInfo[] {
            // name, type, description
            new MBeanParameterInfo(
              "comment",
              "java.lang.String",
              "Comment for the backup.",
              new DescriptorSupport(
                new String[] {
                  "defaultValue"
                },
                new String[] {
                  ""
                }
              )
            )
          },      // end of MBeanParameterInfo[]
          "void",                              // return type
          ModelMBeanOperationInfo.INFO
        )
    }, // end of ModelMBeanOperationInfo[] - Operations
    (ModelMBeanNotificationInfo[])null // no Notification
); // end of ModelMBeanInfoSupport(...)

} // End of UpdaterMBean
