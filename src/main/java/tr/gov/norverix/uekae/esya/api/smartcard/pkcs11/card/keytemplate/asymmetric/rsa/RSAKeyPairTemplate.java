package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

/**
 * An RSA key pair to put on the token; either half may be null.
 */
public class RSAKeyPairTemplate {
	private final RSAPublicKeyTemplate publicKeyTemplate;
	private final RSAPrivateKeyTemplate privateKeyTemplate;

	public RSAKeyPairTemplate(RSAPublicKeyTemplate publicKeyTemplate,
			RSAPrivateKeyTemplate privateKeyTemplate) {
		this.publicKeyTemplate = publicKeyTemplate;
		this.privateKeyTemplate = privateKeyTemplate;
	}

	public RSAPublicKeyTemplate getPublicKeyTemplate() {
		return publicKeyTemplate;
	}

	public RSAPrivateKeyTemplate getPrivateKeyTemplate() {
		return privateKeyTemplate;
	}
}
