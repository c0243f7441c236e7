/*
 * Runs version upgrade steps as an installer wizard bean. execute resolves the installed and
 * current versions, returns early when there is nothing to upgrade, and then drives an Ant project
 * through runAnt. runAnt extracts helper jars and the build script from the bundled resources,
 * configures the project, and loads every target description from proxy_upgrades.xml via
 * setUpgradesTargets. It then executes the targets whose phase, product type, version and optional
 * product check match. As the build listener, targetFinished records each successful target in
 * taskDoneHash, and parseUpgradesXmlFile reads that afterwards to mark Upgrades.xml tasks as done
 * or list them as manual steps for the upgrades panel.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
	This class runs the upgrades specified in proxy_upgrades.xml 
*/
public class ProxyAntWizard extends WizardBean implements BuildListener
{
  //  Ant script file name
  private String scriptFile = "$A(MUSE_INSTALL_HOME)/resources/Ant/proxy_build.xml";
  //  Upgrades jar file name
  private String upgradeJarPath = "$A(MUSE_INSTALL_HOME)/beans/lib/muse_setup_upgrades.jar";
  //  Upgrades XML File name
  private String upgradeXmlPath = "$A(MUSE_INSTALL_HOME)/resources/Ant/proxy_upgrades.xml";
  //  Upgrades.txt Xml File name
  private String upgradetxtXmlPath = "$A(MUSE_HOME)/proxy/Upgrades.xml";
  
  //  Installed Proxy version
  private String installedProxyVersion="$W(getProxyVersion.installedProxyVersion)";
  //  Current Proxy version
  private String currentProxyVersion="$W(getProxyVersion.proxyVersion)";
  //  New Install or Not
  private String freshInstall="$W(destination.active)";
  //  Panel String built in parseUpgradesXmlFile method
  private String panelString="";
  //contentForUpgradeTxtFile and it has been used to write the upgrad.txt file
  private String contentForUpgradeTxtFile="";
  //  Done target names stored in hashtable 
  private Hashtable taskDoneHash= new Hashtable();
  //  Upgrade targets in proxy_upgrades.xml
  private Vector upgradeTargets=new Vector();
  //  Muse installation home
  private String museHome="$P(absoluteInstallLocation)";
  /**
   * Entries of the form name=value. addAntProperties resolves each one and sets it as an Ant user
   * property, using the text after the first '=' as the value.
   */
  private String [] antProperties;
  /**
   * Held only through its getter and setter; no other code here reads it.
   */
  private String serialNumber;

  //   Constants represent the Operation Type
  public static final int PRE_INSTALL=0;
  /**
   * Chooses which targets runAnt runs. PRE_INSTALL skips targets marked POST_INSTALL and those
   * with no operationType, while POST_INSTALL skips only PRE_INSTALL ones, so an unmarked target
   * runs only after install.
   */
  public static final int POST_INSTALL=1;
  private int operationType=PRE_INSTALL;
  //  Constants represent the Products type
  public static final int Muse_Applications=2;
  /**
   * runAnt compares these against each target's productType attribute by exact text: "Muse
   * Products", "Muse Proxy Server" or "Muse Applications".
   */
  public static final int Muse_Proxy_Server=1;
  public static final int Muse_Products=0;
  private int productType=Muse_Products;

/**
 * The constructor  for the Proxy Ant WizardBean.
 */
  public ProxyAntWizard()
  {
  }

/**
 *   Get the upgrades.xml path 
*/
  public  String getUpgradeXmlPath()
  {
    return upgradeXmlPath;
  }
/**
 *   set the upgrades.xml path 
*/
  public void setUpgradeXmlPath(String upgradeXmlPath)
  {
    // build overwrites this with the resolved path before packaging it.
    this.upgradeXmlPath = upgradeXmlPath;
  }

/**
 * Reads the targets of proxy_upgrades.xml into memory, each with its attributes.
 */  
  private void setUpgradesTargets()
  {
    try 
    {
      // The resource is looked up by its short path, the same key build stores it under, and the
      // temporary file created from it is the one parsed.
      File upgradeXmlFile = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("proxy_upgrades.xml")),"proxy_upgrades.xml"));
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External general and parameter entities are turned off, so parsing reads only this file's
      // own content.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
      Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradeXmlFile));
      // Finds target elements at any depth in document order, which becomes the order in which
      // runAnt executes them.
      NodeList nl = doc.getElementsByTagName("target");
      int size=nl.getLength();
      for(int i=0;i<size;i++)
      {
        // A missing attribute leaves its empty-string default, so runAnt's equals and length
        // checks never meet null.
        String upgradeVersion="";
        String productID="";
        String targetName="";
        String operationTime="";
        String productTypeIS="";
        Node el=nl.item(i);
        if (el.getAttributes().getNamedItem("name")!=null) 
        {
          targetName=el.getAttributes().getNamedItem("name").getNodeValue();
        }
        if (el.getAttributes().getNamedItem("upgradeVersion")!=null) 
        {
          upgradeVersion=el.getAttributes().getNamedItem("upgradeVersion").getNodeValue();
        }
        if (el.getAttributes().getNamedItem("productID")!=null) 
        {
          productID=el.getAttributes().getNamedItem("productID").getNodeValue();
        }
        if (el.getAttributes().getNamedItem("operationType")!=null) 
        {
          operationTime=el.getAttributes().getNamedItem("operationType").getNodeValue();
        }
        if (el.getAttributes().getNamedItem("productType")!=null) 
        {
          productTypeIS=el.getAttributes().getNamedItem("productType").getNodeValue();
        }
        
        // Each target becomes a Hashtable with five fixed keys, which runAnt reads back by the
        // same names.
        Hashtable target=new Hashtable();
        target.put("targetName",targetName);
        target.put("upgradeVersion",upgradeVersion);
        target.put("productID",productID);
        target.put("operationType",operationTime);
        target.put("productType",productTypeIS);
        upgradeTargets.add(target);
      }
    }
    catch(Exception e)
    {
      // On failure the error is only printed. Targets parsed before it stay in upgradeTargets, and
      // runAnt carries on with them.
      e.printStackTrace();
    }
  }

/**
 * Parsing Upgrade.XML and produce a string in order to add it to Upgrades Panel 
 */  
  public void parseUpgradesXmlFile()
  {

    //Extracting the Upgrades.xml resource to a temporary file
    File upgradetxtXml=null;
    try 
    {
      // If extraction fails, upgradetxtXml stays null, the parse below throws into the second
      // catch, and panelString stays empty without the default message.
      upgradetxtXml = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("Upgrades.xml")),"Upgrades.xml"));
    }
    catch(Exception e)
    {
      System.out.println("Exception "+e.toString());
    }
    // Both outputs are rebuilt from scratch on every call.
    panelString="";
    contentForUpgradeTxtFile="";
    
    // Line separator, used to add new line
    String newLine = System.getProperty("line.separator");
    try 
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
      Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradetxtXml));
      NodeList nl = doc.getElementsByTagName("target");
      int size=nl.getLength();
      boolean taskFailedFlag=false;
      boolean taskDoneFlag=false;
      // Targets are visited in document order, so both texts follow the order of Upgrades.xml.
      for(int i=0;i<size;i++)
      {
        Node el=nl.item(i);
        // The name must contain "to Proxy "; the rest is the version. For example, "Upgrade to
        // Proxy 2.1.0" gives "2.1.0". Versions are compared component by component.
        String version=el.getAttributes().getNamedItem("name").getNodeValue();
        // Extract the version string 
        String versionNo=version.substring(version.indexOf("to Proxy ")+9);
        //  Only versions newer than the installed one are processed
        if(compareVersions(installedProxyVersion, versionNo) < 0)
        {
          // Each qualifying target adds a blank line and its name as a heading to the file text;
          // the panel text gets no heading.
          contentForUpgradeTxtFile=contentForUpgradeTxtFile+newLine+newLine+version+newLine;
          NodeList targetNodeList=el.getChildNodes();
          for(int j=0;j<targetNodeList.getLength();j++)
          {
            Node targetNode=targetNodeList.item(j);
            // A task without a uid keeps the empty ID, so it counts as done only if a target with
            // an empty name finished.
            String targetID="";
            // get the child nodes that are task elements
            if(targetNode.getNodeName().equals("task")) 
            {
              if(targetNode.getAttributes().getNamedItem("uid") != null)
              {
                targetID=targetNode.getAttributes().getNamedItem("uid").getNodeValue();
              }
              String taskDescription="";
              //  Get the task description text from the node
              if(targetNode.getFirstChild() != null)
              {
                // Only the first child node's text is used, trimmed.
                taskDescription=targetNode.getFirstChild().getNodeValue().trim();
                // A task counts as done when an Ant target named like its uid finished without
                // error, as recorded by targetFinished.
                if(taskDoneHash.containsKey(targetID))
                {
                  taskDoneFlag=true; 
                  // substring(1) drops the first character, so "- Copy files" becomes "- [Done]
                  // Copy files".
                  contentForUpgradeTxtFile=contentForUpgradeTxtFile+"- [Done]"+taskDescription.substring(1)+newLine;
                }
                if(!taskDoneHash.containsKey(targetID))
                {
                  taskFailedFlag=true; 
                  // A task that is not done goes into both outputs, set off by blank lines, as a
                  // step left for the user.
                  contentForUpgradeTxtFile=contentForUpgradeTxtFile+newLine+taskDescription+newLine;
                  if(taskDescription.trim().equals("- No installation required changes."))
                  {
                    // Leaves only this target's task loop, after the text was added to the file
                    // content but before it reaches the panel; the target's remaining tasks are
                    // skipped.
                    break;
                  }
                  panelString=panelString+newLine+taskDescription+newLine;
                }//end if
              }//end if
            }//end if
          }//end for
        }//end if
      }//end for
      // When no task reached the panel, a fixed message replaces the empty text.
      if(panelString.trim().length()==0)
      {
        panelString="     Muse Proxy Server Setup successfully and automatically applied all the additional steps necessary for the upgrade.There is nothing to be done manually as everything was done by Muse Proxy Server Setup in an automated way.";
      }
    }//end try
    catch (Exception e) 
    {
      e.printStackTrace();
    }//end catch
  }//end parseUpgradesXmlFile

/**
 *execute method for this WizardBean  
 */ 				 
  public void execute(WizardBeanEvent event)
  {
    try 
    {
      //  Has handles to Upgrades Panel to update the html edit field with the output
      WizardBean bean=Util.getWizardBeanInstance(getWizard(), ProxyUpgradesPanel.class);
      ProxyUpgradesPanel up = (ProxyUpgradesPanel)bean;
      
      // The placeholders are resolved here and the fields overwritten, so compareVersions and
      // parseUpgradesXmlFile see the resolved values from now on.
      freshInstall=resolveString(freshInstall);
      installedProxyVersion=resolveString(installedProxyVersion);
      currentProxyVersion=resolveString(currentProxyVersion);
      
      //if it is new install do not bother with upgrading
      if("true".equals(freshInstall) && "0.0.0.1".equals(installedProxyVersion)) 
      {  
        return;
      }
      
      //current version is not newer than installed version do not do anything
      if(compareVersions(currentProxyVersion, installedProxyVersion) <= 0) 
      {        
        return;
      }      
      	   										
      if(operationType==POST_INSTALL)
      {
        Util.logDebugWizardEvent(this,"Installed Proxy version is "+installedProxyVersion);
        Util.showConsoleDebugMessage("Installed Proxy version is "+installedProxyVersion);
      }
      //  Debugging purpose
      if(operationType==POST_INSTALL)
      {
        Util.logDebugWizardEvent(this,"Current Proxy version is "+currentProxyVersion);
        Util.showConsoleDebugMessage("Current Proxy version is "+currentProxyVersion);
      }
      // Resolved only here; runAnt passes it to the script as MUSE_HOME.
      museHome=resolveString(museHome);
      wizardBean=this;
      
      // The wizard's class loader becomes Ant's core loader, so Ant tasks load their classes
      // through it.
      runAnt(event.getWizard().getClass().getClassLoader());
      // Must follow runAnt, because parseUpgradesXmlFile reads taskDoneHash, which targetFinished
      // filled during the Ant run.
      parseUpgradesXmlFile();
      up.setUpgradeText(panelString);
      up.setContentForUpgradeTxtFile(contentForUpgradeTxtFile);
    } 
    catch(Exception e) 
    {
      // Any failure is only logged, and the panel keeps whatever text it had.
      Util.logWizardEvent(this,"Can't execute upgrade Ant target :" + e.toString());
    }
  }//end execute

  // Compares dot-separated versions component by component, numerically where both parts are digits.
  private static int compareVersions(String a, String b)
  {
    // split treats each '.' as a separator, so "2.10" gives ["2","10"].
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    int n = Math.max(pa.length, pb.length);
    for(int i=0;i<n;i++)
    {
      // A missing component counts as 0, so "2.1" equals "2.1.0".
      String x = i < pa.length ? pa[i] : "0";
      String y = i < pb.length ? pb[i] : "0";
      int c;
      // Digit-only parts compare as numbers through BigInteger, so "2.10.0" beats "2.9.5" at the
      // second part even for very long parts. Other parts compare as text.
      if(x.matches("\\d+") && y.matches("\\d+"))
      {
        c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
      }
      else
      {
        c = x.compareTo(y);
      }
      if(c != 0)
      {
        // The first differing part decides; callers use only the sign.
        return c;
      }
    }
    return 0;
  }

/**
 *Running Ant  
 */ 
  private void runAnt(ClassLoader cl)
  {
    //  get the default Ant project
    Project p = new Project();
    Object obj=null;
    p.setCoreLoader(  cl );
    try    
    { 
      // Each helper jar is extracted and its absolute path exposed as an Ant property.
      // setNewProperty leaves a property that is already set unchanged.
      File bootstrapjar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("bootstrap.jar")),"bootstrap.jar"));
      p.setNewProperty("BOOTSTRAP",bootstrapjar.getAbsolutePath());
      File enginejar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("engine.jar")),"engine.jar"));
      p.setNewProperty("ENGINE",enginejar.getAbsolutePath());
      File jakartaregexpjar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("jakarta-regexp-1.3.jar")),"jakarta-regexp-1.3.jar"));
      p.setNewProperty("JAKARTAREGEXP",jakartaregexpjar.getAbsolutePath());
      //  the Ant script file
      File file = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath(scriptFile))));
      //  the upgrades jar file
      File upgradeJar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("muse_setup_upgrades.jar")),"muse_setup_upgrades.jar"));
      p.setNewProperty("UPGRADE_JAR_HOME",upgradeJar.getAbsolutePath());
      //  Setting the system MUSE_HOME 
      p.setNewProperty("MUSE_HOME",museHome);
      //  Listen the Ant execution
      p.addBuildListener(this);
      
      //  initialization of the Ant
      p.fireBuildStarted();
      // init loads Ant's default task definitions, which must happen before configureProject
      // parses the script.
      p.init();
      // User properties set here and in addAntProperties exist before the script is parsed, and
      // Ant lets no script property override them.
      p.setUserProperty( "ant.version", Main.getAntVersion() );
      //  add Ant properties
      addAntProperties(p);
      
      // ant.file points at the extracted copy of the script.
      p.setUserProperty( "ant.file" , file.getAbsolutePath());
      //  Configuring the project
      ProjectHelper.configureProject( p, file);
      
      //   load the upgrade targets from proxy_upgrades.xml
      setUpgradesTargets();
      // Targets run one at a time in file order, each only after passing the phase, product,
      // version and product-ID checks.
      for(int i=0;i<upgradeTargets.size();i++)
      {
        Hashtable  utargets=(Hashtable)upgradeTargets.get(i);
        String targetName=(String)utargets.get("targetName");
        String productID=(String)utargets.get("productID");
        String upgradeVersion=(String)utargets.get("upgradeVersion");
        String operationTime=(String)utargets.get("operationType");
        String productTypeIS=(String)utargets.get("productType");
        // For example, during PRE_INSTALL a target with operationType "POST_INSTALL" or none at
        // all is skipped.
        if(operationType==PRE_INSTALL && (operationTime.equals("POST_INSTALL") ||  operationTime.equals("")))
        {
          continue;
        }
        if (operationType==POST_INSTALL && operationTime.equals("PRE_INSTALL"))
        {
          continue;
        }
        boolean productTypeFlag=false;
        if(productType==Muse_Products && productTypeIS.equals("Muse Products")) 
        {
          productTypeFlag=true;
         } 
         if(productType==Muse_Proxy_Server && productTypeIS.equals("Muse Proxy Server")) 
         {
          productTypeFlag=true;
         } 
        if(productType==Muse_Applications && productTypeIS.equals("Muse Applications")) 
        {
          productTypeFlag=true;
        } 
        // Only upgrades newer than the installed version run.
        if(productTypeFlag &&  compareVersions(upgradeVersion, installedProxyVersion) > 0)
        {
          try 
          {
            //  Evaluate the product ID
            if(productID.length() > 0)
            {
              // When a productID is given, the target runs only if isInstalled returns true for
              // it.
              if (isInstalled(productID))
              {
                // executeTarget also runs the target's dependencies, and targetFinished fires for
                // each of them.
                p.executeTarget(targetName);
              }
            }
            else
            {
              p.executeTarget(targetName);
            }
          }
          catch(Exception e)
          {
            // A failing target is logged and the loop moves on to the next one. Its name never
            // enters taskDoneHash, since targetFinished records only successes.
            logEvent(this, "err", "Exception running ant target :" +e.toString() );
          }
        }// end if
      }//end for
    }//end try
    catch (Exception exception )
    {
      // A setup failure such as a missing resource or bad script stops every target; it is logged
      // and the method returns normally.
      logEvent(this, "err", "Exception : "+exception);
    }
    if( obj == null ) 
    {
      return;    
    }
  }// end run ant

  /**
  * Evaluate weather a product is installed
  */
  public boolean isInstalled(String productIDs)
  {
    // The answer is whatever evaluateTrueCondition gives once the condition has this bean as
    // context and the given product ID string.
    ShouldInstallProductWizardBeanCondition  si=new ShouldInstallProductWizardBeanCondition();
    si.setWizardBean(this);
    si.setProductID(productIDs);
    if(si.evaluateTrueCondition())
    {
     return true; 
    }
    return false;
  }
  //implementation of BuildListener interface
  public void buildFinished(BuildEvent event)
  {
  }

  /**
   * Causes the WizardBean to be added to a build.
   */
  public void build( WizardBuilderSupport support )
  {
    // The base bean is added to the build first, then the resources it needs at run time.
    super.build( support );

    try 
    {
      // Each path is resolved at build time and stored under its short path, the same key the
      // runtime getResource calls look up.
      scriptFile=resolveString(scriptFile);
      support.putResource(scriptFile,Util.getShortPath(scriptFile));

      upgradeJarPath=resolveString(upgradeJarPath);
      support.putResource(upgradeJarPath,Util.getShortPath(upgradeJarPath));

      upgradeJarPath=resolveString("$A(ISMP_HOME)/lib/bootstrap.jar");
      support.putResource(upgradeJarPath,Util.getShortPath(upgradeJarPath));

      upgradeJarPath=resolveString("$A(ISMP_HOME)/distributables/engine/engine.jar");
      support.putResource(upgradeJarPath,Util.getShortPath(upgradeJarPath));

      upgradeJarPath=resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar");
      support.putResource(upgradeJarPath,Util.getShortPath(upgradeJarPath));

      upgradeXmlPath=resolveString(upgradeXmlPath);
      // Both XML files go through checkFileExists before packaging; any exception it throws lands
      // in the catch below.
      Util.checkFileExists(upgradeXmlPath);
      support.putResource(upgradeXmlPath,Util.getShortPath(upgradeXmlPath));

      upgradetxtXmlPath=resolveString(upgradetxtXmlPath);
      Util.checkFileExists(upgradetxtXmlPath);
      support.putResource(upgradetxtXmlPath,Util.getShortPath(upgradetxtXmlPath));

      support.putClass(com.soldetix.muse.install.ismp.beans.ProxyAntWizardBeanInfo.class.getName());
      // The XML parser and Ant packages are bundled, so parsing and Ant runs at install time find
      // their classes.
      support.putPackage( "javax.xml.parsers" , true );
      support.putPackage( "org.xml.sax" , true );

      support.putPackage( "org.apache.tools" , true );
	  support.putPackage( "com.installshield.beans.editors");

    }
    catch( Exception exception )
    {
      exception.printStackTrace();
      // A failure is reported as a warning and logged as an error, and build returns normally.
      Util.processException(getServices(), this, exception, "wrn");
      support.logEvent( this, "err", exception );
    }
   }

  public String [] getAntProperties()
  {
    return antProperties;
  }

  public void setAntProperties(String [] v)
  {
    antProperties = v;
  }

  public String getScriptFile()
  {
    return scriptFile;
  }

  public void setScriptFile(String v)
  {
    scriptFile = v;
  }

   // adds the Ant properties given as name=value pairs

  private void addAntProperties( Project project )
  {
    // With no properties configured, the project gets none beyond those runAnt sets itself.
    if( antProperties == null )
    {
      return;
    }
    // Each entry is split at its first '=': "port=8080" sets port to 8080, and "flag=" sets flag
    // to the empty string. An entry without '=' makes substring throw.
    int count = antProperties.length;
    for( int index = 0; index < count; index++ )
    {
      String resolved = resolveString( antProperties[index] );
      int separator = resolved.indexOf( '=' );
      String propName = resolved.substring( 0, separator );
      String propValue;
      separator++;
      // A separator past the end means '=' was the entry's last character.
      if( separator >= resolved.length() )
      {
        propValue="";
      }
      else
      {
        propValue = resolved.substring( separator );
      }
      project.setUserProperty( propName, propValue );
    }
  }

  // implementation of BuildListener interface

  public void buildStarted( BuildEvent event )
  {
  }//end buildStarted

  // implementation of BuildListener interface

  public void targetStarted( BuildEvent event )
  {
  }//end targetStarted

  // implementation of BuildListener interface

  public void targetFinished( BuildEvent event )
  {
    // Ant fires this for every finished target, including dependencies of the targets runAnt
    // requests.
    Throwable error = event.getException();
    String targetName=event.getTarget().getName();
    String targetDescription=event.getTarget().getDescription();
    if( error == null )
    {
      String message = "Target - Status: Done | Name: "+targetName+" | Description: "+targetDescription;
      //  the name of the done target is stored for further use
      taskDoneHash.put(targetName,"");
      // Output appears only in the POST_INSTALL phase; in PRE_INSTALL, successes are recorded
      // silently.
      if( operationType==POST_INSTALL )
      {
        Util.showConsoleDebugMessage(message);
        Util.logDebugWizardEvent(this,message);
      }
    }
    else
    {
      String message = "Target - Status: Failed | Name: "+targetName+" | Description: "+targetDescription+" | Error: " + error.getMessage();

      // Reported only in POST_INSTALL. In either phase the name is not recorded, so
      // parseUpgradesXmlFile lists the matching task as still to be done.
      if( operationType==POST_INSTALL )
      {
        Util.showConsoleDebugMessage(message);
        Util.logEvent( getWizard().getServices(), this, "wrn", message  );
      }
    } 
  }

  // implementation of BuildListener interface

  public void taskStarted( BuildEvent event )
  {
  }

  // implementation of BuildListener interface

  public void taskFinished( BuildEvent event )
  {
  }

  // implementation of BuildListener interface

  public void messageLogged( BuildEvent event )
  {
  }

  /**
   * Get the current Proxy Version.
   */
  public String getCurrentProxyVersion() 
  {
    // Before execute runs, this returns the unresolved placeholder text, and the resolved version
    // afterwards.
    return currentProxyVersion;
  }

  public void setCurrentProxyVersion(String currentProxyVersion) 
  {
    this.currentProxyVersion = currentProxyVersion;
  }

  /**
   * Get the installed Proxy Version.
   */
  public String getInstalledProxyVersion() 
  {
    return installedProxyVersion;
  }

  public void setInstalledProxyVersion(String installedProxyVersion) 
  {
    this.installedProxyVersion = installedProxyVersion;
  }

  public String getMuseHome() 
  {
    // Holds the unresolved placeholder until execute resolves it.
    return museHome;
  }

  public void setMuseHome(String museHome) 
  {
    this.museHome = museHome;
  }

  private WizardBean wizardBean=null;

  public String getSerialNumber() 
  {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) 
  {
    this.serialNumber = serialNumber;
  }

  public String getUpgradeJarPath()
  {
    return upgradeJarPath;
  }

  public void setUpgradeJarPath(String upgradeJarPath)
  {
    this.upgradeJarPath = upgradeJarPath;
  }

  public String getUpgradetxtXmlPath()
  {
    return upgradetxtXmlPath;
  }

  public void setUpgradetxtXmlPath(String upgradetxtXmlPath)
  {
    this.upgradetxtXmlPath = upgradetxtXmlPath;
  }

  public int getOperationType()
  {
    return operationType;
  }

  /**
   * Values other than PRE_INSTALL and POST_INSTALL pass both of runAnt's phase checks and turn off
   * the debug output.
   */
  public void setOperationType(int operationType)
  {
    this.operationType = operationType;
  }

  public int getProductType()
  {
    return productType;
  }

  /**
   * A value other than the three product constants matches no target, so runAnt then executes
   * none.
   */
  public void setProductType(int productType)
  {
    this.productType = productType;
  }
}
