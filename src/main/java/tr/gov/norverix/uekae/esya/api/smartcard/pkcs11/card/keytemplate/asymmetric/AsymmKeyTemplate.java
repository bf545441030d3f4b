package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

/**
 * A public or private key on the token.
 */
public class AsymmKeyTemplate extends KeyTemplate {

	public AsymmKeyTemplate(String label, String algorithm, long keyClass) {
		super(label, algorithm, keyClass);
	}
}
