package com.soldetix.muse.factory.infobase.util.metadata;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/*
 * This class contains the package file metadata 
 */
public class PackageFileVersionInfo
{
		private String name;
		private long size;
		private java.util.Date date;
		private String version;
		
		public PackageFileVersionInfo (String name, String version, java.util.Date date, long size)
		{
				this.name = name;
				this.version = version;
				this.date = date;
				this.size = size;
		}
		
		/**
		 * Builds the record from an XML element; NAME and DATE_UPDATED are required, while SIZE
		 * and VERSION may be missing and then leave 0 and null.
		 */
		public PackageFileVersionInfo (Element record) throws MuseInfoBaseException
		{
				Element sectionElement = ICEXmlUtil.goToSection("NAME", record);
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid package name: null");
				name = sectionElement.getFirstChild().getNodeValue();
				
				// The package date is read from DATE_UPDATED, not PACKAGE_DATE as in the install
				// history records.
				sectionElement = ICEXmlUtil.goToSection("DATE_UPDATED", record);
				if(sectionElement==null || sectionElement.getFirstChild()==null)
					throw new MuseInfoBaseException("Invalid DATE_UPDATED: null");
				String strDate = sectionElement.getFirstChild().getNodeValue();
				try
				{
					// An unparsable DATE_UPDATED only prints a trace and leaves date null, which
					// makes equals throw NullPointerException later.
					date = MuseInfoBaseUtil.UTC2LocalTimeZone(strDate);
				} catch (ParseException e)
				{
					e.printStackTrace();	
				}
				
				sectionElement = ICEXmlUtil.goToSection("SIZE", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
				{
					String strSize = sectionElement.getFirstChild().getNodeValue(); 
					// A non-numeric size throws an unchecked NumberFormatException out of the
					// constructor.
					size = Long.parseLong(strSize);
				}
				
				sectionElement = ICEXmlUtil.goToSection("VERSION", record);
				if(sectionElement!=null && sectionElement.getFirstChild()!=null)
					version = sectionElement.getFirstChild().getNodeValue();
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

		/**
		 * Get version property from this object.
		 *
		 * @return version property.
		 */
		public String  getVersion() 
		{
		 return (version);
		} //getVersion()

		/**
		 * Set new value for version property.
		 *
		 * @param version the new value.
		 */
		public void setVersion (String version) 
		{
		 this.version = version;
		} //setVersion()
		
		
		/**
		 * Method equals. Performs a logical test of equality between this object and an argument object.
		 * 
		 * @param ob Object to compare with this object.
		 * @return boolean <code>true</code> if this object is equal to the ob object argument; <code>false</code> otherwise.
		 */
		public boolean equals (Object ob) 
		{
		 // Two records are equal when name, version, date to the millisecond and size all match; a
		 // null version equals only another null version. Name and date must be non-null on this
		 // object and on ob, or a NullPointerException is thrown. hashCode is not overridden, so
		 // equal records may land in different hash buckets.
		 return  ob instanceof PackageFileVersionInfo
		 		&& getName().equals (((PackageFileVersionInfo) ob).getName())
				&& ( (getVersion() != null && getVersion().equals (((PackageFileVersionInfo) ob).getVersion())) 
					|| (getVersion()==null && ((PackageFileVersionInfo) ob).getVersion()==null))
				&& getDate().getTime()==((PackageFileVersionInfo) ob).getDate().getTime()
				&& getSize() == ((PackageFileVersionInfo) ob).getSize();
		} // equals()
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("Package Name: " + name + "\n");
			sb.append("Package Version: " + this.version + "\n");
			sb.append("Package Date: " + date + "\n");
			sb.append("Package Size: " + size + "\n");
			
			return sb.toString();
		}

}
