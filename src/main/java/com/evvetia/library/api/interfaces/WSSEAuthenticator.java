package com.evvetia.library.api.interfaces;

/**
 * WSSE Authenticator
 */
public interface WSSEAuthenticator extends Authenticator {

	/**
	 * Method to generate WSSE header code
	 *
	 * @param nonce   generated nonce
	 * @return Authentication header value
	 */
	String generateWSSE(long nonce);
}
