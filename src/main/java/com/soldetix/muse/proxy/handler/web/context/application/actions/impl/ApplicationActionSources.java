/*
 * Builds the sources listing page for the sources group tied to the authenticated request. run()
 * takes the web context authentication from the client session and finds the GroupAuthentication
 * for the inherited group identifier. It then instantiates the configured SourcesGroupsHandler by
 * reflection and filters it down to that group's ID. Next it picks a FreeMarker template (the
 * requested one if it is accessible, otherwise the default sources.html) and loads interface
 * options to supply missing parameters. Finally it hides, filters, sorts and pages the sources
 * into the response and renders a 200 reply, turning missing or inaccessible templates into
 * NotFoundReplyException with the help of constructFileRelativePath.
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
 * Lists the sources of the sources group associated with the authenticated request.
 * 
 */
public class ApplicationActionSources extends ApplicationAction {

    /**
     * Raw request parameters. run() overwrites sortBy, sortDirection, perPage and displayType with
     * interface-option defaults or normalized values, so after a run they hold the values actually
     * used.
     */
    private String sortDirection = null;
    private String sortBy = null;
    private String start = null;
    private String perPage = null;
    private String responseTemplateRelativePath = null;
    private String filterBy = null;
    private String displayType = null;

    /**
     * Application Action Sources Constructor
     *
     * @param webModule the web module handler
     * @param responseTemplateRelativePath the response template path
     * @param authenticationGroupIdentifier the authentication Group Identifier
     */
    public ApplicationActionSources(WebModuleApplication webModule, String responseTemplateRelativePath, String authenticationGroupIdentifier, String sortBy, String sortDirection, String start, String perPage, String displayType, String filterBy) {

        // run() relies on the webModule and authenticationGroupIdentifier inherited from
        // ApplicationAction, so both must be passed through here.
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
     * Each stage below throws as soon as a required object is missing, so the response is only
     * filled once the group, its handler and the template are all resolved.
     */
    @Override
    public void run() throws Exception {

        ClientSession requestClientSession = webModule.getHandledRequest().getSession();

        if (requestClientSession == null) {
            throw new Exception("No ClientSession for request in the authentication process.");
        }

        WebContextAuthentication webContextAuthentication = null;
        // The lookup holds the lock on the session's web contexts metadata, so it does not
        // interleave with other code synchronizing on the same object.
        synchronized (requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
        }

        if (webContextAuthentication == null) {
            throw new Exception("The WebContextAuthentication object is \"null\".");
        }

        // The authentication result stores every group's authentication under the
        // "APPLICATION_AUTHENTICATIONS" property, and the group for this action is picked from it
        // by identifier.
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("APPLICATION_AUTHENTICATIONS");

        byte [] pageContent = null;

        if (applicationAuthentications == null) {
            throw new Exception("The ApplicationAuthentications object is \"null\".");
        }

        if (authenticationGroupIdentifier == null) {
            throw new Exception("The Authentication Group ID is \"null\".");
        }

        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(authenticationGroupIdentifier);

        if (groupAuthentication == null) {
            throw new Exception("The GroupAuthentication object is \"null\".");
        }

        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;

        // The two maps are read in separate try blocks so that the error message says which one
        // could not be obtained.
        try {
            selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
        } catch (Exception e) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage());
        }

        try {
            selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
        } catch (Exception e) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: " + e.getMessage());
        }

        if (selectedGroupsHandler == null) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: \"null\".");
        }

        if (selectedSourcesHandler == null) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: \"null\".");
        }

        // The handler class comes from the selected sources groups map, while the selected sources
        // map is handed to that handler's constructor.
        String className = selectedGroupsHandler.getClassName();

        if (className == null || className.trim().length() == 0) {
            throw new Exception("The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\".");
        }

        SourcesGroupsData sourcesGroups = new SourcesGroupsData();
        SourcesGroupsHandler sourcesGroupsHandler = null;
        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;

        try {
            // The cast is unchecked, so a class that is not a SourcesGroupsHandler only fails at
            // the cast after construction, which is reported as "cannot be instantiated".
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
        }

        try {
            // The class must expose a public constructor taking (SourcesGroupsData,
            // DataModuleMap), because getConstructor only finds public ones. The groups are later
            // read from the sourcesGroups object passed here, not from a return value.
            Class<?>[] intArgsClass = new Class[] {SourcesGroupsData.class, DataModuleMap.class};
            Object[] initHandlerParameters = new Object[] {sourcesGroups, selectedSourcesHandler};
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
            sourcesGroupsHandler = (SourcesGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);
        } catch (Exception e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
        }

        // Configuration parameters and the parent web context are set before filter(), which runs
        // with them.
        sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());
        sourcesGroupsHandler.setParentWebContext(webModule.getParentWebContext());

        // only the group that this request is associated with
        sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID());

        // After filtering on SOURCES_GROUP_ID, sourcesGroups is expected to hold the matching
        // group, and the code below reads it.
        sourcesGroupsHandler.filter();

        String freemarkerTemplate = null;
        String relativeTemplate = null;

        try {
            // A blank or null template path skips this block and falls through to the default page
            // below.
            if (responseTemplateRelativePath != null && responseTemplateRelativePath.trim().length() > 0) {
                File freemarkerTemplateFile = null;
                WebContextFileSetType fileSetType = null;

                freemarkerTemplate = responseTemplateRelativePath;
                relativeTemplate = responseTemplateRelativePath;

                // A missing resource is raised as an IOException, so the outer catch turns it into
                // a not-found reply.
                freemarkerTemplateFile = webModule.getResourceFile(responseTemplateRelativePath);

                if (freemarkerTemplateFile == null) {
                    throw new IOException();
                }

                fileSetType = webModule.getParentWebContext().getFileSetTypeForResource(responseTemplateRelativePath);

                if (fileSetType == null) {
                    throw new IOException();
                } else if (WebContextFileSetType.PUBLIC.equals(fileSetType)
                        || WebContextFileSetType.AUTHENTICATED.equals(fileSetType)
                        || WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType)) {
                    // ok, an accessible resource
                } else {
                    // not accessible, reported as not found
                    throw new IOException();
                }

                //preprocessing for the sources page
                Boolean preProcessing = webModule.getParentWebContext().isPreProcessingForResource(relativeTemplate);

                // Only an explicit false disables preprocessing. The raw file is then sent as a
                // transparent reply, and sources loading and FreeMarker are skipped entirely,
                // while null keeps preprocessing on.
                if (preProcessing != null && preProcessing == false) {
                    reply = webModule.constructTransparentReplyWFMError(freemarkerTemplateFile);
                    return;
                }

                // Rendering uses the canonical file path, while relativeTemplate keeps the
                // request-relative path for applyFreemarker and for not-found reporting.
                freemarkerTemplate = freemarkerTemplateFile.getCanonicalPath();
            }

            // Reached only when no template was requested, because the block above always sets
            // freemarkerTemplate.
            if (freemarkerTemplate == null) {
                // use the default sources page
                relativeTemplate = "/sources.html";
                freemarkerTemplate = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www//sources.html");
                // this is considered to exist
                freemarkerTemplate = new File(freemarkerTemplate).getCanonicalPath();
            }

            // Runs after the template is chosen and before the response model is populated and
            // rendered.
            initFreemarker();

            /* Add the interface options */
            InterfaceOptionsData interfaceOptionsData = new InterfaceOptionsData();
            // The interface options file supplies the defaults for any sort, direction, paging or
            // display parameter that is missing or not recognized.
            InterfaceOptionsHandlerXml interfaceOptionsHandlerXml = new InterfaceOptionsHandlerXml(interfaceOptionsData);
            interfaceOptionsHandlerXml.setConfigurationFile(webModule.getInterfaceOptionsConfigurationFile());
            interfaceOptionsHandlerXml.setParentWebContext(webModule.getParentWebContext());
            interfaceOptionsHandlerXml.load();

            response.setInterfaceOptions(interfaceOptionsData);

            // Only "none" and "name" are accepted. For example, sortBy "date" is replaced by the
            // configured default, which is not checked again here.
            if (sortBy == null || sortBy.trim().length() == 0 || (!sortBy.equals("none") && !sortBy.equals("name"))) {
                sortBy = interfaceOptionsData.getDefaultSortBy();
            }

            if (sortDirection == null || sortDirection.trim().length() == 0 || (!sortDirection.equals("ascending") && !sortDirection.equals("descending"))) {
                sortDirection = interfaceOptionsData.getDefaultSortDirection();
            }

            // Only emptiness is checked here; non-numeric or negative values are handled when
            // perPageInt is parsed below.
            if (perPage == null || perPage.trim().length() == 0) {
                perPage = interfaceOptionsData.getDefaultPerPage();
            }

            if (displayType == null || displayType.trim().length() == 0 || (!displayType.equals("detail") && !displayType.equals("brief"))) {
                displayType = interfaceOptionsData.getDefaultDisplayType();
            }

            // Get the sources list.
            try {
                List<SourcesGroupData> sourcesGroupsList = sourcesGroups.getGroups();

                // Because the handler was filtered by one group ID, an empty list means that ID is
                // unknown. Only the first group is used.
                if (sourcesGroupsList == null || sourcesGroupsList.size() <= 0) {
                    throw new Exception("The sources group identifier cannot be found in the list of sources groups identifiers.");
                }

                SourcesGroupData sourcesGroupData = sourcesGroupsList.get(0);

                // The group's identifier and name are kept on the session as well as being used
                // for this reply.
                session.setSourcesGroupIdentifier(sourcesGroupData.getIdentifier());
                session.setSourcesGroupName(sourcesGroupData.getName());

                SourcesData sourcesData = sourcesGroupsList.get(0).getSources();

                // Without sources data, none of the list, count or paging fields are set on the
                // response, but the template is still rendered.
                if (sourcesData != null && sourcesData.getSourcesList() != null) {

                    response.setAreas(sourcesData.getAreas());
                    response.setDefaultArea(sourcesData.getDefaultArea());
                    response.setCategoryForm(sourcesData.getCategoryForm());
                    response.setMainForm(sourcesData.getMainForm());

                    // Any value other than "descending" counts as ascending, and sortDirection is
                    // rewritten to "ascending" so the response reports a valid value.
                    boolean isSortDirectionAscending = true;
                    if (sortDirection != null) {
                        if (SortDirections.descending.toString().equals(sortDirection)) {
                            isSortDirectionAscending = false;
                        }
                    }
                    if (isSortDirectionAscending) {
                        sortDirection = SortDirections.ascending.toString();
                    }

                    List<SourceData> sourceDataList = sourcesData.getSourcesList();

                    // eliminate hide source element
                    List<SourceData> tmpSourceDataList = null;
                    // The list is copied on the first hidden entry, so the list held by
                    // sourcesData is not changed by hiding. remove(Object) drops the first element
                    // equal to that entry.
                    for (SourceData sourceData : sourceDataList) {

                        if (sourceData.isHide()) {

                            if (tmpSourceDataList == null) {
                                tmpSourceDataList = new ArrayList<SourceData>(sourceDataList);
                            }

                            tmpSourceDataList.remove(sourceData);
                        }
                    }
                    if (tmpSourceDataList != null) {
                        sourceDataList = tmpSourceDataList;
                    }

                    // The total count is taken after hiding but before the name filter, so it
                    // counts every visible source in the group.
                    response.setSourceRecordsNumber(sourceDataList.size());

                    if (filterBy != null && filterBy.trim().length() > 0) {
                        // filter the list of sources by name
                        List<SourceData> sourceDataListTemp = new ArrayList<SourceData>();

                        for (int i = 0; i < sourceDataList.size(); i++) {
                            String sourceName = sourceDataList.get(i).getName();

                            // The match is a case-insensitive substring test: filterBy "lib" keeps
                            // "Digital Library". Sources with a null name are always dropped.
                            if (sourceName != null && sourceName.toUpperCase().contains(filterBy.toUpperCase())) {
                                sourceDataListTemp.add(sourceDataList.get(i));
                            }
                        }
                        sourceDataList = new ArrayList<SourceData>(sourceDataListTemp);
                    }

                    // An exchange sort compares every pair with String.compareTo, which is
                    // case-sensitive. When neither hiding nor filtering made a copy, this reorders
                    // the list held by sourcesData itself. A null name throws and is reported
                    // through the catch below.
                    if (sortBy != null && SortTypes.name.toString().equals(sortBy)) {
                        // sort the final list
                        for (int i = 0; i < sourceDataList.size() - 1; i++) {
                            for (int j = i + 1; j < sourceDataList.size(); j++) {
                                if ((isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) > 0) || (!isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) < 0)) {
                                    // swap
                                    SourceData tmp = sourceDataList.get(i);
                                    sourceDataList.set(i, sourceDataList.get(j));
                                    sourceDataList.set(j, tmp);
                                }
                            }
                        }
                    } else {
                        // Any other sortBy is reported as "none". Descending then just reverses
                        // the configured order, again in place on whatever list sourceDataList
                        // refers to.
                        sortBy = SortTypes.none.toString();
                        if (!isSortDirectionAscending) {
                            Collections.reverse(sourceDataList);
                        }
                    }

                    // see what range of sources to return
                    int startInt = 0;
                    // start is 1-based: "3" gives index 2. Null, non-numeric or values below 1 all
                    // give 0.
                    try {
                        startInt = Integer.parseInt(start) - 1;
                        if (startInt < 0) {
                            startInt = 0;
                        }
                    } catch (Exception e) {
                        // default
                        startInt = 0;
                    }

                    int perPageInt = 0;
                    // "all" leaves perPageInt at 0, which means no limit. A negative or
                    // non-numeric value falls back to the default, and if that is also unusable it
                    // falls back to 0, so an explicit "0" also means all.
                    if (!perPage.equals("all")) {
                        try {
                            perPageInt = Integer.parseInt(perPage);
                            if (perPageInt < 0) {
                                throw new Exception();
                            }
                        } catch (Exception e) {
                            try {
                                perPageInt = Integer.parseInt(interfaceOptionsData.getDefaultPerPage());
                                if (perPageInt < 0) {
                                    perPageInt = 0;
                                }
                            } catch (Exception ex) {
                                perPageInt = 0;
                            }
                        }
                    }

                    // For example, with 25 sources, start "21" and perPage "10", startInt is 20
                    // and 30 exceeds 25, so subList(20, 25) returns 5 items. When perPageInt is 0,
                    // the whole list is returned regardless of start.
                    if (startInt > sourceDataList.size()) {
                        response.setSourcesList(new ArrayList<SourceData>());
                    } else {
                        if (perPageInt == 0) {
                            response.setSourcesList(sourceDataList);
                        } else {
                            if (sourceDataList.size() < startInt + perPageInt) {
                                // subList returns a view backed by sourceDataList rather than a
                                // separate list.
                                response.setSourcesList(sourceDataList.subList(startInt, sourceDataList.size()));
                            } else {
                                response.setSourcesList(sourceDataList.subList(startInt, (startInt + perPageInt)));
                            }
                        }
                    }

                    // The filtered count covers the whole list after hiding and filtering, not
                    // just the returned page.
                    response.setFilteredSourceRecordsNumber(sourceDataList.size());

                    // The configured default display type may itself be invalid, so anything other
                    // than "brief" or "detail" ends up as "detail".
                    if (displayType == null || (!displayType.trim().equals("brief") && !displayType.trim().equals("detail"))) {
                        displayType = "detail";
                    }

                    response.setDisplayType(displayType);

                    // The effective paging values are echoed back so the template can build the
                    // next request. perPage 0 is shown as "all" and start is converted back to
                    // 1-based.
                    if (perPageInt == 0) {
                        response.setPerPage("all");
                    } else {
                        response.setPerPage("" + perPageInt);
                    }

                    response.setSortBy(sortBy);
                    response.setSortDirection(sortDirection);
                    response.setStart("" + (startInt + 1));
                }
            } catch (Exception e) {
                // This catch also traps IOExceptions raised while building the list. They are
                // rethrown as plain Exceptions and reach the general handler below, not the
                // not-found handler.
                throw new Exception("Unable to retrieve the sources list from the sources group \"" + groupAuthentication.getSourcesGroupID() + "\" : " + e.getMessage());
            }

            // apply freemarker
            pageContent = applyFreemarker(relativeTemplate, freemarkerTemplate);

            // Only reached when preprocessing applies, so the reply carries the rendered page
            // encoded as UTF-8.
            constructReply(200, "Ok", pageContent, freemarkerTemplate, "UTF-8");
        } catch (IOException ioe) {
            // The not-found path prefers the request-relative template and derives one from the
            // canonical path only when none was recorded. It is then normalized by the web module.
            String tmpFreeMarkerTemplate = relativeTemplate;
            if (tmpFreeMarkerTemplate == null) {
                tmpFreeMarkerTemplate = constructFileRelativePath(freemarkerTemplate);
            }
            tmpFreeMarkerTemplate = webModule.normalizeNotFoundPath(tmpFreeMarkerTemplate);
            throw new NotFoundReplyException("The Resource Page: \"" + freemarkerTemplate + "\" cannot be found: " + ioe.getMessage(), tmpFreeMarkerTemplate);
        } catch (Exception e) {
            // Any other failure, including those wrapped by the sources-list step, becomes a
            // generic exception that carries the chosen template path.
            throw new Exception("Unexpected Exception while constructing Login Form Page: \"" + freemarkerTemplate + "\": " + e.getMessage());
        }
    }

    /**
     * Constructs a relative filepath from a full file path.<br/>
     * This is done by eliminating WebContext_home path
     *
     * @param fullFilePath the full file path
     * @return the relative file path, starting with "/"
     */
    private String constructFileRelativePath(String fullFilePath) {

        // A null or empty input returns just "/".
        String resultFilePath = "/";

        if (fullFilePath == null || fullFilePath.length() == 0) {
            return resultFilePath;
        }

        String tmpWebContextHome = null;
        try {
            // If canonicalization fails, the paths keep their previous values and the stripping
            // below proceeds with them.
            fullFilePath = new File(fullFilePath).getCanonicalPath();
            tmpWebContextHome = new File(webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www")).getCanonicalPath();
        } catch (IOException ioe) {
        }

        // eliminate the full filepath
        resultFilePath = fullFilePath;
        // For example, with the web context www directory at /srv/ctx/www and the input
        // /srv/ctx/www/sources.html, the prefix is removed to leave "/sources.html". Paths outside
        // that directory are kept whole.
        if (MuseProxyServerUtils.startsWith(resultFilePath, tmpWebContextHome, 0, false)) {
            resultFilePath = resultFilePath.substring(tmpWebContextHome.length());
        }

        // Backslash separators, as produced by Windows canonical paths, are turned into forward
        // slashes so the result is URL-like.
        resultFilePath = resultFilePath.replace("\\", "/");

        // The relative path is guaranteed to start with "/", as the not-found handling expects.
        if (!resultFilePath.startsWith("/")) {
            resultFilePath = "/" + resultFilePath;
        }
        return resultFilePath;
    }
}
