package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.HttpRequestParameters;
import com.soldetix.muse.factory.infobase.MuseInfoBase;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.output.FactoryFreemarkerOutput;
import com.soldetix.muse.factory.infobase.output.FactorySessionOutput;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.servlet.output.FreemarkerSessionOutput;

import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
* Global Infobase session whose output is produced through Freemarker.
*
* Incoming XML can be processed with a stylesheet. Request parameters used:
*
* - recordFormat : stylesheet (Freemarker template producing XSL, or XSL file on disk) used to process content
* - file : source of XML to process
* - saveToDisk : send the result as an attachment
* - saveFileName : name of the attachment (defaults to the name of <b>file</b>)
* - useRemoteFile : use the XML supplied by the event instead of loading <b>file</b> from disk
* - xml : force output to be XML
* - encoding : force or hint at source encoding (if not specified, defaults to utf-8)
*/
public class GlobalFreemarkerInfobaseSession extends GlobalInfobaseSession {

  /**
   * Creates a new GlobalFreemarkerInfobaseSession object.
   */
  public GlobalFreemarkerInfobaseSession() {

    super();
    // Installed here so the casts to FactorySessionOutput and FactoryFreemarkerOutput later in
    // this class hold.
    FactorySessionOutput output = new FactoryFreemarkerOutput(this);
    setSessionOutput(output);

  }

  /**
   * Reads the whole input first, then builds the stylesheet, then picks the XML source, applies
   * the stylesheet and streams the result. The input is always consumed, even when a local file
   * ends up being used. A null or unreadable input is caught below and shown as an error.
   */
  private void displayProcessedXml(HttpServletRequest request, HttpServletResponse response, InputStream input) {

    StringBuilder fileContentBuilder;

    // First extract all of the data
    try {

      // Decoded with the platform default charset; the encoding parameter applies only to a file
      // loaded from disk.
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
      fileContentBuilder = new StringBuilder();

      String line = null;
      while ((line = bufferedReader.readLine()) != null) {
        fileContentBuilder.append(line + "\n");
      }

      // Close the stream
      bufferedReader.close();

    } catch (Exception e) {

      getFactoryOutput().displayError(request, response, e);
      return;

    }

    // Try to get the XSL file to apply on XML
    String recordFormat = request.getParameter("recordFormat");
    //Try to get the proper parameters
    boolean saveToDisk = "true".equals(request.getParameter("saveToDisk"));
    String saveFileName = request.getParameter("saveFileName");
    String useRemoteFile = request.getParameter("useRemoteFile");
    // Replaces the raw parameter read above; the value from the output is the one used as the
    // template and XSL path.
    recordFormat = getOutput().getRecordFormat(request);
    String filePath = request.getParameter("file");
    boolean xmlOutput = "true".equalsIgnoreCase(request.getParameter("xml"));
    String encoding = request.getParameter("encoding");
    if (encoding == null || encoding.trim().length() == 0) {
      encoding = "utf-8"; // default encoding
    }

    // The default is the last path element, e.g. "docs/a.xml" gives "a.xml".
    if (saveFileName == null && filePath != null) {
      saveFileName = new File(filePath).getName();
    }

    // Set up response content type
    String contentType = "text/html";
    if (xmlOutput) {
      contentType = "text/xml";
    }

    // And set the proper HTTP response headers
    contentType += "; charset=utf-8";
    // Example: xml=true with saveToDisk gives "text/xml; charset=utf-8; name=a.xml" and an
    // attachment header with the same name.
    if (saveToDisk) {
      contentType += "; name=" + saveFileName;
      response.setHeader("Content-Disposition", "attachment; filename=" + saveFileName);
    }
    response.setContentType(contentType);

    // First thing: load XSL from file
    String xslString = null;
    // A template failure is only logged. xslString then stays null, and recordFormat is applied
    // directly as an XSL file further down.
    try {
      Template template = new Template(recordFormat, new FileReader(recordFormat));
      StringWriter out = new StringWriter();
      SimpleHash modelRoot = new SimpleHash();
      // Model seen by the template: sessionID, the copied request fields when the output is
      // Freemarker-based, and MuseEnv.InfoBase with partnerProducts, PIR and user. Request
      // attributes win over session attributes.
      modelRoot.put("sessionID", getSessionID());

      //populate additional parameters only if we have a FreemakerSessionOutput
      if (getOutput() instanceof FreemarkerSessionOutput) {
        ((FreemarkerSessionOutput) getOutput()).copyRequest(request, modelRoot);
      }

      // Additional parameters
      SimpleHash museEnvRoot = new SimpleHash();
      SimpleHash ibRoot = new SimpleHash();
      String partnerProducts = (String) request.getAttribute("partnerProducts");
      if (partnerProducts == null) {
        partnerProducts = (String) getAttribute("partnerProducts");
      }
      if (partnerProducts != null) {
        ibRoot.put("partnerProducts", partnerProducts);
      }

      // Partner information
      Map<String, String> partnerInformation = (Map<String, String>) request.getAttribute("partnerInformation");
      // Unlike the string values, an empty map from the request also falls back to the session
      // map. An empty result adds no PIR entry.
      if (partnerInformation == null || partnerInformation.isEmpty()) {
        partnerInformation = (Map<String, String>) getAttribute("partnerInformation");
      }

      if (partnerInformation != null && !partnerInformation.isEmpty()) {
        SimpleHash pirRoot = new SimpleHash();
        MuseInfoBase.copyPartnerInformation(pirRoot, partnerInformation);
        ibRoot.put("PIR", pirRoot);
      }

      // Username
      String user = (String) request.getAttribute("user");
      if (user == null) {
        user = (String) getAttribute("user");
      }

      if (user != null) {
        ibRoot.put("user", user);
      }



      museEnvRoot.put("InfoBase", ibRoot);
      modelRoot.put("MuseEnv", museEnvRoot);

      // Process
      template.process(modelRoot, out);

      // Form the output into a string
      xslString = out.toString();

    } catch (IOException e) {
      log(ICELog.ERROR, e.getMessage());
    } catch (TemplateException e) {
      log(ICELog.ERROR, e.getMessage());
    }

    File f = null;
    byte buff[] = null;

    // Any non-null useRemoteFile, even "false", selects the text already read from the input.
    if (useRemoteFile == null) { // we only need to load local file in the case it's a local one ;-)
      //get the file
      String path = getDocumentBase() + File.separator + filePath;

      f = new File(path);
      try {
        // Checked before opening, so a path escaping the document base reports "could not be
        // found", the same as a missing file.
        if (!isWithinDocumentBase(f)) {
          getOutput().displayError(request, response, "The specified file [" + filePath + "] could not be found.");
          return;
        }

        // files larger than 2GB cannot be loaded into a single buffer
        if (f.length() > Integer.MAX_VALUE) {
          getOutput().displayError(request, response, "The specified file [" + filePath + "] is bigger than the supported size [" + Integer.MAX_VALUE + " bytes].");
          return;
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
        buff = new byte[(int) f.length()];
        // now read from the stream until f.length() bytes are
        // assigned to the the buffer
        int bytesRead = 0;
        int offset = 0;
        while ((bytesRead = bis.read(buff, offset, (int) f.length())) != -1) {
          offset += bytesRead;
          // Ends once the buffer is full or the stream ends.
          if (offset >= f.length()) {
            break;
          }
        }
        // close the stream
        bis.close();
      } catch (FileNotFoundException e) {
        getOutput().displayError(request, response, "The specified file [" + filePath + "] could not be found.");
        return;
      } catch (IOException e) {
        getOutput().displayError(request, response, "Error encountered while reading file [" + filePath + "]: " + e.getMessage());
        return;
      }
    }

// get into the string input stream asked by the response method
    String xmlMessage = null;
    try {
      if (useRemoteFile != null) {
        xmlMessage = fileContentBuilder.toString();
      }//Set the string from fileContents
      else {
        // The encoding parameter (default utf-8) decodes the local file's bytes.
        xmlMessage = new String(buff, encoding);
      }

      // second thing: apply style sheet via the proper method of MuseInfoBaseUtils
      String message = null;
      // The Freemarker-generated XSL is preferred; without it recordFormat is used as an XSL path.
      if (xslString != null) {
        message = MuseInfoBaseUtil.applyXSLStringToString(xmlMessage, xslString, null);
      } else {
        message = MuseInfoBaseUtil.applyXSLtoString(xmlMessage, recordFormat, null);
      }
      // finally, use the response method to determine the output
      getFactoryOutput().sendStream(request, response, new ByteArrayInputStream(message.getBytes("UTF-8")), contentType);
    } catch (UnsupportedEncodingException e) {
      getOutput().displayError(request, response, "Unsupported encoding supplied [" + encoding + "].");
    }
  }

  /**
   * Handler for <code>displayXML</code> action
   *
   * @param request server request
   * @param response servlet response i.e. TXT, XML or other
   * */
  public void doDisplayXML(HttpServletRequest request, HttpServletResponse response) {
    // The extracted stream feeds displayProcessedXml, where it is used only when useRemoteFile is
    // present; otherwise the file parameter is loaded instead.
    InputStream input = null;

    // Get the XML first
    input = doExtractStreamFromDatabase(request, response);

    // Then parse it as all the others
    displayProcessedXml(request, response, input);
  }

  /**
   * Handler for <code>displayChangesXML</code> action
   *
   * @param request server request
   * @param response servlet response i.e. TXT, XML or other
   */
  public void doDisplayChangesXML(HttpServletRequest request, HttpServletResponse response) {
    // As with doDisplayXML, the changes document is shown only when useRemoteFile is set.
    String reqVersion = request.getParameter("ver");
    String reqDocName = request.getParameter("fileName");
    String changesXml = null; // text of the changes document, turned into the input stream below

    InputStream input = null;

    try {



      // Any failure while parsing or serialising the changes ends the request with an error page.
      InfoBaseXmlResult result = museInfoBase.parseChangesXml(reqVersion, reqDocName);

      Document doc = result.getXmlDocument();
      changesXml = ICEXmlUtil.documentToString(doc);
      // Encoded as UTF-8 here, but read back with the platform default charset by
      // displayProcessedXml.
      input = new ByteArrayInputStream(changesXml.getBytes("UTF-8"));

    } catch (Exception e) {

      // and send an exception event
      getFactoryOutput().displayError(request, response, e);
      return;

    }

     // Then parse it as all the others
    displayProcessedXml(request, response, input);
  }

  /**
   * doDisplayXMLFile
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public void doDisplayXMLFile(HttpServletRequest request, HttpServletResponse response) {
    // Try to get the XSL file to apply on XML
    String recordFormat = request.getParameter("recordFormat");
    String encoding = request.getParameter("encoding");

    if (encoding == null || encoding.trim().length() == 0) {
      encoding = "utf-8"; // default encoding
    }

    String filePath = request.getParameter("file");

    // Try to locate the file on disk
    String path = getDocumentBase() + File.separator + filePath;

    File f = new File(path);
    byte buff[] = null;

    try {

      // The canonical check runs before the file is opened.
      if (!isWithinDocumentBase(f)) {
        getOutput().displayError(request, response, "The specified file [" + filePath + "] could not be found.");
        return;
      }

      // Init stream
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));

      // files larger than 2GB cannot be loaded into a single buffer
      if (f.length() > Integer.MAX_VALUE) {
        getOutput().displayError(request, response, "The specified file [" + filePath + "] is bigger than the supported size [" + Integer.MAX_VALUE + " bytes].");
        return;
      }

      buff = new byte[(int) f.length()];

      int bytesRead = 0;
      int offset = 0;
      while ((bytesRead = bis.read(buff, offset, (int) f.length())) != -1) {
        offset += bytesRead;
        if (offset >= f.length()) {
          break;
        }
      }
      // close the stream
      bis.close();

    } catch (FileNotFoundException e) {

      getOutput().displayError(request, response, "The specified file [" + filePath + "] could not be found.");
      return;

    } catch (IOException e) {

      getOutput().displayError(request, response, "Error encountered while reading file [" + filePath + "]: " + e.getMessage());
      return;

    }

    // With a record format the buffer is packed into a proper XML response and passed to the output
    if (recordFormat != null && !recordFormat.trim().equals("")) {

      // We have to pack this into an XML first as follows:
      // a) place content of "byte[] buff" into an XML document
      // b) place the content of this document under the RESULT node, in the BODY node, under the RESULT-SET node

      // - create document
      Document responseDoc = ICEXmlUtil.createXmlDocument();

      // a) create response node
      Element responseNode = responseDoc.createElement("MUSE-INFOBASE-RESPONSE");
      // Here recordFormat is only tested for being blank; it is not applied as a stylesheet in
      // this method.
      responseDoc.appendChild(responseNode); // make it first-child

      // b) create header node
      Element headerNode = responseDoc.createElement("HEADER");
      Attr statusAttrib = responseDoc.createAttribute("status");
      statusAttrib.setValue("SUCESS");
      headerNode.setAttributeNode(statusAttrib);
      responseNode.appendChild(headerNode);

      // c) create body node
      Element bodyNode = responseDoc.createElement("BODY");
      responseNode.appendChild(bodyNode);

      // d) create result-set node
      Element resultSetNode = responseDoc.createElement("RESULT-SET");
      bodyNode.appendChild(resultSetNode);

      // e) create result node
      Element resultNode = responseDoc.createElement("RESULT");
      resultSetNode.appendChild(resultNode);

      // f) parse the root node from the buffer and import it into "responseDoc" document
      Document xmlSourceDoc = null;
      try {
        // The whole buffer is decoded with the requested encoding. Each failure kind gets its own
        // error page and stops the request.
        xmlSourceDoc = ICEXmlUtil.createXmlDocument(new String(buff, encoding), false);
      } catch (UnsupportedEncodingException e) {
        getOutput().displayError(request, response, "Unsupported encoding supplied [" + encoding + "].");
        return;
      } catch (IOException e) {
        getOutput().displayError(request, response, "File not found: " + e.getMessage());
        return;
      } catch (SAXException e) {
        getOutput().displayError(request, response, "Invalid XML provided: " + e.getMessage());
        return;
      }

      // A deep import is needed because DOM nodes cannot be appended to a document other than
      // their owner.
      Node toImport = responseDoc.importNode(xmlSourceDoc.getDocumentElement(), true);
      resultNode.appendChild(toImport);

      // Initiate processing
      InfoBaseXmlResponse xmlResponse = null;

      try {
        xmlResponse = new InfoBaseXmlResponse(responseDoc);
      } catch (MuseInfoBaseException e) {
        getOutput().displayError(request, response, "Could not contruct a valid Infobase Response: " + e.getMessage());
        return;
      }

      // Stream result
      ((FactoryFreemarkerOutput) getFactoryOutput()).displayResponse(request, response, xmlResponse);

      // We have finished at this point
      return;

    } // recordFormat

    // Without a record format the default display is used
    super.doDisplay(request, response);

  }

  public void doMusePackageInformation(HttpServletRequest request, HttpServletResponse response) {

    Hashtable<String, Long> fileSizes = null;
    try {

      // Get parsed request
      String server = request.getParameter("server");
      String fullPath = request.getParameter("fullPath");

      fileSizes = museInfoBase.musePackageInformation(
          new HttpRequestParameters(request, i18nSupport, needsConversion),
          getPartnerID(),
          server,
          fullPath);

    } catch (MuseInfoBaseException e) {

      // and send an exception event
      getFactoryOutput().displayError(request, response, e.getMessage());
      return;

    }

    // Try to get the XSL file to apply on XML
    String recordFormat = request.getParameter("recordFormat");
    
    // If we have an XSL - OK, do it. If we don't we will get the default display instead
    if (recordFormat == null || recordFormat.trim().equals("")) {
      // A blank recordFormat falls back to the default display, and the computed sizes are not
      // shown.
      super.doDisplay(request, response);
      return;
    }

    // Only the raw parameter was tested above; the path actually used comes from the output.
    recordFormat = getOutput().getRecordFormat(request);


    String encoding = request.getParameter("encoding");
    if (encoding == null || encoding.trim().length() == 0) {
      encoding = "utf-8"; // default encoding
    }

    // Set up response content type
    String contentType = "text/html";
    // Always HTML here; the xml and saveToDisk parameters are not read by this action.
    contentType += "; charset=utf-8";
    response.setContentType(contentType);

    String xslString = null;
    try {
      Template template = new Template(recordFormat, new FileReader(recordFormat));
      StringWriter out = new StringWriter();
      SimpleHash modelRoot = new SimpleHash();
      modelRoot.put("sessionID", getSessionID());

      //populate additional parameters only if we have a FreemakerSessionOutput
      if (getOutput() instanceof FreemarkerSessionOutput) {
        ((FreemarkerSessionOutput) getOutput()).copyRequest(request, modelRoot);
      }

      // Additional parameters
      SimpleHash museEnvRoot = new SimpleHash();
      SimpleHash ibRoot = new SimpleHash();
      String partnerProducts = (String) request.getAttribute("partnerProducts");
      if (partnerProducts == null) {
        partnerProducts = (String) getAttribute("partnerProducts");
      }
      if (partnerProducts != null) {
        ibRoot.put("partnerProducts", partnerProducts);
      }

      // Partner information
      Map<String, String> partnerInformation = (Map<String, String>) request.getAttribute("partnerInformation");
      if (partnerInformation == null || partnerInformation.isEmpty()) {

        partnerInformation = (Map<String, String>) getAttribute("partnerInformation");

      }

      if (partnerInformation != null && !partnerInformation.isEmpty()) {

        SimpleHash pirRoot = new SimpleHash();
        MuseInfoBase.copyPartnerInformation(pirRoot, partnerInformation);

        ibRoot.put("PIR", pirRoot);
      }

      // Username
      String user = (String) request.getAttribute("user");
      if (user == null) {
        user = (String) getAttribute("user");
      }

      if (user != null) {
        ibRoot.put("user", user);
      }

      museEnvRoot.put("InfoBase", ibRoot);
      modelRoot.put("MuseEnv", museEnvRoot);

      // Process
      template.process(modelRoot, out);

      // Form the output into a string
      xslString = out.toString();

    } catch (IOException e) {
      log(ICELog.ERROR, e.getMessage());
    } catch (TemplateException e) {
      log(ICELog.ERROR, e.getMessage());
    }

    // We have to pack this into an XML first as follows:
    // a) place the content of this document under the RESULT node, in the BODY node, under the RESULT-SET node
    // - create document
    Document responseDoc = ICEXmlUtil.createXmlDocument();

    // b) create response node
    Element responseNode = responseDoc.createElement("MUSE-INFOBASE-RESPONSE");
    responseDoc.appendChild(responseNode); // make it first-child

    // c) create body node
    Element bodyNode = responseDoc.createElement("BODY");
    responseNode.appendChild(bodyNode);

    // d) create result-set node
    Element resultSetNode = responseDoc.createElement("RESULT-SET");
    bodyNode.appendChild(resultSetNode);

    // e) create result node
    Element resultNode = responseDoc.createElement("RESULT");
    resultSetNode.appendChild(resultNode);

    // One FILE element per entry, with the name in an attribute and the size as text. For example,
    // "lib/a.jar" of 1024 bytes gives <FILE name="lib/a.jar">1024</FILE>. Hashtable order is
    // unspecified. Unlike doDisplayXMLFile, no HEADER node is written.
    for (Enumeration<String> keys = fileSizes.keys(); keys.hasMoreElements();) {

      String key = keys.nextElement();
      String value = String.valueOf(fileSizes.get(key));

      Element fileNode = responseDoc.createElement("FILE");
      Attr nameAttrib = responseDoc.createAttribute("name");
      nameAttrib.setValue(key);
      fileNode.setAttributeNode(nameAttrib);
      fileNode.appendChild(responseDoc.createTextNode(value));
      resultNode.appendChild(fileNode);

    }

    // Now try to apply style sheet
    try {
      
      String message = null;
      if (xslString != null) {
        message = MuseInfoBaseUtil.applyXSLStringToString(ICEXmlUtil.documentToString(responseDoc, false), xslString, null);
      }
      else{
        message = MuseInfoBaseUtil.applyXSLtoString(ICEXmlUtil.documentToString(responseDoc, false), recordFormat, null);
      }
      if (getFactoryOutput() instanceof FactoryFreemarkerOutput) {
        
        String responseTemplatePath = getDocumentBase()+"/"+ request.getParameter("responseTemplate");
        // The response template must resolve inside the document base; otherwise the request stops
        // with an error.
        if (!isWithinDocumentBase(new File(responseTemplatePath))) {
          getOutput().displayError(request, response, "The specified response template [" + request.getParameter("responseTemplate") + "] could not be found.");
          return;
        }
        Hashtable parameters = new Hashtable();
        parameters.put("message", message);
        // The transformed text is passed to the response template as "message", and that
        // template's output replaces it.
        message = ((FactoryFreemarkerOutput) getFactoryOutput()).formatFreemarkerResponse(request,
                                                                                         message,
                                                                                         responseTemplatePath,
                                                                                         parameters);
      }
      getFactoryOutput().sendStream(request, response, new ByteArrayInputStream(message.getBytes("UTF-8")), contentType);
    } catch (Exception e) {

      // Failures from the XSL, the response template or encoding all end up in this one error
      // page.
      getOutput().displayError(request, response, "Error applying stylesheet: " + e.getMessage());
      return;
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
   * the prefix stops a sibling such as "/docs2" passing for base "/docs"; the base itself is
   * accepted. IOException from resolving is handled by the callers' read-error paths.
   */
  private boolean isWithinDocumentBase(File file) throws IOException {
    String base = new File(getDocumentBase() + File.separator).getCanonicalPath();
    String target = file.getCanonicalPath();
    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(basePrefix);
  }
}
