package com.calnera.ps.extlog.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Helper class which handles the generating of the Keys plus the signing and
 * verification of a block of text
 */
public class Signer {

    /** The algorithm used */
    private static final String ALGORITHM = "RSA";

    /** The signature algorithm used */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /** Private Key file */
    private static final String PRIVATEKEYFILE = "private.key";

    /** Public Key file */
    private static final String PUBLICKEYFILE = "public.key";

    // Constants for the properties in a license file

    /** Product string */
    public static final String PRODUCT_KEY = "product";

    /** Licensee string */
    public static final String LICENSEE_KEY = "licensee";

    /** Expiry Date string */
    public static final String EXPIRY_DATE_KEY = "expirydate";

    /** Signature string */
    public static final String SIGNATURE_KEY = "signature";

    /**
     * Log a message (to the console)
     *
     * @param message the message
     */
    public static void log(String message) {
        System.out.println(message);

    }

    /**
     * Creates a public key and private key and writes the
     * Base64 encoded keys to a file
     *
     * @throws Exception if the key files cannot be written
     */
    public static void createKeys()
        throws Exception {

        log("Generating keys");
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);

        KeyPair pair = keyGen.generateKeyPair();
        log("Keys generated");

        // Write to the file

        //Save the private key
        PrivateKey priv = pair.getPrivate();
        byte[] key = priv.getEncoded();
        BufferedWriter w = new BufferedWriter(new FileWriter(PRIVATEKEYFILE));
        w.write(Base64Coder.encode(key));
        w.flush();
        log("Private Key written to file " + PRIVATEKEYFILE);

        // Save the public key
        w = new BufferedWriter(new FileWriter(PUBLICKEYFILE));
        w.write(Base64Coder.encode(pair.getPublic().getEncoded()));
        w.flush();
        log("Public Key written to file " + PUBLICKEYFILE);
    }

    /**
     * Signs a block of text using an RSA private key given as a
     * Base64 encoded string.
     *
     * @param message the message to sign
     * @param key the Base64 encoded private key
     * @return the Base64 encoded signature
     *
     * @throws GeneralSecurityException if the key is invalid
     */
    public static String sign(String message, String key)
        throws GeneralSecurityException {

        byte[] data = message.getBytes();
        byte[] keybytes = Base64Coder.decode(key);
        KeySpec spec = new PKCS8EncodedKeySpec(keybytes);
        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        PrivateKey prk = kf.generatePrivate(spec);
	byte[] signature = signData(data, prk);
	return new String(Base64Coder.encode(signature));
    }

    /**
     * Verifies a signed message using an RSA public key given as a
     * Base64 encoded string. The method checks the signature which is
     * passed to the method against the message.
     *
     * @param message the signed message
     * @param signature the Base64 encoded signature.
     * @param key the Base64 encoded public key
     * @return true valid signed message
     * @throws GeneralSecurityException if the key or signature is invalid
     */
    public static boolean verifySigned(String message, String signature, String key)
        throws GeneralSecurityException {

        byte[] data = message.getBytes();
        byte[] keybytes = Base64Coder.decode(key);
        byte[] sigbytes = Base64Coder.decode(signature);
        KeySpec spec = new X509EncodedKeySpec(keybytes);
        try {

            KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
            PublicKey pk = kf.generatePublic(spec);
            return verifySig(data, pk, sigbytes);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException("Invalid key or signature found; " + e);
        }
    }





    // Helper methods

    /**
     * Signs the data and returns the raw signature bytes
     */
    protected static byte[] signData(byte data[], PrivateKey key)
        throws GeneralSecurityException {

	Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
	signer.initSign(key);
	signer.update(data);
	return (signer.sign());
    }


    /**
     * Verifies a signature
     */
    protected static boolean verifySig(byte[] data, PublicKey key, byte[] sig)
        throws GeneralSecurityException {

	Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
	signer.initVerify(key);
	signer.update(data);
	return (signer.verify(sig));
    }

    // Application Specific helper methods

    /** yyyy-MM-dd format, used in the license */
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Concats strings to form a message which can be signed and verified
     */
    protected static String combine(String product, String licensee, String expiryDate) {
        StringBuffer result = new StringBuffer();
        result.append(product);
        result.append("|");
        result.append(licensee);
        result.append("|");
        result.append(expiryDate);
        return result.toString();
    }

    /**
     * Gets a reader for the filename. Searches the current class loader for the file otherwise treats
     * the value as a filename and reads from the disk.
     */
    public static Reader getReader(String filename) throws IOException {
        InputStream in = Signer.class.getClassLoader().getResourceAsStream(filename);
        return in == null ? new FileReader(filename) : new InputStreamReader(in);
    }

    /**
     * Attempts to read the first line of text from a file
     */
    public static String readFile(String filename)
        throws IOException {

        BufferedReader reader = new BufferedReader(getReader(filename));
        return reader.readLine();
    }

    /**
     * Creates a license
     */
    public static Properties createLicense(String product, String licensee, Date expiryDate)
        throws IOException, GeneralSecurityException {

        Properties license = new Properties();
        license.put(PRODUCT_KEY, product);
        license.put(LICENSEE_KEY, licensee);
        String datestring = SDF.format(expiryDate);
        license.put(EXPIRY_DATE_KEY, datestring);

        // Read the private key
        String key = readFile(PRIVATEKEYFILE);
        String message = combine(product, licensee, datestring);
	String signature = sign(message, key);
        license.put(SIGNATURE_KEY, signature);
        return license;
    }

    /**
     * Verifies a license with a public key
     */
    public static boolean verifyLicense(Properties license, String key)
        throws IOException, GeneralSecurityException {

        String product = license.getProperty(PRODUCT_KEY);
        String licensee = license.getProperty(LICENSEE_KEY);
        String expiryDate = license.getProperty(EXPIRY_DATE_KEY);
        String message = combine(product, licensee, expiryDate);
        String signature = license.getProperty(SIGNATURE_KEY);
        boolean ok = verifySigned(message, signature, key);
        if (ok) {

            // See if we've expired
            try {
                Date expDate = SDF.parse(expiryDate);
                Date now = new Date();
                if (now.after(expDate)) {
                    System.out.println("Activation Key for " + product + " has expired on " + expiryDate);
                    return false;
                }
            } catch (ParseException e) {
                throw new GeneralSecurityException("Invalid Activation Key date: " + expiryDate);
            }
        }
        return ok;
    }

    /**
     * Reads a license file
     */
    public static Properties readLicense(String licensefile)
        throws IOException {

        Properties license = new Properties();
        InputStream in = Signer.class.getClassLoader().getResourceAsStream(licensefile);
        if (in == null) {
            in = new FileInputStream(licensefile);
        }
        license.load(in);
        return license;
    }


    // Main Program methods

    /**
     * The main program. Reads in a properties file, signs the license property
     * and writes the property file out with the signed license.
     *
     */

    public static void main(String args[])
        throws Exception {

        log("Signer Application started");
        String licfile = "ExtendedLogging.license";
        if (args.length > 0) {
            licfile = args[0];
        }

        // Create a new signed license file
        Properties license = readLicense(licfile);
        String product = license.getProperty(PRODUCT_KEY);
        String licensee = license.getProperty(LICENSEE_KEY);
        String expiryDate = license.getProperty(EXPIRY_DATE_KEY);
        Date d = SDF.parse(expiryDate);
        license = createLicense(product, licensee, d);
        license.save(new FileOutputStream(licfile), "License file for " + product + ". Contact the vendor (license-support@example.com) for more information.");
        log("New license file for " + licensee + " created and saved.");
        log("Signer Application ready.");
    }

}
