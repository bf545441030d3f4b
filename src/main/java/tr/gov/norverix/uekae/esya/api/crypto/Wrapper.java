package tr.gov.norverix.uekae.esya.api.crypto;

import java.security.Key;

import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;

/**
 * Wraps keys under a wrapping key, or unwraps wrapped bytes into keys.
 */
public interface Wrapper {

	void init(Key key) throws CryptoException;

	void init(Key key, AlgorithmParams params) throws CryptoException;

	byte[] wrap(Key key) throws CryptoException;

	Key unwrap(byte[] wrappedKey) throws CryptoException;

	Key unwrap(byte[] wrappedKey, Object unWrapParams) throws CryptoException;

	boolean isWrapper();
}
