package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * A key on a PKCS#11 token: the attributes that describe it and, once it is
 * on the token, its handle.
 */
public class KeyTemplate implements Key {
	protected final List<CK_ATTRIBUTE> attributes = new ArrayList<>();
	private final String algorithm;
	private long keyId;

	/**
	 * @param label
	 *            the key's CKA_LABEL
	 * @param algorithm
	 *            the key's algorithm, "RSA", "AES" or another secret key's
	 * @param keyClass
	 *            the key's CKA_CLASS
	 */
	public KeyTemplate(String label, String algorithm, long keyClass) {
		this.algorithm = algorithm;
		long keyType = "RSA".equals(algorithm) ? PKCS11Constants.CKK_RSA
				: "AES".equals(algorithm) ? PKCS11Constants.CKK_AES
						: PKCS11Constants.CKK_GENERIC_SECRET;
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label));
		attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false));
	}

	public CK_ATTRIBUTE[] getAttributes() {
		return attributes.toArray(new CK_ATTRIBUTE[0]);
	}

	public long getKeyId() {
		return keyId;
	}

	public void setKeyId(long keyId) {
		this.keyId = keyId;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/** The key stays on the token: it has no encoding here. */
	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
