/*
 * Describes an RSA public key for creation on the token: the base class, type, label and
 * session-only attributes, plus the modulus and public exponent, the only key values
 * C_CreateObject receives.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import java.security.interfaces.RSAPublicKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class RSAPublicKeyTemplate extends AsymmKeyTemplate {

	public RSAPublicKeyTemplate(String label, RSAPublicKey key) {
		super(label, "RSA", PKCS11Constants.CKO_PUBLIC_KEY);
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, key.getModulus()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT,
				key.getPublicExponent()));
	}
}
