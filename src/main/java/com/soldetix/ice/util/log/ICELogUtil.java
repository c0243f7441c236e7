/*
 * Turns an object, or identifier text, into a short name for a log line. getClassName reduces a
 * class name, or the bracketed text of a String, to a simple name in brackets.
 * getShortObjectIdentifier copies the object's toString text and cuts out the package path once.
 * Neither method keeps state between calls.
 */
package com.soldetix.ice.util.log;

/**
 * ICELogUtil class provides static methods for short object identifiers.
 */
public class ICELogUtil {
    
    /**
     * This method returns only the name of the class
     * @param objectIdentifier Object instance
     * @return String String that represent the name of the class
     */
    public static String getClassName(Object objectIdentifier) {
        String className = null;
        className = objectIdentifier.getClass().getName();

        // A String argument is read as identifier text: when it holds both brackets, the text
        // after the first "[" up to the first "]" replaces the class name.
        if (className.endsWith("String")) {
            className = (String)objectIdentifier;
         
            int indexStartBracket = className.indexOf("[");
            if (indexStartBracket != -1) {
                int indexEndBracket = className.indexOf("]");
                if (indexEndBracket != -1) {
                    className = className.substring(indexStartBracket+1, indexEndBracket);
                }
            }          
        }

        // The cuts run in this order: "[com.x.Foo@1a2b:5]" becomes "com.x.Foo@1a2b", then
        // "Foo@1a2b", then "Foo", and is returned as "[Foo]".
        int indexTwoPoints = -1;
        indexTwoPoints = className.lastIndexOf(':');
        if (indexTwoPoints != -1)
            className = className.substring(0, indexTwoPoints);

        int indexPoint = -1;
        indexPoint = className.lastIndexOf('.');
        if (indexPoint != -1)
            className = className.substring(indexPoint+1);

        int indexArond = -1;
        indexArond = className.lastIndexOf('@');
        if (indexArond != -1)
            className = className.substring(0, indexArond);

        return "[" + className + "]";
    }

    /**
     * This method returns only the name of the identifier
     * @param objectIdentifier Object instance
     * @return String that represent the name of the identifier
     */
    public static String getShortObjectIdentifier(Object objectIdentifier) {
        String objString = objectIdentifier.toString();
  
        StringBuffer shortName = new StringBuffer();

        try {
            // This catches only a toString that itself returns null.
            if (objString == null)
                return "[]";

            objString = objString.trim();

            // Texts of zero or one character are only wrapped in brackets.
            if (objString.length() < 2)
                return "[" + objString + "]";

            int startPath = 0;

            // When the text holds any "[", the cut starts no earlier than index 1.
            if (objString.indexOf("[") != -1) {
                startPath = 1;
            }
            int endPath = startPath;

            boolean removeDone = false;
            boolean arondFound = false;
          
            // shortName receives each character after it is checked, so until the single delete
            // its indices match objString. The range startPath..endPath therefore removes the
            // package path as it stood in the input.
            for (int i = 0; i < objString.length(); i++) {
                char ch = objString.charAt(i);

                if (!removeDone) {
                    switch (ch) {
                        case '.':
                            endPath = i + 1;
                            break;
                        // After "@", the path is kept whole when no "." has been seen, or when the
                        // character right after the last "." is not upper case. For
                        // "com.x.Foo@1a2b", "F" is upper case, so the cut still happens.
                        case '@':
                            if ((objString.length() > endPath) && (endPath != 1)){
                                if (Character.isUpperCase(objString.charAt(endPath))) {
                                    arondFound = false;
                                } else {
                                    arondFound = true;
                                }
                            } else {
                                arondFound = true;
                            }
                            break;
                        case '[':
                            startPath = i + 1;
                            break;
                        case ':':
                            if (!arondFound) {
                                shortName.delete(startPath, endPath);
                                removeDone = true;
                            }
                            break;
                        // "[com.x.Foo]" reaches here with startPath 1 and endPath 7, which leaves
                        // "[Foo]".
                        case ']':
                            if (!arondFound) {
                                shortName.delete(startPath, endPath);
                                removeDone = true;
                            }
                            break;
                        case ',':
                            // A comma cuts only when a path follows the start.
                            if ((!arondFound) && (endPath > startPath)) {
                                shortName.delete(startPath, endPath);
                                removeDone = true;
                            }
                            break;
                        default:
                            // With no delimiter, the last character triggers the cut:
                            // "com.x.Foo@1a2b" yields "Foo@1a2b". Unlike getClassName, this method
                            // adds no brackets.
                            if ((i == objString.length()-1) && (!arondFound) && (!removeDone)) {
                                shortName.delete(startPath, endPath);
                                removeDone = true;
                            }
                    }
                }

                shortName.append(ch);
            }
            return shortName.toString();
        } catch (Exception e) {
            // A backwards range makes delete throw, as with a "[" after the last "." in "a.b[c:".
            // The trimmed text is then returned unchanged.
            return objString;
        }
    }
}
