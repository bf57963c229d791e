/*
 * Reads an ini-style file that uses "|" between keys and values. The file is rewritten into
 * temp.ini in the working directory with "=" in its place, and temp.ini is then parsed with
 * IniEditor. The editor is static, so constructing another ReadIni replaces the values that every
 * instance sees.
 */
package tordarel;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ReadIni
  {
    private static IniEditor pro;

    public ReadIni(String fileName) throws IOException
    {
        // clearFile must finish first, because it writes the temp.ini file loaded on the next
        // lines.
        clearFile(fileName);
        pro = new IniEditor();
        pro.load("temp.ini");
        System.gc();
    }

    public String getPropertie(String seccion,String opcion) throws Exception
    {
      String valor = pro.get(seccion,opcion);
      return valor;
    }
    
    public boolean clearFile(String fileName)throws IOException
    {
        String fileString = "";
        File existe =  new File( fileName );
        // The reader opens before the exists check, so a missing file throws FileNotFoundException
        // rather than returning false.
        FileReader fichero = new FileReader( fileName );
        BufferedReader origen = new BufferedReader(fichero);
        FileWriter temp = new FileWriter("temp.ini");
        BufferedWriter escribe = new BufferedWriter(temp);
        if(existe.exists()){
            BufferedReader lee = new BufferedReader(origen);
            String line  = "";
            while ((line = lee.readLine()) != null){
                // Every "|" on a line is replaced, values included, so "a|b|c" becomes "a=b=c".
                line = line.replace("|", "=");
                line = line + "\n";
                escribe.write(line);
                fileString += line;
            }
            escribe.close();
            lee.close();
            return true;
        }
        return false;
    }

}
