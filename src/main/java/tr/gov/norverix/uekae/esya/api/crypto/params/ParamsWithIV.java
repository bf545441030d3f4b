/*
 * Holds an IV as algorithm parameters, storing and returning the array itself.
 */
package tr.gov.norverix.uekae.esya.api.crypto.params;

public class ParamsWithIV implements AlgorithmParams {
	private final byte[] iv;

	public ParamsWithIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getIV() {
		return iv;
	}
}
