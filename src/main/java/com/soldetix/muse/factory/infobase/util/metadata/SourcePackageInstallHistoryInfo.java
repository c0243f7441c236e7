package com.soldetix.muse.factory.infobase.util.metadata;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/*
* This class contains the installation history metadata for a source package file
*/
public class SourcePackageInstallHistoryInfo
{
		private String targetName;		// the name of the target WHERE the package was/is installed
		private String packageName;		// the name of the package
		private String packageVersion; 	// the version of the package
		private java.util.Date packageDate;		// the date of the package archive
		private long packageSize;				// the size of the package archive
		private java.util.Date downloadDate;
		private java.util.Date installDate;
		private String installLevel; // the level of installation
		private String application; // the application for which this package was installed
		private java.util.Date automaticUpdateRequestDate;	// the date when the automatic update for this package was requested
		
		/**
		 * installType is stored as installLevel; no argument is checked.
		 */
		public SourcePackageInstallHistoryInfo (String targetName, String packageName, String packageVersion,
										 		Date packageDate, long packageSize, Date downloadDate, Date installDate, 
												String installType, String application, Date automaticUpdateRequestDate)
		{
				this.targetName = targetName;	
				this.packageName = packageName;
				this.packageVersion = packageVersion;
				this.packageDate = packageDate;		
				this.packageSize = packageSize;
				this.downloadDate = downloadDate;
				this.installDate = installDate;
				this.installLevel = installType;
				this.application = application;
				this.automaticUpdateRequestDate = automaticUpdateRequestDate;
		}
		
		/**
		 * Builds the record from an XML element; only NAME, which is stored as the target name, is
		 * required.
		 */
		public SourcePackageInstallHistoryInfo (Element record) throws MuseInfoBaseException
		{
				String strDate;
				Element sectionElement = ICEXmlUtil.goToSection("NAME", record);
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid target name: null");
				// The NAME section holds the target, not the package; the package name comes from
				// PACKAGE_NAME.
				targetName = sectionElement.getFirstChild().getNodeValue();
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_NAME", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					// A missing PACKAGE_NAME leaves packageName null, unlike packageVersion, which
					// falls back to an empty string.
					packageName = sectionElement.getFirstChild().getNodeValue();
				}
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_VERSION", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					packageVersion = sectionElement.getFirstChild().getNodeValue();
				else
					packageVersion = ""; // version can be missing
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_DATE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
						// Unlike PackageFileInstallHistoryInfo, PACKAGE_DATE is optional here, so
						// packageDate is null both when the section is missing and when its value
						// cannot be parsed.
						packageDate = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
					} catch (ParseException e)
					{
						e.printStackTrace();	
					}
				}
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_SIZE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					String strSize = sectionElement.getFirstChild().getNodeValue(); 
					// A non-numeric PACKAGE_SIZE throws an unchecked NumberFormatException out of
					// the constructor.
					packageSize = Long.parseLong(strSize);
				}
				
				sectionElement = ICEXmlUtil.goToSection("INSTALL_DATE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
						// Parse failures in this and the following date sections only print a
						// trace; the field stays null and parsing goes on.
						installDate = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
					} catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				
                sectionElement = ICEXmlUtil.goToSection("DOWNLOAD_DATE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
						downloadDate = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
					} catch (ParseException e)
					{
						e.printStackTrace();	
					}
				}
				
				sectionElement = ICEXmlUtil.goToSection("APPLICATION", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					application = sectionElement.getFirstChild().getNodeValue();
				
				sectionElement = ICEXmlUtil.goToSection("INSTALL_LEVEL", record);
				// Missing APPLICATION or INSTALL_LEVEL sections leave the field null, with no
				// empty-string fallback.
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					installLevel = sectionElement.getFirstChild().getNodeValue();
			
				sectionElement = ICEXmlUtil.goToSection("AUTOMATIC_UPDATE_REQUEST", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
						automaticUpdateRequestDate = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
					} catch (ParseException e)
					{
						e.printStackTrace();	
					}
				}
				
		}

		/**
		 * Get targetName property from this object.
		 *
		 * @return targetName property.
		 */
		public String  getTargetName() 
		{
		 return (targetName);
		} //getTargetName()

		/**
		 * Set new value for targetName property.
		 *
		 * @param targetName the new value.
		 */
		public void setTargetName (String targetName) 
		{
		 this.targetName = targetName;
		} //setTargetName()


		/**
		 * Get packageName property from this object.
		 *
		 * @return packageName property.
		 */
		public String  getPackageName() 
		{
		 return (packageName);
		} //getPackageName()

		/**
		 * Set new value for packageName property.
		 *
		 * @param packageName the new value.
		 */
		public void setPackageName (String packageName) 
		{
		 this.packageName = packageName;
		} //setPackageName()

		/**
		 * Get packageDate property from this object.
		 *
		 * @return packageDate property.
		 */
		public java.util.Date  getPackageDate() 
		{
		 return (packageDate);
		} //getPackageDate()

		/**
		 * Set new value for packageDate property.
		 *
		 * @param packageDate the new value.
		 */
		public void setPackageDate (java.util.Date packageDate) 
		{
		 this.packageDate = packageDate;
		} //setPackageDate()
		
		
		/**
		 * Get packageSize property from this object.
		 *
		 * @return packageSize property.
		 */
		public long  getPackageSize() 
		{
		 return (packageSize);
		} //getPackageSize()

		/**
		 * Set new value for packageSize property.
		 *
		 * @param packageSize the new value.
		 */
		public void setPackageSize (long packageSize) 
		{
		 this.packageSize = packageSize;
		} //setPackageSize()

		/**
		 * Get installLevel property from this object.
		 *
		 * @return installLevel property.
		 */
		public String  getInstallLevel() 
		{
		 return (installLevel);
		} //getInstallLevel()

		/**
		 * Set new value for installLevel property.
		 *
		 * @param installLevel the new value.
		 */
		public void setInstallLevel (String installLevel) 
		{
		 this.installLevel = installLevel;
		} //setInstallLevel()

		
		/**
		 * Get installDate property from this object.
		 *
		 * @return installDate property.
		 */
		public java.util.Date  getInstallDate() 
		{
		 return (installDate);
		} //getInstallDate()

		/**
		 * Set new value for installDate property.
		 *
		 * @param installDate the new value.
		 */
		public void setInstallDate (java.util.Date installDate) 
		{
		 this.installDate = installDate;
		} //setInstallDate()


		/**
		 * Get downloadDate property from this object.
		 *
		 * @return downloadDate property.
		 */
		public java.util.Date  getDownloadDate() 
		{
		 return (downloadDate);
		} //getDownloadDate()

		/**
		 * Set new value for downloadDate property.
		 *
		 * @param downloadDate the new value.
		 */
		public void setDownloadDate (java.util.Date downloadDate) 
		{
		 this.downloadDate = downloadDate;
		} //setDownloadDate()

		/**
		 * Get application property from this object.
		 *
		 * @return application property.
		 */
		public String  getApplication() 
		{
		 return (application);
		} //getApplication()

		/**
		 * Set new value for application property.
		 *
		 * @param application the new value.
		 */
		public void setApplication (String application) 
		{
		 this.application = application;
		} //setApplication()
		
		/**
		 * Get packageVersion property from this object.
		 *
		 * @return packageVersion property.
		 */
		public String  getPackageVersion() 
		{
		 return (packageVersion);
		} //getPackageVersion()

		/**
		 * Set new value for packageVersion property.
		 *
		 * @param packageVersion the new value.
		 */
		public void setPackageVersion (String packageVersion) 
		{
		 this.packageVersion = packageVersion;
		} //setPackageVersion()

		
		public Date getAutomaticUpdateRequestDate() {
			return automaticUpdateRequestDate;
		}

		public void setAutomaticUpdateRequestDate(Date automaticUpdateRequestDate) {
			this.automaticUpdateRequestDate = automaticUpdateRequestDate;
		}

		
		
}
