/*
 * Serves one resource file of the application by rendering it as a Freemarker template and
 * returning it as a 200 reply. run() checks that the file exists, rebuilds the data model, renders
 * the template named by the relative path, and then sets the status, default headers, length and a
 * UTF-8 content type taken from the file's extension.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class ApplicationActionGetResource extends ApplicationAction
{

    /**
     * Used for the existence check and the extension; the template itself is loaded by
     * resourceRelativePath.
     */
    private File resourceFile = null;

    /**
     * Template name passed to the Freemarker configuration.
     */
    private String resourceRelativePath = null;

    public ApplicationActionGetResource( WebModuleApplication webModule, String resourceRelativePath, File resourceFile, String authenticationGroupIdentifier )
    {
        super( webModule, authenticationGroupIdentifier );
        this.resourceRelativePath = resourceRelativePath;
        this.resourceFile = resourceFile;
    }

    @Override
    public void run() throws Exception
    {
        // A null file and a missing file both raise FileNotFoundException; for a missing file, the
        // message names its canonical path.
        if( resourceFile == null )
        {
            throw new FileNotFoundException( "The requested \"null\" file cannot be found." );
        }
        // Check to see if the resource file exists
        if( !resourceFile.exists() )
        {
            throw new FileNotFoundException( "The requested \""+resourceFile.getCanonicalPath()+"\" file cannot be found." );
        }
        String resourcePath = resourceFile.getCanonicalPath();
        // Reinitialize the Freemarker data model hash map
        initFreemarker();
        // Apply Freemarker to the resource to generate the page content
        byte[] pageContent = applyFreemarker( resourceRelativePath, resourcePath );

        // Generate a reply based on the content
        reply.setStatusLine( "HTTP/1.0 200 Ok" );
        webModule.addDefaultHeadersToReply( reply );
        reply.setHeaderField( "Content-Length", pageContent.length );
        reply.setContent( new ByteArrayInputStream( pageContent ) );
        // The extension comes from the absolute path; with no dot the "bin" MIME type is used
        // without a charset, otherwise "; charset=UTF-8" matches the bytes from applyFreemarker().
        resourcePath = resourceFile.getAbsolutePath();
        int extensionStart = resourcePath.lastIndexOf( "." );
        if( extensionStart == -1 )
        {
            reply.setHeaderField( "Content-Type", webModule.getMIMETypeForExtension( "bin" ) );
        } else
        {
            String extension = resourcePath.substring( extensionStart + ".".length() );
            reply.setHeaderField( "Content-Type", webModule.getMIMETypeForExtension( extension ) + "; charset=UTF-8" );
        }
    }
}
