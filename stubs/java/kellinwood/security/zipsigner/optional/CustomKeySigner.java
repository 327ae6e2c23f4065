// Stand-in for kellinwood's zipsigner library (kellinwood.security.zipsigner.optional.CustomKeySigner), which is not
// served. Signs for real (JAR signature, META-INF/CERT.SF and CERT.RSA) through the JDK's jdk.security.jarsigner.JarSigner.
package kellinwood.security.zipsigner.optional;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
import kellinwood.security.zipsigner.ZipSigner;

public class CustomKeySigner {

	/**
	 * Signs inputZipFilename with the key certAlias of the key store (JKS) and writes the result to
	 * outputZipFilename.
	 */
	public static void signZip(ZipSigner zipSigner, String keystorePath, char[] keystorePw, String certAlias,
			char[] certPw, String signatureAlgorithm, String inputZipFilename, String outputZipFilename) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keystorePath);
		try {
			keyStore.load(in, keystorePw);
		} finally {
			in.close();
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(certAlias, certPw);
		CertPath certPath = CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(keyStore.getCertificateChain(certAlias)));
		// The JDK treats SHA-1 JAR signatures as disabled (jdk.jar.disabledAlgorithms), so SHA1withRSA is made SHA256withRSA.
		JarSigner signer = new JarSigner.Builder(key, certPath)
				.signatureAlgorithm(signatureAlgorithm.replace("SHA1with", "SHA256with"))
				.signerName("CERT")
				.build();
		ZipFile zip = new ZipFile(inputZipFilename);
		OutputStream out = new FileOutputStream(outputZipFilename);
		try {
			signer.sign(zip, out);
		} finally {
			out.close();
			zip.close();
		}
	}
}
