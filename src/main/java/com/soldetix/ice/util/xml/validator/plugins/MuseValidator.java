package com.soldetix.ice.util.xml.validator.plugins;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.xml.validator.ExitStatus;
import com.soldetix.ice.util.xml.validator.MuseValidatorTool;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for all validator plugins
 */

public abstract class MuseValidator {
    
    public static final String VALID_MESSAGE = "VALID";
    
    // unique id generator
    public static AtomicLong IDENTIFIER = new AtomicLong(System.currentTimeMillis());
    
    // validator identifier
    String identifier = ICECore.getPrefixID() + Long.toString(IDENTIFIER.incrementAndGet());
    
    // condition saying if this validation is optional or not...
    boolean required = true;
    
    // validator enabled by default
    boolean enabled = true;
    
    // validator's parameters (name - value)
    Hashtable<String, Object> parameters = new Hashtable<String, Object>();
    
    // validator name
    String name = identifier;
    
    /**
     * Stays null for validators built through the overloads that take no log.
     */
    ICELog log;
    
    // abstract method for file validation
    public abstract ExitStatus validate(File toValidate, MuseValidatorTool.ValidationResult validationResult) throws Exception;
    
    // abstract method for Document validation
    public abstract ExitStatus validate(Document toValidate, MuseValidatorTool.ValidationResult validationResult) throws Exception;
    
    // return true if the validation is required
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Returns the unique id of this validator
     */
    public String getID() {
        return identifier;
    }
    
    /**
     * Returns the name given to this validator
     */
    public String getName() {
        return name;
    }
    
    /**
     * This method will enable/disable the current validator
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * This method will return true if the validator is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * This will return a description of this class as string
     * @return class description
     */
    public String getDescription() {
        // build the description
        StringBuffer reportBuffer = new StringBuffer();
        
        reportBuffer.append("Validator class: ");
        reportBuffer.append(getClass().getSimpleName());
        reportBuffer.append(", validator name/id: ");
        reportBuffer.append(name);
        reportBuffer.append(", validation required: ");
        reportBuffer.append(required);
        
        return reportBuffer.toString();
    }
    
    public static MuseValidator createValidator(String classname, boolean required, boolean enabled, String name, ICELog log, ClassLoader classLoader) {
        // Only the class, loader and required flag are applied first; log, enabled and name are
        // set afterwards on the new instance.
        MuseValidator mv = createValidator(classname, required, classLoader);
        if (mv == null)
            return null;
        mv.log = log;
        mv.enabled = enabled;
        mv.name = name;
        
        return mv;
    }
    
    public static MuseValidator createValidator(String classname, boolean required, boolean enabled, String name, ICELog log) {
        return createValidator(classname, required, enabled, name, log, null);
    }
    
    public static MuseValidator createValidator(String classname, boolean required, ICELog log) {
        // The explicit cast picks the ClassLoader overload; without a loader the class resolves as
        // with Class.forName.
        MuseValidator mv = createValidator(classname, required, (ClassLoader) null);
        if (mv != null)
            mv.log = log;
        
        return mv;
    }
    
    /**
     * This method will try to create an instance of a class (MuseValidator implementation class)
     * from the given class name
     * @return a MuseValidator or null
     */
    public static MuseValidator createValidator(String classname, boolean required, ClassLoader classLoader) {
        MuseValidator validator = null;
        
        try {
            // With no loader, Class.forName resolves through the loader of this class; otherwise
            // the given loader alone decides visibility.
            Class cls = (classLoader == null) ? Class.forName(classname) : classLoader.loadClass(classname);
            
            // The class needs an accessible no-argument constructor, otherwise
            // InstantiationException or IllegalAccessException is logged below and null is
            // returned.
            Object clsInstance = cls.newInstance();
            
            // A loadable class that is not a MuseValidator also yields null, and no message is
            // logged for it.
            if (clsInstance instanceof MuseValidator) {
                validator = (MuseValidator) clsInstance;
                validator.required = required;
            }
        }
        catch ( ClassNotFoundException e) {
            MuseValidatorTool.logMessage(null, 4096, "Could not create validator from class: " + classname + ". " + e.getMessage());
        }
        catch ( InstantiationException e) {
            MuseValidatorTool.logMessage(null, 4096, "Could not create validator from class: " + classname + ". " + e.getMessage());
        }
        catch ( IllegalAccessException e) {
            MuseValidatorTool.logMessage(null, 4096, "Could not create validator from class: " + classname + ". " + e.getMessage());
        }
        
        // Null here means creation failed; callers receive it unchanged.
        return validator;
    }
    
    public static MuseValidator createValidator(String classname, boolean required) {
        return createValidator(classname, required, (ClassLoader) null);
    }
    
    /**
     * This method will return a MuseValidator instance of the class defined in
     * the root element and with the specified parameters
     * 
     * <Test class="<Fully Qualified Name>" required="(true / false)" enabled="(true / false)" name="name of the check" >
     * 	<Parameter name="<Name>"><Value></Parameter>
     * </Test>
     */
    public static MuseValidator getValidator(Element root, ICELog log) {
        String classname = root.getAttribute("class");
        // An absent attribute or any value other than "true" (case-insensitive) gives false, so a
        // Test element that omits required or enabled ends up not required and disabled, unlike
        // the field defaults.
        boolean required = Boolean.parseBoolean(root.getAttribute("required"));
        boolean enabled = Boolean.parseBoolean(root.getAttribute("enabled"));
        // An absent name attribute yields an empty name that replaces the default of the generated
        // identifier.
        String name = root.getAttribute("name");
        
        MuseValidator validator = createValidator(classname, required, enabled, name, log);
        
        // add validator's parameters from Xml
        if (validator != null)
            validator.parseParameters(root);
        
        return validator;
    }
    
    // add a parameter to this validator
    public void setParameter(String key, String value) {
        // Replaces any value already stored under the same key, including one read from XML.
        parameters.put(key, value);
    }
    
    void parseParameters(Element root) {
        if (root == null)
            return;
        
        // parameters
        NodeList nList = root.getElementsByTagName("Parameter");
        
        for (int i = 0; i < nList.getLength(); i++) {
            Element aElement = (Element) nList.item(i);
            String name = aElement.getAttribute("name");
            String value = ICEXmlUtil.getNodeValue(aElement);
            
            // Hashtable rejects null keys and values, so entries without both are skipped.
            if (name != null && value != null) {
                parameters.put(name, value);
            }
        }
    }
}
