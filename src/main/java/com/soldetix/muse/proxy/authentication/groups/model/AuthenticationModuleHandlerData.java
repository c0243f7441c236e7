/*
 * Describes an authentication module handler by class name plus named parameters held in an
 * AuthenticationModuleHandlerParametersData created at construction. Null parameter names are
 * ignored when reading and when writing.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

public class AuthenticationModuleHandlerData {

  private String className = null ;
  private AuthenticationModuleHandlerParametersData parameters = null ;


  public AuthenticationModuleHandlerData() {
    super();
    parameters = new AuthenticationModuleHandlerParametersData() ;
  }



  public String getClassName() {
    return className ;
  }



  public void setClassName( String className ) {
    this.className = className ;
  }



  /**
   * Returns only the first value stored under the name, as given by getParameterFirstValue.
   */
  public Object getParameter( String parameterName ) {
    if ( parameterName == null )
      return null ;

    return parameters.getParameterFirstValue( parameterName ) ;
  }

  public void setParameter( String parameterName,
                            Object parameterValue ) {
    if (parameterName == null)
      return ;

    parameters.setParameter( parameterName,
                             parameterValue ) ;
  }



  public AuthenticationModuleHandlerParametersData getParameters() {
    return parameters ;
  }

}
