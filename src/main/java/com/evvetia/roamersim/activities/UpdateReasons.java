/*
 * String constants that name the reason carried by app update broadcasts; CallsActivity sends
 * USER_STATUS_UPDATED after caller ID changes.
 */
package com.evvetia.roamersim.activities;

public class UpdateReasons {

    public static final String CHAT_UPDATED = "chat_updated";
    public static final String CHAT_MESSAGE_SEND_FAIL = "chat_message_send_fail";
    public static final String CHAT_MESSAGE_SEND_SUCCESS = "chat_message_send_success";
    public static final String LOGOUT = "logout";

    public static final String USER_STATUS_UPDATED = "user_status_updated";
}
