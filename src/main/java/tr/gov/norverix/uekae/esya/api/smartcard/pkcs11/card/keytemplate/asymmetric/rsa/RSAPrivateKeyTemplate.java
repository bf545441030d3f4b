/*
 * Describes an RSA private key in full CRT form. After the base class, type, label and CKA_TOKEN
 * attributes it adds the modulus, both exponents, both primes, both prime exponents and the
 * coefficient. C_CreateObject, called through importKeyPair, gets everything it needs to build the
 * key on the token.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import java.security.interfaces.RSAPrivateCrtKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class RSAPrivateKeyTemplate extends AsymmKeyTemplate {

	public RSAPrivateKeyTemplate(String label, RSAPrivateCrtKey key) {
		// The algorithm is fixed to "RSA", so the key type is always CKK_RSA.
		super(label, "RSA", PKCS11Constants.CKO_PRIVATE_KEY);
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, key.getModulus()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT,
				key.getPublicExponent()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT,
				key.getPrivateExponent()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_1, key.getPrimeP()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_2, key.getPrimeQ()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_1,
				key.getPrimeExponentP()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_2,
				key.getPrimeExponentQ()));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_COEFFICIENT,
				key.getCrtCoefficient()));
	}
}
