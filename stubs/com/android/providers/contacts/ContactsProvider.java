/*
 * Imitates Android's contacts provider with two in-memory SQLite tables, one for raw contacts and
 * one for data rows, serving only the URIs its matcher lists.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;

/**
 * Plain stand-in for the phone's contacts provider (authority com.android.contacts), which
 * Robolectric lacks. It keeps raw contacts and their data rows in an in-memory SQLite database and
 * answers what CSync asks: inserts into RawContacts and Data; queries on Contacts, Phone and
 * RawContacts; a delete by lookup key; TYPE_KEEP_TOGETHER aggregation exceptions; and a contact's
 * vCard. The start and the tests register it with Robolectric.setupContentProvider.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_LOOKUP = 2, CONTACT_VCARD = 3, RAW_CONTACTS = 4,
            DATA = 5, PHONES = 6, AGGREGATION_EXCEPTIONS = 7;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", CONTACT_VCARD);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    // A contact is the set of raw contacts that share a contact_id; its lookup key is built from it.
    private static final String CONTACTS_VIEW = "SELECT contact_id AS _id, "
            + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
            + " WHERE r.contact_id = c.contact_id AND d.mimetype = ? ORDER BY r._id LIMIT 1) AS display_name, "
            + "EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
            + " WHERE r.contact_id = c.contact_id AND d.mimetype = ?) AS has_phone_number, "
            + "'lookup' || contact_id AS lookup FROM (SELECT DISTINCT contact_id FROM raw_contacts) c";
    private static final String PHONES_VIEW = "SELECT d._id AS _id, r.contact_id AS contact_id,"
            + " d.raw_contact_id AS raw_contact_id, d.data1 AS data1, d.data2 AS data2"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = ?";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        String[] viewArgs;
        switch (matcher.match(uri)) {
            case CONTACTS:
                view = CONTACTS_VIEW;
                viewArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE};
                break;
            case PHONES:
                view = PHONES_VIEW;
                viewArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
                break;
            case RAW_CONTACTS:
                view = "SELECT _id, contact_id FROM raw_contacts";
                viewArgs = new String[0];
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The projection is ignored and every column of the view is returned, unlike Android's
        // provider, which returns only the requested columns.
        String sql = "SELECT * FROM (" + view + ")"
                + (selection != null ? " WHERE " + selection : "")
                + (sortOrder != null ? " ORDER BY " + sortOrder : " ORDER BY _id");
        String[] args = new String[viewArgs.length + (selectionArgs != null ? selectionArgs.length : 0)];
        System.arraycopy(viewArgs, 0, args, 0, viewArgs.length);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, viewArgs.length, selectionArgs.length);
        }
        return helper.getReadableDatabase().rawQuery(sql, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                // A new raw contact is a contact of its own until it is joined to another.
                long rawContactId = db.insert("raw_contacts", "contact_id", new ContentValues());
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{rawContactId});
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != AGGREGATION_EXCEPTIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only TYPE_KEEP_TOGETHER changes anything here; other exception types return 0 with
        // nothing recorded, unlike Android, which also applies keep-separate and automatic.
        if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
            return 0;
        }
        // Raw contact 2, with every raw contact already joined to it, moves into raw contact 1's contact.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                        + " WHERE contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                new Object[]{values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2)});
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] lookup = {uri.getLastPathSegment()};
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE 'lookup' || contact_id = ?)", lookup);
        return db.delete("raw_contacts", "'lookup' || contact_id = ?", lookup);
    }

    /** The contact of the lookup key in the uri as a vCard 3.0: its name and every number. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != CONTACT_VCARD) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        VCard vcard = new VCard();
        String[] lookup = {uri.getLastPathSegment()};
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT d.mimetype, d.data1, d.data2, d.data3 FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE 'lookup' || r.contact_id = ?"
                + " ORDER BY r._id, d._id", lookup);
        while (cursor.moveToNext()) {
            if (Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                // Every number is written as CELL whatever type it was stored with, and only the
                // name and numbers go into the card, whereas Android's export keeps the stored
                // types and more fields.
                vcard.addTelephoneNumber(cursor.getString(1), TelephoneType.CELL);
            } else if (vcard.getStructuredName() == null) {
                vcard.setFormattedName(cursor.getString(1));
                ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
                name.setGiven(cursor.getString(2));
                name.setFamily(cursor.getString(3));
                vcard.setStructuredName(name);
            }
        }
        cursor.close();
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go()
                    .getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike Android's provider, which reports MIME types for its
        // contacts URIs.
        return null;
    }
}
