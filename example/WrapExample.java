/*
 * Builds a 2048-bit RSA pair with the JDK, puts it on NSS's software token, and uses NSSWrapper
 * three ways in one session. It unwraps a JDK-encrypted AES key onto the token, wraps that key
 * under the RSA public key, and wraps the RSA private key under the AES key. The JDK decrypts each
 * wrap and prints whether the known bytes come back.
 */
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.crypto.provider.nss.NSSWrapper;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPrivateKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/**
 * Unwraps an AES key onto NSS's software token, then wraps it under an RSA
 * public key and an RSA private key under it, and checks each with the JDK.
 */
public class WrapExample {

	public static void main(String[] args) throws Exception {
		// Hands the init string on as pReserved and opens a read/write session on the first slot
		// holding a token; the keys below are session objects, since every template sets CKA_TOKEN
		// false.
		SmartCard card = new SmartCard("libsoftokn3.so", "flags=noCertDB,noModDB");
		long session = card.openSession();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		RSAPrivateKeyTemplate privateKey = new RSAPrivateKeyTemplate("private",
				(RSAPrivateCrtKey) pair.getPrivate());
		// Creates both keys and stores each handle in its template; privateKey is kept to serve
		// later as both unwrapping key and key to wrap.
		card.importKeyPair(session, new RSAKeyPairTemplate(
				new RSAPublicKeyTemplate("public", (RSAPublicKey) pair.getPublic()),
				privateKey));

		byte[] aesValue = new byte[32];
		// A fixed 32-byte value, so the JDK can later check what the token wrapped.
		Arrays.fill(aesValue, (byte) 7);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		NSSWrapper unwrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, false, card, session);
		unwrapper.init(privateKey);
		// The token's private key unwraps the JDK's PKCS#1 ciphertext into a new AES secret key,
		// whose handle goes into the given template.
		KeyTemplate aesKey = (KeyTemplate) unwrapper.unwrap(rsa.doFinal(aesValue),
				new KeyTemplate("aes", "AES", PKCS11Constants.CKO_SECRET_KEY));
		System.out.println("unwrapped AES key, handle " + aesKey.getKeyId());

		NSSWrapper rsaWrapper = new NSSWrapper(WrapAlg.RSA_ECB_PKCS1, true, card, session);
		rsaWrapper.init(pair.getPublic());
		byte[] wrapped = rsaWrapper.wrap(aesKey);
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// With a 2048-bit modulus the wrapped key is 256 bytes.
		System.out.println("RSA wrap: " + wrapped.length + " bytes, JDK recovers the AES key: "
				+ Arrays.equals(aesValue, rsa.doFinal(wrapped)));

		byte[] iv = new byte[16];
		NSSWrapper aesWrapper = new NSSWrapper(WrapAlg.AES256_CBC, true, card, session);
		aesWrapper.init(aesKey, new ParamsWithIV(iv));
		// The JDK should recover the private key's PKCS#8 encoding, as getEncoded returns it.
		wrapped = aesWrapper.wrap(privateKey);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesValue, "AES"),
				new IvParameterSpec(iv));
		System.out.println("AES256_CBC wrap: " + wrapped.length
				+ " bytes, JDK recovers the private key: "
				+ Arrays.equals(pair.getPrivate().getEncoded(), aes.doFinal(wrapped)));
	}
}
