/*
 * Checks printing by counting PDFs that the PDF print queue writes under the user's home PDF
 * folder. Each print test snapshots that folder, turns automatic printing back on, triggers a
 * print and waits for a file not in the snapshot. Printer selection and SendPrint's refusal of
 * non-PDF input are tested directly.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J9: printing on the cups-pdf queue PDF, which writes each job into ~/PDF. */
public class PrintTest {

    /**
     * Fixture.settings writes this line, so swapping it for value 1 turns printing back on.
     */
    static final String OFF = "<automaticPrinting value=\"0\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static boolean aNewPdfIsPrinted(Set<File> before) throws Exception {
        // Passes once any PDF outside the snapshot appears within 60 seconds.
        return Fixture.waitFor(() -> !before.containsAll(Fixture.files(System.getProperty("user.home") + "/PDF", ".pdf")), 60);
    }

    @Test
    public void aStampedInvoiceIsPrintedOnThePrinterOfItsSeries() throws Exception {
        Fixture.load(tmp.getRoot(), OFF, "<automaticPrinting value=\"1\"/>");
        Set<File> before = new HashSet<>(Fixture.files(System.getProperty("user.home") + "/PDF", ".pdf"));
        Fixture.drop("emitidos/f1.xml", StampTest.CFDI);
        assertTrue(aNewPdfIsPrinted(before));
    }

    @Test
    public void theStartPrintsTheTestFile() throws Exception {
        File dir = tmp.getRoot();
        Fixture.settings(dir, OFF, "<automaticPrinting value=\"1\"/>");
        Set<File> before = new HashSet<>(Fixture.files(System.getProperty("user.home") + "/PDF", ".pdf"));
        Process program = Fixture.start(dir);
        try {
            assertTrue(aNewPdfIsPrinted(before));
        } finally {
            // The program runs until killed, so it is destroyed even when the wait fails.
            program.destroy();
        }
    }

    @Test
    public void thePrinterIsChosenBySeries() throws Exception {
        File printers = new File(tmp.getRoot(), "printers.xml");
        Fixture.write(printers, "<c><Printer name=\"Caja\" copies=\"2\"><serie>A</serie></Printer>"
                + "<Printer name=\"Almacen\" copies=\"3\"><serie>B</serie><serie>C</serie></Printer></c>");
        ReadXML.ReadXML(printers.getPath());
        assertEquals("Almacen", ReadXML.getPrinterBySerie("C"));
        // The lookup leaves the matching printer's copies attribute in TordaRel.copies as a side
        // effect.
        assertEquals(3, TordaRel.copies);
        assertEquals("Caja", ReadXML.getPrinterBySerie("A"));
        assertEquals(2, TordaRel.copies);
        assertNull(ReadXML.getPrinterBySerie("Z"));

        Fixture.write(printers, "<c><Printer name=\"Caja\" copies=\"2\"><serie>A</serie></Printer>"
                + "<Printer name=\"Almacen\"><serie>B</serie></Printer></c>");
        ReadXML.ReadXML(printers.getPath());
        // A printer without a copies attribute is not returned for its series.
        assertNull(ReadXML.getPrinterBySerie("B"));
        assertThrows(IOException.class, () -> ReadXML.ReadXML(new File(tmp.getRoot(), "falta.xml").getPath()));
    }

    @Test
    public void aFileThatIsNotAPdfIsRefused() {
        assertThrows(IOException.class, () -> new SendPrint("no es un PDF".getBytes(), "Test", "PDF", 1));
    }
}
