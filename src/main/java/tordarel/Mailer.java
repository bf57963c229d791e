/*
 * Sends one email per stamped document. sendMail reads the SMTP settings from the constructor's
 * XML file on every call. It builds a multipart message from a text body plus whichever output XML
 * and PDF exist on disk, and sends it with or without a login. Any failure, from parsing the
 * settings to the SMTP exchange, lands in the single catch, which writes a timestamped line to the
 * shared Response log and returns false.
 */
package tordarel;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Mails the stamped XML and PDF to the layout's client address, with the SMTP settings of
 * emailConfiguration.xml (host, port, optional user and password, from, subject, body).
 */
public class Mailer {

    /**
     * Parsed again on each sendMail, so edits to the settings file apply to the next mail.
     */
    private final String configFile;
    private final Response resplogs;

    public Mailer(String configFile, Response resplogs) {
        this.configFile = configFile;
        this.resplogs = resplogs;
    }

    /**
     * Sends one mail to the address(es) in Datos_Adicionales_emailCliente; on failure the reason
     * goes to the log and false is returned.
     */
    public boolean sendMail(Map<String, String> dataLayout) {
        try {
            Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFile));
            String user = valor(config, "user");
            Properties props = new Properties();
            props.put("mail.smtp.host", valor(config, "host"));
            props.put("mail.smtp.port", valor(config, "port"));
            // Authentication is requested only when the user node has text; a missing or blank
            // user gives false and takes the unauthenticated send below.
            props.put("mail.smtp.auth", String.valueOf(!user.equals("")));
            Session session = Session.getInstance(props);

            MimeMessage mensaje = new MimeMessage(session);
            mensaje.setFrom(new InternetAddress(valor(config, "from")));
            mensaje.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(dataLayout.get("Datos_Adicionales_emailCliente").replace(';', ',')));
            mensaje.setSubject(valor(config, "subject"), "UTF-8");
            Multipart partes = new MimeMultipart();
            MimeBodyPart cuerpo = new MimeBodyPart();
            cuerpo.setText(valor(config, "body"), "UTF-8");
            partes.addBodyPart(cuerpo);
            // fileOriginPath is joined to the name with no separator, so it has to end in one for
            // this to point inside the output folder.
            String base = TordaRel.folderOut + TordaRel.fileseparator + dataLayout.get("fileOriginPath")
                    + dataLayout.get("fileOriginName");
            for (String extension : new String[] { ".xml", ".pdf" }) {
                File archivo = new File(base + extension);
                // A missing file is skipped, so the mail may carry one attachment or only the
                // body; the body is always the first part.
                if (archivo.exists()) {
                    MimeBodyPart adjunto = new MimeBodyPart();
                    adjunto.setDataHandler(new DataHandler(new FileDataSource(archivo)));
                    adjunto.setFileName(archivo.getName());
                    partes.addBodyPart(adjunto);
                }
            }
            mensaje.setContent(partes);
            if (user.equals("")) {
                Transport.send(mensaje);
            } else {
                Transport.send(mensaje, user, valor(config, "password"));
            }
            return true;
        } catch (Exception e) {
            try {
                // Writing the log can itself fail, so that error goes to standard output and the
                // method still returns false.
                resplogs.addData(TordaRel.getTimestamp() + "-Error al enviar correo: " + e + "\r\n");
            } catch (Exception el) {
                System.out.println("No se puede escribir el log: " + el.getMessage());
            }
            return false;
        }
    }

    /**
     * Trimmed text of the first element with that tag, or an empty string when the tag is absent.
     */
    private static String valor(Document config, String nodo) {
        return config.getElementsByTagName(nodo).getLength() > 0
                ? config.getElementsByTagName(nodo).item(0).getTextContent().trim() : "";
    }
}
