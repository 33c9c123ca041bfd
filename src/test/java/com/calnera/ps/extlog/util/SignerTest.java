/*
 * Creates a key pair, writes a licence to test.license in the working folder, and signs it with
 * Signer.main. The signed licence must verify against the public key read from the working folder.
 * Changing the licensee afterwards, or creating a licence whose expiry date has already passed,
 * must make verification fail.
 */
package com.calnera.ps.extlog.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

public class SignerTest {

	@Test
	public void signedLicenceVerifiesUntilChangedOrExpired() throws Exception {
		Signer.createKeys();
		Properties licence = new Properties();
		licence.setProperty(Signer.PRODUCT_KEY, "ExtendedLogging");
		licence.setProperty(Signer.LICENSEE_KEY, "ACME");
		licence.setProperty(Signer.EXPIRY_DATE_KEY, "2999-12-31");
		OutputStream out = new FileOutputStream("test.license");
		licence.store(out, null);
		out.close();

		Signer.main(new String[] { "test.license" });
		Properties signed = Signer.readLicense("test.license");
		String publicKey = Signer.readFile("public.key");
		assertTrue(Signer.verifyLicense(signed, publicKey));

		signed.setProperty(Signer.LICENSEE_KEY, "Someone else");
		assertFalse(Signer.verifyLicense(signed, publicKey));

		Properties expired = Signer.createLicense("ExtendedLogging", "ACME", Signer.SDF.parse("2000-01-01"));
		assertFalse(Signer.verifyLicense(expired, publicKey));
	}
}
