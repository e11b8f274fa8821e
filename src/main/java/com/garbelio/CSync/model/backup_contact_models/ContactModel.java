package com.garbelio.CSync.model.backup_contact_models;

/**
 * One row of the backup list. A new contact starts checked, so a backup takes every contact
 * unless the user unchecks some.
 */
public class ContactModel {
    private String id;
    private String name;
    private String number;
    private boolean checked = true;

    public ContactModel(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
