/*
 * Stand-in for the stamping web service (a server that can't be had here): a small SOAP server on
 * the JDK alone that follows the protocol of shared/PROJECT.md. It stamps XML CFDI and sectioned
 * layouts with a TimbreFiscalDigital, cancels what it stamped, and keeps registered taxpayers.
 * Start: java stubs/StampService.java <port> <userId> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class StampService {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static String userId, password;
    /** UUID stamped -> emisor RFC, until cancelled. */
    static final Map<String, String> stamped = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> taxpayers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        userId = args[1];
        password = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", StampService::handle);
        server.start();
        System.out.println("StampService listening on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element operation = firstElement(parse(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getElementsByTagNameNS(SOAP, "Body").item(0));
            Map<String, String> params = new HashMap<>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String name = operation.getLocalName();
            if (!userId.equals(params.get("UserID")) || !password.equals(params.get("UserPass"))) {
                throw new Refusal("Usuario o contrasena invalidos");
            }
            if (!name.equals("addContribuyente") && !"true".equals(params.get("modoDemo"))) {
                throw new Refusal("Servicio de demostracion: modoDemo es obligatorio");
            }
            String answer;
            if (name.equals("timbrar")) {
                answer = timbrar(params);
            } else if (name.equals("cancelar")) {
                answer = cancelar(params);
            } else if (name.equals("addContribuyente")) {
                answer = addContribuyente(params);
            } else {
                throw new Refusal("Operacion desconocida: " + name);
            }
            body = "<" + name + "Response>" + answer + "</" + name + "Response>";
        } catch (Refusal r) {
            status = 500;
            body = fault("soapenv:Client", r.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault("soapenv:Server", String.valueOf(e));
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String timbrar(Map<String, String> p) throws Exception {
        String text = decode(p.get("text2CFDI"));
        if (p.get("text2CFDI2") != null) {
            text += "\n" + decode(p.get("text2CFDI2"));
        }
        text = text.replace("\uFEFF", "").trim();
        Document doc;
        if (text.startsWith("<")) {
            doc = parse(text);
            if (!doc.getDocumentElement().getTagName().equals("cfdi:Comprobante")) {
                throw new Refusal("El XML no es un cfdi:Comprobante");
            }
        } else if (text.contains("[Encabezado]")) {
            doc = fromLayout(text);
        } else {
            throw new Refusal("El texto no es un CFDI ni un layout valido");
        }
        Element root = doc.getDocumentElement();
        String emisor = attr(root, "cfdi:Emisor", "rfc");
        String receptor = attr(root, "cfdi:Receptor", "rfc");
        if (emisor.isEmpty() || receptor.isEmpty()) {
            throw new Refusal("El comprobante no tiene RFC de emisor o de receptor");
        }
        String uuid = UUID.randomUUID().toString().toUpperCase();
        String fecha = now();
        // The TimbreFiscalDigital 1.0 standard also requires selloCFD, noCertificadoSAT and
        // selloSAT on the stamp, but this stub adds only version, UUID and FechaTimbrado. It also
        // never checks the seal or certificate of the comprobante before stamping.
        Element tfd = doc.createElement("tfd:TimbreFiscalDigital");
        tfd.setAttribute("xmlns:tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
        tfd.setAttribute("version", "1.0");
        tfd.setAttribute("UUID", uuid);
        tfd.setAttribute("FechaTimbrado", fecha);
        child(root, "cfdi:Complemento").appendChild(tfd);
        stamped.put(uuid, emisor);

        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        StringBuilder answer = new StringBuilder("<xml>").append(encode(xml.toString().getBytes(StandardCharsets.UTF_8)))
                .append("</xml>");
        if ("true".equals(p.get("generarPDF"))) {
            answer.append("<pdf>").append(encode(pdf("Emisor: " + emisor, "Receptor: " + receptor, "UUID: " + uuid,
                    "Fecha de timbrado: " + fecha))).append("</pdf>");
        }
        if ("true".equals(p.get("generarTXT"))) {
            String txt = "UUID|" + uuid + "\nFechaTimbrado|" + fecha + "\nrfcEmisor|" + emisor + "\nrfcReceptor|" + receptor + "\n";
            answer.append("<txt>").append(encode(txt.getBytes(StandardCharsets.UTF_8))).append("</txt>");
        }
        if ("true".equals(p.get("generarCBB"))) {
            // Under the CFDI rules the CBB is a two-dimensional barcode that carries the stamp
            // data. This stub returns a plain filled 100 by 100 PNG that encodes nothing.
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(0, 0, 100, 100);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            answer.append("<png>").append(encode(png.toByteArray())).append("</png>");
        }
        return answer.toString();
    }

    /** [Section] headers and key|value lines; each section becomes an element of the CFDI. */
    static Document fromLayout(String text) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("cfdi:Comprobante");
        root.setAttribute("xmlns:cfdi", "http://www.sat.gob.mx/cfd/3");
        root.setAttribute("version", "3.2");
        doc.appendChild(root);
        Element current = null;
        for (String line : text.split("\r?\n|\r")) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                current = section(root, line.substring(1, line.length() - 1).trim());
            } else if (current != null && line.indexOf('|') > 0) {
                String key = line.substring(0, line.indexOf('|')).trim();
                String value = line.substring(line.indexOf('|') + 1).trim();
                if (current == root && key.equals("fecha") && value.equals("asignarFecha")) {
                    value = now();
                }
                if (!value.isEmpty() && key.matches("[A-Za-z_][A-Za-z0-9_.-]*")) {
                    current.setAttribute(key, value);
                }
            }
        }
        return doc;
    }

    /** Element that takes the lines of a section; null for sections that the CFDI does not carry. */
    static Element section(Element root, String name) {
        Document doc = root.getOwnerDocument();
        switch (name) {
            case "Encabezado":
                return root;
            case "Emisor":
            case "Receptor":
                return child(root, "cfdi:" + name);
            case "Concepto":
                return (Element) child(root, "cfdi:Conceptos").appendChild(doc.createElement("cfdi:Concepto"));
            case "ComplementoNomina":
                Element nomina = child(child(root, "cfdi:Complemento"), "nomina:Nomina");
                nomina.setAttribute("xmlns:nomina", "http://www.sat.gob.mx/nomina");
                nomina.setAttribute("Version", "1.1");
                return nomina;
            case "Percepcion":
            case "Deduccion":
                return (Element) child(child(child(root, "cfdi:Complemento"), "nomina:Nomina"), "nomina:" + name + "es")
                        .appendChild(doc.createElement("nomina:" + name));
            case "HorasExtra":
                return (Element) child(child(child(root, "cfdi:Complemento"), "nomina:Nomina"), "nomina:HorasExtras")
                        .appendChild(doc.createElement("nomina:HorasExtra"));
            default:
                return null;
        }
    }

    static String cancelar(Map<String, String> p) throws Refusal {
        String uuid = p.getOrDefault("uuid", "").trim();
        // This stub cancels only UUIDs that it stamped itself while running, and it matches them
        // only against the emisor RFC. No certificate or other credential is asked for.
        if (!stamped.remove(uuid, p.getOrDefault("emisorRFC", "").trim())) {
            throw new Refusal("El UUID " + uuid + " no fue timbrado para el emisor o ya esta cancelado");
        }
        return "<mensaje>Comprobante " + uuid + " cancelado</mensaje>";
    }

    static String addContribuyente(Map<String, String> p) throws Refusal {
        for (String field : new String[] { "rfc", "key", "csd", "passwordCSD" }) {
            if (p.getOrDefault(field, "").trim().isEmpty()) {
                throw new Refusal("Falta el dato obligatorio " + field);
            }
        }
        taxpayers.put(p.get("rfc"), p);
        return "<mensaje>Contribuyente " + p.get("rfc") + " registrado</mensaje>";
    }

    /** One-page PDF with the lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 72 740 Td");
        for (String line : lines) {
            content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj 0 -18 Td");
        }
        content.append(" ET");
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    }

    static String attr(Element root, String tag, String name) {
        Node n = root.getElementsByTagName(tag).item(0);
        return n == null ? "" : ((Element) n).getAttribute(name);
    }

    static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String fault(String code, String text) {
        return "<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + text.replace("&", "&amp;")
                .replace("<", "&lt;") + "</faultstring></soapenv:Fault>";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
    }

    static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }
}
