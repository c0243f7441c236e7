/*
 * Renders a Freemarker page that lists the sources of the current authentication group's sources
 * group. run resolves the group authentication through the same session chain as the single-source
 * action, then loads the configured sources groups handler by reflection and calls filter() to
 * fill a SourcesGroupsData. It picks a template: a given relative path is used only if its
 * resource exists and its file set is PUBLIC or AUTHENTICATED, otherwise
 * ${WEB_CONTEXT_HOME}/www/sources.html. Next it loads interface options, replaces invalid sort,
 * paging and display parameters with their defaults, filters by name, sorts and slices one page
 * into the response. It then applies the template and builds a 200 reply. IOExceptions raised in
 * the template-lookup and rendering stage become a NotFoundReplyException carrying the template
 * path made relative to the www directory.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations.SortDirections;
import com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations.SortTypes;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.InterfaceOptionsHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application Action used for sources
 *
 * @see com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction
 */
public class ApplicationActionSources extends ApplicationAction {
    /**
     * Freemarker page name - used when applying the Freemarker template
     */
    private static final String FREEMARKER_PAGE_NAME = "Sources Page";

    /**
     * The sources sort direction: ascending or descending
     */
    private String sortDirection = null;

    /**
     * The sources sort by: none or name
     */
    private String sortBy = null;

    /**
     * The sources page start index
     */
    private String start = null;

    /**
     * The sources sort displayed per page parameter
     */
    private String perPage = null;

    /**
     * The sources page freemarker template relative path
     */
    private String responseTemplateRelativePath = null;

    /**
     * The sources filter by source name
     */
    private String filterBy = null;

    /**
     * The sources display type: detail or brief
     */
    private String displayType = null;

    /**
     * Constructor
     */
    public ApplicationActionSources(WebModuleApplication webModule, String responseTemplateRelativePath, String authenticationGroupIdentifier, String sortBy, String sortDirection, String start, String perPage, String displayType, String filterBy) {
        // The parameters are stored as raw strings; run validates them and may overwrite sortBy,
        // sortDirection, perPage and displayType with defaults, so a second run on the same
        // instance starts from the normalised values.
        super(webModule, authenticationGroupIdentifier);

        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
        this.start = start;
        this.perPage = perPage;
        this.responseTemplateRelativePath = responseTemplateRelativePath;
        this.filterBy = filterBy;
        this.displayType = displayType;
    }

    /**
     * @see com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction
     */
    @Override
    public void run() throws Exception {

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the application authentications context -
        ClientSession requestClientSession = webModule.getHandledRequest().getSession();

        // no client session
        if(requestClientSession == null) {
            throw new Exception("No ClientSession for request in the authentication process.");
        }

        WebContextAuthentication webContextAuthentication = null;
        // Only the metadata read is done while holding its monitor; the result is used outside the
        // lock.
        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
        }

        // no web context authentication
        if(webContextAuthentication == null) {
            throw new Exception("The WebContextAuthentication object is \"null\".");
        }

        // The cast assumes the APPLICATION_AUTHENTICATIONS property holds an
        // ApplicationAuthentications; anything else raises ClassCastException out of run.
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("APPLICATION_AUTHENTICATIONS");

        // generated page content
        byte[] pageContent = null;

        // no application athentications
        if(applicationAuthentications == null) {
            throw new Exception("The ApplicationAuthentications object is \"null\".");
        }

        // no Authentication Group Identifier
        if(this.authenticationGroupIdentifier == null) {
            throw new Exception("The Authentication Group ID is \"null\".");
        }

        // The group authentication supplies the sources group id used to restrict the handler
        // below.
        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(this.authenticationGroupIdentifier);

        // no group authentication
        if(groupAuthentication == null) {
            throw new Exception("The GroupAuthentication object is \"null\".");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the data for selected sources groups and sources -
        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;
        try {
            // Each map lookup is wrapped separately so the message names the map that failed.
            selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
        }
        catch(Exception e) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage());
        }

        try {
            selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
        }
        catch(Exception e) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: " + e.getMessage());
        }

        // no selected sources groups map
        if(selectedGroupsHandler == null) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: \"null\".");
        }

        // no selected sources map
        if(selectedSourcesHandler == null) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: \"null\".");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the sources groups for the selected data handler -
        String className = selectedGroupsHandler.getClassName();
        // A blank class name is rejected here, before Class.forName would fail on it.
        if(className == null || className.trim().length() == 0) {
            throw new Exception("The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\".");
        }
        // The handler fills this container, and the groups are read from it after filter().
        SourcesGroupsData sourcesGroups = new SourcesGroupsData();
        // dynamic loading of a sources group handler
        SourcesGroupsHandler sourcesGroupsHandler = null;
        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;
        try {
            // The cast is unchecked; a wrong type only surfaces at the cast after construction,
            // where it is reported as "cannot be instantiated".
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>)java.lang.Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
        }

        try {
            Class<?>[] intArgsClass = new Class[] { SourcesGroupsData.class, DataModuleMap.class };
            Object[] initHandlerParameters = new Object[] { sourcesGroups, selectedSourcesHandler };
            // A public constructor taking exactly (SourcesGroupsData, DataModuleMap) is required;
            // any other shape ends in the instantiation error.
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
            sourcesGroupsHandler = (SourcesGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);

        } catch (Exception e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
        }

        sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());

        sourcesGroupsHandler.setParentWebContext(webModule.getParentWebContext());

        // The group id is passed through the action parameters map under SOURCES_GROUP_ID before
        // filter() runs.
        sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID());
        sourcesGroupsHandler.filter();

      	// These three are declared outside the try so both catch blocks can map and report the
      	// template path; at that point it may still be null or only the relative path.
      	File freemarkerTemplateFile = null;
      	WebContextFileSetType fileSetType = null;
      	String freemarkerTemplate = null;

      	try {
      		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // check if there is a relative freemarker template path
          if(this.responseTemplateRelativePath != null && this.responseTemplateRelativePath.trim().length() > 0) {
              // set the relative resource path
              freemarkerTemplate = this.responseTemplateRelativePath;

              // get the resource file
              freemarkerTemplateFile = webModule.getResourceFile(this.responseTemplateRelativePath);
              // A missing resource throws an empty IOException while freemarkerTemplate still
              // holds the relative path, so the IOException catch below turns it into a not-found
              // reply for that path.
              if(freemarkerTemplateFile == null) {
                throw new IOException();
              }

              // get the file set type for the resource
              fileSetType = webModule.getParentWebContext().getFileSetTypeForResource(this.responseTemplateRelativePath);
              if(fileSetType == null) {
                throw new IOException();
              }

              // check if the file set type is not public or authenticated
              if(!WebContextFileSetType.PUBLIC.equals(fileSetType) && !WebContextFileSetType.AUTHENTICATED.equals(fileSetType)) {
                 // Only templates whose file set is PUBLIC or AUTHENTICATED may be rendered; any
                 // other type is treated as not found.
                 throw new IOException();
              }

              // set the freemarker template file
              freemarkerTemplate = freemarkerTemplateFile.getCanonicalPath();
          }

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // get the freemarker template set
          if(freemarkerTemplate == null) {
              // set the freemarker template file
              freemarkerTemplate = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www/sources.html");

              // The default template path is made canonical after ${WEB_CONTEXT_HOME} is resolved,
              // so it is an absolute path like a custom one.
              freemarkerTemplate = new File(freemarkerTemplate).getCanonicalPath();
          }

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // initialize freemarker
          initFreemarker();

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // load interface options from the configuration file
          InterfaceOptionsData interfaceOptionsData = new InterfaceOptionsData();
          // Interface options are loaded from the module's configuration file on every call; they
          // supply the defaults for sort, direction, page size and display type.
          InterfaceOptionsHandlerXml interfaceOptionsHandlerXml = new InterfaceOptionsHandlerXml(interfaceOptionsData);
          interfaceOptionsHandlerXml.setConfigurationFile(webModule.getInterfaceOptionsConfigurationFile());
          interfaceOptionsHandlerXml.setParentWebContext(webModule.getParentWebContext());
          interfaceOptionsHandlerXml.load();

          // The options are also placed on the response.
          response.setInterfaceOptions(interfaceOptionsData);

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // get the parameters: sort by name, sort direction, start, pageSize (limit)
          // sort by
          if(this.sortBy == null || this.sortBy.trim().length() == 0 || (!this.sortBy.equals("none") && !this.sortBy.equals("name"))) {
              // invalid data - set default value
              this.sortBy = interfaceOptionsData.getDefaultSortBy();
          }
          // sort direction
          if(this.sortDirection == null || this.sortDirection.trim().length() == 0 || (!this.sortDirection.equals("ascending") && !this.sortDirection.equals("descending"))) {
              // invalid data - set default value
              this.sortDirection = interfaceOptionsData.getDefaultSortDirection();
          }
          // per page
          if(this.perPage == null || this.perPage.trim().length() == 0) {
              // invalid data - set default value
              this.perPage = interfaceOptionsData.getDefaultPerPage();
          }
          // display type
          if(this.displayType == null || this.displayType.trim().length() == 0 || (!this.displayType.equals("detail") && !this.displayType.equals("brief"))) {
              // invalid data - set default value
              this.displayType = interfaceOptionsData.getDefaultDisplayType();
          }

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // fill the required data for the freemarker template
          try {
              // Any failure from here to the end of the data step is rethrown by the catch below
              // as a plain Exception that includes the group id.
              List<SourcesGroupData> sourcesGroupsList = sourcesGroups.getGroups();

              if(sourcesGroupsList == null || sourcesGroupsList.size() <= 0) {
                  throw new Exception("The sources group identifier cannot be found in the list of sources groups identifiers.");
              }

              // Only the first group is shown, and its identifier and name are recorded on the
              // session field inherited from the base action.
              SourcesGroupData sourcesGroupData = sourcesGroupsList.get(0);

              this.session.setSourcesGroupIdentifier(sourcesGroupData.getIdentifier());
              this.session.setSourcesGroupName(sourcesGroupData.getName());

              SourcesData sourcesData = sourcesGroupsList.get(0).getSources();
              // Without a sources list, nothing is sorted or paged and no list, sort or paging
              // values are set on the response, but the template is still applied.
              if(sourcesData != null && sourcesData.getSourcesList() != null) {
                  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                  // sort the sources data
                  boolean isSortDirectionAscending = true;
                  // Any value other than the descending constant counts as ascending, and
                  // sortDirection is then overwritten so the response reports the direction
                  // actually used.
                  if(this.sortDirection != null && SortDirections.descending.toString().equals(this.sortDirection)) {
                      isSortDirectionAscending = false;
                  }

                  if(isSortDirectionAscending) {
                      this.sortDirection = SortDirections.ascending.toString();
                  }

                  List<SourceData> sourceDataList = sourcesData.getSourcesList();

                  // The record count here is taken before the name filter; the filtered count is
                  // set after paging.
                  this.response.setSourceRecordsNumber(sourceDataList.size());
                  List<SourceData> sourceDataListTemp = null;

                  // The name filter is a case-insensitive substring match, so "lib" keeps "Public
                  // Library" and "LIBRIS"; sources with a null name are dropped.
                  if(this.filterBy != null && this.filterBy.trim().length() > 0) {
                      sourceDataListTemp = new ArrayList<SourceData>();

                      for(int i = 0; i < sourceDataList.size(); i++) {
                          String sourceName = sourceDataList.get(i).getName();

                          if(sourceName != null && sourceName.toUpperCase().contains(this.filterBy.toUpperCase())) {
                              sourceDataListTemp.add(sourceDataList.get(i));
                          }
                      }

                      sourceDataList = new ArrayList<SourceData>(sourceDataListTemp);
                  }

                  // Name sorting compares each position i with every later j and swaps pairs that
                  // are out of order, which takes O(n²) comparisons; String.compareTo is
                  // case-sensitive, so "Zeta" sorts before "alpha" in ascending order.
                  if(this.sortBy != null && SortTypes.name.toString().equals(this.sortBy)) {
                      for(int i = 0; i < sourceDataList.size() - 1; i++) {
                          for(int j = i + 1; j < sourceDataList.size(); j++) {
                              if((isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) > 0) || (!isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) < 0)) {
                                  SourceData tmp = sourceDataList.get(i);

                                  sourceDataList.set(i, sourceDataList.get(j));
                                  sourceDataList.set(j, tmp);
                              }
                          }
                      }
                  }
                  else {
                      // Any sort other than by name is reported as none; descending then just
                      // reverses the current order, so A,B,C becomes C,B,A.
                      this.sortBy = SortTypes.none.toString();
                      if(!isSortDirectionAscending) {
                          Collections.reverse(sourceDataList);
                      }
                  }

                  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                  // calculate start (page index)
                  int startInt = 0;
                  try {
                      // start is 1-based: "3" becomes index 2, while "0", negative values, null
                      // and non-numeric text all become 0.
                      startInt = Integer.parseInt(this.start) - 1;

                      if(startInt < 0) {
                          startInt = 0;
                      }
                  }
                  catch(Exception e) {
                      // invalid data - set default value
                      startInt = 0;
                  }

                  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                  // calculate per page (limit)
                  int perPageInt = 0;

                  // "all" leaves perPageInt at 0, which means no limit. A negative or non-numeric
                  // request value falls back to the default, and a default that is negative or
                  // cannot be parsed also becomes 0, so "abc" with a default of "20" gives 20.
                  if(!this.perPage.equals("all")) {
                      try {
                          // get the per page param from the request
                          perPageInt = Integer.parseInt(this.perPage);

                          if(perPageInt < 0) {
                              throw new Exception();
                          }
                      }
                      catch(Exception e) {
                          try {
                              // get the per page default value
                              perPageInt = Integer.parseInt(interfaceOptionsData.getDefaultPerPage());

                              if(perPageInt < 0) {
                                  perPageInt = 0;
                              }
                          }
                          catch(Exception e2) {
                              // no limit
                              perPageInt = 0;
                          }
                      }
                  }

                  // A start past the end of the filtered list yields an empty page instead of a
                  // failing subList call.
                  if(startInt > sourceDataList.size()) {
                      // start index out of range
                      response.setSourcesList(new ArrayList<SourceData>());
                  }
                  else {
                      if(perPageInt == 0) {
                          response.setSourcesList(sourceDataList);
                      }
                      else {
                          // For example, with 25 sources, start "21" and 10 per page, 25 < 30, so
                          // subList(20,25) returns 5 entries; start "11" gives subList(10,20).
                          if(sourceDataList.size() < startInt + perPageInt) {
                              response.setSourcesList(sourceDataList.subList(startInt, sourceDataList.size()));
                          }
                          else {
                              response.setSourcesList(sourceDataList.subList(startInt, startInt + perPageInt));
                          }
                      }
                  }

                  // This is the size after filtering and sorting, not the size of the page.
                  this.response.setFilteredSourceRecordsNumber(sourceDataList.size());

                  // displayType was already defaulted from the interface options; if that default
                  // is not "brief" or "detail" either, "detail" is used.
                  if(displayType == null || (!displayType.trim().equals("brief") && !displayType.trim().equals("detail"))) {
                      displayType = "detail";
                  }

                  this.response.setDisplayType(displayType);


                  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                  // fill the response "perPage"
                  if(perPageInt == 0) {
                      // A limit of 0 is reported as "all", whether it came from the request or
                      // from the fallback.
                      this.response.setPerPage("all");
                  }
                  else {
                      this.response.setPerPage("" + perPageInt);
                  }

                  // fill the response "sortBy"
                  this.response.setSortBy(this.sortBy);

                  // fill the response "sortDirection"
                  this.response.setSortDirection(this.sortDirection);

                  // fill the response "start"
                  this.response.setStart("" + (startInt + 1));
              }
          }
          catch(Exception e) {
              // Because this rethrows as a plain Exception, even an IOException raised in the data
              // step reaches the generic handler below, not the not-found one.
              throw new Exception("Unable to retrieve the sources list from the sources group \"" + groupAuthentication.getSourcesGroupID() + "\" : " + e.getMessage());
          }

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // apply freemarker template
          pageContent = applyFreemarker(FREEMARKER_PAGE_NAME, freemarkerTemplate);

          // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          // construct response content
          constructReply(200, "Ok", pageContent, freemarkerTemplate, "UTF-8");

      }
    	catch(IOException ioe) {
          // The absolute template path is turned into a path relative to the www directory so the
          // not-found reply can refer to it.
          String tmpFreeMarkerTemplate = constructFileRelativePath(freemarkerTemplate);

          // The exception carries both the descriptive message and the module's normalised form of
          // the relative path.
          throw new NotFoundReplyException("The Resource Page: \"" + freemarkerTemplate + "\" cannot be found: " + ioe.getMessage(), webModule.normalizeNotFoundPath(tmpFreeMarkerTemplate));
      }
      catch(Exception e) {
          constructFileRelativePath(freemarkerTemplate);

          throw new Exception("Unexpected Exception while constructing Login Form Page: \"" + freemarkerTemplate + "\": " + e.getMessage());
      }
    }

    private String constructFileRelativePath(String fullFilePath) {

        String resultFilePath = "/";

        // A null or empty input maps to the root "/".
        if(fullFilePath == null || fullFilePath.length() == 0) {
            return resultFilePath;
        }

        String tmpWebContextHome = null;
        // If canonicalisation fails, the exception is swallowed; fullFilePath keeps its given form
        // and the home stays null if its own step did not finish.
        try {
        	fullFilePath = new File(fullFilePath).getCanonicalPath();

            tmpWebContextHome = new File(webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www")).getCanonicalPath();
        }
        catch(IOException e) {
	    }

        resultFilePath = fullFilePath;
        // The www prefix is stripped only when the path starts with it, as checked by
        // MuseProxyServerUtils.startsWith.
        if(MuseProxyServerUtils.startsWith(resultFilePath, tmpWebContextHome, 0, false)) {
            resultFilePath = resultFilePath.substring(tmpWebContextHome.length());
        }

        // Windows separators are turned into "/" so the result is always a URL-style path.
        resultFilePath = resultFilePath.replace("\\", "/");

        // The leading slash is added when missing, for example when the stripped path was a
        // relative input.
        if(!resultFilePath.startsWith("/")) {
            resultFilePath = "/" + resultFilePath;
        }

        return resultFilePath;
    }

}
