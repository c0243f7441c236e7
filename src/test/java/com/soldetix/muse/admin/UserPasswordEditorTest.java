package com.soldetix.muse.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user list of a passwords file as the console's users page asks for it, filtered and sorted.
 */
public class UserPasswordEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void usersWithoutAValueSortLastByEachColumn() throws Exception {
        File passwords = folder.newFile("passwords.xml");
        Files.writeString(passwords.toPath(), "<USERS>"
                + "<USER_RECORD><ID>full</ID><PWD>a</PWD><NAME>Full User</NAME><HOME>/home/full</HOME>"
                + "<GROUP>users</GROUP><EXPIRY>12/31/2099</EXPIRY></USER_RECORD>"
                + "<USER_RECORD><ID>bare</ID><PWD>b</PWD></USER_RECORD></USERS>");
        UserPasswordEditor editor = new UserPasswordEditor(passwords.getPath());
        for (String column : new String[] {"name", "home", "group", "expiry"}) {
            assertEquals(column, List.of("full", "bare"), ids(editor, column, "ascending"));
            assertEquals(column, List.of("bare", "full"), ids(editor, column, "descending"));
        }
    }

    @Test
    public void expirySortsByDateAcrossYears() throws Exception {
        File passwords = folder.newFile("passwords.xml");
        Files.writeString(passwords.toPath(), "<USERS>"
                + "<USER_RECORD><ID>later</ID><PWD>a</PWD><EXPIRY>01/05/2030</EXPIRY></USER_RECORD>"
                + "<USER_RECORD><ID>sooner</ID><PWD>b</PWD><EXPIRY>12/01/2020</EXPIRY></USER_RECORD></USERS>");
        UserPasswordEditor editor = new UserPasswordEditor(passwords.getPath());
        assertEquals(List.of("sooner", "later"), ids(editor, "expiry", "ascending"));
        assertEquals(List.of("later", "sooner"), ids(editor, "expiry", "descending"));
    }

    private static List<String> ids(UserPasswordEditor editor, String sortBy, String sortDirection) {
        Map<String, String> sort = new HashMap<String, String>();
        sort.put("sortBy", sortBy);
        sort.put("sortDirection", sortDirection);
        List<String> ids = new ArrayList<String>();
        for (UserPasswordEntry user : editor.getUsers(null, sort)) {
            ids.add(user.getUserID());
        }
        return ids;
    }
}
