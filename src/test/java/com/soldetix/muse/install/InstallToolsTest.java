/*
 * Runs three installer tools on files laid out in an InstallTry folder and checks what they write.
 * InstalledFiles reads a .uip project copied from the tools resource and writes an XML report.
 * GenerateDocumentation turns a source file's Javadoc into one .htm for the class and one per
 * field. The certificates window is driven through Swing by pressing its buttons and answering the
 * dialogs they open, after which the keystores on disk are read back.
 */
package com.soldetix.muse.install;

import com.soldetix.muse.install.ismp.GenerateDocumentation;
import com.soldetix.muse.install.tools.InstalledFiles;
import com.soldetix.muse.install.utils.SecurityCertificatesTool;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The installer's tools: the installed-files report, the bean documentation, the certificates window. */
public class InstallToolsTest {

    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void installedFilesListsWhatEachActionDeploys() throws Exception {
        InstallTry.copyResource("tools", t.dir);
        File report = new File(t.dir, "installed.xml");
        // InstallTry restores the system properties after the test, so this MUSE_HOME does not
        // reach other tests.
        System.setProperty("MUSE_HOME", t.museHome.getPath());
        InstalledFiles.main(new String[] {"-p", new File(t.dir, "Muse Products.uip").getPath(), "-o", report.getPath()});

        // Whitespace between tags is dropped so the checks match the report whatever its
        // indentation.
        String xml = InstallTry.read(report).replaceAll(">\\s+<", "><");
        assertTrue(xml, xml.contains("<DIRECTORY path='aas'><FILE name='hosts.xml.default' replace='Replace by Version, then Date' action='File Copy'/>"
                + "<FILE name='jaas.config' replace='Replace by Version, then Date' action='File Copy'/></DIRECTORY>"));
        // The same file deployed by two actions is listed twice, once per action with its own
        // replace rule.
        assertTrue(xml, xml.contains("<FILE name='products.db' replace='Replace by Version' action='File Copy'/>"
                + "<FILE name='products.db' replace='Update' action='Ascii Update (add line)'/>"));
    }

    @Test
    public void documentationIsWrittenForTheClassAndItsPrivateFields() throws Exception {
        File src = new File(t.dir, "src");
        // A class with Javadoc, a private field with Javadoc and one without.
        InstallTry.write(new File(src, "SamplePanel.java"), "package sample;\n\n/**\n * Panel that asks for the sample value.\n */\n"
                + "public class SamplePanel {\n\n    /**\n     * The value typed by the user.\n     */\n    private String sampleValue = \"\";\n\n"
                + "    private int noComment;\n}\n");
        File docs = new File(t.dir, "docs");
        GenerateDocumentation.main(new String[] {src.getPath(), docs.getPath()});

        // Each .htm holds the comment text without its markers and leading stars, ending in a
        // newline.
        assertEquals("Panel that asks for the sample value.\n", InstallTry.read(new File(docs, "SamplePanel.htm")));
        assertEquals("The value typed by the user.\n", InstallTry.read(new File(docs, "SamplePanel_sampleValue.htm")));
        // A field without Javadoc still gets its file, left empty.
        assertEquals("", InstallTry.read(new File(docs, "SamplePanel_noComment.htm")));
    }

    /**
     * The certificates window on the install's trust store: a certificate removed there is saved when the
     * user switches to another keystore, one imported into that keystore when the window closes.
     */
    @Test(timeout = 60000)
    public void certificatesToolShowsTheTrustStoreOfTheInstallAndSavesItsChanges() throws Exception {
        // Skipped, not failed, where no display is available.
        Assume.assumeFalse("needs a display (e.g. xvfb-run)", GraphicsEnvironment.isHeadless());
        KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            // A null password loads the JDK's cacerts without checking its integrity.
            jdk.load(in, null);
        }
        Enumeration<String> cas = jdk.aliases();
        // The first alias's certificate goes into the install's trust store and the second's into
        // other.cer for the import, so cacerts must hold at least two entries.
        Certificate ca = jdk.getCertificate(cas.nextElement());
        File cer = new File(t.dir, "other.cer");
        Files.write(cer.toPath(), jdk.getCertificate(cas.nextElement()).getEncoded());
        File jssecacerts = t.file("use/modules/jssecacerts");
        File brodart = t.file("brodart/brodart.keystore");
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        // Stored before the entry is added, so brodart.keystore starts empty and jssecacerts holds
        // only the sample ca.
        store(trust, brodart);
        trust.setCertificateEntry("sample ca", ca);
        store(trust, jssecacerts);
        System.setProperty("MUSE_HOME", t.museHome.getPath());
        // Run on the event thread and waited for, so the window is up before the frame search.
        SwingUtilities.invokeAndWait(() -> SecurityCertificatesTool.main(new String[0]));

        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            // The showing frame with the tool's title; if there are several, the last one found is
            // taken.
            if ("Certificates Tool".equals(f.getTitle()) && f.isShowing()) {
                frame = (JFrame) f;
            }
        }
        assertNotNull(frame);
        try {
            JComboBox<?> keystores = find(frame, JComboBox.class, null);
            // Separators are normalized so the path compares equal whatever slashes or doubled
            // separators the combo shows.
            assertEquals(jssecacerts.getPath(), String.valueOf(keystores.getItemAt(0)).replace('\\', '/').replace("//", "/"));
            JList<?> aliases = find(frame, JList.class, null);
            assertEquals("sample ca", aliases.getModel().getElementAt(0));
            SwingUtilities.invokeAndWait(() -> aliases.setSelectedIndex(0));
            answer(find(frame, JButton.class, "Remove"), JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
            // Switching to the second keystore is what saves the removal, which the next line
            // reads from disk.
            SwingUtilities.invokeAndWait(() -> keystores.setSelectedIndex(1));
            assertFalse(load(jssecacerts).containsAlias("sample ca"));

            // Import opens a file chooser, answered with other.cer; approving it opens an alias
            // prompt, answered next with no button press as it opens by itself.
            answer(find(frame, JButton.class, "Import..."), JFileChooser.class, c -> {
                c.setSelectedFile(cer);
                c.approveSelection();
            });
            answer(null, JOptionPane.class, p -> {
                p.setInputValue("other ca");
                p.setValue(JOptionPane.OK_OPTION);
            });
            JFrame window = frame;
            SwingUtilities.invokeAndWait(() -> {
                window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); // the tool's own exits the process
                // Sent as the window's close button would send it; closing saves the import into
                // brodart.keystore.
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            });
            assertTrue(load(brodart).containsAlias("other ca"));
        } finally {
            frame.dispose();
        }
    }

    private static void store(KeyStore keystore, File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            keystore.store(out, new char[0]); // the tool opens it with the empty password of its field
        }
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(f)) {
            // Read back with the same empty password the stores were written with.
            keystore.load(in, new char[0]);
        }
        return keystore;
    }

    /** Presses the button (if any) and answers the modal dialog it opens, holding a T, with the answer. */
    private static <T extends Component> void answer(JButton button, Class<T> type, Consumer<T> answer) throws Exception {
        if (button != null) {
            // invokeLater, not invokeAndWait: the click opens a modal dialog and does not return
            // until that closes, which only this method's answer does.
            SwingUtilities.invokeLater(button::doClick);
        }
        // Polls every 50 ms with no limit of its own; the test's timeout ends a wait for a dialog
        // that never opens.
        while (true) {
            for (Window w : Window.getWindows()) {
                T found = w instanceof JDialog && w.isShowing() ? find((Container) w, type, null) : null;
                if (found != null) {
                    // The answer runs on the event thread, where Swing components must be changed.
                    SwingUtilities.invokeAndWait(() -> answer.accept(found));
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /** The first T in c, with the text if one is given. */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // Searches depth first in component order; a text may only be given when T is a
            // button, as the child is cast to AbstractButton to read it.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
