package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file from the web module by rendering it as a Freemarker template with a 200 status.
 */
public class ApplicationActionGetResource extends ApplicationAction{

  private static final String FREEMARKER_PAGE_NAME = "Get Resource Page";
  private File resourceFile = null;


  /**
   * Constructs the resource needed for the Get Resource application action.
   *
   * @param webModule The web module for this resource.
   * @param resourceFile The file corresponding to the requested resource.
   */
  public ApplicationActionGetResource(WebModuleApplication webModule, File resourceFile, String authenticationGroupIdentifier){
    super(webModule, authenticationGroupIdentifier);
    this.resourceFile = resourceFile;
  }

  /**
   * Runs the current action.
   * @throws Exception If anything happens
   */
  public void run() throws Exception{
    // A null file fails like a missing one so callers handle both the same way.
    if (resourceFile == null)
      throw new FileNotFoundException("The requested \"null\" file cannot be found.");

    // check file existence
    if(!resourceFile.exists())
      throw new FileNotFoundException("The requested \"" + resourceFile.getCanonicalPath() + "\" file cannot be found.");

    // get the absolute canonical path on the file system
    String resourcePath = resourceFile.getCanonicalPath();

    // Rebuilds the template objects so they reflect the request state at run time.
    initFreemarker();

    byte[] pageContent = applyFreemarker(FREEMARKER_PAGE_NAME, resourcePath);

    //set reply status code
    reply.setStatusLine("HTTP/1.0 200 Ok");

    // Set all the default headers for reply
    addDefaultHeadersToReply();

    reply.setHeaderField("Content-Length", pageContent.length);
    
    reply.setContent(new ByteArrayInputStream(pageContent));

    resourcePath = resourceFile.getAbsolutePath();

    // Set the content type based on file extensions
    int extensionStart = resourcePath.lastIndexOf(".");
    if(extensionStart == -1)
      reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
    else{
      String extension = resourcePath.substring(extensionStart + ".".length());
      // Unlike constructReply, the charset is always UTF-8 here, matching the encoding returned by
      // applyFreemarker.
      reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension(extension) + "; charset=UTF-8");
    }
  }


}
