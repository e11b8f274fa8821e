package com.garbelio.CSync.model.restore_contact_model;

import ezvcard.VCard;

/**
 * One row of the merge list: type 0 is a card's header (vCard and the MergeContacts it came
 * from), type 1 a matching phone contact.
 */
public class ConflictListItemModel {
    private int type;
    private VCard vCard;
    private MergeContacts baseReference;
    private Contact contact;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public VCard getvCard() {
        return vCard;
    }

    public void setvCard(VCard vCard) {
        this.vCard = vCard;
    }

    public MergeContacts getBaseReference() {
        return baseReference;
    }

    public void setBaseReference(MergeContacts baseReference) {
        this.baseReference = baseReference;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
