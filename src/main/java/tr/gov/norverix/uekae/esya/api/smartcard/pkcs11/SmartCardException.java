/*
 * Checked exception for PKCS#11 token failures, built from message and cause.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public class SmartCardException extends Exception {

	public SmartCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
