package com.soldetix.muse.factory.infobase.util.data;

/**
 * One search hit: a set of named fields plus a position.
 */
public interface InfoBaseResult
{

  /**
   * Add a field to this result
   * <br><br>
   * @param fieldName - the field name
   * @param fieldValue - the field value
   */
  public void addField( String fieldName, String fieldValue );


  /**
   * Removes a field from this result
   * <br><br>
   * @param fieldName - the field name
   */
  public void removeField( String fieldName );

  /**
   * Return the value for a given field.
   * The field must be included into the result document. Otherwise null is returned.
   * <br><br>
   * @param fieldName - the name of field
   * @return String - the field value
   */
  public String getField( String fieldName );

  /**
   * Return more values for a given field.
   * The field must be included into the result document. Otherwise null is returned.
   * <br><br>
   * @param fieldName - the name of field
   * @return String[] - the field values
   */
  public String[] getFields( String fieldName );

  /**
   * Sets the hit position of the current result
   * <br><br>
   * @param position - the hit position
   */
  public void setPosition( int position );

  /**
   * Return the hit position of the current result
   * <br>
   * @return int - the hit position of the current result
   */
  public int getPosition();

}
