/*
 * Flattens ConflictContactsModel groups into a two-type list of duplicate contacts: a header row
 * for each group, followed by one row per contact in that group. The flat list is built once in
 * the constructor and drives getCount, getItemViewType and getView. Only contact rows are bound to
 * data; header rows show their layout as inflated. Toggling a contact's checkbox calls
 * setShouldMerge on that Contact, which is the same object held by the groups passed in.
 */
package com.garbelio.CSync.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbelio.CSync.R;
import com.garbelio.CSync.model.duplicate_contact_model.ConflictContactsModel;
import com.garbelio.CSync.model.duplicate_contact_model.DuplicateListItemModel;
import com.garbelio.CSync.model.restore_contact_model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateContactAdapter extends ArrayAdapter {

    /**
     * Header entries hold only type 0 and no contact, so getView must never read a contact from
     * them.
     */
    private List<DuplicateListItemModel> conflictContacts;

    public DuplicateContactAdapter(@NonNull Context context, @LayoutRes int resource, List<ConflictContactsModel> conflictContacts) {
        super(context, resource);
        generateConflictListItemStructure(conflictContacts);
    }

    @Override
    public int getItemViewType(int position) {
        return conflictContacts.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return conflictContacts.size();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The view type decides both which layout is inflated and whether any binding happens.
        final int type = getItemViewType(position);
        if (convertView == null) {
            if (type == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.duplicate_list_single_row_titile, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.conflict_list_single_row_number, parent, false);
            }
        }

        // Header rows of type 0 carry no data to bind and go straight to the return.
        if (type != 0) {
            Contact contact = conflictContacts.get(position).getContact();

            TextView nameField = (TextView) convertView.findViewById(R.id.contact_name_textview);

            final CheckBox mergeCheckBox = (CheckBox) convertView.findViewById(R.id.merge_contact_checkbox);

            TextView numberField = (TextView) convertView.findViewById(R.id.contact_number_textview);

            nameField.setText(contact.getName());

            // Repeated numbers within one contact are dropped by the map while first-seen order is
            // kept.
            if (contact.getNumbers().size() > 0) {

                String number = "";

                Map<String, Boolean> numberMap = new HashMap<>();

                for (String temp : contact.getNumbers()) {

                    if (numberMap.get(temp) == null) {
                        number += temp + "\n";
                        numberMap.put(temp, true);
                    }

                }

                numberMap.clear();

                numberField.setText(number);
            } else {
                numberField.setText("");
            }

            // Reapplied on every bind so a recycled row shows this contact's own flag rather than
            // the last one bound to it.
            mergeCheckBox.setChecked(conflictContacts.get(position).getContact().shouldMerge());

            // Captures this position, so a click on a recycled row updates the contact now shown
            // in it.
            mergeCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mergeCheckBox.isChecked()) {
                        conflictContacts.get(position).getContact().setShouldMerge(true);
                    } else {
                        conflictContacts.get(position).getContact().setShouldMerge(false);
                    }
                }

            });


        }


        return convertView;
    }

    /**
     * Every group gets a header even when it has no contacts; groups of 3 and 0 contacts give five
     * rows: a header, three contacts, then a second header.
     */
    private void generateConflictListItemStructure(List<ConflictContactsModel> conflictList) {

        conflictContacts = new ArrayList<>();

        for (ConflictContactsModel conflictSet : conflictList) {

            DuplicateListItemModel model = new DuplicateListItemModel();

            model.setType(0);

            conflictContacts.add(model);

            for (Contact contact : conflictSet.getConflictContacts()) {
                DuplicateListItemModel contactModel = new DuplicateListItemModel();
                contactModel.setType(1);
                contactModel.setContact(contact);
                conflictContacts.add(contactModel);
            }
        }

    }
}
