/*
 * Stamps one CFDI, or a pair of them, through WSConecFM. The constructor chosen decides which
 * field names exist, and the setters fill fixed slots: the RFC goes in slot 2, the document in
 * slot 3 and a second document in slot 4. On success the raw SOAP response is written to
 * tmp/temp.xml under TordaRel.pathdir and the method returns true. On failure the error text goes
 * to the shared TordaRel.resplogs and to a file in folderErrors named after the input file.
 */
package tordarel;

import java.io.IOException;

public class realizaTimbrado {

	private String[] metadatas;
	private String[] valores;
	Response genArch;

	public realizaTimbrado() {
		// 4 valores genericos
		// FILE_BASE64

		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64" };
	}

	// two values
	// MULTIPLE_FILE_BASE64
	public realizaTimbrado(char multiple) {

		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI", "text2CFDI2" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64", "FILE_BASE64" };
	}

	public realizaTimbrado(String generaPDF) {
		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI", "generarPDF" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64", generaPDF };
	}

	public realizaTimbrado(String generaPDF, String generaTXT, String generaCBB) {
		metadatas = new String[] { "UserPass", "UserID", "emisorRFC", "text2CFDI", "generarPDF", "generarTXT",
				"generarCBB" };
		valores = new String[] { "null", "null", "null", "FILE_BASE64", generaPDF, generaTXT, generaCBB };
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

	public void setText2CFDI(String textBase64) {
		this.valores[3] = textBase64;
	}

	public void setText2CFDI2(String textBase64) {
		// Index 4 is sent as text2CFDI2 only by the char (pair) constructor; on the default
		// constructor this throws ArrayIndexOutOfBoundsException.
		this.valores[4] = textBase64;
	}

	public boolean realizaTimbrado(String filenameoncourse) throws IOException {

		boolean complete = false;

		try {
			WSConecFM cfm = new WSConecFM();
			cfm.setUrlTimbrado(TordaRel.urlService);
			cfm.setUserId(TordaRel.UserId);
			cfm.setUserPass(TordaRel.UserPass);
			cfm.setRfcEmisor(valores[2]);
			cfm.setGenerarCBB(TordaRel.generateCBB);
			// The generate flags come from TordaRel, not from the values given to
			// the constructors.
			cfm.setGenerarPDF(TordaRel.generatePDF);
			cfm.setGenerarTXT(TordaRel.generateTXT);
			if (TordaRel.DEMO_MODE == 1) {
				cfm.setDemoMode();
			}

			// Only the char constructor puts text2CFDI2 last; the other constructors end with
			// other names, so they send a single document.
			if (metadatas[metadatas.length - 1].equals("text2CFDI2")) {
				cfm.setText2CFDI2(valores[4]);
			}
			// The returned string is used only as error text; cfm.error alone decides success.
			String responseErr = cfm.timbrar(valores[3]);

			// Timbrado exitoso
			if (!cfm.error) {

				// Every successful call writes to the same temp.xml path.
				Response escribe = new Response(TordaRel.pathdir + TordaRel.fileseparator
						+ "tmp" + TordaRel.fileseparator + "temp.xml");

				escribe.addData(cfm.soapResponse);
				escribe.done();
				complete = true;

			} else {
				try {
					TordaRel.resplogs.addData(TordaRel.getTimestamp() + "-" + responseErr + "\n");
					// Takes the name between the last separator and the last dot, so
					// "/in/fac01.xml" with "/" gives "fac01". A name with no dot makes substring
					// throw, which the empty catch absorbs after resplogs was already written.
					String archivo = filenameoncourse.substring(filenameoncourse.lastIndexOf(TordaRel.fileseparator) + 1,
							filenameoncourse.lastIndexOf('.'));
					genArch = new Response(TordaRel.folderErrors + TordaRel.fileseparator + archivo+".txt");
					genArch.addData(responseErr + "\n");
					genArch.done();
				} catch (Exception ex) {
				}
			}

		} catch (Exception e) {
			// Exceptions are printed and the method returns false.
			e.printStackTrace();
		}

		return complete;
	}
}
