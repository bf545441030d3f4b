/*
 * Lists key-wrapping algorithms, each with a slash-separated name such as "AES256/CBC" that
 * getName returns.
 */
package tr.gov.norverix.uekae.esya.api.crypto.alg;

/**
 * Key wrapping algorithms.
 */
public enum WrapAlg {
	RSA_PKCS1("RSA/PKCS1"),
	RSA_ECB_PKCS1("RSA/ECB/PKCS1"),
	AES128("AES128"),
	AES192("AES192"),
	AES256("AES256"),
	AES128_CBC("AES128/CBC"),
	AES192_CBC("AES192/CBC"),
	AES256_CBC("AES256/CBC");

	private final String name;

	WrapAlg(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
