package com.soldetix.muse.factory.infobase.util.metadata;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/*
* This class contains the metadata for a source package file
*/
public class SourcePackageVersionInfo
{
		private String targetName;		// the name of the target WHERE the package was/is installed
		private String packageName;		// the name of the package
		private String packageVersion; 	// the version of the package
		private java.util.Date packageDate;		// the date of the package archive
		private long packageSize;				// the size of the package archive
		private String status;					// the current status of this package
		private String tier;	// the package tier
		
		/**
		 * Values are stored as given; null is accepted for every reference argument.
		 */
		public SourcePackageVersionInfo (String targetName, String packageName, String packageVersion,
										 java.util.Date packageDate, long packageSize, String status, String tier)
		{
				this.targetName = targetName;	
				this.packageName = packageName;
				this.packageVersion = packageVersion;
				this.packageDate = packageDate;		
				this.packageSize = packageSize;
				this.status = status;
				this.tier = tier;
		}
		
		/**
		 * Builds the record from an XML element; NAME, stored as the target name, is the only
		 * required section.
		 */
		public SourcePackageVersionInfo (Element record) throws MuseInfoBaseException
		{
				Element sectionElement = ICEXmlUtil.goToSection("NAME", record);
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid target name: null");
				targetName = sectionElement.getFirstChild().getNodeValue();
				
				// A missing PACKAGE_NAME leaves packageName null.
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_NAME", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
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
					String strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
						// An unparsable PACKAGE_DATE prints a trace and leaves packageDate null,
						// the same as when it is missing.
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
					// A non-numeric PACKAGE_SIZE throws an unchecked NumberFormatException; when
					// the section is missing the size stays 0.
					packageSize = Long.parseLong(strSize);
				}
				
				sectionElement = ICEXmlUtil.goToSection("STATUS", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					status = sectionElement.getFirstChild().getNodeValue();
				else
					status = ""; // status can be missing
				
				sectionElement = ICEXmlUtil.goToSection("TIER", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					tier = sectionElement.getFirstChild().getNodeValue();
				else
					tier = ""; // tier can be missing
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
		 * Get status property from this object.
		 *
		 * @return status property.
		 */
		public String  getStatus() 
		{
		 return (status);
		} //getStatus()

		/**
		 * Set new value for status property.
		 *
		 * @param status the new value.
		 */
		public void setStatus (String status) 
		{
		 this.status = status;
		} //setStatus()
		
		/**
		 * Get tier property from this object.
		 *
		 * @return tier property.
		 */
		public String  getTier() 
		{
		 return (tier);
		} //getTier()

		/**
		 * Set new value for tier property.
		 *
		 * @param tier the new value.
		 */
		public void setTier (String tier) 
		{
		 this.tier = tier;
		} //setTier()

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
		
}
