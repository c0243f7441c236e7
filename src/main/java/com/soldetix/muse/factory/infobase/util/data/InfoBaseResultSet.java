package com.soldetix.muse.factory.infobase.util.data;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.util.Vector;

/**
 * Ordered collection of InfoBaseResult hits, with a count and a separate list of errors.
 */
public interface InfoBaseResultSet
{

  /**
   * Returns the first result into the list of results
   * <br><br>
   * @return InfoBaseResult - the search result
   * @throws MuseInfoBaseException - if the search result can't be created
   *
   */
  public InfoBaseResult getFirstResult()
      throws MuseInfoBaseException;

  /**
   * Returns the nth result into the list of results
   * <br><br>
   * @param index - the hit position
   * @return InfoBaseResult - the hit
   * @throws MuseInfoBaseException - if the search result can't be created
   *
   */
  public InfoBaseResult getResult( int index )
      throws MuseInfoBaseException;

  /**
   * Returns the last result into the list of results
   * <br><br>
   * @return InfoBaseResult - the last hit
   * @throws MuseInfoBaseException - if the query produce 0 hits
   *
   */
  public InfoBaseResult getLastResult()
      throws MuseInfoBaseException;

  /**
   * Return the count of results
   *
   * <br>
   * @return the count of results
   */
  public int getCount();

  /**
   * Return errors that result from this search
   *
   * <br>
   * @return the errors list
   */
  public Vector getErrors();

}
