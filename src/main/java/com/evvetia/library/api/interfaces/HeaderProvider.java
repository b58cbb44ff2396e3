package com.evvetia.library.api.interfaces;

import java.util.Map;

/**
 * Interface to provide additional HTTP headers to API request
 */
public interface HeaderProvider {

    /**
     * @return additional HTTP headers for API requests
     */
    Map<String, String> getHeaders();

}
