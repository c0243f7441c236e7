/*
 * Collects a user's registration details in an installer wizard panel and checks them. It then
 * builds a registration message from a template and hands it to a separate preview panel bean,
 * together with the e-mail, serial number, subject and exit flag. The interactive path (queryExit)
 * and the silent path (execute) do the same work. Each validates the fields with testParameters
 * and classifies the run as installation, update or registration only. Each then picks a subject,
 * looks up any earlier registered serial number and expands $(NAME) placeholders in
 * messageTemplate. initializeParameters does its work once per instance, so the resolved field
 * values and requireExit are fixed before any message is built.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.factory.infobase.util.InstallUtil;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class RegistrationPanel extends WizardPanel
{
	/**
	 * Looked up by registrationPreviewPanelBeanId on first use and cached by
	 * getRegistrationPreviewPanel.
	 */
	private RegistrationPreviewPanel registrationPreviewPanel = null;
	private String registrationPreviewPanelBeanId = "";
	/**
	 * Id of the bean whose active state separates an installation from an update;
	 * detectInstallationType uses "destination" when this is null or empty.
	 */
	private String destinationBeanId = "";

	private String serialNumber = "";
	private String firstName = "";
	private String lastName = "";
	private String companyName = "";
	private String address = "";
	private String phone = "";
	private String email = "";
	/**
	 * Filled by detectHost with one "name [address]" entry per local address, joined by a line
	 * separator and a tab.
	 */
	private String IP = "";
	private String hostIP = "";
	private String hostName = "";
	/**
	 * Starts true and appears as "Yes" or "No" wherever $(RECEIVE_INFORMATION) is used.
	 */
	private boolean receiveInformation = true;
	private String registrationMessage = "";
	/**
	 * Text with $(NAME) placeholders, expanded into registrationMessage by resolveVariables.
	 */
	private String messageTemplate = "";
	private String receiveInformationNotice = "";
	private String privacyNotice = "";
	/**
	 * Set by initializeParameters when the serial number is blank or no SerialNumberPanel bean
	 * exists. The run is then classed as registration only, and $(REPORT) skips the product
	 * summary.
	 */
	private boolean requireExit = false;
	private String museVersion = "";
	/**
	 * SimpleDateFormat pattern used by $(DATE).
	 */
	private String dateFormat = "";

	private String installationType = "";
	/**
	 * Possible values of installationType; detectSubject maps each one to one of the SUBJECT_*
	 * lines below.
	 */
	static public String INSTALLATION_TYPE_INSTALLATION = "installation";
	static public String INSTALLATION_TYPE_UPDATE = "update";
	static public String INSTALLATION_TYPE_REGISTRATION = "registration";

	private String subject = "";
	/**
	 * Filled by detectExistingSerialNumberDetails from the preview panel and kept at its previous
	 * value when that lookup throws.
	 */
	private String existingSerialNumber = null;
	private String existingSerialNumberVersion = null;

	public static String SUBJECT_INSTALLATION = "Muse Install Registration Form";
	public static String SUBJECT_UPDATE = "Muse Update Registration Form";
	public static String SUBJECT_REGISTRATION = "Muse Registration Form";

	static public final String FIRST_NAME_LABEL = "First Name:";
	static public final String LAST_NAME_LABEL = "Last Name:";
	static public final String COMPANY_NAME_LABEL = "Company Name:";
	static public final String ADDRESS_LABEL = "Address:";
	static public final String PHONE_LABEL = "Phone:";
	static public final String EMAIL_LABEL = "E-mail:";
	static public final String IP_LABEL = "IP(s):";
	static public final String SERIAL_NUMBER_LABEL = "Serial Number:";

	/**
	 * Rebuilds IP from Util.getLocalIPAddresses(false). For example, entries a→x and b→y give "a
	 * [x]", then a line separator and a tab, then "b [y]". Entry order follows the map's key
	 * iteration. An exception is reported through Util.processException and leaves IP holding
	 * whatever had been appended by then.
	 */
	protected void detectHost()
	{
		IP = "";

		try
		{
			HashMap addresses = Util.getLocalIPAddresses(false);
			Iterator names = addresses.keySet().iterator();
			while(names.hasNext())
			{
				String name = (String)names.next();
				if(IP.length() > 0)
				{
					IP = IP + Util.LINE_SEPARATOR;
					IP = IP + "\t";
				}
				IP = IP + name + " [" + addresses.get(name) + "]";
			}
		} catch(Exception ex)
		{
			Util.processException(getServices(), this, ex, "err");
		}

	}

	/**
	 * Refreshes the host list every time the panel is entered, then fires the "IP" and
	 * "custom_entered" property changes; returning true lets the panel show.
	 */
	public boolean entered(WizardBeanEvent event)
	{
		detectHost();
		propertyChanged("IP");

		propertyChanged("custom_entered");
		return true;
   }

	/**
	 * Wraps the real check between the disable_next_button and enable_next_button property
	 * changes, so the enable event fires once the check returns, whether it passed or failed. A
	 * false result keeps the user on the panel.
	 */
	public boolean queryExit(WizardBeanEvent event)
	{
		boolean result = true;

		propertyChanged("disable_next_button");
		result = customQueryExit(event);
		propertyChanged("enable_next_button");

		return result;
	}


	/**
	 * Shows the first validation error to the user and blocks leaving the panel. On success it
	 * sets the type, subject and earlier serial details before expanding the template, because the
	 * INSTALLATION_TYPE and UPGRADE_FROM_* placeholders read those fields.
	 */
	private boolean customQueryExit(WizardBeanEvent event)
	{
		try
		{
			testParameters();
		} catch(Exception ex)
		{
			showError(ex.getMessage());
			return false;
		}

		detectInstallationType();
		detectSubject();
		detectExistingSerialNumberDetails();

		registrationMessage = resolveVariables(messageTemplate);

		initializeParameters();

		getRegistrationPreviewPanel().setEmail(email);
 	   getRegistrationPreviewPanel().setHostIP(hostIP);

		getRegistrationPreviewPanel().setRegistrationMessage(registrationMessage);
		getRegistrationPreviewPanel().setRequireExit(requireExit);
		getRegistrationPreviewPanel().setSerialNumber(serialNumber);
		getRegistrationPreviewPanel().setSubject(subject);

		return true;
	}


	/**
	 * Silent-mode counterpart of customQueryExit. Invalid parameters are only logged, without a
	 * message to the user, and the wizard is asked to exit with status 0.
	 */
	public void execute(WizardBeanEvent event)
	{
		try
	   {
		   testParameters();
		} catch(Exception ex)
		{
			// The product was not registered but we will not notify the user
 			Util.logWizardEvent(this, "The parameters for the Registration are invalid. The product was not registered.");

			getWizard().exit(0);
		}

		initializeParameters();

		detectInstallationType();
		detectSubject();
		detectExistingSerialNumberDetails();

		registrationMessage = resolveVariables(messageTemplate);

		getRegistrationPreviewPanel().setEmail(email);
 	   getRegistrationPreviewPanel().setHostIP(hostIP);

		getRegistrationPreviewPanel().setRegistrationMessage(registrationMessage);
		getRegistrationPreviewPanel().setRequireExit(requireExit);
		getRegistrationPreviewPanel().setSerialNumber(serialNumber);
		getRegistrationPreviewPanel().setSubject(subject);
	}

	/**
	 * Makes initializeParameters run its body once per panel instance; values set through the
	 * setters afterwards are not passed through resolveString by it again.
	 */
	private boolean initializedParameters = false;

	protected void initializeParameters()
	{
		if(initializedParameters)
		{
			// this method was already called
			return;
		}
		initializedParameters = true;

		// Sets the JVM's cache time for successful host-name lookups to one second, so later
		// address lookups are not answered from a long-lived cache.
		System.setProperty("sun.net.inetaddr.ttl", "1");

		// Each field is replaced by its resolveString result; this happens only on the first call.
		firstName = resolveString(firstName);
		lastName = resolveString(lastName);
		companyName = resolveString(companyName);
		address = resolveString(address);
		phone = resolveString(phone);
		email = resolveString(email);
		serialNumber = resolveString(serialNumber);

		detectHost();

		// A serial number that is empty or only whitespace marks the run as registration only.
		if(serialNumber.trim().length() == 0)
		{
			requireExit = true;
		}

		try
	   {
			// The class is first loaded by name before the wizard is asked for an instance. A
			// missing class or a missing instance both set requireExit.
			Class.forName("com.soldetix.muse.install.ismp.beans.SerialNumberPanel");

			if(Util.getWizardBeanInstance(getWizard(),	com.soldetix.muse.install.ismp.beans.SerialNumberPanel.class) == null)
			{
				requireExit = true;
			}
		} catch(ClassNotFoundException e)
		{
			requireExit = true;
		}
	}


	/**
	 * Validates in a fixed order and throws at the first failure, with a message meant for the
	 * user. First name, last name, company, address and e-mail must be non-empty; phone is not
	 * checked. The e-mail must contain a '.' after its first '@', and the serial number must be
	 * non-empty and accepted by the preview panel.
	 */
	private void testParameters() throws Exception
	{
		initializeParameters();

		if(firstName.equals(""))
		{
			throw new Exception("Please fill in \"First Name\" field. This is mandatory.");
		}
		if(lastName.equals(""))
		{
			throw new Exception("Please fill in \"Last Name\" field. This is mandatory.");
		}
		if(companyName.equals(""))
		{
			throw new Exception("Please fill in \"Company Name\" field. This is mandatory.");
		}
		if(address.equals(""))
		{
			throw new Exception("Please fill in \"Address\" field. This is mandatory.");
		}
		if(email.equals(""))
		{
			throw new Exception("Please fill in \"E-mail\" field. This is mandatory.");
		}

		boolean validEmail = false;
		int i = email.indexOf("@");
		if(i != -1)
		{
			i = email.indexOf(".", i + 1);
			if(i != -1)
			{
				// a "." was found after the @
				validEmail = true;
			}
		}

		if(!validEmail)
		{
			throw new Exception("Please enter a valid email address in \"E-mail\" field.");
		}

		if(serialNumber.equals(""))
		{
			throw new Exception("Please fill in \"Serial Number\" field. This is mandatory.");
		}

		if(!getRegistrationPreviewPanel().verifySerialNumber(serialNumber))
		{
			throw new Exception("The Serial Number you have typed does not match with the licensed one " + serialNumber);
		}
	}


	private void showError(String errorMessage)
	{
		Util.showMessage(getServices(), "Product Registration Form", errorMessage);
	}


	/**
	 * Name-to-value record of each placeholder expanded by resolveVariables; entries stay across
	 * calls, and a later expansion overwrites the value for the same name.
	 */
	public HashMap variables = new HashMap();

	/**
	 * Copies the text between placeholders and replaces each $(NAME) with the matching field or
	 * computed value; names it does not know are dropped from the output. If a "$(" has no closing
	 * ")", the template is returned unexpanded. For example, "Hi $(FIRST_NAME)!" with firstName
	 * "Ann" gives "Hi Ann!" and records FIRST_NAME=Ann.
	 */
	private String resolveVariables(final String messageTemplate)
	{
		initializeParameters();

		StringBuffer result = new StringBuffer();

		int first = 0, last = 0;
		while(true)
		{
			// last is the index just past the previous ')', or 0 on the first pass, so text after
			// the final placeholder is appended before returning.
			first = messageTemplate.indexOf("$(", last);
			if(first == -1)
			{
				result.append(messageTemplate.substring(last));
				return result.toString();
		   }
		   result.append(messageTemplate.substring(last, first));
		   // first now points at the placeholder name, just after "$(".
		   first += "$(".length();

		   last = messageTemplate.indexOf(")", first);
		   if(last == -1)
		   {
			   Util.logWizardEvent(this, "Error while parsing the messageTemplate parameter of the RegistrationPanel bean at index " + first + ".");
				return messageTemplate;
			}

			String parameter = messageTemplate.substring(first, last);
			last += ")".length();

			if(parameter.equals("INSTALLATION_TYPE"))
			{
				result.append(installationType);
				variables.put(parameter, installationType);
			} else
			if(parameter.equals("FIRST_NAME"))
			{
				result.append(firstName);
				variables.put(parameter, firstName);
			} else
			if(parameter.equals("LAST_NAME"))
			{
				result.append(lastName);
				variables.put(parameter, lastName);
			} else
			if(parameter.equals("COMPANY_NAME"))
			{
				result.append(companyName);
				variables.put(parameter, companyName);
			} else
			if(parameter.equals("ADDRESS"))
			{
				result.append(address);
				variables.put(parameter, address);
			} else
			if(parameter.equals("PHONE"))
			{
				result.append(phone);
				variables.put(parameter, phone);
			} else
			if(parameter.equals("EMAIL"))
			{
				result.append(email);
				variables.put(parameter, email);
			} else
			if(parameter.equals("IP"))
			{
				result.append(IP);
				variables.put(parameter, IP);
			} else
			if(parameter.equals("SERIAL_NUMBER"))
			{
				serialNumber = resolveString(serialNumber);

				variables.put(parameter, serialNumber);
				result.append(serialNumber);
			} else
			if(parameter.equals("LIFESPAN"))
			{
				// The lifespan text comes from the preview panel as it is.
				String lifespanDuration = getRegistrationPreviewPanel().getLifeSpanDuration();

				result.append(lifespanDuration);
				variables.put(parameter, lifespanDuration);
			} else
			if(parameter.equals("UPGRADE_FROM_VERSION"))
			{
				// Both UPGRADE_FROM_* placeholders add a line separator and a labelled line only
				// when a value exists; otherwise they add nothing and record nothing.
				existingSerialNumber = resolveString(existingSerialNumber);
				if(existingSerialNumberVersion != null && existingSerialNumberVersion.length() > 0)
				{
					variables.put(parameter, existingSerialNumberVersion);
					result.append(Util.LINE_SEPARATOR);
					result.append("Previous Installed Version: " + existingSerialNumberVersion);
				}
			} else
			if(parameter.equals("UPGRADE_FROM_SERIAL_NUMBER"))
			{
				existingSerialNumber = resolveString(existingSerialNumber);
				if(existingSerialNumber != null && existingSerialNumber.length() > 0)
				{
					variables.put(parameter, existingSerialNumber);
					result.append(Util.LINE_SEPARATOR);
					result.append("Previous Product Serial Number: " + existingSerialNumber);
				}
			} else
			if(parameter.equals("RECEIVE_INFORMATION"))
			{
				// The boolean is written as "Yes" or "No".
				String receive = "No";
				if(receiveInformation)
				{
					receive = "Yes";
				}
				result.append(receive);
				variables.put(parameter, receive);
			} else
			if(parameter.equals("MUSE_VERSION"))
			{
				String newVersion = "";
				try
			   {
					// Version that the preview panel derives from the current serial number; any
					// failure leaves it empty.
					newVersion = getRegistrationPreviewPanel().getSerialNumberVersion(serialNumber);
				} catch(Exception e) {}

				result.append(newVersion);
				variables.put(parameter, newVersion);
			} else
			if(parameter.equals("DATE"))
			{
				String dateString = "";
				Date date = new Date();
				try
				{
					// The current time is formatted with dateFormat in the UK locale. A pattern
					// that SimpleDateFormat rejects falls back to Date.toString().
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.UK);
					dateString = simpleDateFormat.format(date);
				} catch(Exception ex)
				{
					dateString = date.toString();
				}

				result.append(dateString);
				variables.put(parameter, dateString);
			} else
			if(parameter.equals("REPORT"))
			{
				String report = "";
				// A full installation or update asks the product service for a text summary of
				// /product.xml and uses its summary.msg property; a registration-only run inserts
				// a fixed line. A failed service call is logged as a warning and leaves the report
				// empty.
				if(!requireExit)
				{
					try
					{
						ProductService productService = (ProductService)
													getService("productService");
						Properties properties = productService.getProductSummary("/product.xml", 1, "text");
						report = properties.getProperty("summary.msg");
					} catch(Exception ex)
					{
						Util.processException(getServices(), this, ex, "wrn");
					}
				} else
				{
					report = "Product Registration Only.";
				}

				// Removes the first backspace character, but only when it is not at index 0; for
				// example "ab\bc" becomes "abc".
				int index = report.indexOf("\b");
				if(index > 0)
				{
					report = report.substring(0, index) + report.substring(index + 1);
				}

				result.append(report);
				variables.put(parameter, report);
			} else
			if(parameter.equals("OPERATING_SYSTEM_NAME"))
			{
				// The operating system and JVM placeholders read standard system properties; a
				// failure to read one is logged as a warning and that placeholder adds nothing.
				try
				{
					String osName = System.getProperty("os.name");
					result.append(osName);
					variables.put(parameter, osName);
				} catch(Exception ex)
				{
					Util.processException(getServices(), this, ex, "wrn");
				}
			} else
			if(parameter.equals("OPERATING_SYSTEM_VERSION"))
			{
				try
				{
					String osVersion = System.getProperty("os.version");
					result.append(osVersion);
					variables.put(parameter, osVersion);
				} catch(Exception ex)
				{
					Util.processException(getServices(), this, ex, "wrn");
				}
			} else
			if(parameter.equals("JVM_VERSION"))
			{
				try
				{
					String javaVer = System.getProperty("java.version");
					result.append(javaVer);
					variables.put(parameter, javaVer);
				} catch(Exception ex)
				{
					Util.processException(getServices(), this, ex, "wrn");
				}
			}
		}

	}


	/**
	 * Declares the product service that $(REPORT) relies on and adds InstallUtil as a required
	 * class of the built installer.
	 */
	public void build(WizardBuilderSupport support)
	{
		super.build(support);

	   support.putRequiredService("productService");

		Util.addRequiredClass(this, support, InstallUtil.class.getName());
	}


	/**
	 * Reads the earlier registered serial number from the preview panel, then its version. A
	 * FileNotFoundException is logged only as a warning, since it is expected when no earlier
	 * registration exists; other failures are logged as errors. A failed step leaves its field at
	 * the previous value.
	 */
	private void detectExistingSerialNumberDetails()
	{
		try
		{
			existingSerialNumber = getRegistrationPreviewPanel().getExistingSerialNumber();

			existingSerialNumberVersion =
					getRegistrationPreviewPanel().
							getSerialNumberVersion(existingSerialNumber);
		} catch(FileNotFoundException ex)
		{
			Util.logEvent(getServices(), this, "wrn", ex.getMessage() + " Probably you are installing for the first time or you did not register successfully your previous version of Muse.");
		} catch(Exception e)
		{
			Util.processException(getServices(),	this, e, "err");
		}
	}


	/**
	 * A run is registration only when requireExit is set. Otherwise it is an installation, unless
	 * the destination bean exists and is inactive, which marks an update. A bean that is not
	 * found, or a lookup exception (logged), leaves it as an installation.
	 */
	private void detectInstallationType()
	{
		if(requireExit)
		{
			installationType = INSTALLATION_TYPE_REGISTRATION;
			return;
		}

		installationType = INSTALLATION_TYPE_INSTALLATION;
		try
		{
			boolean destinationPanelIsUsed = true;
			if(destinationBeanId == null || destinationBeanId.equals(""))
			{
				destinationBeanId = "destination";
			}
			WizardBean destPanel = getWizardTree().findWizardBean(destinationBeanId);
			if(destPanel != null)
			{
				destinationPanelIsUsed = destPanel.isActive();
				if(!destinationPanelIsUsed)
				{
					installationType = INSTALLATION_TYPE_UPDATE;
				}
			}
		} catch(Exception e)
		{
			Util.processException(getServices(),	this, e, "err");
			Util.logEvent(getServices(), this, "err", "The parameter destinationBeanId of the RegistrationPanel class is invalid.");
		}
	}


	/**
	 * An installationType outside the three constants leaves subject unchanged, which is empty at
	 * first.
	 */
	private void detectSubject()
	{
 	   	if(installationType.equals(INSTALLATION_TYPE_INSTALLATION))
			{
				subject = SUBJECT_INSTALLATION;
			} else
			if(installationType.equals(INSTALLATION_TYPE_UPDATE))
			{
				subject = SUBJECT_UPDATE;
			} else
			if(installationType.equals(INSTALLATION_TYPE_REGISTRATION))
			{
				subject = SUBJECT_REGISTRATION;
			}
	}


	/**
	 * Builds options-file entries of the form "-W <beanId>.<property>=value" for seven user
	 * fields. valueType 1 writes the template placeholder from getOptionsFileTemplateValueStr; any
	 * other value writes the current field. Text fields are quoted, while email and the
	 * receiveInformation boolean are written unquoted. The array is sized to the exact entry
	 * count, so adding an entry means enlarging it.
	 */
	public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
	{
		/*
		It generates options file entries like:

		-W e041.firstName=""
		-W e041.lastName=""
		...

		*/
		OptionsTemplateEntry[] optionsTemplateEntries = null;

		// the number of fields
		optionsTemplateEntries = new OptionsTemplateEntry[7];

		// Next free slot in the array; after the seventh entry it equals the array length.
		int currentPosition = 0;

		//first name

		String title = "First Name";
		String documentation = "The First Name of the user.";
		String option = "-W " + getBeanId() + ".firstName=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + "\"" + getFirstName() + "\"";
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);



		//last name

		title = "Last Name";
		documentation = "The Last Name of the user.";
		option = "-W " + getBeanId() + ".lastName=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + "\"" + getLastName() + "\"";
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

		//company name

		title = "Company Name";
		documentation = "The Company of the user.";
		option = "-W " + getBeanId() + ".companyName=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + "\"" + getCompanyName() + "\"";
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

		//address

		title = "Address";
		documentation = "The Address of the user.";
		option = "-W " + getBeanId() + ".address=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + "\"" + getAddress() + "\"";
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

		//phone

		title = "Phone";
		documentation = "The Phone of the user.";
		option = "-W " + getBeanId() + ".phone=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + "\"" + getPhone() + "\"";
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

		//email

		title = "Email";
		documentation = "The Email of the user.";
		option = "-W " + getBeanId() + ".email=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + getEmail();
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);


		//receive information

		title = "Receive Information";
		documentation = "Receive informations about new product releases.";
		option = "-W " + getBeanId() + ".receiveInformation=";
		if(valueType == 1)
		{
			option = option + getOptionsFileTemplateValueStr();
		} else
		{
			option = option + isReceiveInformation();
		}

		optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);


		return optionsTemplateEntries;
	}


	/**
	 * Finds the preview bean by registrationPreviewPanelBeanId on first use and caches it. Any
	 * Throwable, including a ClassCastException when the bean has another type, is logged and
	 * gives null, so the lookup is tried again on the next call.
	 */
	public RegistrationPreviewPanel getRegistrationPreviewPanel()
	{
		if(registrationPreviewPanel == null)
		{
			try
			{
				registrationPreviewPanel = (RegistrationPreviewPanel)getWizardTree().findWizardBean(registrationPreviewPanelBeanId);
			} catch(Throwable e)
			{
				Util.processException(getServices(),	this, e, "err");
				Util.logEvent(getServices(), this, "err", "The parameter registrationPreviewPanelBeanId of the RegistrationPanel class is invalid.");
			}
		}
		return registrationPreviewPanel;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setMessageTemplate(String messageTemplate)
	{
		this.messageTemplate = messageTemplate;
	}

	public String getMessageTemplate()
	{
		return messageTemplate;
	}

	public void setReceiveInformationNotice(String receiveInformationNotice)
	{
		this.receiveInformationNotice = receiveInformationNotice;
	}

	public String getReceiveInformationNotice()
	{
		return receiveInformationNotice;
	}


	public void setPrivacyNotice(String privacyNotice)
	{
		this.privacyNotice = privacyNotice;
	}

	public String getPrivacyNotice()
	{
		return privacyNotice;
	}

	public void setMuseVersion(String museVersion)
	{
		this.museVersion = museVersion;
	}

	public String getMuseVersion()
	{
		return museVersion;
	}

	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	public String getLastName()
	{
		return lastName;
	}
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	public String getCompanyName()
	{
		return companyName;
	}
	public void setAddress(String address)
	{
		this.address = address;
	}
	public String getAddress()
	{
		return address;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	public String getPhone()
	{
		return phone;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getEmail()
	{
		return email;
	}

	public boolean isReceiveInformation()
	{
		return receiveInformation;
	}
	public void setReceiveInformation(boolean receiveInformation)
	{
		this.receiveInformation = receiveInformation;
	}

	public String getIP()
	{
		return IP;
	}

	public boolean isRequireExit()
	{
		return requireExit;
	}

	public String getHostIP()
	{
		return hostIP;
	}

	public String getRegistrationMessage()
	{
		return registrationMessage;
	}

	public String getRegistrationPreviewPanelBeanId()
	{
 		return registrationPreviewPanelBeanId;
	}
	public void setRegistrationPreviewPanelBeanId(String registrationPreviewPanelBeanId)
	{
		this.registrationPreviewPanelBeanId = registrationPreviewPanelBeanId;
	}
	public void setDestinationBeanId(String newDestinationBeanId)
	{
		destinationBeanId = newDestinationBeanId;
	}
	public String getDestinationBeanId()
	{
		return destinationBeanId;
	}
	/**
	 * Null until detectExistingSerialNumberDetails has read a value from the preview panel.
	 */
	public String getExistingSerialNumber()
	{
		return existingSerialNumber;
	}
}
