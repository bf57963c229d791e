/*
 * Calls the stamping web service over SOAP. The setters store the endpoint, credentials and flags;
 * timbrar, cancelar and addContribuyente then hand name/value pairs to llamar, which builds the
 * envelope, posts it and returns either the body or the fault text. Results go through public
 * fields: every call overwrites error, only a successful timbrar sets soapResponse, and each
 * cancelar sets msgCancelado, so callers read them right after the call.
 */
package tordarel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.NodeList;

/**
 * SOAP 1.1 client of the stamping service: timbrar, cancelar and addContribuyente.
 */
public class WSConecFM {

    /**
     * True after the last call got a non-200 answer or an I/O failure.
     */
    public boolean error;
    public String soapResponse;
    public String msgCancelado;

    private String urlTimbrado, userId, userPass, rfcEmisor, text2CFDI2;
    private boolean demoMode, generarPDF, generarTXT, generarCBB;

    public void setUrlTimbrado(String urlTimbrado) {
        this.urlTimbrado = urlTimbrado;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public void setRfcEmisor(String rfcEmisor) {
        this.rfcEmisor = rfcEmisor;
    }

    public void setDemoMode() {
        this.demoMode = true;
    }

    public void setGenerarPDF(boolean generarPDF) {
        this.generarPDF = generarPDF;
    }

    public void setGenerarTXT(boolean generarTXT) {
        this.generarTXT = generarTXT;
    }

    public void setGenerarCBB(boolean generarCBB) {
        this.generarCBB = generarCBB;
    }

    /** Second file of a .dig/.cpo pair, sent as text2CFDI2. */
    public void setText2CFDI2(String text2CFDI2) {
        this.text2CFDI2 = text2CFDI2;
    }

    /**
     * Stamps the base64 text; on success soapResponse holds the whole answer, else error is set
     * and the refusal text is returned.
     */
    public String timbrar(String text2CFDI) {
        // text2CFDI2 stays null unless set, and llamar then leaves that element out of the
        // request.
        String respuesta = llamar("timbrar", new String[] { "UserPass", userPass, "UserID", userId, "emisorRFC", rfcEmisor,
                "text2CFDI", text2CFDI, "text2CFDI2", text2CFDI2, "generarPDF", String.valueOf(generarPDF),
                "generarTXT", String.valueOf(generarTXT), "generarCBB", String.valueOf(generarCBB),
                "modoDemo", String.valueOf(demoMode) });
        // On failure soapResponse keeps the answer of the last successful stamp.
        if (!error) {
            soapResponse = respuesta;
        }
        return respuesta;
    }

    /** Cancels the UUID; msgCancelado holds the service's message or its refusal. */
    public boolean cancelar(String uuid) {
        String respuesta = llamar("cancelar", new String[] { "UserPass", userPass, "UserID", userId, "emisorRFC", rfcEmisor,
                "uuid", uuid, "modoDemo", String.valueOf(demoMode) });
        // On success only the text of the mensaje element is kept, or the whole body when that
        // element is missing.
        msgCancelado = error ? respuesta : texto(respuesta, "mensaje");
        return !error;
    }

    /** Registers a taxpayer from the given field names and values; returns the answer or the refusal. */
    public String addContribuyente(String[] campos, String[] valores) {
        // Two slots per pair: the four credential slots come first, then field i at 4+2i and its
        // value at 5+2i, so three fields give ten slots. valores must have at least as many
        // entries as campos.
        String[] parametros = new String[4 + 2 * campos.length];
        parametros[0] = "UserPass";
        parametros[1] = userPass;
        parametros[2] = "UserID";
        parametros[3] = userId;
        for (int i = 0; i < campos.length; i++) {
            parametros[4 + 2 * i] = campos[i];
            parametros[5 + 2 * i] = valores[i];
        }
        String respuesta = llamar("addContribuyente", parametros);
        return error ? respuesta : texto(respuesta, "mensaje");
    }

    /** Posts the operation with its name/value pairs (null values are left out); sets error on refusal. */
    private String llamar(String operacion, String[] parametros) {
        StringBuilder sobre = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
                + operacion + ">");
        // Parameters arrive as name, value, name, value; the elements follow that order, and a
        // null value drops its element.
        for (int i = 0; i < parametros.length; i += 2) {
            if (parametros[i + 1] != null) {
                sobre.append('<').append(parametros[i]).append('>').append(escapar(parametros[i + 1]))
                        .append("</").append(parametros[i]).append('>');
            }
        }
        sobre.append("</").append(operacion).append("></soapenv:Body></soapenv:Envelope>");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urlTimbrado).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAPAction carries the bare operation name, the same one used as the body element.
            con.setRequestProperty("SOAPAction", operacion);
            try (OutputStream out = con.getOutputStream()) {
                out.write(sobre.toString().getBytes("UTF-8"));
            }
            // Only 200 counts as success. Any other status reads the error stream and returns its
            // faultstring text, or the whole error body when there is none.
            error = con.getResponseCode() != HttpURLConnection.HTTP_OK;
            try (InputStream in = error ? con.getErrorStream() : con.getInputStream()) {
                // getErrorStream can be null when the server sends no body, which yields an empty
                // string.
                String respuesta = in == null ? "" : IOUtils.toString(in, "UTF-8");
                return error ? texto(respuesta, "faultstring") : respuesta;
            }
        } catch (IOException e) {
            // Connection failures set error too, so callers handle them like a service refusal.
            error = true;
            return "Error de conexion con " + urlTimbrado + ": " + e;
        }
    }

    /** Text of the first element with the tag, or the whole answer when it has none. */
    private static String texto(String xml, String tag) {
        // A body that is not XML throws while parsing and falls through to the catch, which
        // returns the raw text.
        try {
            NodeList nodos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName(tag);
            return nodos.getLength() > 0 ? nodos.item(0).getTextContent() : xml;
        } catch (Exception e) {
            return xml;
        }
    }

    private static String escapar(String texto) {
        // Ampersands are replaced first so the entities added by the later replacements are not
        // escaped twice; a<b&c becomes a&lt;b&amp;c.
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
