/*
 * Renders a session's answers from FreeMarker templates in the session's document root, and
 * streams raw data to the client. One template configuration is built per output, and its loader
 * resolves names against getDocumentRoot on each lookup. displayFile fills the model from request
 * parameters, session properties, request attributes, the session ID and the caller's parameters,
 * in that order, so later sources overwrite earlier ones. The document root and logging work only
 * when the session is a BaseSession. Errors are logged, not thrown, and displayError,
 * displayMessage and getRecordFormat are left to subclasses.
 */
package com.soldetix.muse.servlet.output;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.servlet.sessions.BaseSession;
import com.soldetix.muse.servlet.sessions.MuseServletSession;

import freemarker.cache.URLTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session output that renders FreeMarker templates found under the document root of the servlet.
 */
public abstract class FreemarkerSessionOutput implements SessionOutput
{
    /**
     * Session being served; it supplies the document root, the log, the session properties and the
     * session ID put into each model.
     */
    protected MuseServletSession session = null;

    /** Template configuration; templates are looked up under the document root. */
    protected Configuration templateCache = null;

    /**
     * The UTF-8 default encoding for templates matches the UTF-8 writer that displayFile renders
     * into.
     */
    public FreemarkerSessionOutput(MuseServletSession session)
    {
        this.session = session;
        templateCache = new Configuration(Configuration.VERSION_2_3_0);
        templateCache.setDefaultEncoding("UTF-8");
        templateCache.setTemplateLoader(new URLTemplateLoader()
        {
            protected URL getURL(String name)
            {
                // A null URL makes FreeMarker treat the template as missing, so getTemplate fails
                // with an I/O error that displayFile logs.
                String root = getDocumentRoot();
                if (root == null)
                {
                    return null;
                }
                File file = new File(root, name);
                try
                {
                    // Only regular files are served; a directory or a missing path gives null.
                    return file.isFile() ? file.toURI().toURL() : null;
                }
                catch (MalformedURLException e)
                {
                    return null;
                }
            }
        });
    }

    /**
     * Messages are dropped when the session is not a BaseSession, or when that session has no log
     * set.
     */
    protected void log(int level, String message)
    {
        if (session instanceof BaseSession)
        {
            ((BaseSession) session).log(level, message);
        }
    }

    /**
     * Returns the directory the templates and formats are read from.
     */
    public String getDocumentRoot()
    {
        // Sessions other than BaseSession have no document root, so the template loader finds
        // nothing for them.
        if (session instanceof BaseSession)
        {
            return ((BaseSession) session).getDocumentBase();
        }
        return null;
    }

    /**
     * Returns the path of a format file named by a request parameter, or of the default one when
     * the parameter is missing or names a file outside the document root.
     */
    public String getFormat(HttpServletRequest request, String parameterName, String defaultValue)
    {
        String value = request.getParameter(parameterName);
        // A blank name, or one that resolves outside the root, falls back to defaultValue, and the
        // default itself is not checked. Example: with root /srv/docs, the value "../etc/f"
        // resolves to /srv/etc/f, so defaultValue is used.
        if (value == null || value.trim().length() == 0 || !isInsideDocumentRoot(value))
        {
            value = defaultValue;
        }
        return getDocumentRoot() + "/" + value;
    }

    private boolean isInsideDocumentRoot(String fileName)
    {
        try
        {
            // The trailing separator stops a sibling such as /srv/docs2 from passing as inside
            // /srv/docs. Canonical paths resolve ".." and symbolic links before the prefix test,
            // and any IOException counts as outside.
            String root = new File(getDocumentRoot()).getCanonicalPath() + File.separator;
            return new File(getDocumentRoot(), fileName).getCanonicalPath().startsWith(root);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Copies the request parameters into the template model (one value as a string, more as a list).
     */
    public void copyRequest(HttpServletRequest request, SimpleHash modelRoot)
    {
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            String[] values = request.getParameterValues(name);
            if (values == null || values.length == 0)
            {
                continue;
            }
            // A single value becomes a string and several become a string array, so templates see
            // ?a=1 as "1" but ?a=1&a=2 as a two-item sequence; names with no values are skipped.
            if (values.length == 1)
            {
                modelRoot.put(name, values[0]);
            }
            else
            {
                modelRoot.put(name, values);
            }
        }
    }

    /**
     * Copies the session properties, then the request attributes (which take precedence), into
     * the template model.
     */
    public void copyAttributes(HttpServletRequest request, SimpleHash modelRoot, Map sessionProperties)
    {
        if (sessionProperties != null)
        {
            for (Object key : sessionProperties.keySet())
            {
                Object value = sessionProperties.get(key);
                // Non-string keys and null values cannot become model entries, so they are
                // skipped.
                if (key instanceof String && value != null)
                {
                    modelRoot.put((String) key, value);
                }
            }
        }
        for (Enumeration names = request.getAttributeNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            Object value = request.getAttribute(name);
            // Request attributes go in after the session properties, so an attribute overwrites a
            // property of the same name; names starting with javax. are left out.
            if (value != null && !name.startsWith("javax."))
            {
                modelRoot.put(name, value);
            }
        }
    }

    /**
     * Renders a template of the document root with the request, the session attributes and the
     * given parameters as model.
     */
    public void displayFile(HttpServletRequest request, HttpServletResponse response, String templateFile, Hashtable parameters)
    {
        try
        {
            Template template = templateCache.getTemplate(templateFile);
            SimpleHash modelRoot = new SimpleHash();
            copyRequest(request, modelRoot);
            // The order sets precedence: session properties overwrite request parameters, request
            // attributes overwrite those, then sessionID is set, and the caller's parameters win
            // over all.
            copyAttributes(request, modelRoot, session.getSessionProperties());
            modelRoot.put("sessionID", session.getSessionID());
            if (parameters != null)
            {
                for (Enumeration keys = parameters.keys(); keys.hasMoreElements();)
                {
                    String key = (String) keys.nextElement();
                    modelRoot.put(key, parameters.get(key));
                }
            }
            // If anything below fails, the error is only logged, and the client gets no more than
            // what the template had already written.
            response.setContentType("text/html; charset=UTF-8");
            Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            template.process(modelRoot, out);
            out.flush();
        }
        catch (IOException e)
        {
            log(ICELog.ERROR, "[displayFile] I/O Error on template [" + templateFile + "]: " + e.getMessage());
        }
        catch (TemplateException e)
        {
            log(ICELog.ERROR, "[displayFile] Template Error on template [" + templateFile + "]: " + e.getMessage());
        }
    }

    /**
     * Sends a stream to the client with the given content type, then closes the stream.
     */
    public void sendStream(HttpServletRequest request, HttpServletResponse response, InputStream stream, String contentType)
    {
        if (stream == null)
        {
            // A null stream returns before the try, so the finally block has no stream to close.
            displayError(request, response, "There is no data to send.");
            return;
        }
        try
        {
            if (contentType != null)
            {
                response.setContentType(contentType);
            }
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1, so a stream of any size passes
            // through without being held in memory.
            while ((read = stream.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        catch (IOException e)
        {
            log(ICELog.ERROR, "[sendStream] I/O Error: " + e.getMessage());
        }
        finally
        {
            try
            {
                // The stream is closed whether or not the copy succeeded, so the caller must not
                // reuse it after passing it in.
                stream.close();
            }
            catch (IOException e)
            {
                log(ICELog.WARNING, "[sendStream] Unable to close the stream: " + e.getMessage());
            }
        }
    }
}
