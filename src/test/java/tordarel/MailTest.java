/*
 * Checks the mail step end to end. Each test loads a working folder with automatic mailing on,
 * points the copied mail settings at a port, drops a layout carrying a client address, then
 * inspects what arrived or what was logged. The GreenMail rule runs an SMTP server for each test.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/** J8: the stamped XML and PDF mailed to the layout's client address. */
public class MailTest {

    /**
     * StampTest's layout plus the Datos Adicionales section that supplies the recipient.
     */
    static final String LAYOUT = StampTest.LAYOUT + "[Datos Adicionales]\nemailCliente|cliente@localhost\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    void load(int port) throws Exception {
        Fixture.load(tmp.getRoot(), "sendMailAutomatic", "true");
        File config = new File(tmp.getRoot(), "configuracion/emailConfiguration.xml");
        // Must run after Fixture.load, which copies the shipped mail settings that this line then
        // rewrites.
        Fixture.write(config, Fixture.set(Fixture.read(config), "port", String.valueOf(port)));
    }

    @Test
    public void aStampedLayoutIsMailedWithItsXmlAndPdf() throws Exception {
        load(ServerSetupTest.SMTP.getPort());
        Fixture.drop("emitidos/l1.txt", LAYOUT);
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("cliente@localhost", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        // The body comes first, then the XML and the PDF, in the order Mailer adds them.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(1).getFileName().endsWith(".xml") && parts.getBodyPart(2).getFileName().endsWith(".pdf"));
    }

    @Test
    public void anUnreachableMailServerIsLoggedAndTheStampStands() throws Exception {
        // A freshly freed port with no listener makes the send fail.
        load(Fixture.freePort());
        Fixture.drop("emitidos/l1.txt", LAYOUT);
        assertEquals(1, Fixture.files(TordaRel.folderOut, ".xml").size());
        String log = Fixture.read(Fixture.dayLog());
        assertTrue(log.contains("Error al enviar correo") && log.contains("Timbrado Satisfactorio.. Archivo: emitidos/l1.txt"));
    }
}
