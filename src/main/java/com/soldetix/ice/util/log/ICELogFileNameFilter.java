/*
 * Accepts file names that start with the base name but differ from it, and whose remaining suffix
 * the given SimpleDateFormat can parse. This picks out date-stamped copies of a log file. With
 * base "app.log" and pattern "yyyy", "app.log.1" is rejected because the suffix starts with a dot.
 */
package com.soldetix.ice.util.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class ICELogFileNameFilter implements FilenameFilter {
    final String fileName;
    final SimpleDateFormat formatter;

    ICELogFileNameFilter(String fileName, SimpleDateFormat formatter) {
        this.fileName = fileName;
        this.formatter = formatter;
    }

    public boolean accept(File dir, String name) {
        System.out.println("dir=" + dir);
        System.out.println("name=" + name);
        if (!name.equals(fileName) && name.startsWith(fileName)) {
            final String generatedDatePatternForFile = name.substring(fileName.length());
            try {
                formatter.parse(generatedDatePatternForFile);
                return true;
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }
}
