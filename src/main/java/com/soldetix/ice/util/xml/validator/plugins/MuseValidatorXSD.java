/*
 * Both public overloads wrap their input as a JAXP Source and pass it to the private validate,
 * which compiles the configured schema, collects the handler's reports into an error buffer and a
 * warning buffer, and turns them into one ExitStatus. That status and its message are stored in
 * the result under this plugin and also returned to the caller.
 */
package com.soldetix.ice.util.xml.validator.plugins;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.xml.validator.ExitStatus;
import com.soldetix.ice.util.xml.validator.MuseValidatorTool;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * XML Schema (XSD) validation plugin. Parameter "schema": the schema file (variables like
 * ${MUSE_HOME} are resolved). Schema errors and fatal errors make the document invalid,
 * warnings are reported as WARNINGS.
 * @see com.soldetix.ice.util.xml.validator.MuseValidatorTool
 * @see com.soldetix.ice.util.xml.validator.plugins.MuseValidator
 */
public class MuseValidatorXSD extends MuseValidator {

  @Override
  public ExitStatus validate(File file, MuseValidatorTool.ValidationResult result) throws Exception {
    return validate(new StreamSource(file), result);
  }

  @Override
  public ExitStatus validate(Document document, MuseValidatorTool.ValidationResult result) throws Exception {
    return validate(new DOMSource(document), result);
  }

  private ExitStatus validate(Source source, MuseValidatorTool.ValidationResult result) throws Exception {
    // The parameters map is inherited; a missing "schema" entry throws instead of returning
    // ERRORS, so no message is recorded in the result.
    String schemaFileName = (String) parameters.get("schema");
    if (schemaFileName == null) {
      throw new Exception("Please provide the schema file");
    }
    // Variables are resolved before the file test, so the not-found message shows the resolved
    // absolute path.
    File schemaFile = new File(ICEConfiguration.resolveVariables(schemaFileName));
    if (!schemaFile.isFile()) {
      throw new FileNotFoundException("Schema file not found: " + schemaFile.getAbsolutePath());
    }

    // The schema and validator are built anew on each call, so concurrent calls never share a JAXP
    // Validator, which is not thread-safe.
    Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaFile).newValidator();
    final StringBuilder errors = new StringBuilder();
    final StringBuilder warnings = new StringBuilder();
    // The handler never throws, so errors and warnings do not stop validation; each one adds one
    // line to its buffer and parsing goes on.
    validator.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) {
        append(warnings, "WARNING: ", e);
      }
      public void error(SAXParseException e) {
        append(errors, "ERROR: ", e);
      }
      public void fatalError(SAXParseException e) {
        append(errors, "ERROR: ", e);
      }
    });
    try {
      validator.validate(source);
    } catch (SAXParseException e) {
      // a fatal error ends the validation; it was reported to the handler already
      if (errors.length() == 0) {
        // Only added when the buffer is empty, so a fatal error already reported to the handler is
        // not listed twice.
        append(errors, "ERROR: ", e);
      }
    }

    ExitStatus valid = ExitStatus.VALID;
    String validationMessage = VALID_MESSAGE;
    if (errors.length() > 0) {
      valid = ExitStatus.ERRORS;
      // Warnings follow the errors in the message; for example, one error and two warnings give
      // three lines, the ERROR line first, with status ERRORS.
      validationMessage = errors.append(warnings).toString();
    } else if (warnings.length() > 0) {
      valid = ExitStatus.WARNINGS;
      validationMessage = warnings.toString();
    }
    result.putValidationMessage(this, validationMessage, valid);
    return valid;
  }

  private static void append(StringBuilder messages, String tag, SAXParseException e) {
    messages.append(tag).append("line ").append(e.getLineNumber()).append(", column ")
            .append(e.getColumnNumber()).append(": ").append(e.getMessage()).append('\n');
  }
}
