package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a WebModuleMapping that uses the URL path of the request in order to be fulfilled.
 */
public class WebModuleMappingURLPattern extends WebModuleMapping
{

  // The list of the URL patterns of the request handled by this mapping.
  private List<String> urlPatternsList = null;

  /**
   * This method initializes the internal fields of this class.
   *
   * @param   webModules        the parent <code>WebModules</code> object
   */
  public WebModuleMappingURLPattern(WebModules webModules)
  {
    // The loader is built after the pattern list exists, because loading adds patterns to that
    // list.
    super(webModules);
    urlPatternsList = new ArrayList<String>();
    // This mapping's own loader replaces the default one, so PARAMETERS/URL_PATTERN children are
    // read into this mapping.
    setRequestMappingLoaderXml(new WebModuleMappingURLPatternLoaderXml(this));
  } // end of WebModuleMappingURLPattern()

  /**
   * This method adds an URL path to this mapping.
   *
   * @param   urlPatternToAdd        the URL pattern to add to the mapping.
   */
  public void addUrlPatternToList(String urlPatternToAdd)
  {
    // Duplicates and null are kept as given; a pattern is never removed, so the list only grows.
    urlPatternsList.add(urlPatternToAdd);
  } // end of addUrlPatternToList()

  /**
   * This method is used to obtain a web module by executing this request mapping matching algorithm.
   *
   * @param   request                the <code>Request</code> for which this mapping attemps to select a web module.
   *
   * @return  The <code>WebModule</code> if this mapping can be fulfilled for the given request, null otherwise.
   *
   */
  @Override
  public WebModule getMappedObject(Request request) throws Exception
  {
    // When no pattern matches, null tells the caller this mapping does not apply to the request.
    if(!canServeMappedObject(request))
    {
      return null;
    }
    // return the mapped web module
    return webModules.getWebModuleByIdentifier(webModuleIdentifier);
  } // end of getMappedObject()

  /**
   * This method is used to detect if this mapping can be used to handle the given request
   *
   * @param   request                the <code>Request</code> for which this mapping attemps to select a web module.
   *
   * @return  true if the URL file of the request matches one of the URL patterns of this mapping, false otherwise.
   */
  private boolean canServeMappedObject(Request request)
  {
    // A null file never matches, whatever patterns are configured.
    String urlFile = request.getFile();
    // if the url file path is null, do nothing
    if(urlFile == null)
    {
      return false;
    }
    // if the url file path is empty, set it to "/" in order to be able to match it with the mappings
    if("".equals(urlFile))
    {
      // An empty path is treated as the root, so a request for "" matches a "/" pattern.
      urlFile = "/";
    }
    // the list of URL patterns for this mapping
    List<String> currentUrlPatternsList = new ArrayList<String>();
    // The patterns are copied under the list lock and matched outside it, so a slow match never
    // blocks additions.
    synchronized(urlPatternsList)
    {
      currentUrlPatternsList.addAll(urlPatternsList);
    }
    // for each URL pattern from this mapping
    String currentPattern = null;
    // The first matching pattern wins; an empty list never matches.
    for(int i = 0; i < currentUrlPatternsList.size(); i++)
    {
      // the current URL pattern
      currentPattern = currentUrlPatternsList.get(i);
      if(URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern))
      {
        // a matching pattern has been found
        return true;
      }
    }
    // no matching pattern has been found
    return false;
  } // end of canServeMappedObject()

}
