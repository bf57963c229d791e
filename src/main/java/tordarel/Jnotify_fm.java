/*
 * Watches a folder tree with JNotify for created, deleted, renamed and modified files, passing the
 * events to Listener while the calling thread sleeps. After ten hours it removes the watch and
 * calls itself to start a new one. If the removal fails, or any exception occurs, it appends a
 * timestamped message to logStart.txt in the working directory and ends the process.
 */
package tordarel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.contentobjects.jnotify.JNotify;

public class Jnotify_fm {
  public void BeginMonitors(String pathM) throws IOException {
    try
    {
        String path = pathM;
	  int mask = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_RENAMED | JNotify.FILE_MODIFIED;
	  boolean watchSubtree = true;
	  // With watchSubtree true, events from subfolders are reported too; they reach the Listener
	  // on JNotify's side, not on this sleeping thread.
	  int watchID = JNotify.addWatch(path, mask, watchSubtree, new Listener()); 
	  // el monitoreo es asincrono; se mantiene el hilo vivo mientras dura la vigilancia
	  Thread.sleep(36000000); //10 hrs

	  // to remove the watch
	  boolean res = JNotify.removeWatch(watchID);
	  if (!res) {
		  String msg = "El proceso ha sido interrumpido inesperadamente";
		  System.out.println(msg);
		  String logStart = System.getProperty("user.dir") + System.getProperty("file.separator")
					+ "logStart.txt";
		  Response resplogs = new Response(logStart); 
		  resplogs.addData("\n" + TordaRel.getTimestamp() + "-" +msg + "\r\n");
		  resplogs.done();
		  // failed!
		  System.exit(0);
	  }else{
		  System.gc();
                  // Each restart is a nested call, so the method returns only by exiting the
                  // process.
                  BeginMonitors(pathM);
              }
     }catch(Exception w){
     String logStart = System.getProperty("user.dir") + System.getProperty("file.separator")
					+ "logStart.txt";
     Response resplogs = new Response(logStart); 
     StringWriter writer = new StringWriter();
     w.printStackTrace(new PrintWriter(writer));
     String stackTrace = writer.toString();
     resplogs.addData("\n" + TordaRel.getTimestamp() + "- El sistema termino la ejecución debido a una excepcion al iniciar el monitor" + "\r\n");
     resplogs.addData( stackTrace+ "\r\n\n");
     resplogs.done();
     // The process exits with status 0 here as well, even though it stopped because of an
     // exception.
     System.exit(0);
     }
  }
}
