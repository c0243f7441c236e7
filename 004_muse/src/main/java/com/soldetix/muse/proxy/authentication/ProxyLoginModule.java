package com.soldetix.muse.proxy.authentication;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * <p>
 * ProxyLoginModule is an abstract class used for encapsulation the control flow of the required login modules.
 * </p>
 * 
 *
 */
public abstract class ProxyLoginModule {

    /**
     * The parameters associated with request.
     */
    protected RequestParameters requestParameters = null;

    /**
     * The representation of the request in a HTTP mode.
     */
    protected Request request = null;
    
    /**
     * The data shared between login modules.
     */
    protected SharedData sharedData = null;

    /**
     * The authentication subject associated with client request.
     */
    protected AuthenticationSubject authenticationSubject = null;
    
    /**
     * The authentication data used for the current configuration.
     */
    protected AuthenticationData authenticationData = null;    

    /**
     * The used proxy login module data handler used as interface for accessing data.
     */
    protected ProxyLoginModuleDataHandler proxyLoginModuleDataHandler = null;
    
    /**
     * The configuration parameters.
     */
    protected Map<String,Object> configurationParameters = null;
    
    /**
     * The identifier of the authentication module connection to the authentication groups.
     */
    protected String connectionID = null;    
    
    /**
     * Constructs a ProxyLoginModule instance with the specified:
     * 
     * @param requestParameters      the parameters associated with request
     * @param request                the representation of the request in a HTTP mode
     * @param sharedData             the data shared between login modules
     * @param authenticationSubject  the authentication subject associated with client request
     * @param authenticationData     the authentication data used for the current configuration
     * @param configurationParameters      the configuration parameters
     */
    public ProxyLoginModule(RequestParameters requestParameters, Request request, 
                            SharedData sharedData, AuthenticationSubject authenticationSubject, 
                            AuthenticationData authenticationData, Map<String,Object> configurationParameters) {
        
        this.requestParameters = requestParameters;
        this.request = request;
        this.sharedData = sharedData;
        this.authenticationSubject = authenticationSubject;
        this.authenticationData = authenticationData;
        this.configurationParameters = configurationParameters;        
        
        // With no parameters connectionID stays null. The value must be a String, or the cast
        // throws ClassCastException.
        if(configurationParameters != null) {
            
            connectionID = (String)configurationParameters.get("CONNECTION_ID");
        }
    }
  
    /**
     * Loads the login modules data handler used as the interface for accesing the used module data.
     * 
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public void loadLoginModuleDataHandler() throws Exception{
      
        Class proxyLoginModuleDataHandlerClass = null;
        // Handler classes are loaded through the login modules manager's class loader, so they can
        // come from that loader's path.
        ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
        
        try{
            
            proxyLoginModuleDataHandlerClass = classLoader.loadClass(authenticationData.getHandler().getClassName());
        }catch(ClassNotFoundException e){
            
            // Wraps the lookup failure with the class name so configuration errors are easy to
            // trace.
            throw new Exception("Proxy Login Module Data Handler class '" + authenticationData.getHandler().getClassName() + "' cannot be loaded: " + e.getMessage());
        }
        
        try{
            
            // The handler class needs a public constructor taking (String,
            // AuthenticationModuleHandlerParametersData). The identifier and parameters are passed
            // in that order.
            Class[] intArgsClass = new Class[] {String.class, AuthenticationModuleHandlerParametersData.class};
            Object[] initHandlerParameters = new Object[] {authenticationData.getIdentifier(), authenticationData.getHandler().getParameters()};
            Constructor intArgsConstructor = proxyLoginModuleDataHandlerClass.getConstructor(intArgsClass);
            proxyLoginModuleDataHandler = (ProxyLoginModuleDataHandler)intArgsConstructor.newInstance(initHandlerParameters);
        }catch(Exception e){
            
            // Catches a missing constructor, a bad cast and constructor failures alike. All of
            // them become one exception naming the class.
            throw new Exception("Proxy Login Module Data Handler class '" + proxyLoginModuleDataHandlerClass + "' cannot be instantiated: " + e.getMessage());
        }
    }  
  
    /**
     * Performs the authentication process per the specific login module.
     *
     * @return    true if the authentication process for the specific login module succeeded, or false otherwise.
     * @throws    Exception if the authentication process for the specific login module fails.
     */ 
    public abstract boolean login() throws Exception;
    
    /**
     * Returns the login module data handler.
     * 
     * @return the login module data handler
     */
    public ProxyLoginModuleDataHandler getProxyLoginModuleDataHandler(){
      
        return proxyLoginModuleDataHandler;
    }
}
