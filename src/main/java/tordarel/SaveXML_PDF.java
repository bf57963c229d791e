/*
 * Saves the results of a stamping response to disk. SaveXML_PDF parses the response file, takes
 * base64 payloads from its pdf, xml, txt and png elements, and decodes the stamped XML. It reads
 * that XML to build an output name and the receptor RFC, optionally builds a subfolder with
 * createStructure, writes the enabled files, and can send the PDF to a printer and record the
 * stamping through TordaRel.conexion. The parsed document, folderPeriodic, folio, rfc_emisor,
 * fecha_timbrado and serie are instance fields, so initXmlParameter must run before getNodeBase,
 * and getImportantDatesFromXml1 before the database insert. getUUID stands apart and returns
 * "rfc::uuid" read from an input XML or a pipe-delimited text file.
 */
package tordarel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance keeps the working state of a response in its fields, so the calls for one response
 * must not be mixed with those of another on the same object.
 */
public class SaveXML_PDF {
    
    /**
     * The base64 fields are null when their element is absent. folderPeriodic is a relative path
     * that is either empty or ends in TordaRel.fileseparator, because createStructure appends to
     * it with += and every piece ends in a separator.
     */
    String PDFBase64, XMLBase64, PathresponseXML, TXTBase64,CBBBase64,folderPeriodic;
    /**
     * docBuilderFactory, docBuilder and doc hold the parsed response file; initXmlParameter sets
     * them and getNodeBase reads doc.
     */
    DocumentBuilderFactory docBuilderFactory;
    DocumentBuilder docBuilder;
    Document doc;
    /**
     * folio, rfc_emisor and fecha_timbrado are filled as side effects of
     * getImportantDatesFromXml1. nombre_archivo and archivo_origen are set in SaveXML_PDF, and
     * serie only by the default naming branch; all of them feed the database row or the printer
     * lookup.
     */
    String folio,rfc_emisor,fecha_timbrado,nombre_archivo,archivo_origen,serie;
    /**
     * Both are set only after the XML has been written; archivoGenerado is the full output path
     * without any extension.
     */
    String archivoGenerado="";
    String dirGenerado="";
    /**
     * Source name as given, path included; the conserve_name naming rules read it.
     */
    String originalName="";
    
    
    /**
     * A method named like the class, not a constructor. It returns false in three cases: the
     * response has no usable xml element (this includes a response that failed to parse), the
     * stamped XML cannot be read into a name, or the XML file cannot be written. The TXT, PDF,
     * image and print steps do not change the result.
     */
    public boolean SaveXML_PDF(String PathResponseXML,String Name, String folderOut) throws Exception{
        PathresponseXML=PathResponseXML;
        originalName=Name;
        initXmlParameter();
        // The folders and everything after the first dot are dropped, so "emitidos/a.b.txt" gives "a".
        String name=new File(Name).getName().split("[.]")[0];
        // Cleared first because createStructure appends to this field instead of starting from an
        // empty string.
        folderPeriodic="";
        
        //Datos en base64 de la respuesta
        PDFBase64 = getNodeBase("pdf");
        XMLBase64 = getNodeBase("xml");
        TXTBase64=getNodeBase("txt");
        CBBBase64=getNodeBase("png");
          
                
        //Si el timbrado salio mal, terminar la ejecucion.
        if( XMLBase64 == null){
            System.out.println("Error al timbrar");
            return false;
        }
        
        // With template 1 the name built from the stamped XML replaces the source base name. Any
        // other value keeps the base name computed above.
        int template = TordaRel.templateFileName;
        // The payload is ASCII base64; it is decoded to bytes and read as UTF-8 text for the DOM
        // parser.
        byte[] timbrado=Base64.decodeBase64(XMLBase64.getBytes("UTF-8"));
        String stringXmlTimbrado= new String(timbrado, "UTF-8");
        
        String data= new String();
        
        // Called with exito true so the timbre attributes are read, and getData false so the
        // conserve_name shortcuts and the retention naming setting apply. The result looks like
        // "NAME:::RECEPTORRFC", or "" on any parse failure.
        data=getImportantDatesFromXml1( stringXmlTimbrado, TordaRel.OutFileName,true,false );
        // An empty receptor RFC stays as an empty second part; a timbrado that cannot be parsed
        // gives one part and ends this method with false.
        String[] nombres= data.split(":::", -1);
        if (nombres.length < 2)
            return false;
        data= nombres[0];
        String rfcR= nombres[1];
        switch(  template )
        {
            
                default:
                    break;
                case 1:
                    name=data;                
                    break;
            
            
           
                    
        }
        
        //Crear las carpetas por fecha del XML
        if(TordaRel.foldersPeriodic == 1)
        {
            // createStructure reads TordaRel.structurefoldersPeriodic itself, and it may parse the
            // stamped XML again. Each of those parses resets and sets TordaRel.esNomina, which is
            // read just below for the same XML.
            folderPeriodic = createStructure(TordaRel.structurefoldersPeriodic, stringXmlTimbrado, true, null,true);
           
            
            //Concatenar el folder por defecto en caso de que no se haya creado ningun folder
            if( folderPeriodic.equals(""))
                folderPeriodic = rfcR + TordaRel.fileseparator + TordaRel.getDate() + TordaRel.fileseparator;
        
            // Payroll documents are grouped under a leading "Nomina/" folder. It uses a literal
            // forward slash and not TordaRel.fileseparator.
            if( TordaRel.esNomina == true)
                folderPeriodic= "Nomina" + "/" + folderPeriodic;
                            
            // The subfolder has to exist before the files below are written into it.
            File fol = new File(TordaRel.folderOut + TordaRel.fileseparator + folderPeriodic);

            //Si no existe la carpeta por fechas crearlo.
            if(!fol.exists())
            {
                fol.mkdirs();
            }
        } else {
            folderPeriodic = "";
        }
            
        // Kept for the database row written at the end.
        nombre_archivo=name;
        archivo_origen=Name;
        
         //Guardar el xml en la ruta especificada
        if (File2base64.saveBase64toFile(XMLBase64, folderOut + TordaRel.fileseparator + folderPeriodic +  name+".xml"))
        {
            // Recorded only after the XML write succeeds, so a failed run leaves the earlier
            // values in place.
            archivoGenerado=folderOut + TordaRel.fileseparator + folderPeriodic + name;
            dirGenerado=folderOut + TordaRel.fileseparator + folderPeriodic;
            //Guardar el TXT en la ruta especificada
            if(TordaRel.generateTXT==true)
            {
                // TXT, PDF and image are written after the XML and only when their flags are set.
                // Their save results are not checked.
                File2base64.saveBase64toFile(TXTBase64, folderOut + TordaRel.fileseparator + folderPeriodic + name +".txt");
            }

            //Guardar el PDF en la ruta especificada
            if(TordaRel.generatePDF==true)
            {
                File2base64.saveBase64toFile(PDFBase64, folderOut + TordaRel.fileseparator + folderPeriodic + name +".pdf");
            }
            //Guardar Codigo Bidimencional
             if(TordaRel.generateCBB==true){
                 // The image extension comes from configuration, not from the response.
                 File2base64.saveBase64toFile(CBBBase64, folderOut + TordaRel.fileseparator + folderPeriodic + name +"."+TordaRel.extensionCBB);
             }
            


        //Si se tiene activa la impresion automatica imprime el archivo.
        if(TordaRel.automaticPrinting == 1)
            {
                
                // The printer is chosen by comprobante serie. serie is still null unless the
                // default naming branch ran, and then the literal key "null" is looked up instead.
                String Impresora="";
                
                if( serie  != null )
                Impresora= ReadXML.getPrinterBySerie(serie);
                else
                Impresora= ReadXML.getPrinterBySerie("null");
                
                    System.out.println("La serie es: "+ serie + " y Se mandara a imprimir a la impresora: "+Impresora);
                    
                    
                
                   // A null printer means the serie has no printer mapped. That case is logged
                   // only when database storage is on; otherwise nothing is reported.
                   if(Impresora != null)
                   SendPrint.print(folderOut + TordaRel.fileseparator + folderPeriodic +  name +".pdf", Impresora, TordaRel.copies);
                   
                   else
                   {
                       //Agregar el log  de error
                       if(TordaRel.storedDB==1)
                       TordaRel.conexion.addLog(TordaRel.getTimestamp(), "La serie: "+ serie + " No ha sido asociada a ninguna impresora");
                   }
                   
                   
            }

            // The row uses folio, rfc_emisor and fecha_timbrado. When timbre attributes are
            // missing, getAttribute has already turned them into empty strings.
            if(TordaRel.storedDB==1)
            {
                // folio, rfc_emisor and fecha_timbrado are filled by the XML helper from this
                // file, whatever the naming.
                TordaRel.conexion.addTimbrado(folio,rfc_emisor,fecha_timbrado,nombre_archivo,archivo_origen);
            }
            
            
            //Si finalizo correctamente el timbrado retornara true.
            return true;       
        } else {
            // Reached when the XML save fails; no other output, print job or database row is
            // produced.
            return false;
        }
            
    }
    
    /**
     * Returns "rfcEmisor::uuid". Errors do not propagate: the exception message is returned
     * instead, so a caller can tell a failure only by the missing "::". Both branches resolve
     * layout against TordaRel.folderIn.
     */
    public String getUUID(String layout,String extension) throws Exception{
        String rfcemisor="",uuid="",nombreArchivo="";
        
        if(extension.equals("xml")){
            try{
                File fXmlFile = new File(layout);
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // With this parser feature, any document that contains a DOCTYPE declaration fails
                // to parse. The same setting is used at every parse in this class.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // The String overload of parse takes a URI or path. The File is turned into its
                // path text by concatenation, so layout is taken relative to folderIn.
                Document doc = docBuilder.parse(TordaRel.folderIn  + TordaRel.fileseparator + fXmlFile);
                doc.getDocumentElement().normalize();

                NodeList emisor = doc.getElementsByTagName("cfdi:Emisor");
                // Only the first Emisor and the first timbre are used. A document without either
                // one fails on item(0) and returns the exception message.
                NamedNodeMap attrbsEmisor = emisor.item(0).getAttributes();

                NodeList timbre = doc.getElementsByTagName("tfd:TimbreFiscalDigital");
                NamedNodeMap attrbsTFD = timbre.item(0).getAttributes();

                rfcemisor=getAttribute(attrbsEmisor,"rfc");
                uuid=getAttribute(attrbsTFD,"UUID");

                nombreArchivo=rfcemisor+"::"+uuid;

                return nombreArchivo;
            } catch (Exception x){
                return x.getMessage();
            }
        } else {
            try{
                String datos[]=new String[2],linea="";
                // These placeholders are replaced by the split result below.
                datos[1]=datos[0]="";
                try (BufferedReader buffer=new BufferedReader(new InputStreamReader(new FileInputStream(TordaRel.folderIn + TordaRel.fileseparator + layout),"utf-8"))) {
                String strLinea;
                    while((strLinea=buffer.readLine())!=null){
                        // Lines are joined with no separator, so a field broken across a line
                        // break becomes one field.
                        linea+=strLinea;
                    }
                }

                 // The first two pipe fields are the RFC and the UUID. For "ABC|123|x" the result
                 // is "ABC::123". Input without a pipe has no second field, so the index fails and
                 // the method returns its message.
                 datos=linea.split("\\|");
                 rfcemisor=datos[0];
                 uuid=datos[1];
                 nombreArchivo=rfcemisor.trim()+"::"+uuid.trim();

                return nombreArchivo;
            } catch(Exception x){
                return x.getMessage();
            }
        }
    }
    
    /**
     * Builds a relative folder path from TordaRel.structurefoldersPeriodic, a "__"-separated list
     * of tokens. Each token is a nameFolder constant or "label::text", which adds text as a
     * literal folder. With "rfc__anio__mes" the result is "<rfc><sep><year><sep><month><sep>". The
     * pieces go onto the folderPeriodic field, so the caller must clear it first. An unknown token
     * makes valueOf throw, and nothing here catches it.
     */
    public String createStructure(String structure, String stringXmlTimbrado, boolean esXML, Map<String, String> layoutData, boolean exito)
    {
        //Si no se asigno alguna estructura termina la ejecucion 
        if(TordaRel.structurefoldersPeriodic == null)
            return "";

                            
                  // The structure parameter is not read; the split uses the configured setting
                  // directly.
                  String[] words = TordaRel.structurefoldersPeriodic.split("__");
                  for (int i=0; i<words.length; i++) {
                    
                    
                    
                    //Separacion de datos utilizando el ::
                    if(words[i].indexOf("::") != -1)
                    {
                        
                        // For "x::Facturas" the folder "Facturas" is added. The token then becomes
                        // "empty", which matches no case, so nothing more is added for it.
                        String[] prefix = words[i].split("::");
                        folderPeriodic += prefix[1] + TordaRel.fileseparator;
                        words[i]="empty";
                    }
                        
                    
                   // Constantes definidas para el case posterior.
                            
                    nameFolder folder = nameFolder.valueOf(words[i]);

                    switch( folder ) 
                    {

                        //Obtener el RFC del xml
                        case rfc:
                            //Si no se completo el timbrado coloca el directorio con los datos leidos desde el layout.

                            String[] emisRFC = {"",""};
                            
                            // When working from XML, the emisor RFC comes from a naming call with
                            // getData true, so the given structure name is used unchanged. The
                            // result is "rfc:::receptorRfc" and only the part before ":::" is
                            // used.
                            if(esXML)
                            {
                                String rfcs = "";
                                
                                // esDocRetenciones holds the value set by the previous parse. In
                                // the SaveXML_PDF flow that parse was of the same XML.
                                if(TordaRel.esDocRetenciones)
                                rfcs = getImportantDatesFromXml1( stringXmlTimbrado ,"Emisor::RFCEmisor", exito,true);
                                else
                                rfcs = getImportantDatesFromXml1( stringXmlTimbrado ,"Emisor::rfc", exito,true);
                                // A failed parse gives "", and the split then yields a single
                                // empty element, so an empty folder name is added.
                                emisRFC = rfcs.split(":::");
                            }
                            else if(layoutData.containsKey("Emisor_rfc")){
                                // Without XML the RFC comes from the layout map, trimmed; a
                                // missing key gives an empty folder name.
                                emisRFC[0] =  layoutData.get("Emisor_rfc").trim();
                            }
                            else{
                                emisRFC[0] = "";
                            }
                          
                            folderPeriodic += emisRFC[0] + TordaRel.fileseparator  ;
                            break;
                        

                            //Obtener la fecha
                        case fecha:
                            // The date-based tokens all come from TordaRel.getDate() and its
                            // helpers, not from the stamped XML.
                            folderPeriodic += TordaRel.getDate() + TordaRel.fileseparator ;
                            break;

                        case anio:
                            folderPeriodic += TordaRel.getYear(TordaRel.getDate()) + TordaRel.fileseparator ;
                            break; 

                        case mes:
                            folderPeriodic += TordaRel.getMonthLong(TordaRel.getDate()) + TordaRel.fileseparator ;
                            break; 

                        case dia:
                            folderPeriodic += TordaRel.getDay(TordaRel.getDate())  + TordaRel.fileseparator ;
                            break; 


                        case serie:
                            //Si el documento es XML leer la serie desde ahi.
                            if(esXML)
                            {
                                // Retention documents have no comprobante serie, so this token
                                // adds no folder for them.
                                if(!TordaRel.esDocRetenciones)
                                {
                                    String series = getImportantDatesFromXml1( stringXmlTimbrado ,"Comprobante::serie", exito,true);
                                    String[] pref = series.split(":::");


                                    // getAttribute returns "" for a missing serie, which is stored
                                    // as "Sin_Serie".
                                    if(pref[0].equals(""))
                                        folderPeriodic += "Sin_Serie" + TordaRel.fileseparator ;
                                    else
                                        folderPeriodic += pref[0] + TordaRel.fileseparator ;
                                }
                            }
                            //Caso contrario verificar si existe dentro del layoutData y ahi mismo obtener la serie.
                            else
                            {

                                // A layout serie that is only a byte order mark character counts
                                // as missing.
                                if(layoutData.containsKey("Encabezado_serie") && !layoutData.get("Encabezado_serie").equals("\uFEFF"))
                                    folderPeriodic += layoutData.get("Encabezado_serie") + TordaRel.fileseparator ;
                                else
                                    folderPeriodic += "Sin_Serie" + TordaRel.fileseparator ;
                            }

                            break; 



                        case sucursal:

                            // For XML, se holds the comprobante serie. For layout data it holds
                            // the emisor RFC instead.
                            String se="";

                            //Obtener la serie si es XML.
                            if(esXML)
                            {
                                if(!TordaRel.esDocRetenciones)
                                {
                                    String serieSuc = getImportantDatesFromXml1( stringXmlTimbrado ,"Comprobante::serie", exito,true);               
                                    String[] prefbranch = serieSuc.split(":::");
                                
                                    se=prefbranch[0];
                                }
                            }
                            //Caso contrario buscar en el layout.
                            else
                            {
                                if(layoutData.containsKey("Emisor_rfc"))
                                se= layoutData.get("Emisor_rfc").trim() ;
                           
                            }

                            // An empty key becomes a single space before the branch lookup, so an
                            // empty string is never looked up.
                            if(se.equals(""))
                                se=" ";

                            String codigoSucursal;

                            // Branch lookup runs only when branchActive is the exact string
                            // "true"; any other value puts everything under "Matriz".
                            if(TordaRel.branchActive.equals("true"))
                            {

                               codigoSucursal =  ReadXML.getBranchBySerie(se) ;

                            }else
                            {
                               codigoSucursal = "Matriz" ;
                            }     

                                 // An empty branch code adds no folder level.
                                 if( !codigoSucursal.equals(""))
                                     folderPeriodic += codigoSucursal + TordaRel.fileseparator ;  

                                    break; 

                    }                            

                }
                            
                            
                            // Even a path that was built is discarded when periodic folders are
                            // off, so the caller gets "".
                            if(TordaRel.foldersPeriodic != 1)
                            {
                                folderPeriodic = "";
                            }
                            
                            
                            
                return folderPeriodic;
                //------------------FIN DE CREACION DE NUEVOS FOLDERS----------------------------
    }
    
    //Funcion para inicializar el archivo xml
    private void initXmlParameter(){
        // Any failure is ignored. doc then keeps its earlier value, which is null on a fresh
        // object, and getNodeBase returns null for every payload.
        try{
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilder        = docBuilderFactory.newDocumentBuilder();
            doc               = docBuilder.parse(new File(PathresponseXML));
            doc.getDocumentElement().normalize();
        } catch (Exception x){
        }
    }
    
    
     //================================================METODO PARA OBTENER LOS DATOS EN BASE64==================================
     private String getNodeBase(String nodo) 
    {
        // Returns the value of the first child of the first element named nodo, normally its text.
        // A missing element, an element with no children, or a null doc all throw and give null.
        // An element child also gives null, since DOM element nodes have no value.
        try 
        {
            NodeList nod = doc.getElementsByTagName(nodo);
            return  nod.item(0).getChildNodes().item(0).getNodeValue();
           
            
        } catch (Exception w) {
            //Si ocurre un error.
            w.getMessage();
            return null;
        }
    }
     /**
      * valueOf is case-sensitive, so structure tokens must match these names exactly. "empty"
      * marks a literal "label::text" token that was already handled.
      */
     private enum nameFolder {rfc,fecha,empty,anio,mes,dia,serie,sucursal};
     
     //Obtener A traves del XML timbrado.
    private String getImportantDatesFromXml1(String XML, String StructureName, boolean exito, boolean getData)
    {
        
        // Returns "name:::receptorRfc", or "" on any exception. The name is built from
        // StructureName, which is "--"-separated blocks of the form "Tag::attr_attr". The two
        // static flags are cleared at the start of every call and set again from this XML, so
        // callers that read them afterwards see this document's type.
        TordaRel.esNomina = false;
        TordaRel.esDocRetenciones = false;
        
        try
        {
            // Byte order mark characters are removed everywhere in the text before parsing.
            XML= XML.replaceAll("\uFEFF", "");
            
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(XML)));
            doc.getDocumentElement().normalize();
            
            String nombreArchivo="";
            String tagnodos[],tagname,tagattrbs[]; 
            
            NamedNodeMap attrbsComprobante = null;
            NamedNodeMap attrbsEmisor = null;
            NamedNodeMap attrbsReceptor = null;
            NamedNodeMap attrbsTFD = null;
            NamedNodeMap attrbsNomina = null;
            NamedNodeMap attrbsRetenciones = null;
            
            NodeList comprobante = doc.getElementsByTagName("cfdi:Comprobante");
            
            // Read before the naming rules, as conserve_name returns early.
            if(exito)
            {
                // When exito is true and the timbre is missing, item(0) is null and the whole call
                // ends in the outer catch with "". When exito is false, attrbsTFD stays null and
                // both fields below become "".
                NodeList timbre = doc.getElementsByTagName("tfd:TimbreFiscalDigital");
                attrbsTFD = timbre.item(0).getAttributes();
            }
            folio = getAttribute(attrbsTFD,"UUID");
            // "yyyy-MM-ddTHH:mm:ss" is stored as "yyyy-MM-dd HH:mm:ss".
            fecha_timbrado = getAttribute(attrbsTFD,"FechaTimbrado").replace("T", " ");
            
            
            //Identificar si es un documento de retencion
            if (  comprobante.getLength() > 0)
            {
                attrbsComprobante = comprobante.item(0).getAttributes();

                NodeList emisor = doc.getElementsByTagName("cfdi:Emisor");
                attrbsEmisor = emisor.item(0).getAttributes();
                rfc_emisor = getAttribute(attrbsEmisor,"rfc");

                NodeList receptor = doc.getElementsByTagName("cfdi:Receptor");
                attrbsReceptor = receptor.item(0).getAttributes();

                if(exito)
                {
                   
                        try
                        {
                            //Se obtiene informacion de nomina solo si el timbrado fue correcto.
                             NodeList nomina = doc.getElementsByTagName("nomina:Nomina");
                            attrbsNomina = nomina.item(0).getAttributes(); 
                        } catch ( Exception ex)
                        {
                              attrbsNomina = null;
                        }
                }
                        
                        if(attrbsNomina != null)
                        {
                            TordaRel.esNomina = true;
                            
                            // conserve_name for nomina keeps the base name of originalName without
                            // path or extension. The general conserve_name below keeps originalName
                            // without its path.
                            if(TordaRel.OutNominaName.equals("conserve_name")  && !getData  )
                            {
                         
                                 // The regex is the separator escaped with a backslash, which
                                 // works for a one-character separator. With "/" and "in/a.b.txt",
                                 // the pieces give "a.b.txt" and then "a".
                                 String[] arrNameF=  originalName.split('\\'+ TordaRel.fileseparator);
                                 String nf = arrNameF[arrNameF.length - 1];
                                 String[] ff = nf.split("\\.");

                                return ff[0]+":::"+  getAttribute(attrbsReceptor,"rfc") ;
                            }
           
                        }
                
                if(TordaRel.OutFileName.equals("conserve_name") && !getData  )
                {
                                 
                    // The extension is kept here. "in/a.b.txt" gives "a.b.txt", and SaveXML_PDF
                    // then writes "a.b.txt.xml".
                    return new File(originalName).getName()+":::"+  getAttribute(attrbsReceptor,"rfc") ;
                }
                    
            } else
            {
                // With neither root element present, item(0) is null and the call returns "".
                NodeList retencion = doc.getElementsByTagName("retenciones:Retenciones");
                attrbsRetenciones = retencion.item(0).getAttributes();
                
                TordaRel.esDocRetenciones = true;
                
                NodeList emisor = doc.getElementsByTagName("retenciones:Emisor");
                attrbsEmisor = emisor.item(0).getAttributes();
                rfc_emisor = getAttribute(attrbsEmisor,"RFCEmisor");

                // For retentions the receptor attributes come from the retenciones:Nacional
                // element.
                NodeList receptor = doc.getElementsByTagName("retenciones:Nacional");
                attrbsReceptor = receptor.item(0).getAttributes();
                
                // Only naming calls switch to the configured retention pattern. Data calls with
                // getData true keep the structure they were given.
                if(!getData)
                    StructureName = TordaRel.OutRetencionFileName;
                
            }
            
            //Crear una lista de controladores Switch para construir el nombre deseado.
            
                String[] blocks = StructureName.split("--");                  
                
                for (int i=0; i<blocks.length; i++)
                {
                        tagnodos=blocks[i].split("::");
                        tagname=tagnodos[0];
                        tagattrbs=tagnodos[1].split("_");

                        //Constantes definidas para el case posterior.
                        NodosAtributos tagId = NodosAtributos.valueOf(tagname);
                        
                        switch( tagId ) {
                            //Si se tiene prefijo
                            case Prefijo:
                                
                                // A one-character prefix is used as is, so "_" is not split by the
                                // "_" rule. "Prefijo::A_B" adds "A", a separator, "B" and a
                                // separator.
                                if(tagnodos[1].trim().length() == 1)
                                   nombreArchivo += tagnodos[1].trim() +TordaRel.separatorFileName ; 
                                else
                                    for (int j=0; j<tagattrbs.length; j++)
                                        nombreArchivo += tagattrbs[j] +TordaRel.separatorFileName ;   
                                     
                                break;
                                
                            case Comprobante:
                                for (int j=0; j<tagattrbs.length; j++)
                                {           
                                    String varTMP="";
                                    // Only the value "ingreso" maps to siglaFactura. Any other
                                    // value, a missing attribute included, maps to
                                    // siglaNotaCredito.
                                    if(tagattrbs[j].equals("tipoDeComprobante")){
                                        varTMP=getAttribute(attrbsComprobante,tagattrbs[j]);
                                        if(varTMP.equals("ingreso"))
                                           nombreArchivo+= TordaRel.siglaFactura + TordaRel.separatorFileName ; 
                                        else 
                                           nombreArchivo+= TordaRel.siglaNotaCredito + TordaRel.separatorFileName ; 
                                    } else {
                                       nombreArchivo+= getAttribute(attrbsComprobante,tagattrbs[j]) + TordaRel.separatorFileName ;  
                                    }
                                }

                            break;
                            
                            case Retenciones:
                                for (int j=0; j<tagattrbs.length; j++)
                                   nombreArchivo+= getAttribute(attrbsRetenciones,tagattrbs[j]) + TordaRel.separatorFileName ;  
                            break;
                           
                            case Emisor:
                                for (int j=0; j<tagattrbs.length; j++)
                                   nombreArchivo+= getAttribute(attrbsEmisor,tagattrbs[j]) + TordaRel.separatorFileName ;   
                            break;

                            case Receptor:
                                for (int j=0; j<tagattrbs.length; j++)
                                   nombreArchivo+= getAttribute(attrbsReceptor,tagattrbs[j]) + TordaRel.separatorFileName ;   
                            break;

                            case TFD:
                                for (int j=0; j<tagattrbs.length; j++)
                                {
                                    // Timbre attributes are added only when exito is true;
                                    // otherwise this block adds nothing to the name.
                                    if(tagattrbs[j].equals("FechaTimbrado"))
                                    {
                                        if(exito)
                                        {
                                            
                                            try
                                           {
                                               // With no date format configured, the first ten
                                               // characters are kept, which is the date part
                                               // "yyyy-MM-dd".
                                               if(TordaRel.fileNameDateFormat == null || TordaRel.fileNameDateFormat.trim().equals(""))
                                               {
                                                   nombreArchivo +=getAttribute(attrbsTFD,tagattrbs[j]).substring(0,10) + TordaRel.separatorFileName;  
                                               } else 
                                               {
                                                   // The "T" is replaced so the value matches the parse
                                                   // pattern. With format "yyyyMMdd" the name gets
                                                   // eight digits.
                                                   Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getAttribute(attrbsTFD,tagattrbs[j]).replace("T", " ") );
                                                   String    newDate = new SimpleDateFormat(TordaRel.fileNameDateFormat).format(date);

                                                   nombreArchivo +=newDate + TordaRel.separatorFileName;                                             
                                               }
                                           } catch(Exception e1)
                                           {

                                               // If the format fails, the first ten characters are
                                               // used instead. A value shorter than ten throws
                                               // again, and the outer catch returns "".
                                               nombreArchivo +=getAttribute(attrbsTFD,tagattrbs[j]).substring(0,10) + TordaRel.separatorFileName;                                              
                                           }

                                        }

                                    }  else
                                    {
                                        if(exito)
                                        {
                                            nombreArchivo +=getAttribute(attrbsTFD,tagattrbs[j]) + TordaRel.separatorFileName;   
                                        }
                                    }
                                }
                            break;

                        }                            
                    
                }
                
                //Generar nombre de archivo en caso de que este vacio.
                if(nombreArchivo.equals("") )
                {
                    
                    String serie = getAttribute(attrbsComprobante,"serie");
                    // This fallback uses the fixed codes "FAC" and "NCR" rather than the
                    // configured siglas.
                    String tipo =  getAttribute(attrbsComprobante,"tipoDeComprobante").equals("ingreso") ? "FAC" : "NCR";
                    String rfcemisor = getAttribute(attrbsEmisor,"rfc"); 
                    
                    
                    
                    
                    String fechatimbrado = "";
                    String[] date = {"",""} ;
                    String foliofiscal="";
                    // When exito is false, the UUID and date parts stay empty and the name ends in
                    // "__".
                    if(exito)
                    {
                        fechatimbrado = getAttribute(attrbsTFD,"FechaTimbrado");
                        date = fechatimbrado.split("T");   
                        foliofiscal = getAttribute(attrbsTFD,"UUID");
                    }

                   
                    // Only this default branch sets serie for later printing.
                    this.serie=serie;
                    nombreArchivo=rfcemisor+"_"+tipo+"_"+ (serie != null ? serie  : "") + foliofiscal + "_"+ date[0].replace("-","") +"_";   
                }
                
                // Whatever the last character is, it is cut whenever a separator is configured.
                // This removes the separator added after each piece.
                if(!TordaRel.separatorFileName.equals(""))
                {
                    //Remover ultimo divisor
                    nombreArchivo=nombreArchivo.substring(0,nombreArchivo.length()-1);
                }
                
                    //Verificamos si el string se compone de un solo caracter.
                if(nombreArchivo.length() == 1 )
                {
                    //Si el caracter unico es el separador entonces eliminamos el nombre completo.
                    if(nombreArchivo.equals(TordaRel.separatorFileName))
                    {
                        nombreArchivo = "";
                    }
                }
               
                //Verificamos si inicia con el caracter separador.
             if(nombreArchivo.length() > 0 )
               while(nombreArchivo.substring(0, 1).equals(TordaRel.separatorFileName))
                {
                    //Si el inicio es el caracter separador entonces se remueve.
                    nombreArchivo = nombreArchivo.substring(1, nombreArchivo.length());
                }

                                
           // The receptor RFC is always appended after ":::", and SaveXML_PDF and createStructure
           // split on that marker. Retention documents use the RFCRecep attribute.
           if(TordaRel.esDocRetenciones)
               nombreArchivo+=":::"+ getAttribute(attrbsReceptor,"RFCRecep");
           else
               nombreArchivo+=":::"+ getAttribute(attrbsReceptor,"rfc");
         
            
            return nombreArchivo;
        } catch( Exception x ) {
            
        // Every failure, whether parsing, a missing element or a bad structure, ends here as "".
        // SaveXML_PDF treats that as a failed stamping.
        x.printStackTrace();
        
        return "";
        }
    }
    
    /**
     * Returns the attribute value, or "" when the map is null or the attribute is missing. A fixed
     * three-character sequence is removed from the value. Values that equal a lone byte order mark
     * or one of the fixed marker strings below become "".
     */
    private String getAttribute(NamedNodeMap atributos,String atributo){
        try{
            String atrib;
            
            // A null map throws here and returns "" through the catch.
            atributos.getLength();
            atrib=atributos.getNamedItem(atributo).getNodeValue();
            
            atrib=atrib.replaceAll("\u00d4\u00aa\u00f8","");
            
            if(atrib.equals("\uFEFF"))
                atrib="";
            if(atrib.equals("\u00ef\u00bb\u00bf"))
                atrib="";
            if(atrib.equals("\u00d4\u00aa\u00f8"))
                atrib="";
            
            
            return atrib;
        } catch (Exception t){
            
            return "";
        }
    }
    
     /**
      * These are the tag names allowed in the naming structure. valueOf matches them
      * case-sensitively, so "emisor" would end the call with "".
      */
     private enum NodosAtributos {Prefijo,Comprobante,Emisor,Receptor,TFD,Retenciones};
     
}
