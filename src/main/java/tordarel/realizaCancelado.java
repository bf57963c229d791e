/*
 * Cancels one stamped document through WSConecFM and reports whether it worked. The constructors
 * fill parallel arrays of field names and values with "null" placeholders, and the setters
 * overwrite fixed slots. The cancelling method then reads the issuer RFC (slot 2) and the uuid
 * (slot 3). Only a true result from cancelar makes it return true.
 */
package tordarel;

import java.io.IOException;

public class realizaCancelado {

	private String[] metadatas;
	private String[] valores;
	Response genArch;

	public realizaCancelado() {
		// 4 valores genericos
		// 0 - userpass
		// 1 - userid
		// 2 - rfc emisor
		// 3 - uuid
		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "uuid" };
		valores = new String[] { "null", "null", "null", "null" };
	}

	// two values
	// MULTIPLE_FILE_BASE64
	public realizaCancelado(char multiple) {
		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI", "text2CFDI2" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64", "FILE_BASE64" };
	}

	public realizaCancelado(String generaPDF) {
		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI", "generarPDF" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64", generaPDF };
	}

	public void setUserPass(String UserPass) {
		this.valores[0] = UserPass;
	}

	public void setUserID(String UserID) {
		this.valores[1] = UserID;
	}

	public void setEmisorRFC(String emisorRFC) {
		this.valores[2] = emisorRFC;
	}

	public void setUUID(String uuid) {
		this.valores[3] = uuid;
	}

	public boolean realizaCancelado(String filenameoncourse) throws IOException {

		boolean complete = false;

		try {
			WSConecFM cfm = new WSConecFM();
			// Connection settings and credentials come from the TordaRel statics,
			// not from the UserPass and UserID set on this object; only the issuer RFC and uuid
			// come from valores.
			cfm.setUrlTimbrado(TordaRel.urlService);
			cfm.setUserId(TordaRel.UserId);
			cfm.setUserPass(TordaRel.UserPass);
			// The RFC is slot 2 whichever constructor was used, so setEmisorRFC must be called
			// before this method.
			cfm.setRfcEmisor(valores[2]);
			if (TordaRel.DEMO_MODE == 1) {
				cfm.setDemoMode();
			}
			// On a false result, cfm.msgCancelado holds the service's explanation, which goes to
			// the console and the log.
			if (cfm.cancelar(valores[3])) {
				complete = true;
			} else {
				System.out.println("Error: " + cfm.msgCancelado);
				// The log file is named after the current date, so all failures from one day share
				// one path under folderLogs.
				Response resplogs = new Response(TordaRel.folderLogs + TordaRel.fileseparator
						+ TordaRel.getDate() + ".txt");
				resplogs.addData(	TordaRel.getTimestamp() + "-Error cancelando " + filenameoncourse
						 + " " + cfm.msgCancelado + "\n");
				resplogs.done();
			}

		} catch (Exception es) {
			// Any exception, including a failure while writing the log, is printed here and leaves
			// complete false.
			es.printStackTrace();
		}

		return complete;

	}

}
