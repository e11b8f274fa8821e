package com.garbelio.CSync.model.duplicate_contact_model;

import com.garbelio.CSync.model.restore_contact_model.Contact;

/**
 * One row of the duplicate list: type 0 is a group's header, type 1 one of its contacts.
 */
public class DuplicateListItemModel {
    private int type;
    private Contact contact;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
