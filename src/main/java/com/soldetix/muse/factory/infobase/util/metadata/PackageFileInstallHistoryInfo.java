package com.soldetix.muse.factory.infobase.util.metadata;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/*
 * This class contains the package installations history file metadata 
 */
public class PackageFileInstallHistoryInfo
{
		private String name;
		private long size;
		private java.util.Date date;
		private String version;
		private java.util.Date downloadDate;
		private java.util.Date installDate;
		private String installLevel; // the level of installation
		private String application; // the application for which this package was installed
		private java.util.Date automaticUpdateRequestDate;	// the date when the automatic update for this package was requested
		
		/**
		 * installType is stored as installLevel; no argument is checked, so any of them may be
		 * null.
		 */
		public PackageFileInstallHistoryInfo (String name, String version, java.util.Date date, long size,
									   Date downloadDate, Date installDate, String installType, String application, Date automaticUpdateRequestDate)
		{
				this.name = name;
				this.version = version;
				this.date = date;		// Package date !!!!
				this.size = size;
				this.downloadDate = downloadDate;
				this.installDate = installDate;
				this.installLevel = installType;
				this.application = application;
				this.automaticUpdateRequestDate = automaticUpdateRequestDate;
		}
		
		/**
		 * Builds the record from an XML element; NAME and PACKAGE_DATE sections are required,
		 * every other section is optional and leaves its field at the default (null, or 0 for
		 * size) when absent or empty.
		 */
		public PackageFileInstallHistoryInfo (Element record) throws MuseInfoBaseException
		{
				String strDate;
				Element sectionElement = ICEXmlUtil.goToSection("NAME", record);
				// A missing section or one with no child node both count as absent, so an empty
				// element fails here just like a missing one.
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid package name: null");
				name = sectionElement.getFirstChild().getNodeValue();
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_DATE", record);
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid PACKAGE_DATE: null");
				// Only the first child node is read, so a value split across several text nodes
				// would be cut short.
				strDate = sectionElement.getFirstChild().getNodeValue();
				try
				{
					// A PACKAGE_DATE that is present but unparsable does not throw: the trace is
					// printed and date stays null, so callers must still handle a null date.
					date = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
				} catch (ParseException e)
				{
					e.printStackTrace();	
				}
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_SIZE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					String strSize = sectionElement.getFirstChild().getNodeValue(); 
					// A non-numeric or out-of-range size throws NumberFormatException, which is
					// unchecked and escapes the declared MuseInfoBaseException.
					size = Long.parseLong(strSize);
				}
				
				sectionElement = ICEXmlUtil.goToSection("PACKAGE_VERSION", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					version = sectionElement.getFirstChild().getNodeValue();
				
				// A bad INSTALL_DATE, DOWNLOAD_DATE or AUTOMATIC_UPDATE_REQUEST value is handled
				// the same way: the trace is printed and the field is left null.
				sectionElement = ICEXmlUtil.goToSection("INSTALL_DATE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					strDate = sectionElement.getFirstChild().getNodeValue();
					try
					{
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
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					installLevel = sectionElement.getFirstChild().getNodeValue();
				
				// The XML section name differs from the field name automaticUpdateRequestDate.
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
		 * Get name property from this object.
		 *
		 * @return name property.
		 */
		public String  getName() {
		  return (name);
		}

		/**
		 * Set new value for name property.
		 *
		 * @param name the new value.
		 */
		public void setName (String name) {
		  this.name = name;
		}
		public String  getVersion() {
		  return (version);
		}
		public void setVersion (String version) {
		  this.version = version;
		}
		
		/**
		 * Get date property from this object.
		 *
		 * @return date property.
		 */
		public java.util.Date  getDate() 
		{
		 return (date);
		} //getDate()

		/**
		 * Set new value for date property.
		 *
		 * @param date the new value.
		 */
		public void setDate (java.util.Date date) 
		{
		 this.date = date;
		} //setDate()


		/**
		 * Get size property from this object.
		 *
		 * @return size property.
		 */
		public long  getSize() 
		{
		 return (size);
		} //getSize()

		/**
		 * Set new value for size property.
		 *
		 * @param size the new value.
		 */
		public void setSize (long size) 
		{
		 this.size = size;
		} //setSize()


		public String getInstallLevel()
		{
			return installLevel;
		}


		public void setInstallLevel(String installLevel)
		{
			this.installLevel = installLevel;
		}

		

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

		public String getApplication()
		{
			return application;
		}

		public void setApplication(String application)
		{
			this.application = application;
		}

		/**
		 * Get automaticUpdateRequestDate property from this object.
		 *
		 * @return automaticUpdateRequestDate property.
		 */
		public Date  getAutomaticUpdateRequestDate() 
		{
		 return (automaticUpdateRequestDate);
		} //getAutomaticUpdateRequestDate()

		/**
		 * Set new value for automaticUpdateRequestDate property.
		 *
		 * @param automaticUpdateRequestDate the new value.
		 */
		public void setAutomaticUpdateRequestDate (Date automaticUpdateRequestDate) 
		{
		 this.automaticUpdateRequestDate = automaticUpdateRequestDate;
		} //setAutomaticUpdateRequestDate()

		
		/**
		 * Only name, version, date, size and install date are printed; the download date, level,
		 * application and update request date are left out.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("Package Name: " + name + "\n");
			sb.append("Package Version: " + this.version + "\n");
			sb.append("Package Date: " + date + "\n");
			sb.append("Package size: " + size + "\n");
			sb.append("Package Install Date: " + this.installDate + "\n");
			
			return sb.toString();
		}

}
