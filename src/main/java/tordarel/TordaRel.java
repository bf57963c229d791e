/*
 * Runs a file-driven stamping connector. main reads an XML configuration into static fields, can
 * list printers and print a test file, opens a SQLite log when configured, and then either watches
 * folderIn or processes one file named on the command line and exits. ejecutaEnvio cancels or
 * stamps one input file depending on its subfolder, and ejecutaEnvio2Files stamps the filenameA
 * and filenameB pair; both then copy the input into a processed or error tree and delete it.
 * procesarXLS turns each row of a payroll sheet into a text layout, stamps it, and writes a status
 * column into a copy of the sheet. The processing methods share the static timbrado, cancelado,
 * save and resplogs fields, replacing them on every call, so getParameters must run before any of
 * them.
 */
package tordarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Every member except getPaths is static. getParameters fills the configuration fields, and each
 * processing call replaces the worker objects and the log writer.
 */
public class TordaRel {

    public static boolean complete;
    /**
     * These three flags come from the generateCBB, generateTXT and generatePDF nodes and are
     * passed to realizaTimbrado as the strings "true" or "false".
     */
    public static boolean generateCBB;
    public static boolean generateTXT;
    public static boolean generatePDF;
    /**
     * When true, ejecutaEnvio mails the result after a successful stamp, but only if the input
     * layout carries a customer email key.
     */
    public static boolean sendMailAutomatic;
    public static boolean esNomina;
    public static boolean esDocRetenciones;
    /**
     * UserPass and UserId are copied into each new timbrado or cancelado by inicializaHeaders and
     * inicializaHeadersCancelado.
     */
    public static String UserPass;
    public static String UserId;
    /**
     * Sent as the emitter RFC on every stamp and cancel request; procesarXLS also writes it into
     * the payroll layout and into each output file name.
     */
    public static String emisorRFC;
    public static String text2CFDI;
    /**
     * Root input folder. Files directly in its folderCancelados subfolder are cancelled, and files
     * in folderEmitidos, or in folderIn itself when folderEmitidos is empty, are stamped.
     */
    public static String folderIn;
    public static String folderOut;
    public static String folderLogs;
    public static String folderErrors;
    public static String urlService;
    /**
     * Successful inputs are copied here, under a per-period subfolder for single stamps and under
     * <RFC>/Comprobantes_Cancelados for cancellations.
     */
    public static String folderProcessed;
    /**
     * Failed inputs are copied here, under the same kind of structure as folderProcessed, or flat
     * for rejected paths and refused pairs.
     */
    public static String folderErrorProcessed;
    public static String OutFileName;
    public static String folderEmitidos;
    public static String folderCancelados;
    /**
     * Pattern passed to save.createStructure to name the subfolder that receives a failed stamp.
     */
    public static String structurefoldersPeriodic;
    public static String extensionCBB;
    public static String separatorFileName;
    public static String OutNominaName;
    public static String separatorNominaName;
    public static String siglaFactura;
    public static String siglaNotaCredito;
    public static String branchActive;
    public static String OutRetencionFileName;
    public static String separatorRetencionFileName;
    public static String pdf_leyenda;
    public static String fileNameDateFormat;
    /**
     * Payroll constants from the configuration, used to build every row in procesarXLS; set to
     * null when any of its nodes cannot be read.
     */
    public static HashMap<String, String> mapNomina;
    /**
     * Maps each generated PDF name to its directory; rebuilt for each recognised spreadsheet.
     */
    public static HashMap<String, String> mapPDFS;
    /**
     * timbrado, cancelado and save are recreated for each file or row, so a value set on one does
     * not carry over to the next.
     */
    public static realizaTimbrado timbrado;
    public static realizaCancelado cancelado;
    public static SaveXML_PDF save;
    /**
     * Log writer for the current operation, reopened on the daily file folderLogs/yyyy-MM-dd.txt
     * by each processing method.
     */
    public static Response resplogs;
    public static String path;
    public static String fileseparator;
    /**
     * Working directory of the process, used as the base for configuracion/ and tmp/.
     */
    public static String pathdir;
    public static Jnotify_fm monitor;
    public static ConexionSqlite conexion;
    public static int foldersPeriodic;
    public static int templateFileName;
    /**
     * The value 1 makes main list the print services and allows the test print.
     */
    public static int automaticPrinting;
    public static int copies;
    /**
     * The value 0 starts the folder watcher; any other value makes main process a single
     * command-line file.
     */
    public static int executionParameters;
    /**
     * The value 1 opens conexion at startup, and every later conexion.addLog call is guarded by
     * the same check.
     */
    public static int storedDB;
    public static int printTest;
    /**
     * The value 1 makes getParameters read the fileNameDateFormat node; it is 0 when the attribute
     * is missing or not an integer.
     */
    public static int parsefileDate;
    /**
     * filenameA and filenameB name the pair that ejecutaEnvio2Files stamps together; main resets
     * both to null, so they must be set before that method runs.
     */
    public static String filenameA;
    public static String filenameB;
    /**
     * Path of the PDF printed once at startup when printTest is above 0; it is "" when the
     * attribute cannot be read.
     */
    public static String fileTest;

    /**
     * Delay value from the configuration, 0 when the node is absent or not an integer.
     */
    public static int idelay;

    //Modo de demostración. El valor predeterminado es SI.
    public static int DEMO_MODE = 1;

    /**
     * @param args the command line arguments
     * @throws java.lang.Exception
     * @throws java.io.IOException
     */
    public static void main(String[] args) throws Exception, IOException {
        // Any exception during startup is written with its stack trace to logStart.txt in the
        // working directory, and the process exits with status 0.
        try {
            filenameA = null;
            filenameB = null;
            fileseparator = System.getProperty("file.separator");
            // The regex \\* matches a literal asterisk and the replacement \\\\ yields a single
            // backslash, so any asterisk in the separator becomes one backslash.
            fileseparator = fileseparator.replaceAll("\\*", "\\\\");
            path = System.getProperty("java.class.path");
            // The separator is used inside a regular expression. On a backslash system, the
            // doubled separator in the first call is what matches one literal backslash; on a
            // slash system, the second call does the match.
            path = path.replaceFirst("build" + fileseparator + fileseparator + "classes", "");
            path = path.replaceFirst("build" + fileseparator + "classes", "");
            pathdir = System.getProperty("user.dir");
            // getParameters must finish before anything else, because every later step reads the
            // static fields it sets, and it exits the process on a bad configuration.
            getParameters(pathdir + fileseparator + "configuracion" + fileseparator + "init_java_layout.xml");
            int printIndex = 0;
            if (automaticPrinting == 1) {
                // The printer name is looked up with the literal string "null" as the series key.
                String Impresora = ReadXML.getPrinterBySerie("null");
                printIndex = -1;
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
                System.out.println("Impresoras Disponibles: " + printServices.length);
                int indextmp = -1;
                // indextmp ends at the number of print services minus one, so it stays -1 only
                // when no print service is found.
                for (PrintService printer : printServices) {
                    indextmp++;
                    if (printer.getName() == Impresora) {
                        printIndex = indextmp;
                    }

                    System.out.println(printer.getName());
                }
                System.out.println("");
                //Imprimiendo Test PDF
                if (printTest > 0) {
                    // The test print needs at least one print service and a non-blank fileTest
                    // path; failures are printed and do not stop startup.
                    if (indextmp > -1 && !fileTest.trim().equals("")) {
                        try {

                            System.out.println("Imprimiendo: " + fileTest);
                            SendPrint.print(fileTest, Impresora, 1);

                        } catch (Exception ep) {
                            System.out.println("Error al imprimir test");
                            ep.printStackTrace();
                        }
                    }
                }
            }

            // The connection must exist before any processing, because every addLog call depends
            // only on storedDB being 1.
            if (storedDB == 1) {
                conexion = new ConexionSqlite();
            }
            // executionParameters 0 runs as a folder watcher on folderIn. Any other value with one
            // argument hands that file, named relative to folderIn, to Listener as the watcher
            // would, then exits.
            if (executionParameters == 0) {
                monitor = new Jnotify_fm();
                System.out.println("Proceso Activo Satisfactoriamente...");
                monitor.BeginMonitors(folderIn);
            } else if (args.length == 1) {
                System.out.println("Se procesara el archivo: " + args[0]);
                String fileName = args[0];
                new Listener().fileCreated(0, folderIn, fileName);
                System.exit(0);
            }
        } catch (Exception q) {
            // The startup log is written beside the working directory, not in folderLogs, because
            // the configuration may not have loaded.
            String logStart = System.getProperty("user.dir") + System.getProperty("file.separator") + "logStart.txt";
            resplogs = new Response(logStart);
            resplogs.addData(getTimestamp() + "-" + "Error al iniciar el conector\r\n");
            StringWriter writer = new StringWriter();
            q.printStackTrace(new PrintWriter(writer));
            String stackTrace = writer.toString();
            resplogs.addData(stackTrace + "\r\n\n");
            resplogs.done();
            System.exit(0);
        }
    }

    /**
     * Stamps or cancels one input file, depending on which input subfolder holds it. The result is
     * moved to the processed or error tree, and the input file is removed once it is copied there.
     */
    public static void ejecutaEnvio(String fileName, String name, String extension) {
        // Builds the bare file name from the path's last segment with the given extension. For
        // example, "in/emitidos/f1.txt" with separator "/" and extension "txt" gives "f1.txt". A
        // path with no dot makes substring throw.
        String archivo = fileName.substring(fileName.lastIndexOf(fileseparator) + 1, fileName.lastIndexOf('.')) + "." + extension;
        // In the cancel branch, complemento holds the emitter RFC at index 0 and the UUID at index
        // 1, taken from the "::"-joined lookup result.
        String[] complemento = new String[2];
        String msg = new String();
        String uuiD = new String();
        complemento[0] = "";
        try {
            // If the daily log cannot be opened, resplogs keeps whatever writer it held before,
            // and later addData calls go there.
            resplogs = new Response(folderLogs + fileseparator + getDate() + ".txt");
        } catch (IOException ex) {
            System.out.println("No se puede crear archivo log en " + folderLogs + fileseparator + getDate() + ".txt");
        }
        // The comparison ignores case and covers the whole path, so only files directly in
        // folderIn/folderCancelados or in the stamping folder qualify. A file in any deeper
        // subfolder goes to the rejection branch.
        if (fileName.toLowerCase().equals((folderIn + fileseparator + folderCancelados + fileseparator + archivo).toLowerCase())
                || fileName.toLowerCase().equals((folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + archivo).toLowerCase())) {
            try {
                //Archivo Temporal para el resultado
                File temp = new File(pathdir + fileseparator + "tmp" + fileseparator + "temp.xml");
                init_keystore();
                File ind = new File(folderIn);

                // Counts every entry in folderIn, subfolders included. If folderIn is not a
                // readable directory, list returns null and the resulting exception propagates,
                // because only IOException is caught below.
                int Filesaprocesar = ind.list().length;

                if (fileName.toLowerCase().equals((folderIn + fileseparator + folderCancelados + fileseparator + archivo).toLowerCase())) {
                    cancelado = new realizaCancelado();
                    save = new SaveXML_PDF();
                    inicializaHeadersCancelado();
                    try {
                        // Any exception from the lookup falls back to "::", which splits into two
                        // empty parts.
                        uuiD = save.getUUID(folderCancelados + fileseparator + archivo, extension);
                    } catch (Exception ex) {
                        uuiD = "::";
                    }
                    // A failed lookup returns its error text instead of the pair; it is cancelled
                    // with an empty RFC and UUID, which the service refuses.
                    complemento = (uuiD != null && uuiD.contains("::") ? uuiD : "::").split("::", -1);
                    // split with limit -1 keeps trailing empty strings, so index 1 always exists:
                    // "ABC::" gives ["ABC", ""] and "::" gives ["", ""].
                    cancelado.setEmisorRFC(complemento[0]);
                    cancelado.setUUID(complemento[1]);
                    // The boolean result alone decides whether the file goes to the processed tree
                    // or the error tree.
                    boolean resul = cancelado.realizaCancelado(archivo);
                    if (resul) {
                        msg = "Cancelado Satisfactorio.. Archivo: " + archivo + " procesado";
                        System.out.println(msg);
                        resplogs.addData(TordaRel.getTimestamp() + '-' + msg + "\r\n");

                        // With an empty RFC, the folder becomes
                        // folderProcessed/<sep>/Comprobantes_Cancelados, one level shallower.
                        File fol = new File(folderProcessed + fileseparator + complemento[0] + fileseparator + "Comprobantes_Cancelados");
                        if (!fol.exists()) {
                            fol.mkdirs();
                        }
                        // The input is deleted only after the copy returns; if copyFile throws,
                        // the delete is skipped, the file stays in the input folder, and the
                        // exception is caught at the end of the method.
                        copyFile(fileName, folderProcessed + fileseparator + complemento[0] + fileseparator + "Comprobantes_Cancelados" + fileseparator + archivo);

                        ind = new File(fileName);
                        if (ind.exists()) {
                            ind.delete();
                        }

                    } else {
                        // A refused cancellation mirrors the success path under
                        // folderErrorProcessed/<RFC>/Error_Cancelados.
                        File fol = new File(folderErrorProcessed + fileseparator + complemento[0] + fileseparator + "Error_Cancelados");
                        if (!fol.exists()) {
                            fol.mkdirs();
                        }
                        copyFile(fileName, folderErrorProcessed + fileseparator + complemento[0] + fileseparator + "Error_Cancelados" + fileseparator + archivo);
                        ind = new File(fileName);
                        if (ind.exists()) {
                            ind.delete();
                        }
                    }
                } else {
                    // Both objects are new for each file, so no output flags or paths from the
                    // previous file remain.
                    save = new SaveXML_PDF();
                    timbrado = new realizaTimbrado(String.valueOf(generatePDF), String.valueOf(generateTXT), String.valueOf(generateCBB));
                    if (!complemento[0].equals("")) {
                        msg = " El combrobante ya se encuentra generado: " + archivo + " procesado";
                        System.out.println(msg);
                        resplogs.addData(TordaRel.getTimestamp() + '-' + msg + "\r\n");
                        copyFile(fileName, folderErrorProcessed + fileseparator + archivo);
                        ind = new File(fileName);
                        if (ind.exists()) {
                            ind.delete();
                        }
                    } else {
                        // The new timbrado has no credentials until this call, so it must come
                        // before realizaTimbrado.
                        inicializaHeaders();
                        String[] filenames = new String[Filesaprocesar];
                        boolean resultfilename = false;
                        String filename = "";
                        try {
                            // Removing any leftover temp.xml keeps a result from an earlier file
                            // from being saved as this file's output.
                            temp.delete();
                            filename = fileName;
                            // The content is read from the full path. From here on, filename is
                            // name, which later steps join to folderIn, so name must be the same
                            // file's path relative to folderIn.
                            String base64 = File2base64.File2base64(filename);
                            filename = name;
                            timbrado.setText2CFDI(base64);
                            boolean resul = timbrado.realizaTimbrado(filename);
                            if (resul) {
                                // Only a true result from both the stamp and the save counts as
                                // success. If the save returns false, resultfilename stays false
                                // and the input is neither moved nor deleted.
                                if (save.SaveXML_PDF(pathdir + fileseparator + "tmp" + fileseparator + "temp.xml", filename, folderOut)) {
                                    resultfilename = true;
                                    if (sendMailAutomatic) {
                                        // getDataLayout returns an empty map for xml input, so xml
                                        // files never reach the mailer.
                                        Map<String, String> dataLayout = getDataLayout(folderIn + fileseparator + filename, extension);
                                        if (dataLayout.containsKey("Datos_Adicionales_emailCliente")) {
                                            // save.folderPeriodic and save.nombre_archivo were set
                                            // by the SaveXML_PDF call above and are passed to the
                                            // mailer as fileOriginPath and fileOriginName.
                                            dataLayout.put("fileOriginPath", save.folderPeriodic);
                                            dataLayout.put("fileOriginName", save.nombre_archivo);
                                            String configFile = pathdir + fileseparator + "configuracion" + fileseparator + "emailConfiguration.xml";
                                            // The mailer reads
                                            // configuracion/emailConfiguration.xml and writes to
                                            // the same log as this file.
                                            Mailer e = new Mailer(configFile, resplogs);
                                            boolean sent = e.sendMail(dataLayout);
                                            // A mail that is not sent adds nothing to the log
                                            // here.
                                            if (sent) {
                                                System.out.println("El email se mando correctamente");
                                                resplogs.addData(TordaRel.getTimestamp() + " - " + "El correo se mando correctamente\r\n");
                                            }
                                        }
                                    }
                                    msg = "Timbrado Satisfactorio.. Archivo: " + filename + " procesado";
                                    System.out.println(msg);
                                    resplogs.addData(TordaRel.getTimestamp() + '-' + msg + "\r\n");
                                    if (storedDB == 1) {
                                        conexion.addLog(getTimestamp(), msg);
                                    }
                                }
                            } else {
                                resultfilename = false;
                                // Clearing folderPeriodic keeps the success path's folder from
                                // being reused for this failed file.
                                save.folderPeriodic = "";
                                msg = "Error en Timbrado de archivo: " + filename + ", error al procesar";
                                System.out.println(msg);
                                resplogs.addData(TordaRel.getTimestamp() + '-' + msg + "\r\n");
                                if (storedDB == 1) {
                                    conexion.addLog(getTimestamp(), msg);
                                }

                                // The error subfolder comes from createStructure. xml input passes
                                // its text with every U+FEFF byte-order mark removed and the flag
                                // true; other input passes an empty string and false. Both pass
                                // the parsed layout.
                                String struc = "";
                                Map<String, String> dataLayout = getDataLayout(folderIn + fileseparator + filename, extension);
                                if (extension.toLowerCase().equals("xml")) {
                                    String str = "";
                                    FileInputStream inputStream = new FileInputStream(folderIn + fileseparator + filename);
                                    try {
                                        str = IOUtils.toString(inputStream, "UTF8");
                                    } finally {
                                        inputStream.close();
                                    }
                                    struc = save.createStructure(structurefoldersPeriodic, str.replaceAll("\uFEFF", "").trim(), true, dataLayout, false);
                                } else {
                                    struc = save.createStructure(structurefoldersPeriodic, "", false, dataLayout, false);
                                }
                                // If the structure folder cannot be created, the file goes to a
                                // fixed Errores subfolder under folderErrorProcessed instead.
                                File fol = new File(folderErrorProcessed + fileseparator + struc);
                                if (!fol.exists()) {
                                    if (!fol.mkdirs()) {
                                        struc = "Errores";
                                        File fol2 = new File(folderErrorProcessed + fileseparator + struc);
                                        if (!fol2.exists()) {
                                            fol2.mkdirs();
                                        }

                                    }
                                }

                                copyFile(folderIn + fileseparator + filename, folderErrorProcessed + fileseparator + struc + fileseparator + archivo);

                                ind = new File(folderIn + fileseparator + filename);
                                if (ind.exists()) {
                                    ind.delete();
                                }
                            }
                        } catch (Exception w) {
                            resultfilename = false;
                            StringWriter writer = new StringWriter();
                            w.printStackTrace(new PrintWriter(writer));
                            String stackTrace = writer.toString();
                            System.out.println(stackTrace);
                        }
                        // temp.xml is removed whatever the outcome, so the next file starts
                        // without a result file.
                        temp.delete();
                        // A success copies the input to
                        // folderProcessed/<folderPeriodic>/<archivo>, creating the period folder
                        // first, and then deletes the original.
                        if (resultfilename) {
                            ind = new File(folderIn + fileseparator + filename);
                            File nue = new File(ind.getAbsolutePath());
                            File fol = new File(folderProcessed + fileseparator + save.folderPeriodic);
                            if (!fol.exists()) {
                                fol.mkdirs();
                            }
                            copyFile(folderIn + fileseparator + filename, folderProcessed + fileseparator + save.folderPeriodic + fileseparator + archivo);

                            System.gc();
                            // A file that cannot be deleted stays in folderIn.
                            nue.delete();
                        }

                    }
                }

                // Not reached when an IOException is thrown above, because the catch only prints
                // the trace.
                resplogs.done();
            } catch (IOException e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                System.out.println(stackTrace);
            }
        } else {
            // The message names both accepted folders: folderCancelados for cancelling and the
            // stamping folder for stamping.
            msg = "Error: El archivo debe de estar dentro de las siguintes carpetas:\nPara cancelar: " + folderIn + fileseparator + folderCancelados + fileseparator + "\n"
                    + "Para Timbrar: " + folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + "\n";
            System.out.println(msg);
            try {
                resplogs.addData(TordaRel.getTimestamp() + '-' + msg + "\r\n");
                System.out.println("copyFile(" + fileName + "," + folderErrorProcessed + fileseparator + archivo + ")");
                // A rejected file is copied flat into folderErrorProcessed under its bare name and
                // then removed from where it was found.
                copyFile(fileName, folderErrorProcessed + fileseparator + archivo);
            } catch (IOException ex) {
                Logger.getLogger(TordaRel.class.getName()).log(Level.SEVERE, null, ex);
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                System.out.println(stackTrace);
                // Without its copy the file stays where it is.
                return;
            }
            File ind = new File(fileName);
            if (ind.exists()) {
                ind.delete();
            }

        }
    }

    /**
     * Procesa y timbra el par de archivos filenameA y filenameB
     *
     * @param fileName the value of file name
     * @param name the value of name
     * @throws java.io.IOException
     */
    public static void ejecutaEnvio2Files(String fileName, String name) throws IOException {
        // The extension is the text after the last dot, and archivo is the bare name without it.
        // For example, "in/a.txt" gives "txt" and "a". archivo is the name sent with the stamp
        // request.
        int i = fileName.lastIndexOf('.');
        String extension = fileName.substring(i + 1);
        String archivo = fileName.substring(fileName.lastIndexOf(fileseparator) + 1, fileName.lastIndexOf('.'));
        //Archivo Temporal para el resultado
        File temp = new File(pathdir + fileseparator + "tmp" + fileseparator + "temp.xml");
        init_keystore();

        // Unlike ejecutaEnvio, a log that cannot be opened here throws IOException to the caller.
        resplogs = new Response(folderLogs + fileseparator + getDate() + ".txt");

        // The stamper is built with the character 'A' instead of the three output flags that
        // ejecutaEnvio passes.
        timbrado = new realizaTimbrado('A');
        save = new SaveXML_PDF();
        inicializaHeaders();
        File ind = new File(folderIn);

        int Filesaprocesar = ind.list().length;
        String msg = "";
        String[] filenames = new String[Filesaprocesar];
        boolean resultfilename = false;

        try {
            temp.delete();
            String filename = filenameA.split("[.]")[0];
            // Both files are encoded to base64 and set as the first and second text of the same
            // timbrado before a single realizaTimbrado call.
            String base64 = File2base64.File2base64(folderIn + fileseparator + filenameA);
            String base642 = File2base64.File2base64(folderIn + fileseparator + filenameB);
            filename = name;
            timbrado.setText2CFDI(base64);
            timbrado.setText2CFDI2(base642);
            boolean resul = timbrado.realizaTimbrado(archivo);
            if (resul) {
                // Same temp.xml handoff as ejecutaEnvio: if the save returns false, both files
                // stay where they are.
                if (save.SaveXML_PDF(pathdir + fileseparator + "tmp" + fileseparator + "temp.xml", filename, folderOut)) {
                    msg = "Timbrado Satisfactorio.. Archivo: " + filename + " procesado";
                    System.out.println(msg);
                    resplogs.addData(TordaRel.getTimestamp() + '-' + msg + '\n' + '\r');
                    if (storedDB == 1) {
                        conexion.addLog(getTimestamp(), msg);
                    }
                    resultfilename = true;

                }

            } else {
                resultfilename = false;
                msg = "Error en Timbrado Archivo: " + filename + " procesado";
                System.out.println(msg);
                resplogs.addData(TordaRel.getTimestamp() + '-' + msg + '\n' + '\r');
                if (storedDB == 1) {
                    conexion.addLog(getTimestamp(), msg);
                }
                System.out.println();
                System.gc();
                // This drops any directory part from filenameA and rebuilds name.extension. For
                // example, "x/y/a.txt" with separator "/" gives "a.txt". A name with no dot makes
                // substring throw.
                i = filenameA.lastIndexOf('.');
                extension = filenameA.substring(i + 1);
                filenameA = filenameA.substring(filenameA.lastIndexOf(fileseparator) + 1, filenameA.lastIndexOf('.')) + "." + extension;
                // Each file of a refused pair is copied flat into folderErrorProcessed from
                // folderIn or its folderEmitidos subfolder, then deleted.
                copyFile(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator))
                        + filenameA, folderErrorProcessed + fileseparator + filenameA);

                ind = new File(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + filenameA);
                if (ind.exists()) {
                    ind.delete();
                }

                i = filenameB.lastIndexOf('.');
                extension = filenameB.substring(i + 1);
                filenameB = filenameB.substring(filenameB.lastIndexOf(fileseparator) + 1, filenameB.lastIndexOf('.')) + "." + extension;
                copyFile(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator))
                        + filenameB, folderErrorProcessed + fileseparator + filenameB);

                ind = new File(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + filenameB);
                if (ind.exists()) {
                    ind.delete();
                }

            }

        } catch (Exception w) {
            // An exception leaves resultfilename false, so neither file is moved to
            // folderProcessed.
            resultfilename = false;
            StringWriter writer = new StringWriter();
            w.printStackTrace(new PrintWriter(writer));
            String stackTrace = writer.toString();
            System.out.println(stackTrace);
        }
        System.gc();
        temp.delete();
        // On success both files are copied to folderProcessed and removed; a refused pair is
        // already in folderErrorProcessed.
        i = filenameA.lastIndexOf('.');
        // Normalising again is harmless after the failure branch, because an already bare name
        // such as "a.txt" comes out unchanged.
        extension = filenameA.substring(i + 1);
        filenameA = filenameA.substring(filenameA.lastIndexOf(fileseparator) + 1, filenameA.lastIndexOf('.')) + "." + extension;

        ind = new File(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + filenameA);
        if (resultfilename) {
            // A stamped pair goes flat into folderProcessed, without the period folder that
            // ejecutaEnvio uses.
            copyFile(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator))
                    + filenameA, folderProcessed + fileseparator + filenameA);
            if (ind.exists()) {
                ind.delete();
            }
        }
        i = filenameB.lastIndexOf('.');
        extension = filenameB.substring(i + 1);
        filenameB = filenameB.substring(filenameB.lastIndexOf(fileseparator) + 1, filenameB.lastIndexOf('.')) + "." + extension;

        ind = new File(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator)) + filenameB);
        if (resultfilename) {
            copyFile(folderIn + fileseparator + (folderEmitidos.equals("") ? "" : folderEmitidos + (fileseparator))
                    + filenameB, folderProcessed + fileseparator + filenameB);
            if (ind.exists()) {
                ind.delete();
            }
        }
        // Not reached if a copy throws, because the IOException propagates to the caller.
        resplogs.done();
    }

    /**
     * Procesa y Registra contribuyente
     *
     * @param fileName the value of file name
     * @throws java.io.IOException
     */
    public static void registraContribuyente(String fileName) throws IOException {
        try {
            init_keystore();
            
            resplogs = new Response(folderLogs + fileseparator + getDate() + ".txt");
            resplogs.addData(TordaRel.getTimestamp() + '-' + "Registro de Contribuyente archivo: " + fileName + "\r\n");
            if (storedDB == 1) {
                conexion.addLog(getTimestamp(), TordaRel.getTimestamp() + '-' + "Registro de Contribuyente archivo: " + fileName);
            }
            // All values come from three sections of the ini file: "Datos Generales", "Domicilio
            // Fiscal" and "CSD".
            ReadIni lee = new ReadIni(fileName);

            String rfc = lee.getPropertie("Datos Generales", "rfc");
            String razonSocial = lee.getPropertie("Datos Generales", "Nombre");
            String regimenFiscal = lee.getPropertie("Datos Generales", "RegimenFiscal");
            String email = lee.getPropertie("Datos Generales", "Email");
            // The logo path is converted to base64; the extension is worked out only when that
            // conversion returns non-null.
            String logo = File2base64.binary2base64(lee.getPropertie("Datos Generales", "Logo"));
            // Index 1 is the text between the first and second dot of the path, so "logo.png"
            // gives "png"; a path with no dot leaves the extension unset.
            String[] extension = (logo != null) ? lee.getPropertie("Datos Generales", "Logo").split("[.]") : null;

            String calle = lee.getPropertie("Domicilio Fiscal", "Calle");
            String municipio = lee.getPropertie("Domicilio Fiscal", "Municipio");
            String estado = lee.getPropertie("Domicilio Fiscal", "Estado");
            String pais = lee.getPropertie("Domicilio Fiscal", "Pais");
            String codigoPostal = lee.getPropertie("Domicilio Fiscal", "CodigoPostal");

            String passwordCSD = lee.getPropertie("CSD", "Contrasenia");
            String key = lee.getPropertie("CSD", "Key");
            String csd = lee.getPropertie("CSD", "Cer");

            // The key and certificate files named in the CSD section are read and encoded to
            // base64.
            String keyBase64 = File2base64.binary2base64(key);
            String cerBase64 = File2base64.binary2base64(csd);

            ObjetoRequest agregaContribuyenteRequest = new ObjetoRequest();
            agregaContribuyenteRequest.setRfc(rfc);
            agregaContribuyenteRequest.setRazonSocial(razonSocial);
            agregaContribuyenteRequest.setRegimenFiscal(regimenFiscal);
            agregaContribuyenteRequest.setEmail(email);
            agregaContribuyenteRequest.setLogo(logo);
            if (extension != null && extension.length > 1) {
                agregaContribuyenteRequest.setExtensionLogo(extension[1]);
            }
            agregaContribuyenteRequest.setCalle(calle);
            agregaContribuyenteRequest.setMunicipio(municipio);
            agregaContribuyenteRequest.setEstado(estado);
            agregaContribuyenteRequest.setPais(pais);
            agregaContribuyenteRequest.setCodigoPostal(codigoPostal);
            agregaContribuyenteRequest.setKey(keyBase64);
            agregaContribuyenteRequest.setCsd(cerBase64);
            agregaContribuyenteRequest.setPasswordCSD(passwordCSD);
            // The ini file is deleted before the registration call, so it is gone whether
            // registration succeeds or fails.
            File ini = new File(fileName);
            ini.delete();
            // The registration goes through a static method that takes no arguments; its reply
            // text is printed and logged.
            String respuestaRegistro = ObjetoRequest.addContribuyente();
            System.out.println(respuestaRegistro);
            resplogs.addData(getTimestamp() + '-' + "Respuesta de Registro: " + respuestaRegistro + "\r\n");
            System.gc();

        } catch (Exception e) {
            try {
                System.out.println("Ocurrio Un error al intentar registrar el Contribuyente: ");
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                System.out.println(stackTrace);
                if (storedDB == 1) {
                    conexion.addLog(getTimestamp(), TordaRel.getTimestamp() + '-' + "Ocurrio Un error al intentar registrar el Contribuyente: " + e.getMessage());
                }
            } catch (Exception r) {
                StringWriter writer = new StringWriter();
                r.printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                System.out.println(stackTrace);
            }
        }
    }

    /**
     * Obtiene los parametros del init_java_layout.xml
     *
     * @param fileXML_CONFIGURACION the value of fileXML_CONFIGURACION
     * @throws java.lang.Exception
     *
     */
    public static void getParameters(String fileXML_CONFIGURACION) throws Exception {
        try {
            // Resetting idelay first means a missing delay node leaves 0, not the value from an
            // earlier load.
            idelay = 0;
            // Loads the configuration file; every value below is read through ReadXML.
            ReadXML.ReadXML(fileXML_CONFIGURACION);
            UserPass = ReadXML.getNodeValue("UserPass");
            UserId = ReadXML.getNodeValue("UserId");
            emisorRFC = ReadXML.getNodeValue("emisorRFC");
            folderIn = ReadXML.getNodeValue("folderIn");

            folderEmitidos = ReadXML.getNodeValue("folderEmitidos");
            // A missing folderEmitidos, or the literal text "null", becomes "", which makes
            // folderIn itself the stamping folder.
            if (folderEmitidos == null || folderEmitidos.equals("null")) {
                folderEmitidos = "";
            }
            folderCancelados = ReadXML.getNodeValue("folderCancelados");
            folderOut = ReadXML.getNodeValue("folderOut");
            folderLogs = ReadXML.getNodeValue("folderLogs");
            folderErrors = ReadXML.getNodeValue("folderErrors");
            // Required numeric nodes go straight through parseInt, so one bad value fails the
            // whole load and reaches the exit path at the end of this method.
            foldersPeriodic = Integer.parseInt(ReadXML.getNodeValue("createFoldersPeriodic"));
            structurefoldersPeriodic = ReadXML.getNodeValue("structureFoldersPeriodic");
            urlService = ReadXML.getNodeValue("urlService");
            templateFileName = Integer.parseInt(ReadXML.getNodeValue("templateFileName"));

            folderProcessed = ReadXML.getNodeValue("folderProcessed");
            automaticPrinting = Integer.parseInt(ReadXML.getAttributeNode("value", "automaticPrinting"));
            // The fileNameDateFormat attribute is optional; any failure to read or parse it sets
            // 0.
            try {
            	parsefileDate = Integer.parseInt(ReadXML.getAttributeNode("value","fileNameDateFormat"));
                }catch (Exception epf){
                	parsefileDate = 0;
                }
            folderErrorProcessed = ReadXML.getNodeValue("folderErrorProcessed");
            executionParameters = Integer.parseInt(ReadXML.getNodeValue("executionParameters"));
            storedDB = Integer.parseInt(ReadXML.getNodeValue("storedDB"));
            copies = 1;
            // parseBoolean gives true only for "true", ignoring case; any other text gives false.
            generatePDF = Boolean.parseBoolean(ReadXML.getNodeValue("generatePDF").toLowerCase());
            generateTXT = Boolean.parseBoolean(ReadXML.getNodeValue("generateTXT").toLowerCase());
            generateCBB = Boolean.parseBoolean(ReadXML.getNodeValue("generateCBB").toLowerCase());
            extensionCBB = ReadXML.getNodeValue("extensionCBB");

            OutFileName = ReadXML.getNodeValue("fileName");
            // The separator attribute may be absent; a null is turned into "" further down.
            separatorFileName = ReadXML.getAttributeNode("separatorfilename", "fileName");

            OutRetencionFileName = ReadXML.getNodeValue("retencionFileName");

            separatorRetencionFileName = ReadXML.getAttributeNode("separatorRetencionName", "retencionFileName");

            OutNominaName = ReadXML.getNodeValue("nominaName");
            separatorNominaName = ReadXML.getAttributeNode("separatorNominaName", "nominaName");

            branchActive = ReadXML.getAttributeNode("active", "branches");
            // printTest and fileTest are optional, with the fallbacks 0 and "".
            try {
                printTest = Integer.parseInt(ReadXML.getNodeValue("printTest"));
            } catch (Exception e) {
                printTest = 0;
            }

            try {
                fileTest = ReadXML.getAttributeNode("fileName", "printTest");
            } catch (Exception e) {
                fileTest = "";
            }

            if (separatorFileName == null) {
                separatorFileName = "";
            }

            siglaFactura = ReadXML.getNodeValue("siglaFactura");
            siglaNotaCredito = ReadXML.getNodeValue("siglaNotaCredito");
            sendMailAutomatic = Boolean.parseBoolean(ReadXML.getNodeValue("sendMailAutomatic").toLowerCase());

            // delay and leyenda are optional, with the fallbacks 0 and "".
            try {
                idelay = Integer.parseInt(ReadXML.getNodeValue("delay"));
            } catch (Exception epl) {
                idelay = 0;
            }
            try {
                pdf_leyenda = ReadXML.getNodeValue("leyenda");
            } catch (Exception epl) {
                pdf_leyenda = "";
            }
            
            // When parsefileDate is not 1, fileNameDateFormat is not read and keeps its earlier
            // value, which is null on the first load.
            if(parsefileDate == 1){
                    try {
                    	fileNameDateFormat = ReadXML.getNodeValue("fileNameDateFormat");
                    }catch (Exception epl){
                    	fileNameDateFormat = "";
                    }                
            }
            
            // The three payroll dates go through toFecha, so a dd/MM/yy value is stored as
            // yyyy-MM-dd. Any exception in this block, including toFecha on a null value, sets
            // mapNomina to null instead of stopping startup.
            try {
                mapNomina = new HashMap<String, String>();
                mapNomina.put("emisorRazon", ReadXML.getNodeValue("emisorRazon"));
                mapNomina.put("emisorRegimen", ReadXML.getNodeValue("emisorRegimen"));
                mapNomina.put("lugarExpedicion", ReadXML.getNodeValue("lugarExpedicion"));
                mapNomina.put("descripcionPago", ReadXML.getNodeValue("descripcionPago"));
                mapNomina.put("metodoPago", ReadXML.getNodeValue("metodoPago"));
                mapNomina.put("condicionPago", ReadXML.getNodeValue("condicionPago"));
                mapNomina.put("registroPatronal", ReadXML.getNodeValue("registroPatronal"));
                mapNomina.put("tipoRegimenEmpleado", ReadXML.getNodeValue("tipoRegimenEmpleado"));
                mapNomina.put("fechaPago", toFecha(ReadXML.getNodeValue("fechaPago")));
                mapNomina.put("fechaPeriodoInicio", toFecha(ReadXML.getNodeValue("fechaPeriodoInicio")));
                mapNomina.put("fechaPeriodoFin", toFecha(ReadXML.getNodeValue("fechaPeriodoFin")));
                mapNomina.put("diasPagados", ReadXML.getNodeValue("diasPagados"));
                mapNomina.put("tipoJornada", ReadXML.getNodeValue("tipoJornada"));
                mapNomina.put("periodicidadPago", ReadXML.getNodeValue("periodicidadPago"));
            } catch (Exception enom) {
                mapNomina = null;
            }
            
            //Verificamos que los directorios existan, si no los crea
            List<String> dirs = Arrays.asList(
                    folderIn,
                    folderIn + fileseparator + folderEmitidos,
                    folderIn + fileseparator + folderCancelados,
                    folderOut,
                    folderLogs,
                    folderErrors,
                    folderProcessed,
                    folderErrorProcessed);
            // Each folder is created with its parents if it is missing. When folderEmitidos is "",
            // the second entry is folderIn plus a trailing separator, the same folder as the
            // first. A folder that cannot be created ends the process with status 0.
            for (String nombre_dir : dirs) {
                File directorio = new File(nombre_dir);
                if (!directorio.exists()) {
                    if (!directorio.mkdirs()) {
                        System.out.println("Error al crear directorio: " + directorio.getAbsolutePath());
                        System.exit(0);
                    }
                }
            }
        } catch (Exception e) {
            // The error goes to logStart.txt, because folderLogs may not be known yet; the process
            // then exits with status 0.
            System.out.println("Error al cargar el archivo de configuración: " + fileXML_CONFIGURACION);
            try {
                String logStart = System.getProperty("user.dir") + System.getProperty("file.separator") + "logStart.txt";
                resplogs = new Response(logStart);
                resplogs.addData(TordaRel.getTimestamp() + '-' + "Error al cargar el archivo de configuración: " + fileXML_CONFIGURACION + "\r\n");
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                resplogs.addData(stackTrace + "\r\n\n");
                resplogs.done();
            } catch (IOException ex) {
                System.out.println("No se puede crear archivo log en " + System.getProperty("user.dir") + System.getProperty("file.separator") + "logStart.txt");
            }
            System.exit(0);
        }

    }

    /**
     * Inicializa headers para timbrado, usuario y password
     */
    public static void inicializaHeaders() {
        // timbrado must already hold the new instance; each stamping path assigns it and then
        // calls this method.
        timbrado.setEmisorRFC(emisorRFC);
        timbrado.setUserID(UserId);
        timbrado.setUserPass(UserPass);
    }

    /**
     * Inicializas headers para Cancelado, usuario, password
     */
    public static void inicializaHeadersCancelado() {
        // cancelado must already be assigned; only the cancel branch of ejecutaEnvio calls this
        // method.
        cancelado.setEmisorRFC(emisorRFC);
        cancelado.setUserID(UserId);
        cancelado.setUserPass(UserPass);
    }

    /**
     * Obtiene la fecha y hora del sistema
     *
     * @return Timestamp
     */
    public static String getTimestamp() {
        Date dat = new Date();
        // Timestamp.toString gives the local date and time with fractional seconds, and this
        // string starts every log line.
        Timestamp ts = new Timestamp(dat.getTime());
        return ts.toString();
    }

    /**
     * Obtiene la fecha yyyy-MM-dd del Sistema
     *
     * @return fecha del Sistema
     */
    public static String getDate() {
        Date dat = new Date();
        // Uses the local time zone; the result names the daily log file in folderLogs.
        DateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        return form.format(dat);
    }

    /**
     * Obtiene el año de una fecha
     *
     * @param fecha the value of fecha
     * @return Año
     */
    public static String getYear(String fecha) {
        // Expects a yyyy-MM-dd string; getMonth and getDay throw ArrayIndexOutOfBoundsException
        // when the text has fewer than two or three "-" parts.
        String[] fechas = fecha.split("-");
        return fechas[0];
    }

    /**
     * Obtiene el Mes
     *
     * @param fecha the value of fecha
     * @return numero de Mes
     */
    public static String getMonth(String fecha) {
        String[] fechas = fecha.split("-");
        return fechas[1];
    }

    /**
     * Obtiene el mes Largo
     *
     * @param fecha the value of fecha
     * @return nombre del Mes
     */
    public static String getMonthLong(String fecha) {
        String[] fechas = fecha.split("-");
        String mes = new String();
        // The month part is parsed as an integer, so "07" gives 7 and then "Julio". A value
        // outside 1 to 12 gives "", and non-numeric text throws NumberFormatException.
        switch (Integer.parseInt(fechas[1])) {
            case 1:
                mes = "Enero";
                break;
            case 2:
                mes = "Febrero";
                break;
            case 3:
                mes = "Marzo";
                break;
            case 4:
                mes = "Abril";
                break;
            case 5:
                mes = "Mayo";
                break;
            case 6:
                mes = "Junio";
                break;
            case 7:
                mes = "Julio";
                break;
            case 8:
                mes = "Agosto";
                break;
            case 9:
                mes = "Septiembre";
                break;
            case 10:
                mes = "Octubre";
                break;
            case 11:
                mes = "Noviembre";
                break;
            case 12:
                mes = "Diciembre";
                break;
            default:
                break;
        }
        return mes;
    }

    /**
     * Obtiene el dia
     *
     * @param fecha the value of fecha
     * @return numero de dia
     */
    public static String getDay(String fecha) {
        String[] fechas = fecha.split("-");
        return fechas[2];
    }

    public static void init_keystore() {
    }

    /**
     * Reads the whole file as UTF-8 and returns a flat map of layout fields. Files with the xml
     * extension skip all parsing and get an empty map.
     */
    private static Map<String, String> getDataLayout(String file, String extension) throws FileNotFoundException, IOException {
        String struc = "";
        String key = "";
        String str = "";
        FileInputStream inputStream = new FileInputStream(file);
        try {
            str = IOUtils.toString(inputStream, "UTF8");
        } finally {
            inputStream.close();
        }
        // Turning each CR into LF makes a CRLF ending two line breaks; the extra empty lines match
        // neither the header nor the pair rule below.
        str = str.replace("\r", "\n");
        
        Map<String, String> layoutData = new HashMap<>();
        
        if (!extension.toLowerCase().equals("xml")) {
            Pattern pat = Pattern.compile("\\[Encabezado\\]");
            Matcher mat = pat.matcher(str);
            
            Pattern pat3 = Pattern.compile("\\[Datos del Emisor\\]");
            Matcher mat3 = pat3.matcher(str);
            // A file containing [Encabezado] or [Datos del Emisor] is parsed as sections of
            // name|value lines; any other text file is read as fixed rows of pipe-separated
            // fields.
            if(mat.find() || mat3.find()){
                String datos[] = str.split("\n");
                
                //buscando datos solicitados
                for (int x = 0; x < datos.length; x++) {
                    // Lines made only of a byte-order mark are skipped.
                    if(!datos[x].trim().equals("\uFEFF")){
                        // A header such as "[Datos del Receptor]" sets the key prefix
                        // "Datos_del_Receptor" until the next header. Lines that come before any
                        // header are stored under a prefix of "" and get keys like "_name".
                        Pattern pat2 = Pattern.compile("\\[[a-zA-Z\\s]+\\]");
                        Matcher mat2 = pat2.matcher(datos[x].trim());
                        if (mat2.find()) {
                            datos[x] = datos[x].replace("[", "");
                            datos[x] = datos[x].replace("]", "");
                            datos[x] = datos[x].replace(" ", "_");
                            datos[x] = datos[x].replace("\uFEFF", "");
                            datos[x] = datos[x].replace("\r", "");
                            datos[x] = datos[x].replace("\n", "");
                            key = datos[x];
                        } 
                        // Only lines with exactly one field pair are stored: "reRfc|X" under that
                        // header becomes Datos_del_Receptor_reRfc = X. "a|b|c" is ignored, and so
                        // is "a|", because split drops the trailing empty field.
                        String st[] = datos[x].split("\\|");
                        if (st.length == 2) {
                            st[0] = st[0].replace("\uFEFF", "");
                            st[0] = st[0].replace("\r", "");
                            st[0] = st[0].replace("\n", "");
                            st[1] = st[1].replace("\uFEFF", "");
                            st[1] = st[1].replace("\r", "");
                            st[1] = st[1].replace("\n", "");
                            layoutData.put(key + "_" + st[0], st[1]);
                        }
                    }
                    
                }
                // find(0) resets the matcher and searches from the start, so this works even when
                // the || above skipped mat3.find(). The copied keys are added even when their
                // source field is missing, with a null value.
                if(mat3.find(0)){
                //=========Reasignar nombres de receptor y emisor
                layoutData.put("Encabezado_serie", layoutData.get("Datos_Generales_serie"));
                layoutData.put("Receptor_rfc", layoutData.get("Datos_del_Receptor_reRfc"));
                layoutData.put("Emisor_rfc", layoutData.get("Datos_del_Emisor_emRfc"));
                layoutData.put("Receptor_nombre", layoutData.get("Datos_del_Receptor_reNombre"));
                layoutData.put("Datos_Adicionales_emailCliente", layoutData.get("Datos_del_Receptor_reEmail"));
                }
            }else{
                // Uses rows 0, 2, 6 and 8, and getValueArrayByIndex turns missing rows or fields
                // into "", so short files give empty values instead of exceptions. If row 8 has
                // more than three fields, the receiver data comes from row 6; otherwise it comes
                // from row 8.
                String[] filas = str.split("\n");
                String[] fila1 = getValueArrayByIndex(filas, 0).split("\\|");
                String[] fila2 = getValueArrayByIndex(filas, 2).split("\\|");
                String[] filaN = getValueArrayByIndex(filas, 8).split("\\|");
                String[] fila5 = null;
                if (filaN.length > 3) {
                    fila5 = getValueArrayByIndex(filas, 6).split("\\|");
                }else{
                    fila5 = getValueArrayByIndex(filas, 8).split("\\|");
                }
                //Data to pdf                  
                layoutData.put("Encabezado_serie",getValueArrayByIndex(fila1, 0));
                layoutData.put("Emisor_rfc", getValueArrayByIndex(fila2, 0));
                layoutData.put("Emisor_nombre", getValueArrayByIndex(fila2, 1));
                /********** datos de receptor*********/
                layoutData.put("Receptor_rfc", getValueArrayByIndex(fila5, 0));
                layoutData.put("Receptor_nombre", getValueArrayByIndex(fila5, 1));
                layoutData.put("Datos_Adicionales_telefonoCliente",getValueArrayByIndex(fila5, 2));
                layoutData.put("Datos_Adicionales_emailCliente",getValueArrayByIndex(fila5, 3));
            }    
        }
        return layoutData;
    }

    public static String getValueArrayByIndex(String[] data, int i) {
        // Returns "" for an index out of range or a null array; an element that is itself null is
        // returned as null.
        try {
            String d = data[i];
            return d;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return La Ruta del parent
     */
    public String getPaths() {
        // getResource returns null when "." is not found by the class loader, and getPath then
        // throws.
        return this.getClass().getClassLoader().getResource(".").getPath();
    }

    /**
     * Copia archivo de un lugar a otro
     *
     * @param origen the value of origen
     * @param destino the value of destino
     * @return true al copiar, false al no hacerlo
     * @throws IOException
     */
    public static boolean copyFile(String origen, String destino) throws IOException {
        // Overwrites any existing destination. It throws FileNotFoundException when the source is
        // missing or the destination folder does not exist; callers in this class ignore the
        // returned boolean.
        File sourceFile = new File(origen);
        File destinyFile = new File(destino);

        try (InputStream in = new FileInputStream(sourceFile);
                OutputStream out = new FileOutputStream(destinyFile)) {
            // Copies in 2048-byte chunks until read returns -1 at end of stream; both streams are
            // closed by try-with-resources even on failure.
            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        // Once the output stream has opened, the file exists, so false is only possible if the
        // file is removed between the copy and this check.
        if (destinyFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stamps one payroll receipt per non-empty row of the first sheet when the header matches the
     * expected template, and records each row's result in two extra columns of a copy. The copy
     * goes to folderProcessed for a recognised sheet or to folderErrors otherwise, and the
     * original is deleted once the copy exists.
     */
    public static void procesarXLS(File filexls, String name) {
        // The name must contain a dot; the stored copy always gets the .xls extension.
        String archivo = name.substring(name.lastIndexOf(fileseparator) + 1, name.lastIndexOf('.')) + ".xls";
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        Workbook w = null;
        WritableWorkbook wCopy = null;
        try {
            resplogs = new Response(folderLogs + fileseparator + getDate() + ".txt");
            resplogs.addData(TordaRel.getTimestamp() + '-' + "Procesamiento archivo: " + archivo + "\r\n");
            // stime is fixed once per workbook, so output names from one sheet differ only by
            // payment date and employee number.
            DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String stime = dateFormat1.format(new Date());
            WorkbookSettings ws = new WorkbookSettings();
            // Cells are read with the Cp1252 encoding.
            ws.setEncoding("Cp1252");
            w = Workbook.getWorkbook(filexls, ws);
            Sheet sheet = w.getSheet(0);
            int nrws = sheet.getRows();
            int ncls = sheet.getColumns();
            // The temporary copy lives in the working directory and is removed first, because
            // createWorkbook writes to that file.
            String tmpfn = "tmp_file.xls";
            File tmpf = new File(tmpfn);
            if (tmpf.exists()) {
                tmpf.delete();
            }

            // Status cells are written only into this copy; the source workbook stays unchanged.
            wCopy = Workbook.createWorkbook(tmpf, w);
            WritableSheet sheetEdit = wCopy.getSheet(0);
            File procesado;
            // A sheet is recognised by at least two rows with "No. Empleado" in A1 and "Num_SS" in
            // C1; valorCelda takes the row before the column.
            if (nrws >= 2 && valorCelda(sheet, 0, 0).equals("No. Empleado") && valorCelda(sheet, 0, 2).equals("Num_SS")) {
                System.out.println("Detectada Plantilla INECC");
                String encPer = "TipoPercepcion_Clave_Concepto";
                String encDed = "TipoDeduccion_Clave_Concepto";
                int maxPer = -1;
                int maxDed = -1;
                // Maps each header text to its column index; a repeated header keeps its last
                // column.
                HashMap<String, Integer> mapEncabezados = new HashMap();
                HashMap<String, String[]> mapPercepciones = new HashMap();
                HashMap<String, String[]> mapDeducciones = new HashMap();

                // maxPer and maxDed end as the count of matching headers minus one. For example,
                // three perception headers give 2, and the later loops then look up exactly the
                // suffixes "", "_1" and "_2", so the headers must be named that way.
                for (int ic = 0; ic < ncls; ic++) {
                    String data = valorCelda(sheet, 0, ic);
                    mapEncabezados.put(data, ic);
                    if (data.startsWith(encPer)) {
                        maxPer++;
                    } else if (data.startsWith(encDed)) {
                        maxDed++;
                    }
                }

                // This only prints a warning; rows are still processed with no perception or
                // deduction sections.
                if (maxPer < 0 && maxDed < 0) {
                    System.out.println("Error xls sin percepciones y deducciones");
                }

                // The concept definitions are parsed once, from the first non-empty data row, and
                // used for every row.
                int perdedConfig = 0;
                // The status headers go into the header row of the two columns just past the data.
                sheetEdit.addCell(new Label(ncls, 0, "Resultado"));
                sheetEdit.addCell(new Label(ncls + 1, 0, "Archivo"));
                mapPDFS = new HashMap();
                for (int ir = 1; ir < nrws; ir++) { //iniciamos en la fila 2 (1)
                    if (!valorCelda(sheet, ir, 0).equals("")) {
                        HashMap<String, String> mapEmpleado = new HashMap();
                        for (String key : mapEncabezados.keySet()) {
                            mapEmpleado.put(key, valorCelda(sheet, ir, mapEncabezados.get(key)));
                        }

                        if (perdedConfig == 0) {
                            perdedConfig = 1;
                            for (int ipd = 0; ipd <= maxPer; ipd++) {
                                String clave = ipd == 0 ? "" : "_" + ipd;
                                // The cell is split on "_" as type, key and concept:
                                // "1_P01_Sueldo" gives concept "Sueldo", type "001" and key "P01".
                                // Parts after the third are dropped, and fewer than three parts
                                // adds no entry. A non-numeric type throws outside the row try and
                                // aborts the whole workbook.
                                String[] partes = mapEmpleado.get(encPer + clave).toString().split("_");
                                String[] arrPer = new String[3];
                                if (partes.length >= 3) {
                                    arrPer[0] = partes[2]; //Concepto
                                    arrPer[1] = String.format("%03d", Integer.parseInt(partes[0])); //TipoConcepto
                                    arrPer[2] = partes[1];
                                    mapPercepciones.put(clave, arrPer);
                                }
                            }
                            for (int ipd = 0; ipd <= maxDed; ipd++) {
                                String clave = ipd == 0 ? "" : "_" + ipd;
                                String[] partes = mapEmpleado.get(encDed + clave).toString().split("_");
                                String[] arrDed = new String[3];
                                if (partes.length >= 3) {
                                    arrDed[0] = partes[2];
                                    arrDed[1] = String.format("%03d", Integer.parseInt(partes[0])).trim();
                                    arrDed[2] = partes[1];
                                    mapDeducciones.put(clave, arrDed);
                                }
                            }
                        }
                        String per_txt = "";
                        Double totalPercepciones = 0.0;
                        // A perception is written only when its taxed or exempt amount, read from
                        // ImporteGravado and ImporteExcento with the same suffix, is positive.
                        // Each amount pair is rounded before it is added to the total.
                        for (int ipd = 0; ipd <= maxPer; ipd++) {
                            String clave = ipd == 0 ? "" : "_" + ipd;
                            String[] arrPer = mapPercepciones.get(clave);
                            Double impGravado = aNumero(mapEmpleado.get("ImporteGravado" + clave));
                            Double impExento = aNumero(mapEmpleado.get("ImporteExcento" + clave));
                            if (impGravado > 0 || impExento > 0) {
                                totalPercepciones += num2Decimals(impGravado + impExento);
                                int indice = mapEncabezados.get(encPer + clave);
                                per_txt += "[Percepcion]\n";
                                per_txt += "TipoPercepcion" + '|' + arrPer[1] + '\n';
                                per_txt += "Clave" + '|' + arrPer[2] + '\n';
                                per_txt += "Concepto" + '|' + arrPer[0] + '\n';
                                per_txt += "ImporteGravado" + '|' + impGravado + '\n';
                                per_txt += "ImporteExento" + '|' + impExento + '\n';
                            }
                        }
                        // Each of the two overtime column groups, unsuffixed and "_1", adds a
                        // fixed exempt perception of type 019 when both the paid amount and the
                        // day count are positive.
                        Double impHE = aNumero(mapEmpleado.get("ImportePagado"));
                        int canHE = aInteger(mapEmpleado.get("Dias"));
                        if (impHE > 0 && canHE > 0) {
                            totalPercepciones += num2Decimals(impHE);
                            per_txt += "[Percepcion]\n";
                            per_txt += "TipoPercepcion" + '|' + "019" + '\n';
                            per_txt += "Clave" + '|' + "019" + '\n'; //CLAVE
                            per_txt += "Concepto" + '|' + "Horas Extra" + '\n'; //Descripcion
                            per_txt += "ImporteGravado" + '|' + "0.00" + '\n';
                            per_txt += "ImporteExento" + '|' + impHE + '\n';
                        }

                        impHE = aNumero(mapEmpleado.get("ImportePagado_1"));
                        canHE = aInteger(mapEmpleado.get("Dias_1"));
                        if (impHE > 0 && canHE > 0) {
                            totalPercepciones += num2Decimals(impHE);
                            per_txt += "[Percepcion]\n";
                            per_txt += "TipoPercepcion" + '|' + "019" + '\n';
                            per_txt += "Clave" + '|' + "019" + '\n'; //CLAVE
                            per_txt += "Concepto" + '|' + "Horas Extra" + '\n'; //Descripcion
                            per_txt += "ImporteGravado" + '|' + "0.00" + '\n';
                            per_txt += "ImporteExento" + '|' + impHE + '\n';
                        }

                        // Rounding the sum again removes binary noise left from adding the rounded
                        // parts.
                        totalPercepciones = num2Decimals(totalPercepciones);
                        // Missing columns become the text "null" through string concatenation.
                        // CLABE is written only when it is exactly 18 digits, but a sheet with no
                        // CLABE column throws, because matches is called on its value.
                        String layout = "[Encabezado]\n"
                                + "fecha|asignarFecha\n"
                                + "folio|\n"
                                + "serie|\n"
                                + "tipoDeComprobante|egreso\n"
                                + "formaDePago|" + mapEmpleado.get("ID_FORMA_PAGO") + "\n"
                                + "metodoDePago|" + mapNomina.get("metodoPago") + "\n"
                                + "condicionesDePago|" + mapNomina.get("condicionPago") + "\n"
                                + "NumCtaPago|\n"
                                + "subTotal|\n"
                                + "descuento|\n"
                                + "motivoDescuento|Deducciones nómina\n"
                                + "total|\n"
                                + "Moneda|MXN\n"
                                + "TipoCambio|\n"
                                + "noCertificado|\n"
                                + "LugarExpedicion|" + mapNomina.get("lugarExpedicion") + "\n"
                                + "[Datos Adicionales]\n"
                                + "tipoDocumento|RECIBO DE NOMINA\n"
                                + "logotipo|\n"
                                + "plantillaPDF|nomina\n"
                                + "texto1|" + mapEmpleado.get("CLAVE_DE_COBRO") + "\n"
                                + "texto2|" + mapEmpleado.get("INDICADOR PRESTAMO") + "\n"
                                + "texto3|" + mapEmpleado.get("INDICADOR PRESTAMO2") + "\n"
                                + "leyenda|" + pdf_leyenda + "\n"
                                + "[Emisor]\n"
                                + "rfc|" + emisorRFC + "\n"
                                + "nombre|" + mapNomina.get("emisorRazon") + "\n"
                                + "RegimenFiscal|" + mapNomina.get("emisorRegimen") + "\n"
                                + "[Receptor]\n"
                                + "rfc|" + mapEmpleado.get("RFC") + "\n"
                                + "nombre|" + mapEmpleado.get("Nombre") + "\n"
                                + "[Concepto]\n"
                                + "cantidad|1\n"
                                + "unidad|Servicio\n"
                                + "descripcion|" + mapNomina.get("descripcionPago") + "\n"
                                + "valorUnitario|" + totalPercepciones + "\n"
                                + "importe|" + totalPercepciones + "\n"
                                + "[ComplementoNomina]\n"
                                + "RegistroPatronal|" + mapNomina.get("registroPatronal") + "\n"
                                + "NumEmpleado|" + mapEmpleado.get("No. Empleado") + "\n"
                                + "CURP|" + mapEmpleado.get("CURP") + "\n"
                                + "TipoRegimen|" + mapNomina.get("tipoRegimenEmpleado") + "\n"
                                + "NumSeguridadSocial|" + mapEmpleado.get("Num_SS") + "\n"
                                + "FechaPago|" + mapNomina.get("fechaPago") + "\n"
                                + "FechaInicialPago|" + mapNomina.get("fechaPeriodoInicio") + "\n"
                                + "FechaFinalPago|" + mapNomina.get("fechaPeriodoFin") + "\n"
                                + "NumDiasPagados|" + mapNomina.get("diasPagados") + "\n"
                                + "Departamento|\n"
                                + "CLABE|" + (mapEmpleado.get("CLABE").matches("[0-9]{18}") ? mapEmpleado.get("CLABE") : "") + "\n"
                                + "Banco|" + mapEmpleado.get("Banco") + "\n"
                                + "FechaInicioRelLaboral|" + toFecha(mapEmpleado.get("FecIniRealLab")) + "\n"
                                + "Antiguedad|" + mapEmpleado.get("Antig_SEMANAS") + "\n"
                                + "Puesto|" + mapEmpleado.get("Puesto") + "\n"
                                + "TipoContrato|" + mapEmpleado.get("Tipo_Contrato") + "\n"
                                + "TipoJornada|" + mapNomina.get("tipoJornada") + "\n"
                                + "PeriodicidadPago|" + mapNomina.get("periodicidadPago") + "\n"
                                + "SalarioBaseCotApor|" + mapEmpleado.get("SalDiarioIntegrado") + "\n"
                                + "RiesgoPuesto|\n"
                                + "SalarioDiarioIntegrado|" + mapEmpleado.get("SalDiarioIntegrado") + "\n";
                        layout = layout + per_txt;

                        // Deductions are written with the exempt amount from ImporteExcentoDed and
                        // a fixed taxed amount of 0.00; any non-zero value, negative included, is
                        // written.
                        for (int ipd = 0; ipd <= maxDed; ipd++) {
                            String clave = ipd == 0 ? "" : "_" + ipd;
                            String[] arrDed = mapDeducciones.get(clave);
                            Double impExento = aNumero(mapEmpleado.get("ImporteExcentoDed" + clave));
                            if (impExento != 0) {
                                layout += "[Deduccion]\n";
                                layout += "TipoDeduccion" + '|' + arrDed[1] + '\n';
                                layout += "Clave" + '|' + arrDed[2] + '\n';
                                layout += "Concepto" + '|' + arrDed[0] + '\n';
                                layout += "ImporteGravado" + '|' + "0.00" + '\n';
                                layout += "ImporteExento" + '|' + impExento + '\n';
                            }
                        }

                        // The HorasExtra sections repeat the same amount and day conditions as the
                        // overtime perceptions, so each such perception gets a matching detail
                        // section.
                        impHE = aNumero(mapEmpleado.get("ImportePagado"));
                        canHE = aInteger(mapEmpleado.get("Dias"));
                        if (impHE > 0 && canHE > 0) {
                            layout += "[HorasExtra]\n";
                            layout += "Dias" + "|" + canHE + "\n";
                            layout += "TipoHoras" + "|" + mapEmpleado.get("TipoHoras") + "\n";
                            layout += "HorasExtra" + "|" + mapEmpleado.get("HorasExtra") + "\n";
                            layout += "ImportePagado" + "|" + impHE + "\n";
                        }
                        impHE = aNumero(mapEmpleado.get("ImportePagado_1"));
                        canHE = aInteger(mapEmpleado.get("Dias_1"));
                        if (impHE > 0 && canHE > 0) {
                            layout += "[HorasExtra]\n";
                            layout += "Dias" + "|" + canHE + "\n";
                            layout += "TipoHoras" + "|" + mapEmpleado.get("TipoHoras_1") + "\n";
                            layout += "HorasExtra" + "|" + mapEmpleado.get("HorasExtra_1") + "\n";
                            layout += "ImportePagado" + "|" + impHE + "\n";
                        }

                        // The output path is folderOut/<RFC>_<stime>_<payment date>_<employee
                        // number>, and it is also the name sent with the stamp request.
                        String fileout = new String(folderOut + fileseparator + emisorRFC + "_" + stime + "_" + mapNomina.get("fechaPago") + "_" + mapEmpleado.get("No. Empleado")).trim();
                        save = new SaveXML_PDF();
                        timbrado = new realizaTimbrado(String.valueOf(generatePDF), String.valueOf(generateTXT), String.valueOf(generateCBB));
                        inicializaHeaders();
                        try {
                            File temptxt = new File(pathdir + fileseparator + "tmp" + fileseparator + "temp.txt");
                            File temp = new File(pathdir + fileseparator + "tmp" + fileseparator + "temp.xml");
                            // Both temporary files are cleared so a previous row's layout or
                            // result cannot be reused.
                            if (temptxt.exists()) {
                                temptxt.delete();
                            }
                            if (temp.exists()) {
                                temp.delete();
                            }

                            // The layout is written with the platform default encoding before
                            // being encoded to base64.
                            FileUtils.writeStringToFile(temptxt, layout);
                            String base64 = File2base64.File2base64(temptxt.getAbsolutePath());
                            timbrado.setText2CFDI(base64);
                            boolean resul = timbrado.realizaTimbrado(fileout);
                            // Cleared so the status cell can only show a name set by this row's
                            // save.
                            save.archivoGenerado = "";
                            if (resul) {
                                if (save.SaveXML_PDF(temp.getAbsolutePath(), fileout, folderOut)) {
                                    mapPDFS.put(save.archivoGenerado + ".pdf", save.dirGenerado);
                                    // Column ncls gets the status and column ncls plus one gets
                                    // the PDF name, on the same row index as the source row.
                                    sheetEdit.addCell(new Label(ncls, ir, "Timbrado"));
                                    sheetEdit.addCell(new Label(ncls + 1, ir, save.archivoGenerado + ".pdf"));
                                    resplogs.addData(TordaRel.getTimestamp() + '-' + "Procesado: " + save.archivoGenerado + "\r\n");
                                } else {
                                    sheetEdit.addCell(new Label(ncls, ir, "Error al guardar archivo..."));
                                    // ir plus one is the 1-based row number as shown in the
                                    // spreadsheet.
                                    resplogs.addData(TordaRel.getTimestamp() + '-' + "Error en fila : " + (ir + 1) + "\r\n");
                                }
                            } else {
                                resplogs.addData(TordaRel.getTimestamp() + '-' + "Error en fila : " + (ir + 1) + ", error al consumir servicio\r\n");
                                sheetEdit.addCell(new Label(ncls, ir, "Error al consumir servicio..."));
                            }
                            System.out.println("Procesada fila " + (ir + 1) + ", empleado :" + mapEmpleado.get("No. Empleado"));
                        } catch (Exception ee) {
                            resplogs.addData(TordaRel.getTimestamp() + '-' + "Error en fila : " + (ir + 1) + ", " + ee + "\r\n");
                            sheetEdit.addCell(new Label(ncls, ir, "Error al procesar fila..."));
                        }
                    }
                }
                procesado = new File(folderProcessed + fileseparator + archivo);
                resplogs.addData(TordaRel.getTimestamp() + '-' + "Lectura finalizada" + "\r\n");
                System.out.println("Lectura XLS finalizada...");
            } else {
                procesado = new File(folderErrors + fileseparator + archivo);
                System.out.println("Plantilla desconocida...");
            }

            try {
                wCopy.write();
                wCopy.close();
                w.close();
                // The original and the temporary copy are deleted only when the status copy exists
                // at the target; a write failure leaves the original in place.
                copyFile(tmpf.getAbsolutePath(), procesado.getAbsolutePath());
                if (procesado.exists()) {
                    filexls.delete();
                    tmpf.delete();
                }
            } catch (Exception edel) {
                resplogs.addData(TordaRel.getTimestamp() + '-' + "Error al guardar archivo de estatus" + "\r\n");
                System.out.println("Error al guardar archivo de estatus:");
                edel.printStackTrace();
            }
        } catch (Exception exls) {
            System.out.println("Error al cargar excel...");
            exls.printStackTrace();
            try {
                w.close();
                wCopy.close();
            } catch (Exception eclose) {
            }
        }
        System.gc();
    }

    public static String valorCelda(Sheet sheet, int row, int col) {
        String dvalor = "";
        try {
            // getCell takes the column first and then the row. A position outside the sheet throws
            // and gives "".
            Cell tmpe = sheet.getCell(col, row);
            if (tmpe != null) {
                dvalor = tmpe.getContents();                
                // The non-breaking space (char 160) is turned into an ordinary space so that trim
                // can remove it.
                dvalor = dvalor.replace(String.valueOf((char) 160), " ").trim();
            }
        } catch (Exception e) {
            dvalor = "";
        }
        return dvalor.trim();
    }

    public static Double valorCeldaNum(Sheet sheet, int row, int col) {
        Double num = 0.0;
        try {
            // Unlike aNumero, this accepts only plain Java number syntax, so "1,234.50" gives 0.0.
            num = Double.parseDouble(valorCelda(sheet, row, col));
        } catch (Exception e) {
            num = 0.0;
        }
        return num;
    }

    public static int valorCeldaInt(Sheet sheet, int row, int col) {
        int num = 0;
        try {
            // Decimal text such as "12.0" fails parseInt and gives 0.
            num = Integer.parseInt(valorCelda(sheet, row, col));
        } catch (Exception e) {
            num = 0;
        }
        return num;
    }

    public static String toFecha(String fechain) {
        String fechaout = fechain;
        // Text that already has the yyyy-MM-dd digit shape is returned unchanged. Other text is
        // parsed as dd/MM/yy, using SimpleDateFormat's two-digit-year rule, and text that cannot
        // be parsed gives "". A null argument throws before the try.
        if (!fechaout.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            SimpleDateFormat strDateIn = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat strDateOut = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = strDateIn.parse(fechain);
                fechaout = strDateOut.format(date);

            } catch (Exception e) {
                fechaout = "";
            }
        }

        return fechaout;
    }

    public static Double aNumero(String valor) {
        Double nume = 0.0;
        try {
            // Plain numbers parse directly; the branches below only handle text with comma
            // separators.
            nume = Double.parseDouble(valor);
        } catch (Exception e) {
            try {
                // "12,5" has no dot and becomes 12.5. "1.234,56" has the comma after the dot, so
                // the dots are removed and the comma becomes a dot, giving 1234.56. "1,234.56" has
                // the comma first, so the commas are removed, giving 1234.56. Null or any other
                // text gives 0.0.
                int indpun = valor.indexOf(".");
                if (indpun == -1) {
                    valor = valor.replace(",", ".");
                } else {
                    int indcom = valor.indexOf(",");
                    if (indcom > -1) {
                        if (indcom > indpun) {
                            valor = valor.replace(".", "");
                            valor = valor.replace(",", ".");
                        } else {
                            valor = valor.replace(",", "");
                        }
                    }
                }
                nume = Double.parseDouble(valor);
            } catch (Exception e1) {
                nume = 0.0;
            }
        }
        return nume;
    }

    public static int aInteger(String valor) {
        int nume = 0;
        try {
            // Null, blank or decimal text gives 0 instead of an exception.
            nume = Integer.parseInt(valor);
        } catch (Exception e) {
            nume = 0;
        }
        return nume;
    }

    /**
     * Rounds to at most two decimals by formatting and parsing again, for example 1234.567 gives
     * 1234.57. The text is formatted with a dot, the only decimal mark Double.parseDouble accepts.
     */
    public static Double num2Decimals(Double num) {
        // The "#.##" pattern drops trailing zeros, so 2.50 gives 2.5 and 3.0 gives 3.
        // DecimalFormat rounds half-even by default, so 0.125 gives 0.12.
        Double res = Double.parseDouble(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(num));
        return res;
    }
}
