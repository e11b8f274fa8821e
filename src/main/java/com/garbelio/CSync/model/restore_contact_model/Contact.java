package com.garbelio.CSync.model.restore_contact_model;

import java.util.ArrayList;

/**
 * A phone contact with all of its numbers. duplicate marks a contact already placed in a group;
 * shouldMerge is the user's choice in the merge lists.
 */
public class Contact {
    private int id;
    private String name;
    private ArrayList<String> numbers;
    private boolean duplicate;
    private boolean shouldMerge;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(ArrayList<String> numbers) {
        this.numbers = numbers;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean shouldMerge() {
        return shouldMerge;
    }

    public void setShouldMerge(boolean shouldMerge) {
        this.shouldMerge = shouldMerge;
    }
}
