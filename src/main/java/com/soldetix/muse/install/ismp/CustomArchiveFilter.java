/*
 * Implements the archive filter callback with a filter method that returns true for every entry
 * and ignores both arguments.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.archive.ArchiveEntry;
import com.installshield.archive.ArchiveFilter;
import com.installshield.archive.ResourceWriterFactory;

public class CustomArchiveFilter implements ArchiveFilter
{
  // empty constructor
  public CustomArchiveFilter()
  {}
  
  public boolean filter(ArchiveEntry archiveEntry, ResourceWriterFactory resourceWriterFactory)
  {
    return true;
  }
  
}
