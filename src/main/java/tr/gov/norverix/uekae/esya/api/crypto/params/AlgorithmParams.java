package tr.gov.norverix.uekae.esya.api.crypto.params;

/**
 * Parameters of a cryptographic algorithm.
 */
public interface AlgorithmParams {
}
