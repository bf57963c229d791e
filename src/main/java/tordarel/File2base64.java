/*
 * Converts files to and from Base64 text with Apache Commons Codec and writes strings to files.
 * File2base64 reads a file as text lines, while binary2base64 reads raw bytes and passes the
 * encoded result through a file named "temporal" in the working directory before returning it.
 */
package tordarel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class File2base64 {
    /**
     * Each line is read and given a \r\n ending, including the last, so "a\nb" becomes
     * "a\r\nb\r\n" before encoding; reading and encoding use the platform default charset.
     */
    public static String File2base64(String path) throws IOException{
        FileReader arch = new FileReader( path );
        BufferedReader  lee = new BufferedReader(arch);
        String cadena = "";
        String archivoText = "";
        String archivoBase64 = "";
        while ((cadena = lee.readLine()) != null){
        archivoText += cadena + "\r\n";
	 }

	archivoText = archivoText.substring(0,archivoText.length());
	byte[] enc = Base64.encodeBase64(archivoText.getBytes( ));
	arch.close();
	lee.close();  
	archivoBase64= new String(enc);

	return archivoBase64;
    }
    
    public static boolean saveBase64toFile(String base64, String ruta){
	// A null string returns true without creating or touching any file.
	if(base64== null){
	    return true;
	}
	try {
	    FileOutputStream wr = new FileOutputStream(new File( ruta ) );
	    byte[] dec = Base64.decodeBase64( base64.getBytes( )  );
	    wr.write(dec);
	    wr.close();
	    return true;
	} catch(IOException e) {
	return false;
	}
    }

        
        public static boolean saveTXT(String TXT, String ruta){
	
		try {
		    FileOutputStream wr = new FileOutputStream(new File( ruta ) );
		    // The text is written as UTF-8 whatever the platform default charset is.
		    byte[] dec = TXT.getBytes("UTF-8");
		    wr.write(dec);
		    wr.close();
		    return true;
		} catch(IOException e) {
		return false;
		}
    }
    
    public static String binary2base64(String path) throws IOException{
	try
	{
		// A null path, or any IOException while reading or writing, gives null instead of an
		// exception.
		if(path== null){
		    return null;
		}
		// Codifica el archivo binario a base64 en un archivo temporal
		System.gc();
		byte[] encoded = Base64.encodeBase64(java.nio.file.Files.readAllBytes(new File(path).toPath()));
		// Every call uses the same file name "temporal", so two calls running at once would share
		// that file.
		try (FileOutputStream out = new FileOutputStream("temporal")) { out.write(encoded); }
		File archivo = new File("temporal");
		if(!archivo.exists())
		{
			return  null;
		}
		FileReader arch = new FileReader( "temporal" );
		BufferedReader  lee = new BufferedReader(arch);
		String cadena = "";
		String archivoText = "";
		String archivoBase64 = "";
		// Lines are joined with no separator, so any line breaks in the file are dropped from the
		// returned text.
		while ((cadena = lee.readLine()) != null){
		archivoText += cadena;
		}
	
		arch.close();
		lee.close();
		File temporal = new File("temporal");
		temporal.delete();
		archivoBase64 = archivoText;
		return  archivoBase64;
	 }
	catch(IOException ew)
	{
		return null;
	}
  }

}
