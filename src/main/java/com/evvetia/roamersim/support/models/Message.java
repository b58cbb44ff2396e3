/*
 * Holds one chat message's fields with plain getters and setters; SupportChatDatabase fills id
 * from the inserted row and stores the int flags unchanged.
 */
package com.evvetia.roamersim.support.models;

/**
 * A support chat message as stored in SupportChatDatabase. Timestamps are in seconds; the int
 * flags are 0 or 1.
 */
public class Message {
    /**
     * Local row id; 0 until SupportChatDatabase.addMessage sets it.
     */
    private long id;
    /**
     * The server's id for the message, used to skip duplicates and to pick the newest answer.
     */
    private long idRemote;
    private long timestamp;
    private boolean incoming;
    private int type;
    private int isSent;
    private int error;
    private String body;
    private int isRead;
    /**
     * Has a getter but no setter, so only the six-argument constructor sets it; it is 0 otherwise.
     */
    private int isFromPush;

    /**
     * Every field starts at its default: 0, false or null.
     */
    public Message() {
    }

    /**
     * Leaves isFromPush, isSent, error and isRead at 0, and id at 0 until stored.
     */
    public Message(long idRemote, long timestamp, boolean incoming, int type, String body) {
        this(idRemote, timestamp, incoming, type, 0, body);
    }

    public Message(long idRemote, long timestamp, boolean incoming, int type, int isFromPush, String body) {
        this.idRemote = idRemote;
        this.timestamp = timestamp;
        this.incoming = incoming;
        this.type = type;
        this.isFromPush = isFromPush;
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdRemote() {
        return idRemote;
    }

    public void setIdRemote(long idRemote) {
        this.idRemote = idRemote;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIsIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsSent() {
        return isSent;
    }

    public void setIsSent(int isSent) {
        this.isSent = isSent;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsFromPush() {
        return isFromPush;
    }
}
