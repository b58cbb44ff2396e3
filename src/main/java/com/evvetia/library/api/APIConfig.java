package com.evvetia.library.api;

/**
 * Class containing API configuration values
 */
public class APIConfig {
    /**
     * Number of times to retry an API request that was timed out
     */
    public static final int REQUEST_RETRY_COUNT = 5;

    /**
     * Milliseconds added to the timeout for each retry of the API request
     */
    public static final int REQUEST_TIMEOUT_RETRY_INCREMENT = 2000;

    /**
     * Request timeout in milliseconds
     */
    public static final int REQUEST_TIMEOUT = 5000;

    /**
     * Milliseconds to wait for before repeating an API request
     */
    public static final int REQUEST_REPEAT_DELAY = 2000;

    /**
     * Max times to repeat an API request
     */
    public static final int REQUEST_REPEAT_MAX_COUNT = 40;

    /**
     * Retry count at which the user is told that a cancelable API request takes too long and can be canceled by pressing back
     */
    public static final int REQUEST_CANCEL_THRESHOLD = 2;
}
