package com.soldetix.ice.util.resources;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads and caches resource bundles per locale string and formats messages containing ${n}
 * parameters and optional blocks delimited by '|'.
 */
public class ICEResourceFactory {

    // ~Static fields/initializers =============================================

    /**
     * Character used to separate messages which specify alternative texts for varying
     * numbers of parameters passed to the formatting engine. If one of the alternative
     * texts contains the character, it must be escaped.
     */
    public static final char BLOCK_DELIMITER = '|';

    /**
     * Character used to escape a character that might be confused with a delimiter.
     * <code>escape char + delimited char</code> turns into
     * <code>delimited char</code> in message formatting.
     */
    public static final char ESCAPE_MARKER = '\\';

    /**
     * Start of a positional parameter. The next sequence of characters up to but not
     * including the first `}' encountered will be the parameter from which the output
     * will be obtained.
     */
    public static final char POSITIONAL_MARKER = '{';

    // ~Instance fields ========================================================

    private Hashtable<String, ResourceBundle> resources = null;

    private String product = null;

    private ICELog log = null;

    public static final String languageCodesFile = "LanguageCodes.xml";

    private ClassLoader cl = null;

    // ~Constructors ===========================================================

    public ICEResourceFactory(String product, ICELog log) {
        // Passing a null class loader makes bundle loading use the default ResourceBundle lookup.
        this(product, null, log);
    }

    public ICEResourceFactory(String product, ClassLoader cl, ICELog log) {
        this.product = product;
        this.resources = new Hashtable<String, ResourceBundle>();
        this.log = log;
        this.cl = cl;
    }

    // ~Methods ================================================================

    public static String convert3ISOLanguage(String language, ClassLoader loader) {
        // Keys are stored lower-cased, so the language passed in must be lower case to be found;
        // null is returned when there is no mapping.
        Map<String, String> languageCodes = getLanguageCodes(loader);
        String language2Letter = null;
        if (languageCodes.containsKey(language)) {
            language2Letter = languageCodes.get(language);
        }
        return language2Letter;
    }

    public ResourceBundle getBundle(String localeID) {

        return this.getBundle(localeID, cl);
    }

    public ResourceBundle getBundle(String localeID, ClassLoader cl) {

        ResourceBundle bundle = null;

        if (localeID == null) {
            return bundle;
        }

        // The cache check and the insert happen under one lock, so two threads asking for the same
        // locale don't both load and store it.
        synchronized (this) {

            if (resources.containsKey(localeID)) {
                return resources.get(localeID);
            }

            // The bundle is cached under the raw localeID string, so "en_GB" and "en_gb" become
            // separate cache entries even when they load the same bundle.
            Locale locale = createLocale(localeID);

            bundle = getBundle(product, locale, cl);

            // First fallback: the locale configured on ICECore. Any failure while reading it is
            // swallowed so lookup can go on to the base bundle.
            if (bundle == null) {

                try {
                    if (ICECore.class.getDeclaredField("locale") != null) {
                        locale = createLocale(ICECore.locale);

                        bundle = getBundle(product, locale, cl);
                    }
                } catch (NoSuchFieldException ex) {
                } catch (SecurityException ex) {
                } catch (Throwable ex) {
                }
            }

            // Last fallback: the base bundle loaded without a locale or class loader. A null
            // result is returned and nothing is cached, so the lookup is retried on the next call.
            if (bundle == null) {
                try {
                    bundle = ResourceBundle.getBundle(product);
                } catch (java.util.MissingResourceException e) {
                } catch (NullPointerException e) {
                }
            }

            if (bundle != null) {
                resources.put(localeID, bundle);
            }

            return bundle;
        }
    }

    // resource bundle ids have two or three parts
    // example : en_GB
    public static boolean checkLocale(String locale) {

        // length is insufficient
        if (locale.trim().length() < 2) {
            // A blank or one-character string is rejected before tokenizing, which also keeps
            // localeID[0] from being read on an empty array.
            return false;
        }

        StringTokenizer st = new StringTokenizer(locale, "_");

        String[] localeID = new String[st.countTokens()];

        int i = 0;

        while (st.hasMoreTokens()) {
            localeID[i++] = st.nextToken();
        }

        // A string made only of separators, such as "__", gives no tokens, so this read fails with
        // ArrayIndexOutOfBoundsException.
        String language2Letter = localeID[0];

        String country = "";

        if (i > 1) {
            country = localeID[1];
        }

        // When a country is present, its result replaces the language result, so "xx_GB" counts as
        // valid even if "xx" is not a language.
        boolean valid = checkLanguage(language2Letter);

        if (country.trim().length() > 0) {
            valid = checkCountry(country);
        }

        return valid;
    }

    public static boolean checkLanguage(String language) {

        boolean checked = false;
        String[] languages;

        // Only two-letter codes can match; three-letter ISO codes are always rejected here.
        if (language.trim().length() == 2) {
            languages = Locale.getISOLanguages();

            for (int i = 0; i < languages.length; i++) {
                if (languages[i].equalsIgnoreCase(language)) {
                    checked = true;
                    break;
                }
            }
        }

        return checked;
    }

    public static boolean checkCountry(String country) {

        boolean checked = false;
        String[] countries;

        if (country.trim().length() == 2) {
            countries = Locale.getISOCountries();

            for (int i = 0; i < countries.length; i++) {
                if (countries[i].equalsIgnoreCase(country)) {
                    checked = true;
                    break;
                }
            }
        }

        return checked;
    }

    /**
     * Splits "ll_CC_variant" into a Locale; missing parts become empty strings, and a string
     * shorter than two characters gives the root locale.
     */
    private Locale createLocale(String localeRepresentation) {

        Locale locale = null;

        // length is insufficient
        if (localeRepresentation.trim().length() < 2) {
            localeRepresentation = "";
        }

        StringTokenizer st = new StringTokenizer(localeRepresentation, "_");

        String[] localeID = new String[st.countTokens()];

        // Starts at -1 so that after the loop i is the index of the last token; i stays -1 when
        // there are no tokens.
        int i = -1;

        while (st.hasMoreTokens()) {
            localeID[++i] = st.nextToken();
        }

        String language2Letter = "";
        String country = "";
        String variant = "";

        if (i >= 0) {
            language2Letter = localeID[0];
        }

        if (i >= 1) {
            country = localeID[1];
        }

        if (i >= 2) {
            variant = localeID[2];
        }

        // language, then optional country and variant
        locale = new Locale(language2Letter, country, variant);

        return locale;
    }

    /**
     * Returns null instead of throwing when the bundle is missing, and logs that multi-language
     * support is unavailable.
     */
    private ResourceBundle getBundle(String bundleName, Locale locale, ClassLoader cl) {

        ResourceBundle bundle = null;

        try {
            if (cl != null) {
                bundle = ResourceBundle.getBundle(bundleName, locale, cl);
            } else {
                bundle = ResourceBundle.getBundle(bundleName, locale);
            }
        } catch (java.util.MissingResourceException e) {
            // there is some problem related to resource
            if (log != null) {
                log.log(ICELog.WARNING, this, "Cannot load the resource files. Multi language support is not available.");
            }
        }

        return bundle;
    }

    private static Map<String, String> getLanguageCodes(ClassLoader loader) {
        Map<String, String> languageCodesMap2Letter = new TreeMap<String, String>();

        Document doc;
        try {
            doc = ICEXmlUtil.createXmlDocument(getResource(languageCodesFile, loader), false);
            Element root = doc.getDocumentElement();

            NodeList codesListNode = root.getElementsByTagName("CODE");

            int codesCount = codesListNode.getLength();
            for (int i = 0; i < codesCount; i++) {
                Element codeElement = (Element) codesListNode.item(i);
                String code = codeElement.getAttribute("id");
                // getAttribute returns an empty string, not null, for an absent attribute, so the
                // length check is what skips CODE elements without locale_id.
                String localeID = (codeElement.getAttribute("locale_id") != null) ? codeElement.getAttribute("locale_id") : "";
                if ((code != null) && (localeID.length() > 0))
                    languageCodesMap2Letter.put(code.toLowerCase(), localeID);
            }

        } catch (IOException ex) {
        } catch (SAXException ex) {

        }

        // Read and parse errors give an empty map, so conversion then simply returns null.
        return languageCodesMap2Letter;
    }

    public static java.io.InputStream getResource(String name, ClassLoader loader) throws FileNotFoundException {
        if (loader == null) {
            // A null loader returns null without falling back to the context class loader.
            return null;
        }

        java.io.InputStream in = loader.getResourceAsStream(name);

        if (in == null) {

            // Fallback: the thread context loader, first with the plain name and then with a
            // leading slash.
            loader = Thread.currentThread().getContextClassLoader();

            in = loader.getResourceAsStream(name);

            if (in == null) { // if not found -> try to search using another path style "/patName"
                in = loader.getResourceAsStream("/" + name);
            }
        }

        if (in == null) {
            throw new FileNotFoundException("Resource " + name + " not found");
        }

        return in;
    }

    /**
     * Find an unescaped delimiter and return the index or -1. The first delimiter of
     * the message is found.
     *
     * @param message     message which might contain a block
     * @return block start location or -1
     */
    protected static int findBlock(String message) {

        return findBlock(message, -1);
    }

    /**
     * Find an unescaped delimiter and return the index or -1. Specify from where to
     * begin looking for a delimiter.
     * <p>
     *
     * @param message     message which might contain a block
     * @param index       location after which to look
     * @return block start location or -1
     */
    protected static int findBlock(String message, int index) {

        boolean notEscape = false; // always initialize to something that will fail

        int foundIndex = index;

        // Searching starts at index + 1; an index of -1 therefore searches from the start of the
        // message.
        foundIndex = message.indexOf(BLOCK_DELIMITER, index + 1);
        while (foundIndex != -1 && !notEscape) {
            notEscape = true; // always assume not escape character
            // a delimiter preceded by the escape marker is skipped
            if (foundIndex > 0 && message.charAt(foundIndex - 1) == ESCAPE_MARKER) {
                foundIndex = message.indexOf(BLOCK_DELIMITER, foundIndex + 1);
                notEscape = false; // truly escaped, keep looking
            }
        }

        return foundIndex;
    }

    /**
     * Replaces the positional parameters in a message. Parts enclosed between
     * unescaped block delimiters are optional: such a part is dropped when one of the
     * parameters it references is missing, null or blank. Escape markers are removed
     * from the result.
     *
     * @param message        message to convert
     * @param parameters     replace the message values
     * @return the substituted message
     */
    public static String convertMessageEx(String message, String... parameters) {

        String value = message;
        String result;

        // start pos
        int startIndex = findBlock(value);

        // Each pair of unescaped delimiters encloses an optional block. For "a|x${0}|b" with "P",
        // the block "|x${0}" becomes "xP" and the result is "axPb".
        while (startIndex != -1) {
            // end pos
            int endIndex = findBlock(value, startIndex);
            // A delimiter with no closing partner is left in the text as it is.
            if (endIndex == -1) {
                // unpaired field
                break;
            }

            // The substring still starts with the opening delimiter; convertMessageOptional strips
            // it off.
            result = convertMessageOptional(value.substring(startIndex, endIndex), parameters);

            // endIndex + 1 drops the closing delimiter as well.
            value = value.substring(0, startIndex) + result + value.substring(endIndex + 1);
            // start search from there
            startIndex = findBlock(value, startIndex + result.length() - 1);
        }

        // Parameters outside blocks are replaced afterwards, with missing ones becoming empty
        // strings.
        value = convertMessage(value, parameters);

        // return converted now
        return removeEscapeCharacters(value);
    }

    public static String removeEscapeCharacters(String message) {
        // result string
        String value = message;
        // search
        int startIndex = value.indexOf(ESCAPE_MARKER);
        // An escape marker in the last position has no following character and is kept.
        while (startIndex != -1 && startIndex < (value.length() - 1)) {
            char nextChar = value.charAt(startIndex + 1);
            char s1 = '\\';
            char s2 = 0x7C;
            char s3 = 0x7B;

            // Only the escape before '\\', '|' or '{' is removed; the escape marker before any
            // other character is kept.
            if ((nextChar == s1) | (nextChar == s2) | (nextChar == s3)) {
                value = value.substring(0, startIndex) + value.substring(startIndex + 1);
            }

            // After a removal the escaped character now sits at startIndex, so searching from
            // startIndex + 1 skips it; "\\\\" therefore becomes a single backslash.
            startIndex = value.indexOf(ESCAPE_MARKER, startIndex + 1);
        }

        return value;
    }

    protected static String convertMessageOptional(String message, String... parameters) {

        String value = message;
        String result;

        // With no parameters, every optional block is dropped entirely.
        if (parameters == null || parameters.length <= 0) {
            return "";
        }

        int startIndex = value.indexOf("${");

        while (startIndex != -1) {
            int endIndex = value.indexOf("}", startIndex);
            if (endIndex == -1) {
                // if no pair return same message
                value = message;
                break;
            }

            String variable = value.substring(startIndex + "${".length(), endIndex);

            result = "";

            try {
                // A parameter that is null, out of range or blank drops the whole block, while
                // convertMessage would insert an empty string instead. A non-numeric index throws
                // NumberFormatException, which is not caught.
                if ((result = parameters[Integer.parseInt(variable)]) == null) {
                    return "";
                }
            } catch (IndexOutOfBoundsException ex) {
                return "";
            }

            if (result.trim().length() == 0) {
                return "";
            }

            value = value.substring(0, startIndex) + result + value.substring(endIndex + "}".length());

            // search in message - from the place where the parameter was replaced
            startIndex = value.indexOf("${", startIndex + result.length());
        }

        // drop the leading block delimiter
        return value.substring(1, value.length());
    }

    /**
     * Replaces ${n} with parameters[n]; a null or out-of-range entry becomes empty. A "${" without
     * '}' returns the message unchanged, including any earlier replacements being undone.
     */
    public static String convertMessage(String message, String... parameters) {

        String value = message;
        String result;

        // start pos
        int startIndex = value.indexOf("${");

        while (startIndex != -1) {
            // end pos
            int endIndex = value.indexOf("}", startIndex);
            if (endIndex == -1) {
                // if no pair return same message
                value = message;
                break;
            }

            String variable = value.substring(startIndex + "${".length(), endIndex);

            result = "";
            try {
                // With no varargs, parameters is an empty array, so every index is out of range
                // and each placeholder is cleared; a null array would throw NullPointerException
                // here, which is not caught.
                result = parameters[Integer.parseInt(variable)];
                if (result == null)
                    result = "";
            } catch (IndexOutOfBoundsException ex) {

                result = "";
            }

            value = value.substring(0, startIndex) + result + value.substring(endIndex + "}".length());

            // start search from there
            startIndex = value.indexOf("${", startIndex + result.length());
        }

        return value;
    }

    /**
     * Unlike convertMessage, an out-of-range index leaves the ${n} text in place, so the message
     * can be filled in later; a null entry still becomes empty.
     */
    public static String convertMessagePara(String message, String[] parameters) {

        String value = message;
        String result;

        int startIndex = value.indexOf("${");
        while (startIndex != -1) {
            // if no pair return same message
            int endIndex = value.indexOf("}", startIndex);
            if (endIndex == -1) {
                value = message;
                break;
            }

            String variable = value.substring(startIndex + "${".length(), endIndex);

            result = null;
            try {
                result = parameters[Integer.parseInt(variable)];
                if (result == null) {
                    result = "";
                }
            } catch (IndexOutOfBoundsException ex) {

                result = null;
            }
            // if variable is not found keep the variable
            if (result == null) {
                result = "${" + variable + "}";
            }

            value = value.substring(0, startIndex) + result + value.substring(endIndex + "}".length());
            // search from there
            startIndex = value.indexOf("${", startIndex + result.length());
        }

        return value;
    }

    /**
     * An unknown key or a null bundle returns the key itself, so the caller always gets
     * displayable text except when the key is null.
     */
    public static String getMessage(ResourceBundle resourceBundle, ICELog log, String messageKey, String... parameters) {

        if (messageKey == null) {
            if (log != null) {
                log.log(ICELog.ERROR, ICEResourceFactory.class, "Null message key. Cannot retrieve message from resource files.");
            }
            return null;
        }

        String message = "";
        try {
            message = resourceBundle.getString(messageKey);
        } catch (NullPointerException ex) {
            if (log != null) {
                log.log(ICELog.WARNING, ICEResourceFactory.class, "Cannot retrieve message from resource files. Unknown message key "
                        + messageKey);
            }
            message = messageKey;
        } catch (java.util.MissingResourceException ex) {
            if (log != null) {
                log.log(ICELog.WARNING, ICEResourceFactory.class, "Cannot retrieve message from resource files. Unknown message key "
                        + messageKey);
            }
            message = messageKey;
        }

        // Without parameters the text is returned raw, so optional blocks, ${n} placeholders and
        // escape markers are left unprocessed.
        if (parameters != null && parameters.length > 0) {
            message = convertMessageEx(message, parameters);
        }

        return message;

    }

    // ~Test methods ===========================================================

    public static void main(String[] args) {

        // A single-argument Locale keeps "zh_TW" as the language, so it is not equal to the locale
        // built from "zh" and "tw".
        Locale locale = new Locale("zh_TW");
        Locale localeTw = new Locale("zh", "tw");

        System.out.println(ICEResourceFactory.convertMessageEx("${0} ||| ${3} pipa ||${2}: | ${1}", "xxx", "param1 ", "param2 ",
                null));

        System.out.println(ICEResourceFactory.convertMessage("|Module ${0}: |Second param is ${1}"));

        System.out.println(ICEResourceFactory.convertMessageEx(
                "|ion maria\\| ${0},si gigel\\| $\\{1}| ${2}${0}|\\${3}\\|", "param0 ", "param1 ", "param2 ", ""));

        System.out.println(ICEResourceFactory.convertMessageEx("|ion maria\\ ${0},si gigel\\ | $\\{1} ${2}${0}\\${3}\\", "", "param0 ",
                "param1 ", "param2 ", ""));

        System.out.println(locale.hashCode() + "  " + locale.getDisplayCountry() + "  " + locale.getDisplayLanguage());
        System.out.println(localeTw.hashCode());

        try { // check whether the interpreter exposes getLocaleResource
            Method getLocaleResource = ICEInterpreterExtension.class.getMethod("getLocaleResource", (Class[]) null);
            if (getLocaleResource != null) {
                return;
            }
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        } catch (Throwable ex) {

        }

        System.out.println("Default language: " + Locale.getDefault().getLanguage());
    }

}
