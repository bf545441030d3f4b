/*
 * Builds a key template from a JDK key, choosing the PKCS#11 object class by the key's interface;
 * the result has only class, type, label and CKA_TOKEN, none of the key material.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class KeyTemplateFactory {

	/**
	 * Returns a template of the key's kind and algorithm.
	 */
	public static KeyTemplate getKeyTemplate(String label, Key key) {
		if (key instanceof PrivateKey) {
			return new AsymmKeyTemplate(label, key.getAlgorithm(),
					PKCS11Constants.CKO_PRIVATE_KEY);
		} else if (key instanceof PublicKey) {
			return new AsymmKeyTemplate(label, key.getAlgorithm(),
					PKCS11Constants.CKO_PUBLIC_KEY);
		}
		// Any other key becomes a secret key: algorithm "AES" gives CKK_AES, and names other than
		// "RSA" give CKK_GENERIC_SECRET.
		return new KeyTemplate(label, key.getAlgorithm(),
				PKCS11Constants.CKO_SECRET_KEY);
	}
}
