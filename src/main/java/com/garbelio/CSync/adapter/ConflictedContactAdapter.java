/*
 * Flattens a list of MergeContacts into a two-type list for an Android ListView: a header row for
 * each vCard that has conflicting contacts, followed by one row per conflicting contact. The
 * constructor builds the flat list once through generateConflictListItemStructure. getCount,
 * getItemViewType and getView all read that list, not the ArrayAdapter's own storage. Checkbox
 * clicks write straight back into the shared model objects: setShouldAddVcard on the MergeContacts
 * for header rows, and setShouldMerge on the Contact for contact rows. Anyone holding the same
 * MergeContacts list therefore sees the user's choices.
 */
package com.garbelio.CSync.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbelio.CSync.R;
import com.garbelio.CSync.model.restore_contact_model.ConflictListItemModel;
import com.garbelio.CSync.model.restore_contact_model.Contact;
import com.garbelio.CSync.model.restore_contact_model.MergeContacts;

import ezvcard.VCard;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConflictedContactAdapter extends ArrayAdapter {

    /**
     * Flat row list built in the constructor; each entry's type, 0 or 1, picks both its layout and
     * its binding in getView.
     */
    private List<ConflictListItemModel> conflictContacts;

    public ConflictedContactAdapter(@NonNull Context context, @LayoutRes int resource, List<MergeContacts> conflictContacts) {
        // The superclass is given no items, so the overridden getCount below is what sizes the
        // list.
        super(context, resource);
        generateConflictListItemStructure(conflictContacts);
    }

    @Override
    public int getItemViewType(int position) {
        return conflictContacts.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return; generateConflictListItemStructure
        // only ever emits 0 and 1.
        return 2;
    }

    @Override
    public int getCount() {
        return conflictContacts.size();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final int type = getItemViewType(position);
        // A recycled view comes from the pool for the same view type, so it already has the
        // matching layout and only fresh views need inflating.
        if (convertView==null){
            if (type==0){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.conflict_list_single_row_titile, parent, false);
            }
            else{
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.conflict_list_single_row_number, parent, false);
            }
        }



        if (type==0) {

            final VCard vCard = conflictContacts.get(position).getvCard();

            TextView nameField = (TextView) convertView.findViewById(R.id.vcf_name_textview);

            TextView numberField = (TextView) convertView.findViewById(R.id.vcf_number_textview);



            final CheckBox mergeCheckbox = (CheckBox) convertView.findViewById(R.id.merge_contact_checkbox);

            if (vCard.getFormattedName() != null){
                nameField.setText(vCard.getFormattedName().getValue());
            }
            else {
                nameField.setText("Unknown Contact");
            }

            // Numbers are joined one per line with a trailing newline, so two numbers a and b give
            // "a\nb\n".
            if (vCard.getTelephoneNumbers() != null && vCard.getTelephoneNumbers().size()!=0){

                List<Telephone> numbers = vCard.getTelephoneNumbers();

                String number = "";

                for (Telephone temp : numbers){
                    number += temp.getText()+"\n";
                }

                numberField.setText(number);
            }
            else {
                numberField.setText("");
            }


            // The checkbox is reset from the model on every bind so a recycled row doesn't keep
            // the previous position's tick.
            mergeCheckbox.setChecked(conflictContacts.get(position).getBaseReference().shouldAddVcard());

            // The new listener replaces any listener left on a recycled row and captures this
            // position, so the tick is stored on the MergeContacts this row is bound to.
            mergeCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("tanvvvvv", "callled");

                    if (mergeCheckbox.isChecked()){
                        conflictContacts.get(position).getBaseReference().setShouldAddVcard(true);
                    }
                    else{
                        conflictContacts.get(position).getBaseReference().setShouldAddVcard(false);
                    }
                }
            });

        }
        else
        {
            Contact contact = conflictContacts.get(position).getContact();

            TextView nameField = (TextView) convertView.findViewById(R.id.contact_name_textview);

            final CheckBox mergeCheckBox = (CheckBox) convertView.findViewById(R.id.merge_contact_checkbox);

            TextView numberField = (TextView) convertView.findViewById(R.id.contact_number_textview);

            nameField.setText(contact.getName());

            if (contact.getNumbers().size() > 0){

                String number = "";

                // Tracks numbers already shown so repeats are listed once in first-seen order; for
                // ["123","456","123"] the text becomes "123\n456\n".
                Map<String, Boolean> numberMap = new HashMap<>();

                for (String temp : contact.getNumbers()){

                    if (numberMap.get(temp) == null){
                        number += temp + "\n";
                        numberMap.put(temp, true);
                    }

                }

                numberMap.clear();

                numberField.setText(number);
            }
            else {
                numberField.setText("");
            }

            mergeCheckBox.setChecked(conflictContacts.get(position).getContact().shouldMerge());

            mergeCheckBox.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view){

                    if(mergeCheckBox.isChecked())
                    {
                        conflictContacts.get(position).getContact().setShouldMerge(true);
                    }
                    else
                    {
                        conflictContacts.get(position).getContact().setShouldMerge(false);
                    }
                }

            });


        }



        return convertView;
    }

    /**
     * MergeContacts with no conflicts produce no rows at all; two entries with 2 and 0 conflicts
     * give three rows: one header and two contact rows.
     */
    private void generateConflictListItemStructure(List<MergeContacts> mergeContacts){

        Log.i("merggggg", mergeContacts.size()+"");

        conflictContacts = new ArrayList<>();

        for (MergeContacts vCardContact : mergeContacts){



            if (vCardContact.getConflictedContacts().size() > 0){

                ConflictListItemModel listItemModel = new ConflictListItemModel();
                listItemModel.setType(0);
                listItemModel.setvCard(vCardContact.getvCard());
                // The header keeps the MergeContacts itself so its checkbox can toggle whether
                // that vCard is added.
                listItemModel.setBaseReference(vCardContact);

                conflictContacts.add(listItemModel);

                for (Contact conflictedContact : vCardContact.getConflictedContacts()){
                    ConflictListItemModel listModel = new ConflictListItemModel();
                    listModel.setType(1);
                    listModel.setContact(conflictedContact);
                    conflictContacts.add(listModel);
                }

            }

        }


    }
}
