/*
 * Renders InfoBase responses for the servlet layer. Each displayMessage and displayError variant
 * wraps its status, message and errors in an InfoBaseXmlResponse and passes it to displayResponse.
 * For the muse-xml request scheme, that method writes the raw XML. Otherwise it runs the record
 * format file as a FreeMarker template to produce XSL, transforms the response XML with it,
 * gathers message, errorMessage, errorFlag and a MuseEnv model, and renders a response template or
 * a UTF-16LE CSV stream. The MuseEnv values come from request attributes first and session
 * attributes second.
 */
package com.soldetix.muse.factory.infobase.output;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBase;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.servlet.message.MuseResponse;
import com.soldetix.muse.servlet.output.FreemarkerSessionOutput;
import com.soldetix.muse.servlet.sessions.MuseServletSession;

import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FactoryFreemarkerOutput extends FreemarkerSessionOutput implements FactorySessionOutput
{
    /**
     * Compared against request.getScheme(). A match sends the response as raw XML without any
     * templating.
     */
    protected static final String XML_REQUEST_SCHEME = "muse-xml";
    
    public FactoryFreemarkerOutput(MuseServletSession session) {
        super(session);
        log(ICELog.NOTICE, "Starting FactoryFreemarkerOutput ...");      
    }    
    
	/**
	 * Renders an empty DONE response with no message and no errors.
	 */
	public void displayIndex(HttpServletRequest request, HttpServletResponse response)
    {
        InfoBaseXmlResponse responseMessage=new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE,"", (Vector)null );
        displayResponse(request, response, responseMessage);
    }

    @Override
	public String getRecordFormat(HttpServletRequest request)
    {
        // The request setting "recordFormat" names a FreeMarker file whose output is XSL. NULL.xsl
        // is the fallback name.
        return getFormat(request, "recordFormat", "NULL.xsl");
    }

	public String getErrorFormat(HttpServletRequest request)
	{
		return getFormat(request, "errorFormat", "error2HTML.xsl");
	}

    @Override
	public void displayMessage(HttpServletRequest request, HttpServletResponse response, String msg)
    {
        InfoBaseXmlResponse responseMessage=new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE, msg, (Vector)null );
        displayResponse(request, response, responseMessage);
    }

	/**
	 * Produces the same XSL output as displayResponse, but without the MuseEnv model, and it
	 * transforms responseMessage.toString() instead of toXMLString(). Returns "" when
	 * responseMessage is null.
	 */
	public String formatResponse(HttpServletRequest request, MuseResponse responseMessage, String recordFormat)
	{
		String xslString = null;

		String message = "";
		
		if (responseMessage != null)
		{
			// Generate the xsl from the environment structure with a FreeMarker call
			try {
                // recordFormat is used both as the template name and as the file path opened by
                // FileReader.
                Template template = new Template(recordFormat, new FileReader(recordFormat), templateCache);

                StringWriter out = new StringWriter();

                SimpleHash modelRoot = new SimpleHash();
				copyRequest(request, modelRoot);
				copyAttributes(request, modelRoot, session.getSessionProperties());
				modelRoot.put("sessionID", session.getSessionID());
                template.process( modelRoot, out );

				xslString = out.toString();
			} catch (IOException e) {
				log(ICELog.ERROR, "[formatResponse] I/O Error: " + e.getMessage());
			} catch (TemplateException e) {
				log(ICELog.ERROR, "[formatResponse] Template Error: " + e.getMessage());
			}

			String xmlMessage = responseMessage.toString();
			log(ICELog.DEBUG, "Begin response");
			log(ICELog.DEBUG, xmlMessage);
			log(ICELog.DEBUG, "End response");

			Hashtable parameters = new Hashtable();

			// If loading or processing the template failed, xslString is still null, and
			// recordFormat is applied directly as a stylesheet file.
			if (xslString != null)
            {
				message = MuseInfoBaseUtil.applyXSLStringToString(xmlMessage, xslString, null);
            } else
			{
				message = MuseInfoBaseUtil.applyXSLtoString(xmlMessage, recordFormat, null);
            }

	}

		return message;
	}
    /**
     * Renders responseTemplate with the request, session properties, sessionID and each entry of
     * parameters. responseMessage is only checked for null; its text is not put into the model.
     * Returns null on a null responseMessage or on an I/O or template error.
     */
    public String formatFreemarkerResponse(HttpServletRequest request, String responseMessage, String responseTemplate, Hashtable parameters)
    {
        String message = null;

        if (responseMessage != null)
        {

            try {
                Template template = new Template(responseTemplate, new FileReader(responseTemplate), templateCache);

                StringWriter out = new StringWriter();

                SimpleHash modelRoot = new SimpleHash();
                copyRequest(request, modelRoot);
                copyAttributes(request, modelRoot, session.getSessionProperties());
                modelRoot.put("sessionID", session.getSessionID());

                for (Enumeration keys = parameters.keys(); keys.hasMoreElements();)
                {
                    String key = (String)keys.nextElement();
                    // Every value in parameters must be a String, or this cast fails. These
                    // entries are put after the request and session values, so they replace any of
                    // those with the same key.
                    modelRoot.put(key, (String) parameters.get(key));
                }

                template.process( modelRoot, out );

                message = out.toString();
            } catch (IOException e) {
                log(ICELog.ERROR, "[formatFreemarkerResponse] I/O Error: " + e.getMessage());
            } catch (TemplateException e) {
                log(ICELog.ERROR, "[formatFreemarkerResponse] Template Error: " + e.getMessage());
            }

        }

        return message;
    }
    /**
     * The boolean variant is not supported here; callers must use the three-argument
     * InfoBaseXmlResponse overload.
     */
    public void displayResponse(HttpServletRequest request, HttpServletResponse response, MuseResponse responseMessage, boolean doCloseOutputStream)
    {
        log(ICELog.ERROR, "displayResponse(HttpServletRequest request, HttpServletResponse response, MuseResponse responseMessage, boolean doCloseOutputStream) not supported");
        throw new UnsupportedOperationException();
    }

    public void displayError(HttpServletRequest request, HttpServletResponse response, MuseResponse responseMessage)
    {
        log(ICELog.ERROR, "Method displayError(HttpServletRequest request, HttpServletResponse response, MuseResponse responseMessage) is not supported.");
        throw new UnsupportedOperationException("Method displayError(HttpServletRequest request, HttpServletResponse response, MuseResponse responseMessage) is not supported.");
    }
    /**
     * The given status is passed through unchanged. ERROR or WARNING makes displayResponse also
     * run the error format.
     */
    public void displayMessage(HttpServletRequest request, HttpServletResponse response, int status, String message, String errorMessage)
    {
        InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse(status, message, errorMessage);
        displayResponse(request, response, responseMessage);
    }


    @Override
	public void displayError(HttpServletRequest request, HttpServletResponse response, String message)
    {
        // ERROR is one of the statuses that displayResponse renders through the error
        // format.
        InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse(InfoBaseXmlResponse.ERROR, null, message);
        displayResponse(request, response, responseMessage);
    }

    @Override
	public void displayMessage(HttpServletRequest request, HttpServletResponse response, String message, Vector errorMessages)
    {
        InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE, message, errorMessages);
        displayResponse(request, response, responseMessage);
    }

    @Override
	public void displayError(HttpServletRequest request, HttpServletResponse response, Exception exception)
    {
        // ERROR status with the exception as the error payload and no message.
        InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse(InfoBaseXmlResponse.ERROR, null, exception);
        displayResponse(request, response, responseMessage);
    }

    @Override
	public void displayError(HttpServletRequest request, HttpServletResponse response, Vector errors)
    {
        InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse(InfoBaseXmlResponse.ERROR, null, errors);
        displayResponse(request, response, responseMessage);
    }
    

	/** set session variables to response */
    @Override
    public void displayResponse(HttpServletRequest request, HttpServletResponse response, InfoBaseXmlResponse responseMessage)
    {
        // REFERENCE_ID from the request is copied into the response, so both the XML and the
        // templated output carry it back to the caller.
        String referenceID = request.getParameter("REFERENCE_ID");

        //Add ReferenceID in responseMessage
        responseMessage.setReference(referenceID);

        // In the muse-xml scheme nothing below runs: no template lookup, no XSL and no MuseEnv
        // model.
        if (request.getScheme().equals(XML_REQUEST_SCHEME)) {
            sendMessage(request, response, responseMessage.toXMLString());
        } else
		{
			//enumerate request parameters
            log(ICELog.DEBUG, "Begin Request");
            // Debug only: each parameter is logged with all of its values joined by "; ".
            for (Enumeration requestParameters = request.getParameterNames(); requestParameters.hasMoreElements();)
            {
                String paramName = (String) requestParameters.nextElement();
                String[] paramValueList = request.getParameterValues(paramName);

                String paramValues = "";
                for (int i = 0; i < paramValueList.length; i++)
                {
                    paramValues += paramValueList[i] + "; ";
                }
                log(ICELog.DEBUG, "Request param " + paramName + " =  " + paramValues);
            }
            log(ICELog.DEBUG, "End Request");

			// find response template
            String templateFile = request.getParameter("responseTemplate");
            // A blank responseTemplate falls back to response.html. A given name is used only if
            // it resolves inside the document root and the file exists; otherwise it also falls
            // back.
            if ((templateFile == null) || (templateFile.trim().length() == 0))
            {
				templateFile = "response.html";
            } else
            {
				String templateFilePath = getDocumentRoot() + "/" + templateFile;
                if (!isInDocumentRoot(templateFile) || !FileUtil.fileExists(templateFilePath))
				{
					templateFile = "response.html";
                }
            }

			// get response data
            String recordFormat = getRecordFormat(request);

            String xslString = null;

			// Generate the xsl from the environment structure with a FreeMarker call
            try
			{
				Template template = new Template(recordFormat, new FileReader(recordFormat), templateCache);

				StringWriter out = new StringWriter();

                SimpleHash modelRoot = new SimpleHash();
				copyRequest(request, modelRoot);
				copyAttributes(request, modelRoot, session.getSessionProperties());
				modelRoot.put("sessionID", session.getSessionID());
                // Adds MuseEnv to the XSL-generating model, so the record format template sees the
                // same InfoBase values as the final response template.
                copyInternalSessionProperties(request, modelRoot);
                template.process(modelRoot, out);

				xslString = out.toString();
            } catch (IOException e)
			{
				log(ICELog.ERROR, e.getMessage());
			} catch (TemplateException e)
			{
				log(ICELog.ERROR, e.getMessage());
			}

			String xmlMessage = responseMessage.toXMLString();
            log(ICELog.DEBUG, "Begin response");
            log(ICELog.DEBUG, xmlMessage);
            log(ICELog.DEBUG, "End response");

            Hashtable parameters = new Hashtable();
            String message = null;
            if (xslString != null)
            {
				message = MuseInfoBaseUtil.applyXSLStringToString(xmlMessage, xslString, null);
            } else
			{
				message = MuseInfoBaseUtil.applyXSLtoString(xmlMessage, recordFormat, null);
            }

            // WARNING and ERROR responses also run the error format, and the output goes to templates
            // as errorMessage.
            if ((responseMessage.getStatus() == InfoBaseXmlResponse.ERROR) ||
                    (responseMessage.getStatus() == InfoBaseXmlResponse.WARNING))
            {
                // The error format (default error2HTML.xsl) is applied as a stylesheet file
                // directly, not through FreeMarker. errorTemplate replaces the chosen template
                // only if it resolves inside the document root; unlike responseTemplate, whether
                // the file exists is not checked.
                recordFormat = getErrorFormat(request);
                String errorMessage = MuseInfoBaseUtil.applyXSLtoString(xmlMessage, recordFormat, null);
                if (errorMessage != null)
				{
					parameters.put("errorMessage", errorMessage);
                }

				String errorTemplateFile = request.getParameter("errorTemplate");
                if ((errorTemplateFile != null) && (errorTemplateFile.trim().length() != 0)
                        && isInDocumentRoot(errorTemplateFile))
				{
					templateFile = errorTemplateFile;
                }
            }
            if (message != null)
			{
				parameters.put("message", message);
            }

            // errorFlag carries the status name for every response, not only for errors.
            parameters.put("errorFlag", responseMessage.getStatusName());

            SimpleHash museEnvRoot = new SimpleHash();
            SimpleHash ibRoot = new SimpleHash();

            ibRoot.put("version", MuseInfoBase.getVersion());

			// For each InfoBase value, a request attribute takes precedence over the session
			// attribute of the same name. A key is left out of ibRoot when neither source has it.
			String lastGIBUpdate = (String) request.getAttribute("lastGIBUpdate");
            if (lastGIBUpdate == null)
            {
				lastGIBUpdate = (String) session.getAttribute("lastGIBUpdate");
            }
            if (lastGIBUpdate != null)
			{
				ibRoot.put("lastUpdate", lastGIBUpdate);
            }
            String[] vars = { "newSourcesRepack", "updatedSourcesRepack", "failedSourcesRepack" };
            for (int i = 0; i < vars.length; i++)
            {
                String val = (String) request.getAttribute(vars[i]);
                if (val == null)
				{
					val = (String) session.getAttribute(vars[i]);
                }
				if (val != null)
				{
					ibRoot.put(vars[i], val);
                }
			}

			String partnerProducts = (String) request.getAttribute("partnerProducts");
            if (partnerProducts == null)
            {
				partnerProducts = (String) session.getAttribute("partnerProducts");
            }
            if (partnerProducts != null)
			{
				ibRoot.put("partnerProducts", partnerProducts);
            }

            Map<String, String> partnerInformation = (Map<String, String>) request.getAttribute("partnerInformation");
            // An empty map on the request counts as absent, so the session's map is used instead.
            if ((partnerInformation == null) || partnerInformation.isEmpty())
            {
				partnerInformation = (Map<String, String>) session.getAttribute("partnerInformation");
            }
            if ((partnerInformation != null) && !partnerInformation.isEmpty())
            {
				SimpleHash pirRoot = new SimpleHash();
				MuseInfoBase.copyPartnerInformation(pirRoot, partnerInformation);
                ibRoot.put("PIR", pirRoot);
            }

			String user = (String) request.getAttribute("user");
            if (user == null)
            {
				user = (String) session.getAttribute("user");
            }
            if (user != null)
			{
				ibRoot.put("user", user);
            }

			museEnvRoot.put("InfoBase", ibRoot);

			parameters.put("MuseEnv", museEnvRoot);

            // For a .csv template, the transformed message itself is sent as the file body, and
            // the template is not rendered.
            if ((templateFile != null) && templateFile.endsWith(".csv"))
            {
				ByteArrayInputStream bMessage = null;

            	// UTF-16LE byte order mark
            	byte b1 = (byte)0xff;
            	byte b2 = (byte)0xfe;

            	try {
            		// The bytes are prefixed with the UTF-16LE byte order mark FF FE. For example,
            		// "A" is sent as FF FE 41 00.
            		byte[] tmp = message.getBytes("UTF-16LE");

            		byte[] b = new byte[2 + tmp.length] ;
            		b[0] = b1;
            		b[1] = b2;
					for (int i = 0; i < tmp.length; i++)
					{
						b[i + 2] = tmp[i];
					}

					bMessage = new ByteArrayInputStream(b);
                } catch (UnsupportedEncodingException e)
				{
                	log(ICELog.ERROR, e.getMessage());
				}
                sendStream(request, response, bMessage, "text/csv");
            } else
			{
				// displayFile renders the chosen template with parameters, which holds message,
				// errorMessage when present, errorFlag and MuseEnv.
				displayFile(request, response, templateFile, parameters);
            }

        }
    }

    /**
     * Both paths are canonicalized, so ".." segments and links are resolved before the prefix
     * check. For example, with root /srv/docs, "../etc/x" becomes /srv/etc/x and is rejected. A
     * trailing separator is added so that /srv/docs-other does not match /srv/docs. An I/O error
     * counts as outside the root.
     */
    private boolean isInDocumentRoot(String templateFile)
    {
        try
        {
            String rootPath = new File(getDocumentRoot() + "/").getCanonicalPath();
            String filePath = new File(getDocumentRoot() + "/" + templateFile).getCanonicalPath();
            if (!rootPath.endsWith(File.separator))
            {
                rootPath += File.separator;
            }
            return filePath.startsWith(rootPath);
        } catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Prints the message to the servlet output stream without closing it. A null or blank message
     * only writes a line to standard output before printing is still attempted, and an IOException
     * while writing is ignored.
     */
    public void sendMessage(HttpServletRequest request, HttpServletResponse response, String message)
    {
    	if (message == null || message.trim().length()==0)
        {
			System.out.println("sendMessage error");
        }

        ServletOutputStream out = null;

		try
		{
			out = response.getOutputStream();
            out.print(message);

        } catch (IOException e)
		{
        	/* do nothing */
        }

    }
	/**
	 * Puts MuseEnv.InfoBase into modelRoot with the keys version, lastUpdate, newSourcesRepack,
	 * updatedSourcesRepack, failedSourcesRepack, partnerProducts, PIR and user. A request
	 * attribute takes precedence over the session attribute of the same name.
	 */
	public void copyInternalSessionProperties(HttpServletRequest request, SimpleHash modelRoot)
    {
        // Same MuseEnv model as the one built in displayResponse
        SimpleHash museEnvRoot = new SimpleHash();
        SimpleHash ibRoot = new SimpleHash();
        ibRoot.put("version", MuseInfoBase.getVersion());
        String lastGIBUpdate = (String) request.getAttribute("lastGIBUpdate");
        if (lastGIBUpdate == null)
		{
			lastGIBUpdate = (String) session.getAttribute("lastGIBUpdate");
        }
        if (lastGIBUpdate != null)
		{
			ibRoot.put("lastUpdate", lastGIBUpdate);
        }
        String[] vars = { "newSourcesRepack", "updatedSourcesRepack", "failedSourcesRepack" };
        for (int i = 0; i < vars.length; i++)
        {
            String val = (String) request.getAttribute(vars[i]);
            if (val == null)
            {
                val = (String) session.getAttribute(vars[i]);
            }
			if (val != null)
			{
				ibRoot.put(vars[i], val);
            }
		}
        String partnerProducts = (String) request.getAttribute("partnerProducts");
        if (partnerProducts == null)
        {
			partnerProducts = (String) session.getAttribute("partnerProducts");
        }
        if (partnerProducts != null)
		{
			ibRoot.put("partnerProducts", partnerProducts);
        }

		Map<String, String> partnerInformation = (Map<String, String>) request.getAttribute("partnerInformation");
        if ((partnerInformation == null) || partnerInformation.isEmpty())
        {
			partnerInformation = (Map<String, String>) session.getAttribute("partnerInformation");
        }
        if ((partnerInformation != null) && !partnerInformation.isEmpty())
        {
			SimpleHash pirRoot = new SimpleHash();
			MuseInfoBase.copyPartnerInformation(pirRoot, partnerInformation);
            ibRoot.put("PIR", pirRoot);
        }

		String user = (String) request.getAttribute("user");
        if (user == null)
        {
			user = (String) session.getAttribute("user");
        }
        if (user != null)
		{
			ibRoot.put("user", user);
        }

		museEnvRoot.put("InfoBase", ibRoot);
        modelRoot.put("MuseEnv", museEnvRoot);
    }	
    

}
