/*
 * Holds one address-book contact: its id, lookup key, name, optional photo URI and, when built
 * with three arguments, the phone numbers read from ContactsContract during construction. Email is
 * queried only when asked for. PhoneNumber pairs a type label and a number with optional rate and
 * on-net values.
 */
package evviVel.Controllers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

public class DeviceContact {
    private static final ContentResolver contentResolver = App.context.getContentResolver();
    /**
     * Normalized number column on API 16 and up, raw data column below; phoneColumnsList reads it
     * as index 1.
     */
    private static String COLUMN_PHONE_NUMBER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.DATA;
    private final String[] phoneColumnsList = {
            Phone.TYPE,
            COLUMN_PHONE_NUMBER,
            Phone.LABEL
    };
    public String ContactName;
    public String _ContactId;
    public String _LookupKey;
    /**
     * Stays null for contacts built with the photo-URI constructor.
     */
    public ArrayList<PhoneNumber> phoneList;
    public Uri photoUri = null;

    public DeviceContact(String id, String lookup, String name)
    {
        phoneList = new ArrayList<PhoneNumber>();
        _ContactId = id;
        _LookupKey = lookup;
        ContactName = name;
        getPhoneNumbers();
    }
    /**
     * Leaves phoneList null, and leaves photoUri null when no URI string is given.
     */
    public DeviceContact(String id, String lookup, String name, String photoUriStr)
    {
        //Set contact details with photo URI, without loading phone numbers
        _ContactId = id;
        _LookupKey = lookup;
        ContactName = name;
        if (photoUriStr != null)
            photoUri = Uri.parse(photoUriStr);
    }

    /**
     * Appends each non-null number of this contact, sorted by number, with a text type label that
     * is the custom label for custom types. A failure is logged and leaves the list partly filled
     * or empty.
     */
    private void getPhoneNumbers()
    {
        String where = "";
        String orderBy = COLUMN_PHONE_NUMBER + " COLLATE LOCALIZED ASC";
        where = " AND contact_id=" + _ContactId;

        try {
            Cursor phones = contentResolver.query(Phone.CONTENT_URI, phoneColumnsList,
                    COLUMN_PHONE_NUMBER + " IS NOT NULL" + where, null, orderBy);

            while (phones.moveToNext()) {
                phoneList.add(new PhoneNumber(
                        Phone.getTypeLabel(App.context.getResources(),
                                phones.getInt(0),
                                phones.getString(2)).toString(),
                        phones.getString(1)
                ));
            }

            phones.close();

        } catch (Exception ex) {
            Logging.logError("DeviceContact.getPhoneNumbers", ex);
        }
    }

    /**
     * Returns the data of the first email row for this contact, or an empty string when there is
     * none or the query fails.
     */
    public String getEmailAddress()
    {
        String email = "";
        try {
            Cursor emailCur = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{_ContactId}, null);

            if (emailCur.getCount() > 0) {
                emailCur.moveToFirst();

                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emailCur.close();
        }catch (Exception ex) {
            Logging.logError("DeviceContact.getEmailAddress", ex);
        }

        return email;
    }

    /**
     * The two-argument constructor leaves Rate at 0 and OnNet false.
     */
    public static final class PhoneNumber {
        public String PhoneType;
        public String PhoneNo;
        public float Rate;
        public boolean OnNet;

        public PhoneNumber(String type, String phone)
        {
            PhoneType = type;
            PhoneNo = phone;
        }
        public PhoneNumber(String type, String phone, boolean onNet, float rate)
        {
            PhoneType = type;
            PhoneNo = phone;
            Rate = rate;
            OnNet = onNet;
        }
    }
}
