/*
 * Binds backup ContactModel items to rows showing a name, a number and a checkbox, and keeps each
 * model's checked flag in step with the box. Both the row click and the checkbox listener read the
 * hosting BackupContactActivity's flag. While that flag is false, the selection is held fixed and
 * a toast says selection can't change during sync.
 */
package com.garbelio.CSync.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelio.CSync.BackupContactActivity;
import com.garbelio.CSync.R;
import com.garbelio.CSync.model.backup_contact_models.ContactModel;

import java.util.ArrayList;

public class ContactsListAdapter extends ArrayAdapter<ContactModel> {
	/**
	 * Must be a BackupContactActivity, because the click handlers cast it to read flag.
	 */
	private Context context;
	private ArrayList<ContactModel> contactList;

	public ContactsListAdapter(Context context, int viewResourceId, ArrayList<ContactModel> contacts) {
		super(context, viewResourceId, contacts);

		this.context = context;
		// The same list is passed to the superclass and kept here, so setChecked calls update the
		// caller's models.
		contactList = contacts;
	}

	public int getCount() {
		return contactList.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.contacts_list_view_row, null);
		}

		TextView contactNameText = (TextView) convertView.findViewById(R.id.contact_name_text);
		TextView contactNumberText = (TextView) convertView.findViewById(R.id.contact_number_text);
		final CheckBox contactCheckBox = (CheckBox) convertView.findViewById(R.id.contact_checkbox);

		contactNameText.setText(contactList.get(position).getName());
		contactNumberText.setText(contactList.get(position).getNumber());

		// a recycled row still carries the listener of its previous position
		contactCheckBox.setOnCheckedChangeListener(null);

		// Set after the old listener is cleared so that restoring state from the model triggers no
		// callback.
		if (contactList.get(position).isChecked()) {
			contactCheckBox.setChecked(true);
		} else {
			contactCheckBox.setChecked(false);
		}

		// Tapping anywhere in the row toggles both the box and the model, subject to the same flag
		// check.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((BackupContactActivity) context).flag) {

					if (contactCheckBox.isChecked()) {
						contactCheckBox.setChecked(false);
						contactList.get(position).setChecked(false);
					} else {
						contactCheckBox.setChecked(true);
						contactList.get(position).setChecked(true);
					}
				} else
					Toast.makeText(context, "Can't select or deselect during sync", Toast.LENGTH_SHORT).show();

			}
		});

		contactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (((BackupContactActivity) context).flag) {
					if (checked) {
						contactCheckBox.setChecked(true);
						contactList.get(position).setChecked(true);
					} else {
						contactCheckBox.setChecked(false);
						contactList.get(position).setChecked(false);
					}
				} else {
					// While flag is false, the box is flipped back to undo the user's change.
					if (checked)
						contactCheckBox.setChecked(false);
					else
						contactCheckBox.setChecked(true);

					Toast.makeText(context, "Can't select or deselect during sync", Toast.LENGTH_SHORT).show();
				}

			}
		});

		return convertView;
	}
}
