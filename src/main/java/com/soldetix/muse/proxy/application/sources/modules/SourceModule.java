package com.soldetix.muse.proxy.application.sources.modules;

import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Abstract class for define a module for handling the SourcesData requests.
 */
public abstract class SourceModule{
    
    /**
     * the module parameters
     */
    protected RequestParameters requestParameters = null;
 
	/**
	 * <p>The source module data</p>
	 */
	protected SourceModuleData sourceModuleData = null;
	
	/**
	 * <p>The web context of current application</p>
	 */
	protected WebContext parentWebContext = null;
	
    /**
     * <p>The parent web module which initiated the current module</p>
     */
    protected WebModule parentWebModule = null;
    
    /**
     * 
     * @param requestParameters
     * @param sourceModuleData
     * @param parentWebContext
     * @param parentWebModule
    */
    public SourceModule(RequestParameters requestParameters, SourceModuleData sourceModuleData, WebContext parentWebContext, WebModule parentWebModule){
      this.requestParameters = requestParameters;
      this.sourceModuleData = sourceModuleData;
        this.parentWebContext = parentWebContext;
        this.parentWebModule=parentWebModule;
    }
    

    /**
     * 
     * @param navigationSession
     * @exception Exception
     */
    public abstract void process(NavigationSession navigationSession) throws Exception;

    /**
     * Test if there are any IP redirects for the current source, 
     * with respect to the ip present in the request
     * @return true if a IP redirect is detected, false otherwise
     */
    protected boolean testIpRedirects(){

      try {
        // Redirects are read only when the parent module is a WebModuleApplication; for any other
        // parent this returns false.
        if (this.parentWebModule instanceof WebModuleApplication){
          List<Pair<String, List<IPRule>>> redirects = ((WebModuleApplication) this.parentWebModule).getIpRedirects();  
          
          if (redirects != null){
            InetAddress endUserIP = this.parentWebModule.getHandledRequest().getClient().getInetAddress();
            String sourceID = (String) this.requestParameters.getParameterFirstValue("sourceID");
            
            for (Pair<String, List<IPRule>> redirect : redirects){
              // A redirect matches only when the client address fits its IP rules and the source
              // matches its key; the first match wins.
              if (MuseProxyServerUtils.matchIpRules(endUserIP, redirect.value, false)){
                
                if (MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + sourceID, redirect.key)){
                                
                  return true;
                }
              }
            }  
          }
        }
      } catch (Throwable e){
        // it doesn't matter if an exception occurs when testing for IP redirects      
      }
      
      return false;
    }
    
    /**
     * script engine use for native JS encoding 
     * @param data
     * @return the encoded value
     * @throws ScriptException
     * @throws NoSuchMethodException
     */
    public static String encodeURIComponent(String data) throws ScriptException, NoSuchMethodException{

      // A new script engine is built on every call, so this is costly in loops, and a runtime
      // without a JavaScript engine fails here.
      ScriptEngineManager tmpMgr = new ScriptEngineManager();
      ScriptEngine tmpJSEngine = tmpMgr.getEngineByName("JavaScript");
      Invocable invocableEngine  = (Invocable)tmpJSEngine;

      return  invocableEngine.invokeFunction("encodeURIComponent", data).toString();
    }
    
    /**
     * script engine use for native JS decoding 
     * @param data
     * @return the decoded value
     * @throws ScriptException
     * @throws NoSuchMethodException
     */
    public static String decodeURIComponent(String data) throws ScriptException, NoSuchMethodException{

      // Mirrors encodeURIComponent and has the same engine cost and availability limits.
      ScriptEngineManager tmpMgr = new ScriptEngineManager();
      ScriptEngine tmpJSEngine = tmpMgr.getEngineByName("JavaScript");
      Invocable invocableEngine  = (Invocable)tmpJSEngine;

      return invocableEngine.invokeFunction("decodeURIComponent", data).toString();
    }

    
}
