/*
 * Holds one conversation's display data in memory: thread id, title, display name and archive
 * flag, plus participant objects kept in a set. Photo, color, ringtone, status and last message
 * are set only through the full constructor and have no getters here. Participants are copied on
 * the way in and on the way out, so callers never share the stored set.
 */
package com.evvira.rnf.avatxt.models;

import com.github.b.a.a_2;
import com.github.b.a.e_2;
import com.github.b.a.f;
import com.github.b.a.g;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conversation {

    private Long threadId;
    private String title;
    private String lastMessage;
    private String photoUrl;
    private String displayName;
    private String color;
    private String ringtone;
    private String status;
    private boolean archived = false;

    /**
     * Not final because setParticipants swaps in a new set instead of filling this one.
     */
    private Set<g> participants =
            new HashSet<g>();

    private final Set<e_2> contacts =
            new HashSet<e_2>();
    private final Set<f> labels =
            new HashSet<f>();
    private final Set<String> keywords =
            new HashSet<String>();
    private final Set<a_2> attachments =
            new HashSet<a_2>();

    public Conversation()
    {

    }

    public Conversation(Long threadId, String title, String lastMessage, String photoUrl, String displayName, String color, String ringtone, String status, boolean archived) {
        this.threadId = threadId;
        this.title = title;
        this.lastMessage = lastMessage;
        this.photoUrl = photoUrl;
        this.displayName = displayName;
        this.color = color;
        this.ringtone = ringtone;
        this.status = status;
        this.archived = archived;
    }

    public Long getThreadId()
    {
        return threadId;
    }

    /**
     * Copies the list into a new HashSet, so duplicate entries (by g's equals/hashCode) collapse
     * and later edits to the caller's list do not reach this object; a null list throws
     * NullPointerException.
     */
    public void setParticipants(List<g> participantList)
    {
        this.participants = new HashSet<g>(participantList);
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a fresh list on each call, so callers can change it without touching the stored set;
     * element order follows HashSet iteration, not insertion.
     */
    public ArrayList<g> getParticipants() {
        ArrayList<g> list = new ArrayList<g>();
        list.addAll(participants);
        return list;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isArchived() {
        return archived;
    }
}
