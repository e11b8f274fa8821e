/*
 * Holds static helpers shared by the tests and the Start runner: provider registration, cards
 * built with ez-vcard, phone contacts inserted through that provider, and a polling wait.
 */
package com.garbelio.CSync;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the contacts stand-in, phone contacts in it, and waiting for workers. */
final class TestSupport {
    private TestSupport() {
    }

    static void registerContactsProvider() {
        // Registers a new provider instance at ContactsContract.AUTHORITY, so resolver calls to
        // the contacts URIs reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** In place of the contacts stand-in, a provider that refuses every query, as without the permission. */
    static void refuseContactQueries() {
        Robolectric.setupContentProvider(RefusingContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static class RefusingContactsProvider extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("Permission Denial: reading contacts");
        }
    }

    /**
     * A card gets a formatted name and an empty structured name only when a name is given; with
     * null, it carries numbers only.
     */
    static VCard card(String name, String... numbers) {
        VCard card = new VCard();
        if (name != null) {
            card.setFormattedName(name);
            card.setStructuredName(new ezvcard.property.StructuredName());
        }
        for (String number : numbers) {
            card.addTelephoneNumber(number);
        }
        return card;
    }

    static void addPhoneContact(String name, String... numbers) throws Exception {
        // Inserts through ez-vcard's ContactOperations and the app's content resolver, so a
        // provider must be registered first.
        new ContactOperations(RuntimeEnvironment.getApplication()).insertContact(card(name, numbers));
    }

    /** Runs the main looper until the condition holds, so that worker threads can post back. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition ten seconds of wall time and tests it after each drain of the main
        // looper. The 5 ms sleep lets worker threads reach the point where they post back.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static String startedClass(Intent intent) {
        // Returns null when no activity was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
