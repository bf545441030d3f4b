package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;

/**
 * A PKCS#11 token, reached through the library that serves it.
 */
public class SmartCard {
	private final PKCS11 pkcs11;

	/**
	 * Loads and initializes a PKCS#11 library.
	 * 
	 * @param libraryPath
	 *            the library's path or file name
	 * @param initParams
	 *            the library's own init parameters, handed on as pReserved
	 * @throws SmartCardException
	 *             if the library can not be loaded or initialized
	 */
	public SmartCard(String libraryPath, String initParams)
			throws SmartCardException {
		CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
		args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		args.pReserved = initParams;
		try {
			pkcs11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList",
					args, false);
		} catch (IOException | PKCS11Exception e) {
			throw new SmartCardException(libraryPath, e);
		}
	}

	/**
	 * Opens a read/write session on the first slot that holds a token.
	 */
	public long openSession() throws PKCS11Exception {
		long slot = pkcs11.C_GetSlotList(true)[0];
		return pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION
				| PKCS11Constants.CKF_RW_SESSION, null, null);
	}

	/**
	 * Creates the keys of the pair template that are given, and records each
	 * one's handle in its template.
	 */
	public void importKeyPair(long sessionId, RSAKeyPairTemplate keyPair)
			throws PKCS11Exception, SmartCardException {
		for (KeyTemplate key : new KeyTemplate[] {keyPair.getPublicKeyTemplate(),
				keyPair.getPrivateKeyTemplate()}) {
			if (key != null) {
				key.setKeyId(pkcs11.C_CreateObject(sessionId, key.getAttributes()));
			}
		}
	}

	public byte[] wrapKey(long sessionId, CK_MECHANISM mechanism,
			KeyTemplate wrappingKey, KeyTemplate keyToWrap)
			throws PKCS11Exception {
		return pkcs11.C_WrapKey(sessionId, mechanism, wrappingKey.getKeyId(),
				keyToWrap.getKeyId());
	}

	/**
	 * Creates a key from the wrapped bytes and records its handle in the
	 * template.
	 */
	public void unwrapKey(long sessionId, CK_MECHANISM mechanism,
			KeyTemplate unwrappingKey, byte[] wrappedKey, KeyTemplate template)
			throws PKCS11Exception {
		template.setKeyId(pkcs11.C_UnwrapKey(sessionId, mechanism,
				unwrappingKey.getKeyId(), wrappedKey, template.getAttributes()));
	}

	public void getAttributeValue(long sessionId, long objectId,
			CK_ATTRIBUTE[] attributes) throws PKCS11Exception {
		pkcs11.C_GetAttributeValue(sessionId, objectId, attributes);
	}
}
