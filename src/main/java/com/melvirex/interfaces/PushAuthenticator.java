package com.melvirex.interfaces;

import com.melvirex.models.PushAuthentication;

/**
 * Gives the push service who the user is and where to connect.
 */
public interface PushAuthenticator {
    PushAuthentication generateAuthentication();

    /**
     * The websocket URL; empty or "none" means no push.
     */
    String getPushURL();

    boolean isAuthorized();
}
