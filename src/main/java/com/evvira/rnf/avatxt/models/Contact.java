/*
 * Holds one contact's display details and a selection flag that callers can flip in place with
 * setSelected and read back with isSelected.
 */
package com.evvira.rnf.avatxt.models;

/**
 * Only the selection flag can change after construction. It starts false unless the full
 * constructor says otherwise.
 */
public class Contact {

    private int contactId;
    private String name;
    private String phoneNumber;
    private String avatarUrl;
    private String email;
    private boolean selected;

    /**
     * Leaves the id at zero and name, phone number, avatar URL and email null, so those getters
     * return null until the full constructor is used instead.
     */
    public Contact()
    {
        this.selected = false;
    }

    /**
     * Stores every argument as given, with no null or format checks.
     */
    public Contact(int contactId, String name, String phoneNumber, String avatarUrl, String email, boolean selected) {
        this.contactId = contactId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.avatarUrl = avatarUrl;
        this.email = email;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isSelected() {
        return selected;
    }
}
