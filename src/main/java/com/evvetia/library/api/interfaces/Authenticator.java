package com.evvetia.library.api.interfaces;

/**
 * Interface to authenticate API requests
 */
public interface Authenticator {

	/**
	 * @return <b>true</b> if authenticator has all necessary data to provide API authentication
	 */
	boolean isAuthorized();

}
