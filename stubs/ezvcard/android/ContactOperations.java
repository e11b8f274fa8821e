package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

import ezvcard.VCard;
import ezvcard.property.Telephone;

/**
 * Small working replacement for ez-vcard-android's ContactOperations, which no registry here
 * serves: inserts a card as a new raw contact with its name and every phone number, in one batch.
 */
public class ContactOperations {
    private final Context context;

    public ContactOperations(Context context) {
        this.context = context;
    }

    /**
     * Only the name and phone numbers are written here, while ez-vcard-android also inserts
     * properties such as emails, addresses and organizations.
     */
    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());

        ContentProviderOperation.Builder name = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        if (vcard.getFormattedName() != null) {
            name.withValue(StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue());
        }
        if (vcard.getStructuredName() != null) {
            name.withValue(StructuredName.GIVEN_NAME, vcard.getStructuredName().getGiven());
            name.withValue(StructuredName.FAMILY_NAME, vcard.getStructuredName().getFamily());
        }
        operations.add(name.build());

        // Every number is stored as mobile, unlike ez-vcard-android, which maps each card's
        // telephone type.
        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, telephone.getText())
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }
}
