package tordarel;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses one XML document into static fields shared by all lookups below.
 */
public class ReadXML {
    //  Our document builder factory, builder, and resulting Document object
    public static  DocumentBuilderFactory docBuilderFactory;
    public static  DocumentBuilder docBuilder;
    public static  Document doc;

    //Lee el XML y lo almacena en una instancia de Documento
    public static void ReadXML(String fileXML) throws ParserConfigurationException, SAXException, IOException{
        try {
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            // External entities and DTDs are not loaded while parsing.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse (new File(fileXML));

            // normalize text representation
            doc.getDocumentElement ().normalize ();
        }catch(IOException w){
            // A missing or unreadable file reaches the caller instead of leaving doc stale.
            throw w;
        }
    }

    //Recibe el nombre del nodo de donde se quiere obtener el valor
    public static String getNodeValue(String nodo) {
        // Returns text of the first element with this tag, or null if absent or empty.
        try {
            NodeList nod = doc.getElementsByTagName (nodo);
            String Val = nod.item(0).getChildNodes().item(0).getNodeValue();
            if( Val == null)
                return null;
            else
                return Val;
        } catch(Exception n)
        {
               return null;
        }
    }

    //Recibe el nombre del atributo que se requiere obtener y el nombre del nodo de donde se requiere el atributo
    public static String getAttributeNode(String atributo, String nodo) {
        try {
            NodeList nod = doc.getElementsByTagName (nodo);
            NamedNodeMap nodeMap = nod.item(0).getAttributes();
            // Attr toString gives name="value"; quotes are stripped and the part after = returned,
            // so a value containing = is truncated.
            String val = nodeMap.getNamedItem(atributo).toString();
            if( val == null)
                return null;
            else{
                //atributo="valor"
                val = val.replace("\"", "");
                String[] valor = val.split("=");
                return valor[1];
            }
        }catch(Exception n)
        {
        return null;
        }
    }
    /**
     * Finds the first Printer whose child element text equals the series and returns its name;
     * also sets the global copy count.
     */
    public static String getPrinterBySerie(String Serie) {
        try {
            boolean existe = false;
            String nombreImpresora = "";
            String cadena = "";
	    String ImpresoraDestinada =  "";
            String copies = "1";
            NodeList nod = doc.getElementsByTagName ("Printer");
            int canSeries = 0;
	    int numCopias = 1;

            if(nod.getLength()<=0)
                return null;
            for(int i =0; i<nod.getLength() && !existe; i++) {
                // 1) Obtener el nombre de la impresora
                 NamedNodeMap atributos = nod.item(i).getAttributes();
                 nombreImpresora = atributos.getNamedItem("name").toString();
		  // A Printer lacking a copies attribute, scanned before the match, makes the lookup return null.
		  copies = atributos.getNamedItem("copies").toString();

                if(nombreImpresora != null) {
                    nombreImpresora = nombreImpresora.replace("\"", "");
                    String[] valor = nombreImpresora.split("=");
                    nombreImpresora = valor[1];
		     copies = copies.replace("\"", "");
                    String[] val = copies.split("=");
                    copies = val[1];
                    cadena += nombreImpresora + "\n";
                }

                // 2) Verificar que existe la serie en las diferentes impresoras
                canSeries = nod.item(i).getChildNodes().getLength();
                for(int x = 0; x < canSeries; x++ ){
                    // Only element children are compared; whitespace text nodes are skipped.
                    if (nod.item(i).getChildNodes().item(x).getNodeType() == Node.ELEMENT_NODE) {
                        if(nod.item(i).getChildNodes().item(x).getTextContent().equals(Serie)){
                            ImpresoraDestinada = nombreImpresora;
			    // A non-numeric copies value throws and the lookup returns null.
			    TordaRel.copies =Integer.parseInt( copies);
                            existe = true;
                            // The break leaves the inner loop, and the outer loop stops once a
                            // printer matches, so the first match is the one returned.
                            break;
                        }
                    }
                }
            }

            if(!existe)
                return null;
            else
                return ImpresoraDestinada;
        } catch(Exception n)
        {
            return null;
        }
    }
	
	/**
	 * Returns the code of the branch whose comma-separated serie list contains the series; empty
	 * string if none matches.
	 */
	public static String getBranchBySerie(String serie)
	{
		try
		{
			String codigoSucursal = "";
			String serieSucursal = "";
			NodeList nod;
			
			nod = doc.getElementsByTagName ("branch");
			if((nod.getLength()>0))
			{
				for(int i =0; i<nod.getLength(); i++)
				{
					NamedNodeMap atributos = nod.item(i).getAttributes();
					serieSucursal = atributos.getNamedItem("serie").toString();
					String []serSuc = serieSucursal.split("=");
					serieSucursal = serSuc[1].replaceAll("\"","");
					// Example: serie="A,B" yields A and B; spaces around commas are kept and would
					// not match.
					String[] series = serieSucursal.split(",");
					for(int h = 0; h < series.length ; h++)
					{
						if(series[h].equals(serie))
						{
							// If several branches list the series, the last one wins.
							codigoSucursal = atributos.getNamedItem("code").toString();
							String[] codSuc = codigoSucursal.split("=");
							codigoSucursal = codSuc[1].replaceAll("\"","");
						}
					}
					
				}
			}
			
			return codigoSucursal;
			
		}catch(Exception n)
		{
			return null;
		}
	}
}
