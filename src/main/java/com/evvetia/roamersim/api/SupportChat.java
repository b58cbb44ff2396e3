/*
 * Defines POST and GET requests on the same /message path, told apart only by method. It adds
 * models for a posted message's id and time and for a list of fetched messages.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.util.List;

public class SupportChat {

    public static final APIRequest POST = new APIRequest("/message", APIRequest.Method.POST, true);
    public static final APIRequest GET = new APIRequest("/message", APIRequest.Method.GET, true);

    public class MessageType {
        /**
         * The only type code defined; compare it with GetResponse.Message.type.
         */
        public static final int FLASH  = 1;
    }

    public class PostResponse {
        public long id;
        public long time;
    }

    /**
     * Older message shape with int answer and flash fields, where Message uses a boolean incoming
     * and an int type.
     */
    public class MessageModelOld {
        public long id;
        public long time;
        public int answer;
        public int flash;
        public String body;
    }


    public static class GetResponse {
        public List<Message> messages;

        public static class Message {
            public long id;
            public long time;
            public String message;
            public int type;
            public boolean incoming;
        }
    }

}
