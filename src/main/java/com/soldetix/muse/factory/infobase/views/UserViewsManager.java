/*
 * Builds the list of view definitions for one user by reading XML views files from a user profile
 * directory and a group profile directory, and answers lookups against that list. The constructor
 * calls init, which picks the files and passes each to loadViewsFile. That method turns every VIEW
 * element into a MuseInfoBaseViewEntry and stores it through putView, which replaces an entry with
 * the same non-null ID and otherwise appends. All lookups are linear scans of the shared views
 * vector. A static table maps each view type to the permission it needs.
 */
package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UserViewsManager
{
    /**
     * File name looked for under the profile subdirectory of both the user home and the group
     * home.
     */
    private static final String VIEW_FILE_NAME = "views.xml";

    private String userViewsFile;
    private String groupViewsFile;

    /**
     * MuseInfoBaseViewEntry objects in load order; only putView adds to it, so no two entries
     * share the same non-null ID.
     */
    private Vector views;

    private String userHome;
    private String groupHome;

    /**
     * Null until setLog is called; while it is null, log() drops every message.
     */
    private ICELog log;

    //the permissions associated with every view
    public static Map viewPermissions;

    /**
     * Several view types share one permission: list and detail need view, edit and update need
     * edit, editnew and insert need insert.
     */
    static
    {
        viewPermissions = new HashMap();
        viewPermissions.put("list","view");
        viewPermissions.put("detail","view");
        viewPermissions.put("edit","edit");
        viewPermissions.put("update","edit");
        viewPermissions.put("editnew","insert");
        viewPermissions.put("insert","insert");
        viewPermissions.put("delete","delete");
        viewPermissions.put("raw","raw");
    }

    //==========================================================================
    public UserViewsManager(String userHome, String groupHome) throws IOException
    {
      this.userHome = userHome;
      this.groupHome = groupHome;

      views = new Vector();
      // init runs here, before setLog can be called, so the messages it logs during construction
      // are dropped.
      init();
    }

    //==========================================================================
    public void init() throws IOException
    {
        // Example: a userHome of /home/u with a separator of / gives /home/u/profile/views.xml; a
        // null home leaves that path null.
        if (userHome != null)
            userViewsFile = userHome + File.separator + "profile" + File.separator + VIEW_FILE_NAME;
        if (groupHome != null)
            groupViewsFile = groupHome + File.separator + "profile" +  File.separator + VIEW_FILE_NAME;

        // the group definitions are loaded only when the user has no views file of its own
        if ((userViewsFile ==  null) || (!new File(userViewsFile).exists()))
        {
            try
            {
                log(ICELog.DEBUG, "Loading Group file:"+groupViewsFile);
                if (groupViewsFile != null)
                    loadViewsFile(groupViewsFile);
                else
                    log(ICELog.NOTICE, "Group file views definition is not defined. Ignoring.");
            }
            catch (FileNotFoundException e)
            {
                log(ICELog.NOTICE,"Group file views definition: ["+ groupViewsFile +"] not found. Ignoring.");
            }
       }

       // The user file is attempted last; when it exists, it is the only file loaded. A
       // FileNotFoundException is reported and ignored, while any other IOException, including a
       // wrapped parse error, propagates out of init.
       try
       {
          loadViewsFile(userViewsFile);
       }
       catch (FileNotFoundException e)
       {
          log(ICELog.NOTICE,"User file views definition: [" + userViewsFile+"] not found. Ignoring.");
       }
    }
    
    //==========================================================================
    private void loadViewsFile(String viewsFile) throws IOException
    {
        // A null path means that home was not given, so nothing is loaded.
        if (viewsFile == null)
            return;

        // Variables in the path are expanded by ICEConfiguration before the file is opened.
        viewsFile = ICEConfiguration.resolveVariables(viewsFile);
        Document doc = null;

        try
        {
            doc = ICEXmlUtil.createXmlDocument(new File(viewsFile), false);
        }
        catch (SAXException e)
        {
            // The parse error becomes an IOException, so init and the constructor only have to
            // declare IOException.
            throw new IOException("SAXException: " + e.getMessage());
        }


        Element rootElement = doc.getDocumentElement();

        // getElementsByTagName returns VIEW elements at any depth below the root, in document
        // order.
        NodeList groupsNodeList = rootElement.getElementsByTagName("VIEW");
        int length = groupsNodeList.getLength();

        for (int k=0; k < length; k++)
        {
            String viewID = null;
            String viewFilePath = null;
            String viewType = null;
            String viewName = null;
            // Kept when the TYPE element has no level attribute.
            String viewLevel = "full";

            Element viewElement = (Element)groupsNodeList.item(k);

            NodeList viewElementChilds = viewElement.getChildNodes();
            int childs = viewElementChilds.getLength();
            
            java.util.ArrayList customElements = null;
            Hashtable initParameters = new Hashtable(); 
            // go through the view's childs
            for(int i=0;i < childs;i++)
            {
                Node n = viewElementChilds.item(i);
                String name = n.getNodeName();
                String nodeVal = null;

                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                // A value is read only when the first child is a text node; an empty element, or
                // one that starts with a comment or a nested element, leaves the value null. A
                // repeated child, such as a second ID, overwrites the earlier value.
                Node child = ((Element)n).getFirstChild();
                if (child != null && child.getNodeType() == Node.TEXT_NODE)
                    nodeVal = child.getNodeValue();

                if (name.equals("ID"))
                    viewID = nodeVal;
                else if (name.equals("PATH"))
                    viewFilePath = nodeVal;
                else if (name.equals("TYPE"))
                {
                    viewType = nodeVal;
                    if (((Element)n).hasAttribute("level"))
                    {
                        viewLevel = ((Element)n).getAttribute("level");
                    }
                }
                else if (name.equals("NAME"))
                    viewName = nodeVal;
                else if (name.equals("PARAMETERS"))
                {
                    // Each PARAM needs ID and DEFAULT_VALUE descendants with text. If either
                    // lookup fails, the exception is caught and only that PARAM is skipped, so the
                    // remaining ones still load. A repeated parameter ID overwrites the earlier
                    // value.
                    NodeList param = ((Element)n).getElementsByTagName("PARAM");
                    int paramSize = param.getLength();
                    for (int ii = 0; ii < paramSize; ii++) {
                    	try {
                    	Node paramNode = param.item(ii);
                    	String nodeID = ((Element)paramNode).getElementsByTagName("ID").item(0).getFirstChild().getNodeValue();
                    	String nodeValue = ((Element)paramNode).getElementsByTagName("DEFAULT_VALUE").item(0).getFirstChild().getNodeValue();
                    	initParameters.put(nodeID,nodeValue);
                    	} catch (Exception e) {
                    		log(ICELog.ERROR,"Error loading init parameters from view.xml:" + e.toString());
                    	}
                    }
                }
                else if(n.getNodeType() == Node.ELEMENT_NODE) {
                	// any other element is kept as a custom element of the view
                	if (customElements == null) {
                		customElements = new java.util.ArrayList();
                	}
                	customElements.add(n);
                }
            }

            MuseInfoBaseViewEntry view =new MuseInfoBaseViewEntry(viewID, viewFilePath, viewType, viewLevel, viewName);
            view.setInitParameters(initParameters);
            if (customElements != null) {
            	Iterator it = customElements.iterator();
            	while (it.hasNext()) {
            		view.addCustomElement((Element)it.next());
            	}
            }
            
            // Every attribute of the VIEW element is copied onto the entry under its own name and
            // value.
            NamedNodeMap attrs = viewElement.getAttributes();            
            int len = attrs.getLength();
            for(int i = 0; i < len; i++){
                Node n = attrs.item(i);
                view.addCustomAttributes(n.getNodeName(), n.getNodeValue());
            }
                      
            // Views with a null ID still reach putView, where findView finds no match for them.
            putView(view);
        }
    }
    
    //==========================================================================
    public MuseInfoBaseViewEntry getViewEntry(String viewID)
    {
         // Returns null when no entry has this ID, including when viewID is null.
         int index = findView(viewID);

         MuseInfoBaseViewEntry view=null;
         if (index != -1)
            view = (MuseInfoBaseViewEntry)views.elementAt(index);

         return view;
    }

    //==========================================================================
    public String getViewFile(String viewID)
    {
        // Returns null both when the view is unknown and when its path is null; the caller cannot
        // tell these apart.
        MuseInfoBaseViewEntry view = getViewEntry(viewID);

        String viewPath=null;
        if (view != null)
            viewPath = view.getPath();

        return viewPath;
    }

    //==========================================================================
    public String getViewType(String viewID)
    {
        MuseInfoBaseViewEntry view = getViewEntry(viewID);

        String viewType=null;
        if (view != null)
            viewType = view.getType();

        return viewType;
    }

    //==========================================================================
    public void putView(MuseInfoBaseViewEntry view)
    {
        // Requires a non-null view. A match keeps the old position, so a later definition with the
        // same ID overrides an earlier one without changing the list order.
        int index = findView(view.getId());
        
        if (index != -1)
        	views.setElementAt(view,index);
        else
        	views.add(view);
    }

    //==========================================================================
    public int findView(String viewID)
    {
        int index = -1;
        
        // Returns the first match; because putView keeps non-null IDs unique, there is at most one
        // match.
        for (int i=0; i < views.size(); i++)
        {
            MuseInfoBaseViewEntry curentView = (MuseInfoBaseViewEntry)views.get(i);

            // A null viewID never matches; a null stored ID just never matches.
            if (viewID != null && viewID.equals(curentView.getId()))
            {
                index = i;
                break;
            }
        }

        return index;
    }
    
    //==========================================================================
    public Vector getViews(String type)
    {
    	// The type match is exact and case sensitive. Entries with a null type are skipped, and a
    	// null type argument yields an empty vector.
    	Vector viewList = new Vector();
    	
    	Iterator it = views.iterator();
    	while (it.hasNext()) {
    		MuseInfoBaseViewEntry viewEntry = (MuseInfoBaseViewEntry)it.next();
    		if ((viewEntry.getType() != null) && viewEntry.getType().equals(type))
    			viewList.add(viewEntry);
    	}
    	
    	return viewList;
    }
    
    //==========================================================================
    public Vector getViews(String type, String level)
    {
    	// Both type and level must match exactly; an entry loaded from a file has level "full"
    	// unless its TYPE element set one.
    	Vector viewList = new Vector();
    	
    	Iterator it = views.iterator();
    	while (it.hasNext()) {
    		MuseInfoBaseViewEntry viewEntry = (MuseInfoBaseViewEntry)it.next();
    		if ((viewEntry.getType() != null) && viewEntry.getType().equals(type))
    			if (viewEntry.getLevel() != null && viewEntry.getLevel().equals(level))
    				viewList.add(viewEntry);
    	}
    	
    	return viewList;
    }


    /**
     * Example: "editnew" gives "insert", while an unmapped or null type gives "unknown".
     */
    public static String getDisplayPermissionName(String viewType)
    {
        String name = (String)viewPermissions.get(viewType);
        if(name==null)name = "unknown";
        return name;

    }

    //==========================================================================
    protected void log(int level,String message)
    {
        // Does nothing until setLog has been called.
        if (log != null)
        {
            String thisString =toString(); // TODO:  to string not implemented ( add some debug info !!!)
            log.log(level,thisString,message);
        }
    }
    public static void main(String args[])
    {

    }

    public void setLog(ICELog log)
    {
        this.log = log;
    }
    
}
