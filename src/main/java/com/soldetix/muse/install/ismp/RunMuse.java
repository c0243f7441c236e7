package com.soldetix.muse.install.ismp;

import com.installshield.wizard.Wizard;

/**
 * Start class written into the setup's run.inf: runs the installer wizard of the product with the
 * command line options (-W/-P bean.property=value, -options file).
 */
public class RunMuse
{
  /**
   * The product name, used for the wizard and the options record file name.
   */
  public static String productName = "Muse Products";

  public static void main(String[] args) throws Exception
  {
    Wizard wizard = new Wizard(productName);
    wizard.setCommandLineArgs(args);
    wizard.applyOptions(args);
    wizard.run();
    // System.exit ends the JVM with the wizard's exit code, even if threads such as the Swing
    // event thread are still alive.
    System.exit(wizard.getExitCode());
  }
}
