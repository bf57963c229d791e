/*
 * Acts only on file creation in the watched tree; rename, modify and delete events do nothing.
 * Created files are routed by extension: xls goes to procesarXLS, ini to registraContribuyente,
 * dig and cpo wait until both files of a pair with the same base name exist and then go to
 * ejecutaEnvio2Files, and any other file goes to ejecutaEnvio. The pending pair names live in the
 * static TordaRel.filenameA and filenameB, which every event shares.
 */
package tordarel;

import java.io.File;
import java.io.IOException;

import net.contentobjects.jnotify.JNotifyListener;

class Listener implements JNotifyListener {

	private static String nameA,nameB;

	public void fileRenamed(int wd, String rootPath, String oldName, 	String newName) {
	}

	public void fileModified(int wd, String rootPath, String name) {
	}

	public void fileDeleted(int wd, String rootPath, String name) {
	}

	public void fileCreated(int wd, String rootPath, String name) {
		// The segment after the last dot is the extension; for a.b.txt it is txt.
		String nombre[]=name.split("[.]");
		String extension = "";
		File archivoA = null;
		File archivoB = null;
		 /* rename */
		if(nombre.length >= 2){
			extension= nombre[nombre.length - 1];
			if(extension.toLowerCase().equals("dig") || extension.toLowerCase().equals("cpo")){
				String base = name.substring(0, name.lastIndexOf('.'));
				File rename=new File(rootPath + TordaRel.fileseparator + name);
				// Renames inside the watched folder, so the pair is found by its lower-case names.
				rename.renameTo(new File(rootPath + TordaRel.fileseparator + base + "." + extension.toLowerCase()));
				// Both pair names are set from the base of whichever half arrives, so when "X.dig"
				// arrives first the pair becomes X.dig and X.cpo, and the later "X.cpo" event
				// finds both files.
				TordaRel.filenameA = base + ".dig";
			 	TordaRel.filenameB= base + ".cpo";
			}
		}
		
		String filename = rootPath	+ TordaRel.fileseparator + name;
		try {
			Thread.sleep(200);
			// The total wait is 200 ms plus idelay seconds, so an idelay of 3 gives 3.2 s before
			// the file is handled.
			Thread.sleep(TordaRel.idelay * 1000);
			try
			{	
				if(!extension.toLowerCase().equals("xls") && 
						!extension.toLowerCase().equals("dig") && 
						!extension.toLowerCase().equals("cpo") && 
						!extension.toLowerCase().equals("ini"))
				{
					
					System.out.println("\ncreated " + rootPath +" : " + name);
					TordaRel.ejecutaEnvio(filename,name,extension.toLowerCase());
				}else{
					if(extension.toLowerCase().equals("xls"))
					{
						System.out.println("Procesar excel: " + filename);
						TordaRel.procesarXLS(new File(filename), name);
					}else{
						if(!extension.toLowerCase().equals("ini"))
						{
							// The check uses the stored lower-case names, which match the files
							// after the rename above.
							archivoA = new File(rootPath	+ TordaRel.fileseparator+ TordaRel.filenameA);
							archivoB = new File(rootPath	+ TordaRel.fileseparator + TordaRel.filenameB);
							if(archivoA.exists() && archivoB.exists())
							{
								String filename2 = rootPath	+TordaRel.fileseparator+ TordaRel.filenameA;
								System.out.println("\ncreated" + filename2 + ".dig and " + filename2 + ".cpo");
								// Sends the path of the .dig file together with the name of the
								// file whose event completed the pair.
								TordaRel.ejecutaEnvio2Files(filename2,name);
								// The names are cleared only once both files exist, so a lone half
								// stays pending until its partner is created.
								TordaRel.filenameA = null; TordaRel.filenameB = null;
							}
						}else{
							System.out.println("Archivo Ini para el registro de contribuyente");
							String filenameIni = rootPath + TordaRel.fileseparator + name;
							// The full path is passed, which is the same value as filenameIni.
							TordaRel.registraContribuyente(filename);
						}
					}
				}
			}catch (IOException w) {
				// Exceptions are printed and not rethrown, so one failed file does not stop events
				// from reaching this listener.
				w.printStackTrace();
			}
	    	
		} catch (Exception we) {
			we.printStackTrace();
		}
	}


    void print(String msg) {
            System.err.println(msg);
    }
	  
}
