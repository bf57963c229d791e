/*
 * Exercises payroll stamping from a spreadsheet. workbook writes string cells with jxl and created
 * hands the file to Listener. The tests then check the receipts under folderOut/Nomina and the
 * status copy left in folderProcessed. A workbook whose header row is not HEADERS is moved to
 * folderErrors, and the last test calls TordaRel's parsing helpers directly.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** J11: payroll receipts stamped from an .xls workbook, and the rules the layout rests on. */
public class PayrollTest {

    /**
     * Header row of the accepted template; the status copy appends two columns after its last
     * index.
     */
    static final String[] HEADERS = { "No. Empleado", "Nombre", "Num_SS", "RFC", "CURP", "ID_FORMA_PAGO", "CLABE", "Banco",
            "FecIniRealLab", "Antig_SEMANAS", "Puesto", "Tipo_Contrato", "SalDiarioIntegrado", "TipoPercepcion_Clave_Concepto",
            "ImporteGravado", "ImporteExcento", "TipoDeduccion_Clave_Concepto", "ImporteExcentoDed", "Dias", "TipoHoras",
            "HorasExtra", "ImportePagado" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void workbook(File file, String[]... rows) throws Exception {
        file.getParentFile().mkdirs();
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("Nomina", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                // Every cell is a text label, so amounts and dates reach the program as strings
                // such as 450,50 and 01/02/15.
                sheet.addCell(new Label(c, r, rows[r][c]));
            }
        }
        book.write();
        book.close();
    }

    @Test
    public void aWorkbookGivesOneStampedReceiptPerEmployeeAndAStatusCopy() throws Exception {
        Fixture.load(tmp.getRoot());
        // The two rows mix date forms, decimal commas and blank cells; employee 7 has a deduction
        // and overtime, employee 8 neither.
        workbook(new File(TordaRel.folderIn, "nomina.xls"), HEADERS,
                new String[] { "7", "Juan Perez", "12345678901", "PEPJ800101AB1", "PEPJ800101HNLRRN09", "Transferencia",
                        "012345678901234567", "Banamex", "01/02/15", "100", "Analista", "Base", "350.50", "1_P001_Sueldo",
                        "5000.00", "0", "2_D002_ISR", "450,50", "2", "Dobles", "4", "600" },
                new String[] { "8", "Ana Lopez", "12345678902", "LOAA850101AB2", "LOAA850101MNLPNN01", "Transferencia", "",
                        "Banorte", "2016-03-01", "80", "Auxiliar", "Base", "300", "1_P001_Sueldo", "4000", "250", "2_D002_ISR",
                        "0", "0", "", "", "0" });
        Fixture.created("nomina.xls");

        List<File> receipts = Fixture.files(new File(TordaRel.folderOut, "Nomina").getPath(), ".xml");
        assertEquals(2, receipts.size());
        for (File receipt : receipts) {
            String xml = Fixture.read(receipt);
            boolean juan = receipt.getName().endsWith("_7.xml");
            assertTrue(xml.contains("tfd:TimbreFiscalDigital"));
            // Employee 7 must produce two Percepcion elements and the other employee one.
            // Splitting on the element start gives a count of pieces minus one.
            assertEquals(juan ? 2 : 1, xml.split("<nomina:Percepcion ").length - 1);
            assertEquals(juan, xml.contains("<nomina:Deduccion ") && xml.contains("<nomina:HorasExtra "));
        }
        Workbook status = Workbook.getWorkbook(new File(TordaRel.folderProcessed, "nomina.xls"));
        Sheet sheet = status.getSheet(0);
        for (int row = 1; row <= 2; row++) {
            // Column HEADERS.length holds the status, and the next column holds the path of the
            // saved receipt.
            assertEquals("Timbrado", sheet.getCell(HEADERS.length, row).getContents());
            assertTrue(new File(sheet.getCell(HEADERS.length + 1, row).getContents()).exists());
        }
        status.close();
    }

    @Test
    public void aWorkbookOfAnotherTemplateGoesToErrors() throws Exception {
        Fixture.load(tmp.getRoot());
        workbook(new File(TordaRel.folderIn, "otra.xls"), new String[] { "Clave", "Nombre" }, new String[] { "1", "Juan" });
        Fixture.created("otra.xls");
        assertTrue(new File(TordaRel.folderErrors, "otra.xls").exists());
        assertTrue(Fixture.files(TordaRel.folderOut, ".xml").isEmpty());
    }

    @Test
    public void amountsDatesAndCellsAreNormalised() throws Exception {
        // Either separator may mark thousands: both 1.234,56 and 1,234.56 give 1234.56, and a lone
        // comma acts as the decimal point.
        assertEquals(1234.56, TordaRel.aNumero("1.234,56"), 0);
        assertEquals(1234.56, TordaRel.aNumero("1,234.56"), 0);
        assertEquals(12.5, TordaRel.aNumero("12,5"), 0);
        assertEquals(0.0, TordaRel.aNumero(null), 0);
        assertEquals(7, TordaRel.aInteger("7"));
        // A non-integer such as 1.5 yields 0 rather than an exception.
        assertEquals(0, TordaRel.aInteger("1.5"));
        assertEquals("2026-12-15", TordaRel.toFecha("2026-12-15"));
        // dd/MM/yy becomes yyyy-MM-dd, with 15 read as 2015; unreadable text gives an empty
        // string.
        assertEquals("2015-12-31", TordaRel.toFecha("31/12/15"));
        assertEquals("", TordaRel.toFecha("mañana"));
        assertEquals(1234.57, TordaRel.num2Decimals(1234.567), 0);
        Locale locale = Locale.getDefault();
        // Repeated under a locale whose decimal separator is a comma, so rounding must not depend
        // on the default locale; the finally restores it.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            assertEquals(1234.57, TordaRel.num2Decimals(1234.567), 0);
        } finally {
            Locale.setDefault(locale);
        }

        WritableWorkbook book = Workbook.createWorkbook(new ByteArrayOutputStream());
        WritableSheet sheet = book.createSheet("s", 0);
        sheet.addCell(new Label(0, 0, "\u00a0Juan Perez\u00a0"));
        // Non-breaking spaces at both ends are trimmed, and a cell outside the sheet reads as
        // empty.
        assertEquals("Juan Perez", TordaRel.valorCelda(sheet, 0, 0));
        assertEquals("", TordaRel.valorCelda(sheet, 5, 5));
    }
}
