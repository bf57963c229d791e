/*
 * Registration from an .ini file. ini writes the logo, key and certificate files into the
 * temporary folder and returns the sectioned text that points to them by absolute path. The tests
 * then read the day's log for the service's answer.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J10: a taxpayer registered from an .ini file. */
public class RegisterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String ini(String password) throws Exception {
        String[] files = new String[3];
        String[] names = { "logo.png", "csd.key", "csd.cer" };
        for (int i = 0; i < 3; i++) {
            File file = new File(tmp.getRoot(), names[i]);
            Fixture.write(file, "contenido binario de " + names[i]);
            files[i] = file.getAbsolutePath();
        }
        // Lines are section headers in brackets or key|value pairs, and the CSD password is the
        // only part that varies between tests.
        return "[Datos Generales]\nrfc|BBB020202BBB\nNombre|Empresa Nueva\nRegimenFiscal|601\nEmail|alta@localhost\nLogo|" + files[0]
                + "\n[Domicilio Fiscal]\nCalle|Juarez 1\nMunicipio|Monterrey\nEstado|Nuevo Leon\nPais|Mexico\nCodigoPostal|64000\n"
                + "[CSD]\nContrasenia|" + password + "\nKey|" + files[1] + "\nCer|" + files[2] + "\n";
    }

    @Test
    public void anIniFileRegistersTheTaxpayer() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("alta.ini", ini("12345678a"));
        assertTrue(Fixture.read(Fixture.dayLog()).contains("Respuesta de Registro: Contribuyente BBB020202BBB registrado"));
        // A registered file is removed from folderIn.
        assertFalse(new File(TordaRel.folderIn, "alta.ini").exists());
    }

    @Test
    public void accentedValuesAreReadAsWritten() throws Exception {
        File file = new File(tmp.getRoot(), "alta.ini");
        Fixture.write(file, "[Datos Generales]\nNombre|Compañía Ñandú\n");
        // Accents and ñ written to a UTF-8 file must come back exactly as written.
        assertEquals("Compañía Ñandú", new ReadIni(file.getPath()).getPropertie("Datos Generales", "Nombre"));
    }

    @Test
    public void anEmptyCsdPasswordGetsTheServiceRefusal() throws Exception {
        Fixture.load(tmp.getRoot());
        Fixture.drop("alta.ini", ini(""));
        // The service's refusal is logged under the same Respuesta de Registro prefix as a
        // success.
        assertTrue(Fixture.read(Fixture.dayLog()).contains("Respuesta de Registro: Falta el dato obligatorio passwordCSD"));
    }
}
