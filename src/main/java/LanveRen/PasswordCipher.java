package LanveRen;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with a password: AES-GCM under a key drawn from the password with PBKDF2. The
 * result is the Base64 of the salt, the IV and the ciphertext, so the password alone decrypts it.
 */
final class PasswordCipher
{
	private final SecureRandom random = new SecureRandom();
	private final byte[] salt = new byte[16];
	private final SecretKeySpec key;

	PasswordCipher(String password) throws GeneralSecurityException {
		random.nextBytes(salt);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128);
		key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
	}

	/** The text encrypted; null stays null. */
	String apply(String text) throws GeneralSecurityException {
		if (text == null) return null;
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(28 + sealed.length).put(salt).put(iv).put(sealed).array());
	}
}
