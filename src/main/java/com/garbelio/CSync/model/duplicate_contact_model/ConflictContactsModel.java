package com.garbelio.CSync.model.duplicate_contact_model;

import com.garbelio.CSync.model.restore_contact_model.Contact;

import java.util.ArrayList;

/**
 * One group of phone contacts that look like duplicates of each other, the first found first.
 */
public class ConflictContactsModel {
    private ArrayList<Contact> conflictContacts;

    public ArrayList<Contact> getConflictContacts() {
        return conflictContacts;
    }

    public void setConflictContacts(ArrayList<Contact> conflictContacts) {
        this.conflictContacts = conflictContacts;
    }
}
