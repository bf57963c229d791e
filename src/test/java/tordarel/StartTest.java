/*
 * Checks how the program behaves from start-up to exit. Three tests write settings into a fresh
 * temporary folder, launch the program as a separate process with Fixture.start, and then poll its
 * folders, logs or exit. One test works on the folder through Fixture.load and Fixture.drop
 * instead of launching a process.
 */
package tordarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J1, J5 and J13: the program started as its own process, as the README starts it. */
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsWatchesFolderInAndMovesAFileOutsideTheInputFoldersToErrorProcessed() throws Exception {
        File dir = tmp.getRoot();
        Fixture.settings(dir);
        Process program = Fixture.start(dir);
        try {
            // The input file is written only after the start message is in out.log and
            // Fixture.watching holds, so it is dropped while the program is already watching.
            assertTrue(Fixture.waitFor(() -> Fixture.read(new File(dir, "out.log")).contains("Proceso Activo Satisfactoriamente...")
                    && Fixture.watching(program), 60));
            Fixture.write(new File(dir, "entrada/suelto.txt"), "fuera de emitidos y cancelados");
            assertTrue(Fixture.waitFor(() -> new File(dir, "procesadosError/suelto.txt").exists()
                    && !new File(dir, "entrada/suelto.txt").exists(), 30));
        } finally {
            // Destroying the process in finally keeps a failed assertion from leaving the watcher
            // running; the other tests expect the process to end by itself.
            program.destroy();
        }
    }

    @Test
    public void aFileOutsideTheInputFoldersStaysWhenItsCopyFails() throws Exception {
        Fixture.load(tmp.getRoot());
        // A directory created at the target path takes the file's name in procesadosError, so the
        // copy there fails and the file must remain in folderIn.
        new File(TordaRel.folderErrorProcessed, "suelto.txt").mkdirs();
        Fixture.drop("suelto.txt", "fuera de emitidos y cancelados");
        assertTrue(new File(TordaRel.folderIn, "suelto.txt").exists());
    }

    @Test
    public void withExecutionParametersOneTheFileNamedOnTheCommandLineIsStampedAndTheProcessExits() throws Exception {
        File dir = tmp.getRoot();
        Fixture.settings(dir, "executionParameters", "1");
        Fixture.write(new File(dir, "entrada/emitidos/f1.xml"), StampTest.CFDI);
        Process program = Fixture.start(dir, "emitidos/f1.xml");
        // A true result means the process ended by itself within 60 seconds; the output folder
        // must then hold exactly one stamped XML file.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, Fixture.files(new File(dir, "salida").getPath(), ".xml").size());
    }

    @Test
    public void aSettingsFileMissingARequiredNodeIsLoggedAndTheProcessExits() throws Exception {
        File dir = tmp.getRoot();
        Fixture.settings(dir, "<storedDB>1</storedDB>", "");
        Process program = Fixture.start(dir);
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        assertTrue(Fixture.read(new File(dir, "logStart.txt")).contains("Error al cargar el archivo de configuración"));
    }
}
