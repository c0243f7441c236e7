/*
 * Holds one traffic-mapping rule: a connection type, a list of remote IP patterns, and two lists
 * of byte types marked enabled or disabled. Attribute and connection-type strings are resolved
 * against the identifiers of the BytesType and ConnectionType enums, ignoring case, and callers
 * fill the pattern list directly through its getter. matchRemoteIP tests an address against those
 * patterns, and clone builds a copy with its own three lists.
 */
package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerIPsTrafficMappingWithRemoteIPs implements Cloneable
{

  /**
   * Stays null until setConnectionType finds a matching identifier.
   */
  protected ConnectionType connectionType = null;

  /**
   * Filled by callers through getRemoteIPsPatternsList, which hands out this live list.
   */
  protected List<String> remoteIPsPatternsList = new ArrayList<String>();


  protected List<BytesType> enabledAttributesList = new ArrayList<BytesType>();

  protected List<BytesType> disabledAttributesList = new ArrayList<BytesType>();

  public ServerIPsTrafficMappingWithRemoteIPs(){}

  public List<String> getRemoteIPsPatternsList(){ return remoteIPsPatternsList; }

  /**
   * Compares the string with each BytesType identifier, ignoring case, and adds the first hit only
   * if it is absent. Adding the same identifier twice, in any letter case, leaves one entry. A
   * null or unknown string is ignored without any log entry.
   */
  public void addEnabledAttribute(String attributeValue)
  {
    if( attributeValue == null ) return;
    BytesType currentBytesType;
    BytesType[] availableBytesTypeValues = BytesType.values();
    for( int i = 0; i < availableBytesTypeValues.length; i++ )
    {
      currentBytesType = availableBytesTypeValues[i];
      if( currentBytesType.getIdentifier().equalsIgnoreCase(attributeValue))
      {
        if( !enabledAttributesList.contains(currentBytesType) ) enabledAttributesList.add(currentBytesType);
        break;
      }
    }
  }

  /**
   * Same lookup as addEnabledAttribute, but for the disabled list; nothing here removes the type
   * from the enabled list.
   */
  public void addDisabledAttribute(String attributeValue)
  {
    if( attributeValue == null ) return;
    BytesType currentBytesType;
    BytesType[] availableBytesTypeValues = BytesType.values();
    for( int i = 0; i < availableBytesTypeValues.length; i++ )
    {
      currentBytesType = availableBytesTypeValues[i];
      if( currentBytesType.getIdentifier().equalsIgnoreCase(attributeValue))
      {
        if( !disabledAttributesList.contains(currentBytesType) ) disabledAttributesList.add(currentBytesType);
        break;
      }
    }
  }

  public List<BytesType> getEnabledAttributesList(){ return enabledAttributesList; }

  public List<BytesType> getDisabledAttributesList(){ return disabledAttributesList; }

  public ConnectionType getConnectionType(){ return connectionType; }

  /**
   * A null or unrecognised string matches no identifier, so the previous connection type is kept.
   */
  public void setConnectionType(String connectionTypeAsString)
  {
    ConnectionType currentConnectionType;
    ConnectionType[] availableConnectionTypeValues = ConnectionType.values();
    for( int i = 0; i < availableConnectionTypeValues.length; i++ )
    {
      currentConnectionType = availableConnectionTypeValues[i];
      if( currentConnectionType.getIdentifier().equalsIgnoreCase(connectionTypeAsString))
      {
        connectionType = currentConnectionType;
        break;
      }
    }
  }

  /**
   * Tries each pattern in list order and stops at the first one MuseProxyServerUtils.matchAddress
   * accepts; an empty list yields false.
   */
  public boolean matchRemoteIP(String remoteIP)
  {
    boolean matched = false;
    int remoteIPsPatternsSize = remoteIPsPatternsList.size();
    String currentRemoteIPsPattern;
    for( int i = 0; !matched && i < remoteIPsPatternsSize; i++ )
    {
      currentRemoteIPsPattern = remoteIPsPatternsList.get(i);
      try
      {
        if( MuseProxyServerUtils.matchAddress(remoteIP, currentRemoteIPsPattern, false) ) matched = true;
      }
      catch(Exception ex)
      {
        // A pattern that throws is logged and skipped, so later patterns are still tried.
        MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex) );
      }
    } //~for

    return matched;
  } //~matchRemoteIP

  /**
   * Builds a new instance instead of calling super.clone. The connection type is copied through
   * its identifier, and each list element goes into the clone's own lists, so adding to or
   * removing from one object's lists leaves the other's unchanged.
   */
  public Object clone() throws CloneNotSupportedException
  {
    ServerIPsTrafficMappingWithRemoteIPs clone = new ServerIPsTrafficMappingWithRemoteIPs();
    clone.setConnectionType( connectionType.getIdentifier() );

    for( int i = 0; i < remoteIPsPatternsList.size(); i++ )
    {
      clone.getRemoteIPsPatternsList().add( remoteIPsPatternsList.get(i) );
    }

    for( int i = 0; i < enabledAttributesList.size(); i++ )
    {
      clone.getEnabledAttributesList().add( enabledAttributesList.get(i) );
    }

    for( int i = 0; i < disabledAttributesList.size(); i++ )
    {
      clone.getDisabledAttributesList().add( disabledAttributesList.get(i) );
    }

    return clone;
  } //~clone

} //~ServerIPsTrafficMappingWithRemoteIPs
