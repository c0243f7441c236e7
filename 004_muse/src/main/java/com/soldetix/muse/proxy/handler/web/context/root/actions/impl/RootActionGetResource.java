package com.soldetix.muse.proxy.handler.web.context.root.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.context.root.actions.RootAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implementation of a 'get resource' action handler for a 'root' web module.
 *
 */
public class RootActionGetResource extends RootAction {
	
	/**
	 * Template name passed to Freemarker. It appears in template error messages.
	 */
	private static final String FREEMARKER_PAGE_NAME = "Get Resource Page";

    private File resourceFile = null;

    /**
     * Constructor for the RootActionGetResource object.
     *
     * @param webModule The 'root' web module that handles the request.
     * @param resourceFile The file representing the resource.
     */
    public RootActionGetResource(WebModuleRoot webModule, File resourceFile) {
        super(webModule);

        this.resourceFile = resourceFile;
    }

    /**
     * The main execution method. The steps are pretty simple: from the given '<tt>resourceFile</tt>' file,
     * we extract the relevant data about the resource, and then compose the reply.
     *
     * @exception Exception
     */
    @Override
    public void run() throws Exception {

        // check to see if we have a resource file
        // or not
        if(resourceFile == null) {
            // A missing resource is reported as FileNotFoundException in both cases, so callers
            // can treat them alike.
            throw new FileNotFoundException("The requested \"null\" file cannot be found.");
        }

        // check to see if the file exists or not
        if(!resourceFile.exists()) {
            throw new FileNotFoundException("The requested \"" + resourceFile.getCanonicalPath() + "\" file cannot be found.");
        }

        // the resource is processed as a Freemarker template
        String resourcePath = resourceFile.getCanonicalPath();

        // The constructor already built the model, so this rebuilds it fresh before rendering.
        initFreemarker();
        byte[] pageContent = applyFreemarker(FREEMARKER_PAGE_NAME, resourcePath);

        // compose the reply
        reply.setStatusLine("HTTP/1.0 200 Ok");
        // Content-Length is taken from the rendered bytes, not from the file size, because
        // template processing changes the length.
        addDefaultHeadersToReply();
        reply.setHeaderField("Content-Length", pageContent.length);
        reply.setContent(new ByteArrayInputStream(pageContent));

        // compute the MIME type

        resourcePath = resourceFile.getAbsolutePath();
        // This looks for the last dot anywhere in the absolute path, so a dot in a directory name
        // with an extensionless file yields that tail as the "extension".
        int extensionStart = resourcePath.lastIndexOf(".");

        if(extensionStart == -1) {
            // Files without a dot get the "bin" MIME type and no charset parameter.
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
        } else {
            String extension = resourcePath.substring(extensionStart + ".".length());
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension(extension) + "; charset=UTF-8");
        }
    }
}
