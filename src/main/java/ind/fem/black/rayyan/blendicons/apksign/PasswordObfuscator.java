package ind.fem.black.rayyan.blendicons.apksign;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reversible encoding of key store passwords: XOR with the SHA-256 of the key store path (and
 * alias), then Base64. It hides the text from a casual look, it is no encryption.
 */
public class PasswordObfuscator {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final PasswordObfuscator INSTANCE = new PasswordObfuscator();

	public static PasswordObfuscator getInstance() {
		return INSTANCE;
	}

	public String encodeKeystorePassword(String keystorePath, String password) {
		return encode(keystorePath, password);
	}

	public String encodeAliasPassword(String keystorePath, String alias, String password) {
		return encode(keystorePath + "\u0000" + alias, password);
	}

	public char[] decodeKeystorePassword(String keystorePath, String encoded) {
		return decode(keystorePath, encoded);
	}

	public char[] decodeAliasPassword(String keystorePath, String alias, String encoded) {
		return decode(keystorePath + "\u0000" + alias, encoded);
	}

	private String encode(String keyText, String password) {
		return Base64.encodeToString(xor(keyText, password.getBytes(UTF8)), Base64.NO_WRAP);
	}

	private char[] decode(String keyText, String encoded) {
		return new String(xor(keyText, Base64.decode(encoded, Base64.NO_WRAP)), UTF8).toCharArray();
	}

	private static byte[] xor(String keyText, byte[] data) {
		byte[] key;
		try {
			key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(UTF8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}
}
