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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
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
        System.setProperty("MUSE_HOME", t.museHome.getPath());
        InstalledFiles.main(new String[] {"-p", new File(t.dir, "Muse Products.uip").getPath(), "-o", report.getPath()});

        String xml = InstallTry.read(report).replaceAll(">\\s+<", "><");
        assertTrue(xml, xml.contains("<DIRECTORY path='aas'><FILE name='hosts.xml.default' replace='Replace by Version, then Date' action='File Copy'/>"
                + "<FILE name='jaas.config' replace='Replace by Version, then Date' action='File Copy'/></DIRECTORY>"));
        assertTrue(xml, xml.contains("<FILE name='products.db' replace='Replace by Version' action='File Copy'/>"
                + "<FILE name='products.db' replace='Update' action='Ascii Update (add line)'/>"));
    }

    @Test
    public void documentationIsWrittenForTheClassAndItsPrivateFields() throws Exception {
        File src = new File(t.dir, "src");
        InstallTry.write(new File(src, "SamplePanel.java"), "package sample;\n\n/**\n * Panel that asks for the sample value.\n */\n"
                + "public class SamplePanel {\n\n    /**\n     * The value typed by the user.\n     */\n    private String sampleValue = \"\";\n\n"
                + "    private int noComment;\n}\n");
        File docs = new File(t.dir, "docs");
        GenerateDocumentation.main(new String[] {src.getPath(), docs.getPath()});

        assertEquals("Panel that asks for the sample value.\n", InstallTry.read(new File(docs, "SamplePanel.htm")));
        assertEquals("The value typed by the user.\n", InstallTry.read(new File(docs, "SamplePanel_sampleValue.htm")));
        assertEquals("", InstallTry.read(new File(docs, "SamplePanel_noComment.htm")));
    }

    @Test
    public void certificatesToolShowsTheTrustStoreOfTheInstall() throws Exception {
        Assume.assumeFalse("needs a display (e.g. xvfb-run)", GraphicsEnvironment.isHeadless());
        KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            jdk.load(in, null);
        }
        Certificate ca = jdk.getCertificate(jdk.aliases().nextElement());
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("sample ca", ca);
        File jssecacerts = t.file("use/modules/jssecacerts");
        jssecacerts.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(jssecacerts)) {
            trust.store(out, new char[0]); // the tool opens it with the empty password of its field
        }
        System.setProperty("MUSE_HOME", t.museHome.getPath());
        SwingUtilities.invokeAndWait(() -> SecurityCertificatesTool.main(new String[0]));

        Frame frame = null;
        for (Frame f : Frame.getFrames()) {
            if ("Certificates Tool".equals(f.getTitle()) && f.isShowing()) {
                frame = f;
            }
        }
        assertNotNull(frame);
        try {
            JComboBox<?> keystores = find(frame, JComboBox.class);
            assertEquals(jssecacerts.getPath(), String.valueOf(keystores.getItemAt(0)).replace('\\', '/').replace("//", "/"));
            assertEquals("sample ca", find(frame, JList.class).getModel().getElementAt(0));
        } finally {
            frame.dispose();
        }
    }

    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
