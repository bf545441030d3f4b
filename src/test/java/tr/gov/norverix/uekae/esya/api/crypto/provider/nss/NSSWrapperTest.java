/*
 * Runs NSSWrapper against NSS's software token through SmartCard. openToken runs once and imports
 * a 2048-bit RSA pair; every test shares that session and those templates. Token AES keys come
 * only from unwrapping JDK RSA ciphertext in unwrapAes. Each wrap result is decrypted with the JDK
 * cipher its mechanism should match, so a test passes only when token and JDK agree byte for byte.
 * The last test expects bad keys, bad arguments and token errors to surface as CryptoException.
 */
package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPrivateKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/**
 * Runs NSSWrapper on NSS's software token; the JDK's own ciphers check what
 * the token gives back.
 */
public class NSSWrapperTest {
	/**
	 * 16 bytes, so it serves as an AES-128 key value and fits easily in a PKCS#1 payload.
	 */
	private static final byte[] AES_VALUE = "0123456789abcdef".getBytes();
	/**
	 * 32 bytes, two whole AES blocks, so wraps without padding can take it and return exactly
	 * these bytes.
	 */
	private static final byte[] OTHER_VALUE = "fedcba9876543210, another block.".getBytes();
	/**
	 * 16 bytes, one AES block, the IV length CBC needs.
	 */
	private static final byte[] IV = "initial vector 1".getBytes();

	private static SmartCard card;
	private static long session;
	private static KeyPair pair;
	private static RSAPublicKeyTemplate publicKey;
	private static RSAPrivateKeyTemplate privateKey;

	/**
	 * Runs once before all tests; the session and the imported key handles stay shared, so no test
	 * may close the session or destroy these keys.
	 */
	@BeforeClass
	public static void openToken() throws Exception {
		card = new SmartCard("libsoftokn3.so", "flags=noCertDB,noModDB");
		session = card.openSession();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		pair = generator.generateKeyPair();
		publicKey = new RSAPublicKeyTemplate("public", (RSAPublicKey) pair.getPublic());
		privateKey = new RSAPrivateKeyTemplate("private",
				(RSAPrivateCrtKey) pair.getPrivate());
		card.importKeyPair(session, new RSAKeyPairTemplate(publicKey, privateKey));
	}

	/** Puts an AES key with the given value on the token, unwrapping it with the private key. */
	private static KeyTemplate unwrapAes(byte[] value, KeyTemplate template)
			throws Exception {
		// The JDK encrypts with the public key and PKCS#1 v1.5 padding, which the RSA_PKCS1
		// unwrapper is expected to undo with the token's private key.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		NSSWrapper unwrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, false, card, session);
		unwrapper.init(privateKey);
		// Each call creates a new token key; the cast relies on unwrap returning the given
		// template, as unwrapCreatesTheKeyInTheTemplate asserts.
		return (KeyTemplate) unwrapper.unwrap(rsa.doFinal(value), template);
	}

	/**
	 * A fresh template each time, since unwrapping stores the new key's handle in the template it
	 * gets.
	 */
	private static KeyTemplate aesTemplate() {
		return new KeyTemplate("aes", "AES", PKCS11Constants.CKO_SECRET_KEY);
	}

	/**
	 * A null spec goes to Cipher.init unchanged, which suits modes without parameters such as ECB
	 * and RSA.
	 */
	private static byte[] decrypt(String transformation, java.security.Key key,
			AlgorithmParameterSpec spec, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		return cipher.doFinal(data);
	}

	@Test
	public void rsaWrapImportsThePublicKeyAndWrapsATokenKey() throws Exception {
		// The wrapper gets the JDK public key itself, not the imported template, so this checks
		// that such a key is accepted.
		NSSWrapper wrapper = new NSSWrapper(WrapAlg.RSA_ECB_PKCS1, true, card, session);
		wrapper.init(pair.getPublic());
		// Decrypting with the JDK private key must return AES_VALUE, showing PKCS#1 v1.5 wrapping
		// under this pair.
		byte[] wrapped = wrapper.wrap(unwrapAes(AES_VALUE, aesTemplate()));
		assertArrayEquals(AES_VALUE, decrypt("RSA/ECB/PKCS1Padding",
				pair.getPrivate(), null, wrapped));
	}

	@Test
	public void aesWrapUsesTheMechanismOfTheAlgorithmAndParams() throws Exception {
		KeyTemplate aesKey = unwrapAes(AES_VALUE, aesTemplate());
		KeyTemplate otherKey = unwrapAes(OTHER_VALUE, aesTemplate());
		SecretKeySpec jdkKey = new SecretKeySpec(AES_VALUE, "AES");

		// With no params the wrap is checked against ECB without padding: 32 key bytes encrypt to
		// exactly 32 bytes.
		NSSWrapper ecb = new NSSWrapper(WrapAlg.AES256, true, card, session);
		ecb.init(aesKey);
		assertArrayEquals(OTHER_VALUE, decrypt("AES/ECB/NoPadding", jdkKey, null,
				ecb.wrap(otherKey)));

		// An IV with a plain AES algorithm is checked against CBC without padding.
		NSSWrapper cbc = new NSSWrapper(WrapAlg.AES128, true, card, session);
		cbc.init(aesKey, new ParamsWithIV(IV));
		assertArrayEquals(OTHER_VALUE, decrypt("AES/CBC/NoPadding", jdkKey,
				new IvParameterSpec(IV), cbc.wrap(otherKey)));

		// A _CBC algorithm with an IV is checked against CBC with PKCS#5 padding, which lets a key
		// of any length be wrapped; here the RSA private key must decrypt to its JDK encoding.
		NSSWrapper cbcPad = new NSSWrapper(WrapAlg.AES256_CBC, true, card, session);
		cbcPad.init(aesKey, new ParamsWithIV(IV));
		assertArrayEquals(pair.getPrivate().getEncoded(), decrypt(
				"AES/CBC/PKCS5Padding", jdkKey, new IvParameterSpec(IV),
				cbcPad.wrap(privateKey)));
	}

	@Test
	public void unwrapCreatesTheKeyInTheTemplate() throws Exception {
		KeyTemplate template = aesTemplate();
		assertSame(template, unwrapAes(AES_VALUE, template));
		// Zero is CK_INVALID_HANDLE in PKCS#11, so a nonzero id shows a real handle was stored.
		assertNotEquals(0, template.getKeyId());

		// Wrapping the new key under the imported public key and decrypting with the JDK shows it
		// holds AES_VALUE.
		NSSWrapper wrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, true, card, session);
		wrapper.init(publicKey);
		assertArrayEquals(AES_VALUE, decrypt("RSA/ECB/PKCS1Padding",
				pair.getPrivate(), null, wrapper.wrap(template)));
	}

	@Test
	public void refusalsAreCryptoExceptions() throws Exception {
		NSSWrapper wrapper = new NSSWrapper(WrapAlg.AES256, true, card, session);
		// init is expected to refuse an EC public key for AES256 wrapping.
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		assertThrows(CryptoException.class, () -> wrapper.init(ec.getPublic()));

		wrapper.init(unwrapAes(AES_VALUE, aesTemplate()));
		// A JDK SecretKeySpec is not a token template, so wrap is expected to refuse it.
		assertThrows(CryptoException.class,
				() -> wrapper.wrap(new SecretKeySpec(OTHER_VALUE, "AES")));
		assertThrows(CryptoException.class, () -> wrapper.unwrap(AES_VALUE));
		// A non-template unwrap argument must fail with a message ending in that argument.
		CryptoException notATemplate = assertThrows(CryptoException.class,
				() -> wrapper.unwrap(AES_VALUE, "not a template"));
		assertTrue(notATemplate.getMessage().endsWith("not a template"));

		// A template never put on the token keeps handle 0, so the token itself rejects the wrap
		// and its PKCS11Exception must come back as the cause.
		CryptoException refused = assertThrows(CryptoException.class,
				() -> wrapper.wrap(aesTemplate()));
		assertTrue(refused.getCause() instanceof PKCS11Exception);
	}
}
