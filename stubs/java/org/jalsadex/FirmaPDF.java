/*
 * Stand-in for the org.jalsadex signing library, which no registry serves: only what Token calls.
 * It signs with OpenPDF and the token's key.
 */
package org.jalsadex;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

public class FirmaPDF {

	private final TokenWrapper token;

	public FirmaPDF(TokenWrapper token) {
		this.token = token;
	}

	/** b1 and b2 have no known meaning and are left unused. Signs one page a revision. */
	public void signWithTokenFromFile(String origen, String destino, boolean b1, boolean bloquear, String fieldName,
			int cantidadFirmas, boolean visible, boolean lastPage, boolean b2, float lly, float llx, float ury, float urx)
			throws Exception {
		byte[] pdf = Files.readAllBytes(Paths.get(origen));
		for (int i = 0; i < cantidadFirmas; i++) {
			PdfReader reader = new PdfReader(pdf);
			int page = lastPage ? reader.getNumberOfPages() - cantidadFirmas + 1 + i : 1 + i;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			appearance.setCrypto(token.key, token.getChain(), null, PdfSignatureAppearance.WINCER_SIGNED);
			if (bloquear && i == 0) {
				appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
			}
			if (visible) {
				appearance.setVisibleSignature(new Rectangle(llx, lly, urx, ury), page, fieldName);
			}
			stamper.close();
			pdf = out.toByteArray();
		}
		Files.write(Paths.get(destino), pdf);
	}
}
