package com.soldetix.ice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.security.authentication.ICELoginModulePropertiesExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JAAS login modules of the ICE server that need no outside server, run through a LoginContext
 * the way LOGON runs them (ICECallbackHandler with the request parameters and the session
 * subject).
 */
public class ICELoginModulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void propertiesExtractorHandsScriptResultsBackToTheLogon() throws Exception {
        File config = folder.newFile("extractor.xml");
        Files.write(config.toPath(), ("<EXTRACTOR>"
                + "<INPUT><PARAM id=\"user\" source=\"callback.userID\"/></INPUT>"
                + "<OUTPUT><PARAM id=\"callback.upper\" source=\"upper\"/>"
                + "<PARAM id=\"callback.nickname\" source=\"nickname\"/></OUTPUT>"
                + "<SCRIPT>succeeded = true; upper = user.toUpperCase(); nickname = null;</SCRIPT>"
                + "</EXTRACTOR>").getBytes(StandardCharsets.UTF_8));
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("userID", "jane");

        login(ICELoginModulePropertiesExtractor.class, Collections.singletonMap("config", config.getPath()), parameters);

        assertEquals("JANE", parameters.get("upper"));
        // a result the script left null is not handed on
        assertFalse(parameters.containsKey("nickname"));
    }

    // ---------------------------------------------------------------- helpers

    private static void login(final Class<?> module, final java.util.Map<String, ?> options, Hashtable<String, String> parameters) throws Exception {
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        ICECallbackHandler handler = new ICECallbackHandler(parameters);
        handler.setSubject(new ICESubject());
        new LoginContext("test", new Subject(), handler, configuration).login();
    }
}
