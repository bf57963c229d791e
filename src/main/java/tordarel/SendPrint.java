package tordarel;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.print.PrintService;

import org.apache.commons.io.IOUtils;

/**
 * Prints a PDF on the printer whose name contains the given alias, or on the
 * default printer when no such printer exists.
 */
public class SendPrint {

    private PrinterJob pjob = null;

    /**
     * Prints a PDF file; any error is silently ignored.
     *
     * @param fileName filename of the pdf file
     * @param alias part of the name of the printer to use
     * @param copias number of copies
     */
    public static void print(String fileName, String alias, int copias) throws java.io.IOException, PrinterException {
        // Any failure here, including a missing file or no printer, is swallowed by the empty
        // catch, so callers never see the declared exceptions.
        try (FileInputStream fis = new FileInputStream(fileName)) {
            System.out.println("Printing: " + fileName);
            // The job name is always the fixed text "Test Print PDF"; the alias only selects the
            // printer.
            SendPrint printPDFFile = new SendPrint(fis, "Test Print PDF", alias, copias);
            printPDFFile.print();
        } catch (Exception e) {
        }
    }

    /**
     * Constructor for SendPrint
     *
     * @param inputStream InputStream to the stream of the PDF file
     * @param jobName name of the print job
     */
    public SendPrint(InputStream inputStream, String jobName, String alias, int copias)
            throws java.io.IOException, PrinterException {
        // The whole stream is read, however many reads it takes.
        byte[] pdfContent = IOUtils.toByteArray(inputStream);

        // A failure to read or set up the job is thrown, so no object without a job is made.
        initialize(pdfContent, jobName, alias, copias);
    }

    /**
     * Constructor for SendPrint
     *
     * @param content bytes from the PDF file
     * @param jobName name of the print job
     */
    public SendPrint(byte[] content, String jobName, String alias, int copias)
            throws java.io.IOException, PrinterException {
        initialize(content, jobName, alias, copias);
    }

    private void initialize(byte[] pdfContent, String jobName, String alias, int copias)
            throws java.io.IOException, PrinterException {
        try {

            // set up the pdf document
            ByteBuffer bb = ByteBuffer.wrap(pdfContent);
            PDFFile pdfFile = new PDFFile(bb);

            // create a pageable
            PDFPrintPage pages = new PDFPrintPage(pdfFile);

            //matriz para contener la lista de impresoras del equipo
            PrintService[] services = PrinterJob.lookupPrintServices();
            //variable para la asignacion de la impresora
            PrintService servicioSolicitado = null;

            // The loop does not stop at the first match, so when several printer names contain the
            // alias the last one listed wins; a null alias matches none.
            for (PrintService service : services) {
                if (alias != null && service.toString().contains(alias)) {
                    servicioSolicitado = service;
                }
            }

            // create the printer job
            pjob = PrinterJob.getPrinterJob();

            //si el servicio solicitado existe se asigna a la variable de impresion
            if (servicioSolicitado != null) {
                // With no match the job keeps the system default printer.
                pjob.setPrintService(servicioSolicitado);
            } else {
                System.out.println("La impresora: " + alias + " No existe, la impresion se enviará al servicio por default.");
            }

            // The page format is the selected printer's.
            PageFormat pf = pjob.defaultPage();

            pjob.setJobName(jobName);
            pjob.setCopies(copias);

            Book book = new Book();
            // append all pages
            book.append(pages, pf, pdfFile.getNumPages());
            pjob.setPageable(book);

            // The paper is changed after the book was built; since Book keeps the PageFormat
            // object itself, the full-page imageable area still applies to its pages.
            Paper paper = new Paper();
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            pf.setPaper(paper);

        } catch (Exception ex) {
            // A setup failure reaches the caller, so no half-configured job is used.
            throw ex;
        }

    }

    public void print() throws PrinterException {
        pjob.print();
    }

}
