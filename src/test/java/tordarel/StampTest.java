/*
 * Drives the stamping paths through Listener against the local stamping service. Each test loads a
 * fresh working folder and drops CFDI XML, sectioned layouts, .dig/.cpo pairs or cancellation
 * files. It then checks where outputs, moved inputs and error copies land, along with the log and
 * the SQLite rows. Several tests reload the settings mid-test with other naming rules, relying on
 * Fixture.load to reset TordaRel's static state.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J2 to J7 and J12 through Listener, against the stand-in service. */
public class StampTest {

    /**
     * Unstamped version 3.2 invoice with serie A, folio 101 and issuer AAA010101AAA; the folder
     * and name rules below produce paths from these values.
     */
    static final String CFDI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" version=\"3.2\" serie=\"A\" folio=\"101\""
            + " tipoDeComprobante=\"ingreso\" total=\"116.00\"><cfdi:Emisor rfc=\"AAA010101AAA\" nombre=\"Demo\"/>"
            + "<cfdi:Receptor rfc=\"XAXX010101000\" nombre=\"Cliente\"/><cfdi:Conceptos><cfdi:Concepto cantidad=\"1\""
            + " descripcion=\"Servicio\" importe=\"100.00\"/></cfdi:Conceptos></cfdi:Comprobante>";
    /**
     * Header, issuer and receptor sections shared by LAYOUT and the .dig test, with serie B.
     */
    static final String HEADER = "[Encabezado]\nfecha|asignarFecha\nserie|B\nfolio|7\ntipoDeComprobante|ingreso\n"
            + "[Emisor]\nrfc|AAA010101AAA\nnombre|Demo\n[Receptor]\nrfc|XAXX010101000\nnombre|Cliente\n";
    static final String LAYOUT = HEADER + "[Concepto]\ncantidad|1\ndescripcion|Asesoria\nimporte|10\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File stamped() throws Exception {
        // Fails unless exactly one XML exists under folderOut, subfolders included.
        List<File> xml = Fixture.files(TordaRel.folderOut, ".xml");
        assertEquals(1, xml.size());
        return xml.get(0);
    }

    static String uuid(File xml) throws Exception {
        // The greedy prefix makes group 1 the value of the last UUID attribute; without one the
        // whole text comes back.
        return Fixture.read(xml).replaceFirst("(?s).*UUID=\"([^\"]+)\".*", "$1");
    }

    @Test
    public void anXmlCfdiIsStampedFiledMovedAndRecorded() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("emitidos/f1.xml", CFDI);
        File xml = stamped();
        assertTrue(Fixture.read(xml).contains("tfd:TimbreFiscalDigital"));
        assertTrue(new File(xml.getPath().replace(".xml", ".pdf")).exists());
        // The periodic subfolder is the XML's parent minus the folderOut prefix, and the moved
        // input must sit under the same subpath of folderProcessed.
        String periodic = xml.getParent().substring(TordaRel.folderOut.length());
        assertTrue(new File(TordaRel.folderProcessed + periodic, "f1.xml").exists());
        assertFalse(new File(TordaRel.folderIn, "emitidos/f1.xml").exists());
        ResultSet row = TordaRel.conexion.getLastTimbrado();
        assertTrue(row.next());
        // The recorded name is the output's base name without .xml, and folio holds the stamp
        // UUID.
        assertEquals(xml.getName().replace(".xml", ""), row.getString("nombre_archivo"));
        assertEquals("emitidos/f1.xml", row.getString("archivo_origen"));
        assertEquals(uuid(xml), row.getString("folio"));
        assertEquals("AAA010101AAA", row.getString("rfc_emisor"));

        // A name with an extra dot is moved under its full name.
        Fixture.drop("emitidos/f.2.xml", CFDI);
        assertTrue(new File(TordaRel.folderProcessed + periodic, "f.2.xml").exists());
    }

    @Test
    public void aSectionedLayoutIsStamped() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("emitidos/l1.txt", LAYOUT);
        String xml = Fixture.read(stamped());
        assertTrue(xml.contains("descripcion=\"Asesoria\"") && xml.contains("tfd:TimbreFiscalDigital"));
        assertFalse(new File(TordaRel.folderIn, "emitidos/l1.txt").exists());
    }

    @Test
    public void aRefusedTextLeavesTheAnswerInErrorsAndTheInputInErrorProcessed() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("emitidos/malo.txt", "ni XML ni layout");
        // The service's answer is saved under the input's name in folderErrors, while the input
        // itself goes below folderErrorProcessed.
        assertTrue(Fixture.read(new File(TordaRel.folderErrors, "malo.txt")).contains("no es un CFDI"));
        assertEquals(1, Fixture.files(TordaRel.folderErrorProcessed, "malo.txt").size());
        assertFalse(new File(TordaRel.folderIn, "emitidos/malo.txt").exists());
        assertTrue(Fixture.read(Fixture.dayLog()).contains("Error en Timbrado de archivo: emitidos/malo.txt"));

        Fixture.drop("emitidos/d1.txt", "[Datos Generales]\nserie|B\n[Datos del Emisor]\nemRfc|AAA010101AAA\n"
                + "[Datos del Receptor]\nreRfc|XAXX010101000\n");
        File refused = Fixture.files(TordaRel.folderErrorProcessed, "d1.txt").get(0);
        // Once the text yields an issuer RFC, the refused input is filed below a folder named
        // after that RFC.
        assertTrue(refused.getPath().startsWith(new File(TordaRel.folderErrorProcessed, "AAA010101AAA").getPath()));
    }

    @Test
    public void aStampIsCancelledOnceAndTheTextFormCancelsToo() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("emitidos/f1.xml", CFDI);
        String stampedXml = Fixture.read(stamped());
        // The stamped XML itself is the cancellation request, so dropping the same content twice
        // tests a repeat cancel of one UUID.
        Fixture.drop("cancelados/c1.xml", stampedXml);
        assertTrue(new File(TordaRel.folderProcessed, "AAA010101AAA/Comprobantes_Cancelados/c1.xml").exists());
        Fixture.drop("cancelados/c2.xml", stampedXml);
        assertTrue(new File(TordaRel.folderErrorProcessed, "AAA010101AAA/Error_Cancelados/c2.xml").exists());
        assertTrue(Fixture.read(Fixture.dayLog()).contains("Error cancelando c2.xml"));
        // The log file must be closed again after the error is written.
        assertFalse(Fixture.open(Fixture.dayLog()));
        // Text without a | separator gives no RFC, so the file lands directly in Error_Cancelados.
        Fixture.drop("cancelados/c4.txt", "sin separador");
        assertTrue(new File(TordaRel.folderErrorProcessed, "Error_Cancelados/c4.txt").exists());
        assertFalse(new File(TordaRel.folderIn, "cancelados/c4.txt").exists());

        Fixture.drop("emitidos/l1.txt", LAYOUT);
        // The first invoice's output is still present, so the layout's output is picked by the _B_
        // that its serie B puts in the name.
        File layoutXml = Fixture.files(TordaRel.folderOut, ".xml").stream().filter(f -> f.getName().contains("_B_")).findFirst().get();
        // Text form: the issuer RFC, a | and the UUID.
        Fixture.drop("cancelados/c3.txt", "AAA010101AAA|" + uuid(layoutXml));
        assertTrue(new File(TordaRel.folderProcessed, "AAA010101AAA/Comprobantes_Cancelados/c3.txt").exists());
        assertFalse(new File(TordaRel.folderIn, "cancelados/c3.txt").exists());
    }

    @Test
    public void aDigCpoPairIsStampedAsOneRequest() throws Exception {
        Fixture.load(tmp.getRoot());
        // Both halves are needed: the .cpo's concept must appear in the XML stamped from the .dig
        // header.
        Fixture.drop("emitidos/p1.dig", HEADER);
        Fixture.drop("emitidos/p1.cpo", "[Concepto]\ncantidad|2\ndescripcion|Del cpo\nimporte|20\n");
        String xml = Fixture.read(stamped());
        assertTrue(xml.contains("rfc=\"XAXX010101000\"") && xml.contains("descripcion=\"Del cpo\""));
        assertFalse(new File(TordaRel.folderIn, "emitidos/p1.dig").exists() || new File(TordaRel.folderIn, "emitidos/p1.cpo").exists());
        // The moved .cpo is filed at the top of folderProcessed.
        assertTrue(new File(TordaRel.folderProcessed, "p1.cpo").exists());

        Fixture.drop("emitidos/q1.dig", "sin encabezado");
        Fixture.drop("emitidos/q1.cpo", "nada");
        // An unusable pair sends both files to folderErrorProcessed.
        assertTrue(new File(TordaRel.folderErrorProcessed, "q1.dig").exists() && new File(TordaRel.folderErrorProcessed, "q1.cpo").exists());
        assertFalse(Fixture.open(Fixture.dayLog()));
    }

    @Test
    public void theFileNameRuleAndPeriodicFoldersNameTheOutput() throws Exception {
        // The expected name F-AAA010101AAA-FAC-A-101 traces this rule: prefix F, issuer rfc, then
        // type, serie and folio, every part joined by the separator swapped to -, with ingreso
        // written as FAC. The periodic rule builds rfc, date, year, month, day, serie and branch
        // folders, and the branch code becomes SUC01.
        Fixture.load(tmp.getRoot(), "fileName", "Prefijo::F--Emisor::rfc--Comprobante::tipoDeComprobante_serie_folio",
                "<fileName separatorfilename=\"_\">", "<fileName separatorfilename=\"-\">",
                "structureFoldersPeriodic", "rfc__fecha__anio__mes__dia__serie__sucursal", "<branch code=\"Matriz\"", "<branch code=\"SUC01\"");
        String d = TordaRel.getDate();
        String month = new SimpleDateFormat("MMMM", new Locale("es")).format(new Date());
        // The month is the Spanish name with its first letter upper-cased; the year is the date's
        // first four characters and the day runs from its ninth character on.
        String dated = "AAA010101AAA/" + d + "/" + d.substring(0, 4) + "/" + month.substring(0, 1).toUpperCase() + month.substring(1)
                + "/" + d.substring(8) + "/";
        Fixture.drop("emitidos/f1.xml", CFDI);
        assertTrue(new File(TordaRel.folderOut, dated + "A/SUC01/F-AAA010101AAA-FAC-A-101.xml").exists());

        Fixture.drop("emitidos/f2.xml", CFDI.replace("serie=\"A\" ", "").replace("ingreso", "egreso"));
        // Without a serie the serie folder is Sin_Serie and the name keeps an empty part, which
        // gives --; egreso is written NCR.
        assertTrue(new File(TordaRel.folderOut, dated + "Sin_Serie/F-AAA010101AAA-NCR--101.xml").exists());

        Fixture.load(tmp.getRoot(), "fileName", "conserve_name", "structureFoldersPeriodic", "anio__mes");
        Fixture.drop("emitidos/k1.xml", CFDI);
        // conserve_name keeps the input name and appends .xml, which gives k1.xml.xml.
        File kept = Fixture.files(TordaRel.folderOut, "k1.xml.xml").get(0);
        assertFalse(new File(TordaRel.folderIn, "emitidos/k1.xml").exists());
        ResultSet row = TordaRel.conexion.getLastTimbrado();
        assertTrue(row.next());
        assertEquals(uuid(kept), row.getString("folio"));
        // The database stores the stamp time with a space where the XML has T.
        assertTrue(Fixture.read(kept).contains("FechaTimbrado=\"" + row.getString("fecha_timbrado").replace(" ", "T")));

        Fixture.load(tmp.getRoot(), "templateFileName", "0");
        Fixture.drop("emitidos/k2.xml", CFDI);
        assertEquals(1, Fixture.files(TordaRel.folderOut, "k2.xml").size());
    }

    @Test
    public void payrollGoesUnderNominaAndARetentionIsNamedByItsOwnRule() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("emitidos/recibo.txt", LAYOUT + "[ComplementoNomina]\nNumEmpleado|7\n[Percepcion]\nClave|P001\n");
        File nomina = stamped();
        // A layout with a ComplementoNomina section is filed under Nomina and then the issuer RFC,
        // and is named after the input, recibo.xml.
        assertTrue(nomina.getPath().startsWith(new File(TordaRel.folderOut, "Nomina/AAA010101AAA").getPath()));
        assertEquals("recibo.xml", nomina.getName());

        String retencion = "<retenciones:Retenciones xmlns:retenciones=\"http://www.sat.gob.mx/esquemas/retencionpago/1\">"
                + "<retenciones:Emisor RFCEmisor=\"BBB020202BBB\"/><retenciones:Receptor><retenciones:Nacional RFCRecep=\"XAXX010101000\"/>"
                + "</retenciones:Receptor><retenciones:Complemento><tfd:TimbreFiscalDigital xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
                + " UUID=\"R-1\" FechaTimbrado=\"2026-01-31T10:00:00\"/></retenciones:Complemento></retenciones:Retenciones>";
        File answer = new File(tmp.getRoot(), "tmp/temp.xml");
        // An answer in the service's shape, with the retention XML base64-encoded inside an xml
        // element, is written where SaveXML_PDF reads it.
        Fixture.write(answer, "<timbrarResponse><xml>" + Base64.getEncoder().encodeToString(retencion.getBytes("UTF-8")) + "</xml></timbrarResponse>");
        assertTrue(new SaveXML_PDF().SaveXML_PDF(answer.getPath(), "r1.xml", TordaRel.folderOut));
        // A retention is named issuer RFC, underscore, UUID, inside a folder named after that RFC.
        assertEquals(1, Fixture.files(TordaRel.folderOut + "/BBB020202BBB", "BBB020202BBB_R-1.xml").size());
    }
}
