/*
 * Scans a source directory for Java files and writes, for each one, small HTML files into a target
 * directory that hold the text of the doc comment placed before the public class line and before
 * each matching private field line. main checks the arguments, then passes each file and its base
 * name to generateDocumentationForFile. That method reads line by line, using a three-state flag
 * to collect a comment and attach it to the next declaration. A declaration without a comment
 * directly before it gets an empty file.
 */
package com.soldetix.muse.install.ismp;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.regexp.RE;

public class GenerateDocumentation
{
  public static void main(String argv[])
  {
    String sourceDirectory = "";
    String targetDirectory = "";
    // With fewer than two arguments, the usage text is printed and the process exits with status
    // 0.
    if(argv.length < 2)
    {
      System.out.println("You must enter two parameter to this class.\n" +
                         "The first parameter is the name of the directory where it can be found the sources \n" +
                         "The second parameter is the target directory.");
      System.exit(0);
    }
    else
    {
      sourceDirectory = argv[0];
      targetDirectory = argv[1];
      System.out.println(sourceDirectory);
      System.out.println(targetDirectory);
      File xFileSourceDirectory = new File(sourceDirectory);
      File xFileTargetDirectory = new File(targetDirectory);
      // The target is created before the check below, so a missing target is accepted, and the
      // check only rejects it if mkdirs failed.
      if(!xFileTargetDirectory.exists())
        xFileTargetDirectory.mkdirs();
      if(!xFileSourceDirectory.exists() || !xFileSourceDirectory.isDirectory() || !xFileTargetDirectory.exists())
      {
        System.out.println("The parameters given are not directories");
        System.exit(0);
      }
      File[] xFilesInSourceDirectory = xFileSourceDirectory.listFiles();
      for(int i=0; i < xFilesInSourceDirectory.length; i++)
      {
        int indexOfPoint = 0;
        String className = "";
        // For "Foo.java", lastIndexOf gives 3, so className is "Foo".
        if ((indexOfPoint = xFilesInSourceDirectory[i].getName().lastIndexOf(".java")) != -1 &&
            !xFilesInSourceDirectory[i].isDirectory())
        {
          className = xFilesInSourceDirectory[i].getName().substring(0 , indexOfPoint);
          generateDocumentationForFile(xFilesInSourceDirectory[i] , targetDirectory , className);
        }
      }
    }
  }

  public static void generateDocumentationForFile(File currentFile , String targetDirectory , String className)
  {
    File xFile = null;
    RandomAccessFile xRandomAccessFile = null;
    String fileName = "";
    String currentParameter = "";
    try
    {
      RandomAccessFile currentRandomAccessFile = new RandomAccessFile(currentFile, "r");
      String currentLine = "";
      String currentComment = "";
      RE voidLineRE = new RE("^\\s*$");
      RE beginCommentRE = new RE("^\\s*\\/\\*\\*\\s*$");
      // Group 1 is the text after a leading "* ", and a comment line of another shape is kept
      // whole.
      RE inCommentRE = new RE("^\\s*\\*\\s+(.*)");
      RE endCommentRE = new RE("^\\s*\\*\\/\\s*$");
      RE classDeclarationRE = new RE("^\\s*public\\s+class\\s+");
      RE memberDeclarationRE = new RE("^\\s*private\\s+(static\\s+|final\\s+|transient\\s+|volatile\\s+)*[^\\s]+\\s+(\\w+)[^\\(\\)]*\\;\\s*$");
      // 0 = outside a comment, 1 = inside a comment, 2 = a comment has just ended
      int commentary = 0;
      while((currentLine = currentRandomAccessFile.readLine()) != null)
      {
        if(commentary == 0 && beginCommentRE.match(currentLine))
        {
          commentary = 1;
          currentComment = "";
          continue;
        }
        if(commentary == 1 && !endCommentRE.match(currentLine))
        {
          if(inCommentRE.match(currentLine))
            currentComment += inCommentRE.getParen(1) + "\n";
          else
            currentComment += currentLine + "\n";

        }
        if(commentary == 1 && endCommentRE.match(currentLine))
        {
          commentary = 2;
          continue;
        }
        // Blank lines after the closing line keep state 2, so the comment still reaches a
        // declaration placed after them.
        if(commentary == 2 && voidLineRE.match(currentLine)){
          continue;}

        if(classDeclarationRE.match(currentLine)){
          try{
          fileName = targetDirectory + File.separator + className + ".htm";
          System.out.println("    Writing file: " + fileName);
          xFile = new File(fileName);
          // The old file is deleted first because "rw" mode writes from the start without
          // truncating, so a shorter comment would leave stale bytes behind.
          if(xFile.exists())
            xFile.delete();
          xRandomAccessFile = new RandomAccessFile(fileName , "rw");
          if(commentary == 2)
            xRandomAccessFile.writeBytes(currentComment + "");
          else
            xRandomAccessFile.writeBytes("");
          xRandomAccessFile.close();
        }
        catch(Exception e)
        {
          System.out.println(e.toString());
        }
        }
        // Only single-line private declarations ending in ';' without parentheses match; group 2
        // is the field name.
        if(memberDeclarationRE.match(currentLine)){
          try{
          currentParameter = memberDeclarationRE.getParen(2);
          // For class Foo and field "count", the name is Foo_count.htm.
          fileName = targetDirectory + File.separator + className + "_" + currentParameter + ".htm";
          System.out.println("    Writing file: " + fileName);
          xFile = new File(fileName);
          if(xFile.exists())
            xFile.delete();
          xRandomAccessFile = new RandomAccessFile(fileName , "rw");
          if(commentary == 2)
            xRandomAccessFile.writeBytes(currentComment + "");
          else
            xRandomAccessFile.writeBytes("");
          xRandomAccessFile.close();
        }
        catch(Exception e)
        {
          System.out.println(e.toString());
        }
        }
        // Any non-blank line after a closed comment, declaration or not, discards it, so a comment
        // only applies to the line right after it.
        if(commentary == 2)
          commentary = 0;
      }
     }
    catch(Exception e)
    {
      System.out.println(e.toString());
    }
  }
}
