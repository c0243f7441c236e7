/*
 * Each test builds a validator tool by loading its validators from the tool's own configuration
 * file, then validates sample files from the input folder. It checks the returned ExitStatus and
 * the text of the last validation report. createValidators runs before validate or
 * enableValidators on every tool built here. The USE_HOME system property is set once, before any
 * tool exists, and points at the ice directory.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.util.xml.validator.ExitStatus;
import com.soldetix.ice.util.xml.validator.MuseValidatorTool;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validator tool with the configuration and input shipped under ice/tools/validator (run from
 * the repository root, as the README does).
 */
public class MuseValidatorToolTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This path is relative, so it resolves against the JVM's working directory.
   */
  private static final File INPUT = new File("ice/tools/validator/input");

  @BeforeClass
  public static void useHome() {
    // The property holds an absolute path, so it stays valid whatever the working directory later
    // holds. It is never cleared, so it stays set for later tests in the same JVM.
    System.setProperty("USE_HOME", new File("ice").getAbsolutePath());
  }

  private static MuseValidatorTool tool() throws Exception {
    MuseValidatorTool tool = new MuseValidatorTool();
    // Loading the configuration is what populates the tool. Without this call validate has no
    // validators to run.
    tool.createValidators(MuseValidatorTool.CONFIGURATION_FILE);
    return tool;
  }

  @Test
  public void validFilePassesEveryValidator() throws Exception {
    MuseValidatorTool tool = tool();
    assertEquals(ExitStatus.VALID, tool.validate(new File(INPUT, "valid.xml")));
    // VALID maps to process exit status 0.
    assertEquals(0, ExitStatus.VALID.getStatus());
  }

  @Test
  public void fileBreakingTheSchemaIsReported() throws Exception {
    MuseValidatorTool tool = tool();
    assertEquals(ExitStatus.ERRORS, tool.validate(new File(INPUT, "invalid.xml")));
    String report = tool.getLastValidationReport();
    // The report opens with the overall result line.
    assertTrue(report, report.startsWith("Validation result: ERRORS"));
    // The schema validator is reported by its configured name, xsd. The message also names the
    // gYear type that the invalid file breaks.
    assertTrue(report, report.contains("name/id: xsd") && report.contains("gYear"));
  }

  @Test
  public void fileBreakingASchematronRuleIsReported() throws Exception {
    MuseValidatorTool tool = tool();
    assertEquals(ExitStatus.ERRORS, tool.validate(new File(INPUT, "untitled.xml")));
    String report = tool.getLastValidationReport();
    // The error and the warning both come from schematron rules, and both appear in one report.
    // The exit status is still ERRORS.
    assertTrue(report, report.contains("ERROR: The title is empty."));
    assertTrue(report, report.contains("WARNING: The record names no creator."));
  }

  @Test
  public void enableListLimitsTheValidatorsRun() throws Exception {
    MuseValidatorTool tool = tool();
    // The list is comma-separated with spaces. An unknown name is ignored here because the list
    // also holds a known one.
    tool.enableValidators("xsd, nosuch");
    // only the schema is checked, so the schematron rule the file breaks is not
    assertEquals(ExitStatus.VALID, tool.validate(new File(INPUT, "untitled.xml")));
    try {
      // A list that names no known validator is rejected with an exception, not silently accepted.
      tool.enableValidators("nosuch");
      fail("a list without a known validator is refused");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("does not contain any existing validator"));
    }
  }

  @Test
  public void validatorClassThatCannotBeLoadedIsLeftOut() throws Exception {
    String config = new String(Files.readAllBytes(new File("ice/tools/validator/MuseValidator.xml").toPath()), "UTF-8");
    File typo = folder.newFile("typo.xml");
    // A Validator entry whose class does not exist is inserted first inside the Validators
    // element. Validation must still run the other validators and flag the file.
    Files.write(typo.toPath(), config.replace("<Validators>", "<Validators><Validator class=\"com.soldetix.NoSuchValidator\" name=\"typo\" enabled=\"true\"/>").getBytes("UTF-8"));
    MuseValidatorTool tool = new MuseValidatorTool();
    tool.createValidators(typo.getPath());
    assertEquals(ExitStatus.ERRORS, tool.validate(new File(INPUT, "invalid.xml")));
  }

  @Test(expected = Exception.class)
  public void missingConfigurationIsRefused() throws Exception {
    // The named configuration file is absent, so creating validators fails.
    new MuseValidatorTool().createValidators("${USE_HOME}/tools/validator/none.xml");
  }
}
