/*
 * Validates an XML document against a Schematron schema in two XSLT passes: the schema is first
 * transformed by a configured Schematron implementation stylesheet into a validation stylesheet,
 * and that stylesheet is then applied to the document. The output text is scanned for error and
 * warning tags to choose the exit status. All settings come from the inherited parameters map.
 * When a validation stylesheet path is configured, the generated stylesheet is cached there and
 * rebuilt only when its modification time differs from the schema's.
 */
package com.soldetix.ice.util.xml.validator.plugins;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.xml.validator.ExitStatus;
import com.soldetix.ice.util.xml.validator.MuseValidatorTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Schematron validation plugin.
 * @see com.soldetix.ice.util.xml.validator.MuseValidatorTool
 * @see com.soldetix.ice.util.xml.validator.plugins.MuseValidator
 * @see com.soldetix.ice.util.ICEXmlUtil
 */

public  class MuseValidatorSchematron extends MuseValidator {
  private static final String ERROR_TAG = "ERROR:";
  private static final String WARNING_TAG = "WARNING:";

  /**
   * Renders inputFile through the variable-resolved stylesheet with an empty parameter table and
   * returns the produced text; the cast relies on the renderer returning a StringWriter for a
   * stream input.
   */
  private String transform(File inputFile,String stylesheet) throws Exception {
    Hashtable<String, String> parameters = new Hashtable<String, String>();
    // For schematron processing we need only schema file

    // Read the input data
    FileInputStream schemaInputStream = new FileInputStream(inputFile);

    // Render the document
    StringWriter w = (StringWriter) ICEXslUtil.renderXmlDocument(schemaInputStream, ICEConfiguration.resolveVariables(stylesheet), parameters);
    return w.toString();
  }


  /**
   * Records the message in result under this validator and returns the chosen status.
   */
  private ExitStatus parseValidationMessage(String validationMessage,MuseValidatorTool.ValidationResult result) throws Exception {
    ExitStatus valid = ExitStatus.ERRORS;

    if (validationMessage == null) {
      throw new Exception("Null validation message.");
    }


    // Unset or empty tags fall back to the "ERROR:" and "WARNING:" defaults.
    String errorTag = (String)(parameters.get("errorTag"));

    if ((errorTag == null) || (errorTag.length() == 0)) {
      errorTag = ERROR_TAG;
    }


    String warningTag = (String)(parameters.get("warningTag"));

    if ((warningTag == null) || (warningTag.length() == 0)) {
      warningTag = WARNING_TAG;
    }


    // The error tag is tested first, so output containing both tags yields ERRORS. For example,
    // "WARNING: missing id" gives WARNINGS, and text with neither tag gives VALID.
    if (validationMessage.indexOf(errorTag) >= 0) {
      valid = ExitStatus.ERRORS;
    }
    else if (validationMessage.indexOf(warningTag) >= 0) {
      valid = ExitStatus.WARNINGS;
    }
    else {
      valid = ExitStatus.VALID;
    }

    result.putValidationMessage(this,validationMessage,valid);
    return valid;
  }


  @Override
  public ExitStatus validate(File file,MuseValidatorTool.ValidationResult result) throws Exception {
    // Parses the file into a DOM and delegates to the Document overload, so both entry points
    // share one validation path.
    Document document = ICEXmlUtil.createXmlDocument(file,false);
    return validate(document,result);
  }


  @Override
  public ExitStatus validate(Document document,MuseValidatorTool.ValidationResult result) throws Exception {
    String validationMessage = "VALID";
    
    // Get the parameters
    String schemaFileName = (String) parameters.get("schema");
    String styleSheetName = (String) parameters.get("schematronImpl");
    String validationStylesheetFileName = (String) parameters.get("validationStylesheet");
    if (validationStylesheetFileName != null) {
      validationStylesheetFileName = ICEConfiguration.resolveVariables(validationStylesheetFileName);
    }

    // Both settings are required and are checked before variable resolution; the validation
    // stylesheet path is optional.
    if (schemaFileName == null || styleSheetName == null) {
      throw new Exception("Please provide schema file and schematron implementation");
    }

    schemaFileName = ICEConfiguration.resolveVariables(schemaFileName);
    styleSheetName = ICEConfiguration.resolveVariables(styleSheetName);
    File schemaFile = new File(schemaFileName);
    File styleSheetFile = new File(styleSheetName);


    // Check if file names exist
    if (!schemaFile.exists() || !schemaFile.isFile()) {
      throw new FileNotFoundException("Schema file not found: " + schemaFile.getAbsolutePath());
    }
    if (!styleSheetFile.exists() || !styleSheetFile.isFile()) {
      throw new FileNotFoundException("Schematron implementation stylesheet not found: " + styleSheetFile.getAbsolutePath());
    }

    // The cached stylesheet is considered current only when its timestamp equals the schema's
    // exactly. A schema edited after the cache was written gives unequal times and forces
    // regeneration.
    if (validationStylesheetFileName != null) {
      File validationFile = new File(validationStylesheetFileName);

      // If not yet created or no longer up to date
      if (!validationFile.exists() || 
          !validationFile.isFile() || 
          validationFile.lastModified() != schemaFile.lastModified()) {
            
        String validationStylesheetContent = transform(schemaFile, styleSheetName);
        FileWriter fileWriter = new FileWriter(validationFile, false);
        fileWriter.write(validationStylesheetContent);
        fileWriter.close();
        // Copying the schema's timestamp onto the cache makes the equality check pass on later
        // calls until the schema changes again.
        validationFile.setLastModified(schemaFile.lastModified());
      }
      // Applies the cached stylesheet by file path to the serialized document, with no parameters.
      validationMessage = ICEXslUtil.renderXmlDocument(ICEXmlUtil.documentToString(document), validationStylesheetFileName, null);
    }
    else { 
      // Without a cache path, the validation stylesheet is regenerated on every call and compiled
      // in memory from its UTF-8 bytes.
      String validationStylesheetContent = transform(schemaFile, styleSheetName);
      ByteArrayInputStream stream = new ByteArrayInputStream(validationStylesheetContent.getBytes("UTF8"));

      Source xslSource = new StreamSource(stream);
      Source inputSource = new DOMSource(document);
      Templates preparedStyleSheet = null;
      TransformerFactory factory = TransformerFactory.newInstance();

      try {
        preparedStyleSheet = factory.newTemplates(xslSource);
      }
      catch(TransformerConfigurationException e){
        // Compilation problems in the generated stylesheet surface as a SAXException carrying the
        // transformer's message.
        throw new SAXException("Style sheet error: " + e.getMessage());
      }

      // Render the document
      StringWriter writer = (StringWriter) ICEXslUtil.renderXmlDocument(inputSource, preparedStyleSheet, new Hashtable());

      validationMessage = writer.toString();
    }

    // Whichever branch ran, its rendered output is classified here and recorded in result.
    return parseValidationMessage(validationMessage,result);
  }
}
