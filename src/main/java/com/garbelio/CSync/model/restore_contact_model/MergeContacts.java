package com.garbelio.CSync.model.restore_contact_model;

import ezvcard.VCard;

import java.util.ArrayList;

/**
 * A card from the backup file with the phone contacts that match it. shouldAddVcard is the
 * user's choice to add the card itself.
 */
public class MergeContacts {
    private VCard vCard;
    private ArrayList<Contact> conflictedContacts;
    private boolean shouldAddVcard;

    public VCard getvCard() {
        return vCard;
    }

    public void setvCard(VCard vCard) {
        this.vCard = vCard;
    }

    public ArrayList<Contact> getConflictedContacts() {
        return conflictedContacts;
    }

    public void setConflictedContacts(ArrayList<Contact> conflictedContacts) {
        this.conflictedContacts = conflictedContacts;
    }

    public boolean shouldAddVcard() {
        return shouldAddVcard;
    }

    public void setShouldAddVcard(boolean shouldAddVcard) {
        this.shouldAddVcard = shouldAddVcard;
    }
}
