/*
 * Holds the values of one SMS or MMS message as handed to its constructor, for writing into the
 * thread table. The SMS and MMS values sit side by side in one object, and only the constructor
 * sets them: there are no setters, so an item never changes after it is built.
 */
package com.evvira.rnf.avatxt.models;

/**
 * One SMS or MMS of a conversation, as copied into the thread table. Each getter feeds the thread
 * table column of the same name.
 */
public class MessageItem {

    private int smsId;
    private String address;
    private String smsTextBody;
    private int smsRead;
    private long date;
    private int smsType;
    private String threadId;
    private String messageType;
    private String mmsImageUri;
    private String mmsAudioUri;
    private int mmsId;
    private String mmsTextBody;
    private int mmsRead;
    private int mmsType;

    /**
     * Stores all fourteen arguments as given, with no checks, so nulls and zeros are kept as they
     * are. Several neighbouring parameters share a type (int ids and flags, String bodies and
     * URIs), so arguments passed in the wrong order still compile and end up in the wrong column.
     */
    public MessageItem(int smsId, String address, String smsTextBody, int smsRead, long date, int smsType,
                       String threadId, String messageType, String mmsImageUri, String mmsAudioUri, int mmsId,
                       String mmsTextBody, int mmsRead, int mmsType) {
        this.smsId = smsId;
        this.address = address;
        this.smsTextBody = smsTextBody;
        this.smsRead = smsRead;
        this.date = date;
        this.smsType = smsType;
        this.threadId = threadId;
        this.messageType = messageType;
        this.mmsImageUri = mmsImageUri;
        this.mmsAudioUri = mmsAudioUri;
        this.mmsId = mmsId;
        this.mmsTextBody = mmsTextBody;
        this.mmsRead = mmsRead;
        this.mmsType = mmsType;
    }

    public int getSmsId() {
        return smsId;
    }

    public String getAddress() {
        return address;
    }

    public String getSmsTextBody() {
        return smsTextBody;
    }

    public int getSmsRead() {
        return smsRead;
    }

    public long getDate() {
        return date;
    }

    public int getSmsType() {
        return smsType;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMmsImageUri() {
        return mmsImageUri;
    }

    public String getMmsAudioUri() {
        return mmsAudioUri;
    }

    public int getMmsId() {
        return mmsId;
    }

    public String getMmsTextBody() {
        return mmsTextBody;
    }

    public int getMmsRead() {
        return mmsRead;
    }

    public int getMmsType() {
        return mmsType;
    }
}
