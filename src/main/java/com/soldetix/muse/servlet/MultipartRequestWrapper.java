/*
 * Parses the whole multipart body once, in the constructor, with Commons FileUpload. Query-string
 * parameters and text form fields are merged into one ordered name-to-values map, and file parts
 * are kept by field name. The parameter getters then read only that map, so callers see form
 * fields as ordinary parameters. A parse failure or an unknown encoding is thrown as
 * MuseServletException before the wrapper can be used.
 */
package com.soldetix.muse.servlet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Wraps a multipart/form-data request: the form fields are served as request parameters and the
 * uploaded files are kept as <code>FileItem</code>s.
 */
public class MultipartRequestWrapper extends HttpServletRequestWrapper
{
    /**
     * Keeps names in the order first seen: query-string names first, then new form field names in
     * body order. It is filled only by the constructor.
     */
    private Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    /**
     * One item per field name; when two file parts share a name, put keeps only the later one.
     */
    private Map<String, FileItem> fileItems = new HashMap<String, FileItem>();

    /**
     * Parses the multipart request.
     *
     * @param request          the multipart request
     * @param encoding         encoding of the form fields
     * @param repository       directory for uploads too big to be kept in memory (null = system temp)
     */
    public MultipartRequestWrapper(HttpServletRequest request, String encoding, File repository) throws MuseServletException
    {
        super(request);
        DiskFileItemFactory factory = new DiskFileItemFactory();
        if (repository != null)
        {
            factory.setRepository(repository);
        }
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Applies to the part headers, such as uploaded file names, not to field values.
        upload.setHeaderEncoding(encoding);
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        // parameters of the query string stay visible
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            List<String> list = new ArrayList<String>();
            // Carries over the values the container already decoded, so a name given in both the
            // query string and the body keeps all its values.
            Collections.addAll(list, request.getParameterValues(name));
            values.put(name, list);
        }
        try
        {
            for (FileItem item : upload.parseRequest(request))
            {
                if (item.isFormField())
                {
                    // A form field named like a query parameter appends to its list, so
                    // getParameter still returns the query-string value first.
                    List<String> list = values.get(item.getFieldName());
                    if (list == null)
                    {
                        list = new ArrayList<String>();
                        values.put(item.getFieldName(), list);
                    }
                    // With a null encoding, the item's default decoding is used; otherwise
                    // getString(encoding) may throw UnsupportedEncodingException, which is handled
                    // below.
                    list.add(encoding == null ? item.getString() : item.getString(encoding));
                }
                else
                {
                    fileItems.put(item.getFieldName(), item);
                }
            }
        }
        catch (FileUploadException e)
        {
            throw new MuseServletException("Unable to parse the multipart request: " + e.getMessage(), e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MuseServletException("Unsupported encoding [" + encoding + "]: " + e.getMessage(), e);
        }
        for (Map.Entry<String, List<String>> entry : values.entrySet())
        {
            // Lists become arrays once here, so the getters do no conversion per call.
            parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
    }

    /**
     * Returns the uploaded file of a form field, or null.
     */
    public FileItem getFileItem(String fieldName)
    {
        return fileItems.get(fieldName);
    }

    /**
     * Returns the base name of an uploaded file (browsers may send the full client path).
     */
    public static String getFileBaseName(FileItem fileItem)
    {
        if (fileItem == null || fileItem.getName() == null)
        {
            return null;
        }
        String name = fileItem.getName();
        // Takes the last slash of either kind. For example, "C:\docs\a.txt" gives "a.txt"; a name
        // with no separator gives max(-1, -1) = -1, so substring(0) returns it whole.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    public String getParameter(String name)
    {
        String[] values = parameters.get(name);
        // An entry with no values is treated like a missing one.
        return (values == null || values.length == 0) ? null : values[0];
    }

    public String[] getParameterValues(String name)
    {
        String[] values = parameters.get(name);
        // Returns a copy, so a caller cannot change the stored values.
        return values == null ? null : values.clone();
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(parameters.keySet());
    }

    public Map<String, String[]> getParameterMap()
    {
        return Collections.unmodifiableMap(parameters);
    }
}
