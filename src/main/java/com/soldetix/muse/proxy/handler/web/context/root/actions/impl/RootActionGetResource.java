/*
 * Serves a file from the root web module by rendering it as a FreeMarker template named by its
 * relative path, after checking that the file exists. It fills the reply with a 200 status,
 * default headers, the byte length and a content type chosen from the file extension.
 */
package com.soldetix.muse.proxy.handler.web.context.root.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.context.root.actions.RootAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class RootActionGetResource extends RootAction {

    private File resourceFile = null;
    private String resourceRelativePath = null;

    public RootActionGetResource(WebModuleRoot webModule, String resourceRelativePath, File resourceFile) {
        super(webModule);
        this.resourceFile = resourceFile;
        this.resourceRelativePath = resourceRelativePath;
    }

    public void run() throws java.lang.Exception {
        // A null or missing file ends in FileNotFoundException before any reply field is set.
        if (resourceFile == null) {
            throw new FileNotFoundException("The requested \"null\" file cannot be found.");
        }

        if (!resourceFile.exists()) {
            throw new FileNotFoundException("The requested \"" + resourceFile.getCanonicalPath() + "\" file cannot be found.");
        }

        String resourcePath = resourceFile.getCanonicalPath();

        // Rebuilds the request, response and session model from the handled request before
        // rendering.
        initFreemarker();
        // The template is found by the relative path through the configuration, not by the file's
        // canonical path.
        byte[] pageContent = applyFreemarker(resourceRelativePath, resourcePath);

        reply.setStatusLine("HTTP/1.0 200 Ok");
        webModule.addDefaultHeadersToReply(reply);
        // The length is the UTF-8 byte count of the rendered page, not its character count.
        reply.setHeaderField("Content-Length", pageContent.length);
        reply.setContent(new ByteArrayInputStream(pageContent));

        resourcePath = resourceFile.getAbsolutePath();
        // For /site/page.html the last dot gives "html", and "; charset=UTF-8" is appended to its
        // type; a path with no dot gets the "bin" type with no charset.
        int extensionStart = resourcePath.lastIndexOf(".");
        if (extensionStart == -1) {
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
        } else {
            String extension = resourcePath.substring(extensionStart + ".".length());
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension(extension) + "; charset=UTF-8");
        }
    }

}
