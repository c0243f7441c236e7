package com.soldetix.ice.util.net.pac;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <p>
 *
 *  A simple example of ProxyPACInterpreter usage.
 *
 *  It must be present in the classpath:
 *
 *  (1) rhino*.jar
 *
 *  <p>
 *  Usage: ProxyPACInterpreter proxy.pac fullURL domain
 *  <p>
 *  Ex: ProxyPACInterpreter proxy.pac
 *      http://fr.news.yahoo.com/090801/37/26m72_om.html http://fr.news.yahoo.com
 */

public class ProxyPACInterpreter{
    /**
     * Caches the PAC script text per PAC URL, after comment lines are dropped, so each URL is
     * fetched only once for the life of the class. Entries are never removed, so a changed PAC
     * file at the same URL is not read again.
     */
    private static Hashtable proxyPACCache = new Hashtable();

    /**
     * Find the proxy settings associated with certain URL's domain and full address.
     *
     * @param proxyPACURL location of the javascript file used for finding proxy-s.
     * @param url full URL address
     * @param host domain extracted from full URL
     * @return the required proxy
     *
     */

    public String findProxyForURL(URL proxyPACURL, String url, String host) throws JavaScriptException{
        // A missing PAC location means a direct connection; "DIRECT" is the PAC result for using
        // no proxy.
        if(proxyPACURL == null)
            return "DIRECT";

        StringBuffer contents = new StringBuffer();
        Context ctx = null;

        try{
            // Context.enter binds a Rhino context to the current thread. The finally block exits
            // it only if the enter succeeded, so every enter is matched by exactly one exit.
            ctx = Context.enter();
            Scriptable scope = ctx.initStandardObjects(null);

            ScriptableObject.defineClass(scope, ProxyPAC.class);

            // The ProxyPAC instance becomes the scope's prototype, so names the script uses
            // without defining them are looked up on that instance.
            Scriptable s = ctx.newObject(scope, "ProxyPAC");
            scope.setPrototype(s);

            String toExecute = "";
            if (!proxyPACCache.containsKey(proxyPACURL)) {
                BufferedReader inReader = new BufferedReader
                    (new InputStreamReader(proxyPACURL.openStream()));
                String line = null;

                while((line = inReader.readLine()) != null) {
                    if(!line.trim().startsWith("#") && !line.trim().startsWith("//"))
                        contents.append(line).append('\n');
                }
                inReader.close();

                toExecute = contents.toString();
                proxyPACCache.put(proxyPACURL,toExecute);
            } else toExecute = (String)proxyPACCache.get(proxyPACURL);

            // The call is appended after the script, so the value evaluateString returns is the
            // result of FindProxyForURL. The arguments are escaped so a quote or line break in
            // them cannot end the string literal.
            toExecute += "\t FindProxyForURL(\"" + escapeJavaScriptString(url) +
                "\",\"" + escapeJavaScriptString(host) + "\");";

            //The only uncomfortable method being run
            return (String)ctx.evaluateString(scope,
                                              toExecute,
                                              "proxy.pac",
                                              1,
                                              null);
        }
        catch(Throwable e){
            // Every failure, including an I/O error while reading the PAC URL, reaches the caller
            // as a JavaScriptException.
            throw new JavaScriptException(e);
        }
        finally{
            if(ctx != null)
                Context.exit();
        }
    }

    // Escapes a value so it stays inside a double-quoted JavaScript string literal
    private static String escapeJavaScriptString(String value){
        // A null value is concatenated into the script as the string null.
        if(value == null)
            return null;
        StringBuilder escaped = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            switch(c){
                case '\\': escaped.append("\\\\"); break;
                case '"': escaped.append("\\\""); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                // U+2028 and U+2029 end a line in JavaScript source, so they are escaped in the
                // same way as \n and \r.
                case '\u2028': escaped.append("\\u2028"); break;
                case '\u2029': escaped.append("\\u2029"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Arguments are the PAC file path, the full URL and the host. This path does not use the
     * cache, drops only lines that start with # or // at column 0, and inserts the URL and host as
     * given.
     */
    public static void main(String[] args){
        try{
            Context ctx = Context.enter();
            Scriptable scope = ctx.initStandardObjects(null);

            ScriptableObject.defineClass(scope, ProxyPAC.class);

            FileReader in = new FileReader(args[0]);
            BufferedReader inReader = new BufferedReader(in);
            Scriptable s = ctx.newObject(scope, "ProxyPAC", args);
            scope.setPrototype(s);

            String line = null;
            StringBuffer contents = new StringBuffer();
            while((line = inReader.readLine()) != null) {
                //this is for fast removing of javascript comments
                if(!line.startsWith("#") && !line.startsWith("//"))
                    contents.append(line).append('\n');
            }
            inReader.close();

            String toExecute = contents.toString();

            toExecute += "\t FindProxyForURL(\"" + args[1] +
                "\",\"" + args[2] + "\");";

            //The only uncomfortable method being run
            System.out.println(ctx.evaluateString(scope,
                                                  toExecute,
                                                  "proxy.pac",
                                                  1,
                                                  null));
        }
        catch(Throwable t){
            // Any failure only prints its message; nothing is thrown to the caller.
            System.out.println(t.getMessage());
        }
    }
}
