// A stand-in for the device's contacts store (Robolectric has none), written for this project from
// what the app asks of it: a ContentProvider over an in-memory SQLite database answering the
// ContactsContract URIs, columns, selections, inserts and batches the app's contact code uses.
// It is not the real contacts provider: each raw contact is its own contact (no aggregation).
package device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsStore extends ContentProvider {
    /** Country used to fill Phone.NORMALIZED_NUMBER (E.164) when an insert gives none. */
    public static String countryIso = "US";

    private static final String AUTH = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, CONTACT_DISPLAY_PHOTO = 4,
            CONTACT_DATA = 5, CONTACT_LOOKUP = 6, CONTACT_LOOKUP_ID = 7, CONTACT_FILTER = 8,
            RAWS = 10, RAW = 11, DATAS = 20, DATA = 21, PHONES = 22, PHONE = 23, EMAILS = 24, EMAIL = 25,
            PHONES_FILTER = 26, PHONE_LOOKUP = 30, GROUPS = 40, GROUP = 41, PROFILE = 50, PROFILE_RAWS = 51, PROFILE_DATA = 52;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTH, "contacts", CONTACTS);
        MATCHER.addURI(AUTH, "contacts/#", CONTACT);
        MATCHER.addURI(AUTH, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTH, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(AUTH, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(AUTH, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTH, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(AUTH, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(AUTH, "raw_contacts", RAWS);
        MATCHER.addURI(AUTH, "raw_contacts/#", RAW);
        MATCHER.addURI(AUTH, "data", DATAS);
        MATCHER.addURI(AUTH, "data/#", DATA);
        MATCHER.addURI(AUTH, "data/phones", PHONES);
        MATCHER.addURI(AUTH, "data/phones/#", PHONE);
        MATCHER.addURI(AUTH, "data/emails", EMAILS);
        MATCHER.addURI(AUTH, "data/emails/#", EMAIL);
        MATCHER.addURI(AUTH, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTH, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTH, "groups", GROUPS);
        MATCHER.addURI(AUTH, "groups/#", GROUP);
        MATCHER.addURI(AUTH, "profile", PROFILE);
        MATCHER.addURI(AUTH, "profile/raw_contacts", PROFILE_RAWS);
        MATCHER.addURI(AUTH, "profile/data", PROFILE_DATA);
    }

    private static final String DATA_COLS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
            + "data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB";
    private static final String CONTACT_COLS = "c.lookup AS lookup, c.display_name AS display_name, "
            + "c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group, "
            + "c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, "
            + "c.is_user_profile AS is_user_profile";
    private static final String[] SCHEMA = {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, "
                    + "has_phone_number INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1, "
                    + "photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, is_user_profile INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                    + "account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, "
                    + "raw_contact_is_user_profile INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, "
                    + "is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLS + ")",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, "
                    + "account_name TEXT, system_id TEXT, notes TEXT, deleted INTEGER NOT NULL DEFAULT 0, "
                    + "group_visible INTEGER NOT NULL DEFAULT 1)",
            // Data rows with their raw contact's and contact's columns (Data, Phone, Email, Photo...).
            "CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type, "
                    + "r.account_name AS account_name, " + CONTACT_COLS
                    + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r.contact_id",
            // One row per phone number, under PhoneLookup's column names; _id is the contact id.
            "CREATE VIEW v_lookup AS SELECT c._id AS _id, c._id AS contact_id, " + CONTACT_COLS
                    + ", d._id AS data_id, d.data1 AS number, d.data2 AS type, d.data3 AS label, "
                    + "d.data4 AS normalized_number FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id "
                    + "JOIN contacts c ON c._id = r.contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
                    + "' AND c.is_user_profile = 0"};

    private SQLiteDatabase db;
    private boolean inBatch;

    /** Registers a fresh, empty store as the device's contacts provider for the running test. */
    public static ContactsStore install() {
        return Robolectric.setupContentProvider(ContactsStore.class, AUTH);
    }

    /**
     * Adds a contact through the provider's insert path and returns its contact id. Each number is
     * "number" (mobile) or "type:number" with type home, mobile, work, other, main or a Phone.TYPE_* value.
     */
    public static long addContact(ContentResolver cr, String name, String... numbersWithType) {
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        if (name != null) insertData(cr, Data.CONTENT_URI, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        for (String n : numbersWithType) {
            int colon = n.indexOf(':');
            int type = colon < 0 ? Phone.TYPE_MOBILE : phoneType(n.substring(0, colon));
            insertData(cr, Data.CONTENT_URI, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, n.substring(colon + 1).trim(), Phone.TYPE, type);
        }
        return firstId(cr, ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw), RawContacts.CONTACT_ID, null);
    }

    /**
     * Adds a data row to a contact, e.g. addData(cr, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "a@b.c"),
     * addData(cr, id, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, jpegBytes) or
     * addData(cr, id, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId). Returns its id.
     */
    public static long addData(ContentResolver cr, long contactId, String mimeType, Object... keysAndValues) {
        long raw = firstId(cr, RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.CONTACT_ID + " = " + contactId);
        return insertData(cr, Data.CONTENT_URI, raw, mimeType, keysAndValues);
    }

    /** Adds a group (e.g. "My Contacts", which ContactManager.addContact looks for) and returns its id. */
    public static long addGroup(ContentResolver cr, String title, boolean visible) {
        return ContentUris.parseId(cr.insert(Groups.CONTENT_URI, values(Groups.TITLE, title, Groups.GROUP_VISIBLE, visible ? 1 : 0)));
    }

    /** Sets the device owner's name (ContactsContract.Profile DISPLAY_NAME); null removes it. */
    public static void setProfileName(ContentResolver cr, String name) {
        Uri profileData = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
        cr.delete(profileData, Data.MIMETYPE + " = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE});
        if (name == null) return;
        long raw = firstId(cr, Profile.CONTENT_RAW_CONTACTS_URI, RawContacts._ID, null);
        if (raw < 0) raw = ContentUris.parseId(cr.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues()));
        insertData(cr, profileData, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
    }

    private static long insertData(ContentResolver cr, Uri uri, long raw, String mimeType, Object... keysAndValues) {
        ContentValues v = values(keysAndValues);
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimeType);
        return ContentUris.parseId(cr.insert(uri, v));
    }

    /** The first row's value of a long column, or -1. */
    private static long firstId(ContentResolver cr, Uri uri, String column, String selection) {
        try (Cursor c = cr.query(uri, new String[]{column}, selection, null, column)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static int phoneType(String t) {
        switch (t.trim().toLowerCase()) {
            case "home": return Phone.TYPE_HOME;
            case "mobile": return Phone.TYPE_MOBILE;
            case "work": return Phone.TYPE_WORK;
            case "main": return Phone.TYPE_MAIN;
            case "other": return Phone.TYPE_OTHER;
            default: return Integer.parseInt(t.trim());
        }
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object o = kv[i + 1];
            if (o == null) v.putNull(k);
            else if (o instanceof byte[]) v.put(k, (byte[]) o);
            else if (o instanceof Integer) v.put(k, (Integer) o);
            else if (o instanceof Long) v.put(k, (Long) o);
            else if (o instanceof Boolean) v.put(k, (Boolean) o ? 1 : 0);
            else v.put(k, o.toString());
        }
        return v;
    }

    /** E.164 form of a number for the store's country, or null when it can't be parsed (as on a device). */
    static String normalize(String number) {
        if (number == null) return null;
        try {
            return PhoneNumberUtils.formatNumberToE164(number, countryIso);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        return true;
    }

    /** {table written to, table or view read, the URI's own condition} for a matched URI. */
    private String[] route(Uri uri) {
        int m = MATCHER.match(uri);
        List<String> seg = uri.getPathSegments();
        String id = m == PHONE || m == EMAIL ? seg.get(2) : seg.size() > 1 ? seg.get(1) : null;
        switch (m) {
            case CONTACTS: return new String[]{"contacts", "contacts", "is_user_profile = 0"};
            case CONTACT: return new String[]{"contacts", "contacts", "_id = " + Long.parseLong(id)};
            case CONTACT_LOOKUP: case CONTACT_LOOKUP_ID:
                return new String[]{"contacts", "contacts", "lookup = " + DatabaseUtils.sqlEscapeString(seg.get(2))};
            // In this stub the filter text matches anywhere inside the display name through LIKE;
            // the real provider matches the starts of name words, so a filter that hits only
            // mid-word finds contacts here but not on a device.
            case CONTACT_FILTER: return new String[]{"contacts", "contacts", "is_user_profile = 0 AND display_name LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + seg.get(2) + "%")};
            case CONTACT_PHOTO: return new String[]{"data", "v_data", "contact_id = " + Long.parseLong(id) + " AND _id = photo_id"};
            case CONTACT_DATA: return new String[]{"data", "v_data", "contact_id = " + Long.parseLong(id)};
            case RAWS: return new String[]{"raw_contacts", "raw_contacts", "raw_contact_is_user_profile = 0"};
            case RAW: return new String[]{"raw_contacts", "raw_contacts", "_id = " + Long.parseLong(id)};
            case DATAS: return new String[]{"data", "v_data", "is_user_profile = 0"};
            // In this stub, data/phones/# and data/emails/# return whatever data row has that id,
            // whereas the real provider also requires the phone or email mimetype for those URIs.
            case DATA: case PHONE: case EMAIL: return new String[]{"data", "v_data", "_id = " + Long.parseLong(id)};
            case PHONES: return new String[]{"data", "v_data", "is_user_profile = 0 AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"};
            // As with contacts/filter, this stub matches substrings of the name, the number or the
            // normalized number, while the real provider's phone filter matches names by word
            // start and numbers by their digits.
            case PHONES_FILTER: String like = DatabaseUtils.sqlEscapeString("%" + seg.get(3) + "%");
                return new String[]{"data", "v_data", "is_user_profile = 0 AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
                        + "' AND (display_name LIKE " + like + " OR data1 LIKE " + like + " OR data4 LIKE " + like + ")"};
            case EMAILS: return new String[]{"data", "v_data", "is_user_profile = 0 AND mimetype = '" + Email.CONTENT_ITEM_TYPE + "'"};
            case GROUPS: return new String[]{"groups", "groups", "1"};
            case GROUP: return new String[]{"groups", "groups", "_id = " + Long.parseLong(id)};
            case PROFILE: return new String[]{"contacts", "contacts", "is_user_profile = 1"};
            case PROFILE_RAWS: return new String[]{"raw_contacts", "raw_contacts", "raw_contact_is_user_profile = 1"};
            case PROFILE_DATA: return new String[]{"data", "v_data", "is_user_profile = 1"};
            case PHONE_LOOKUP: return new String[]{null, "v_lookup", lookupWhere(seg.get(1))};
            default: throw new IllegalArgumentException("ContactsStore: unknown URI " + uri);
        }
    }

    /** Phone rows whose number matches the looked-up one (PhoneNumberUtils.compare, or equal E.164 forms). */
    @SuppressWarnings("deprecation") // PhoneNumberUtils.compare is the loose match wanted here
    private String lookupWhere(String number) {
        StringBuilder ids = new StringBuilder("data_id IN (-1");
        String e164 = normalize(number);
        try (Cursor c = db.rawQuery("SELECT data_id, number, normalized_number FROM v_lookup", null)) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1)) || (e164 != null && e164.equals(c.getString(2))))
                    ids.append(',').append(c.getLong(0));
            }
        }
        return ids.append(')').toString();
    }

    /** The device's SQL accepts COLLATE LOCALIZED; this store sorts case-insensitively instead. */
    private static String sql(String s) {
        return s == null ? null : s.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] r = route(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(r[1]);
        qb.appendWhere(r[2]);
        Cursor c = qb.query(db, projection, sql(selection), selectionArgs, null, null, sql(sortOrder));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = MATCHER.match(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        if (m == RAWS || m == PROFILE_RAWS) {
            boolean profile = m == PROFILE_RAWS;
            Long contactId = v.getAsLong(RawContacts.CONTACT_ID);
            if (contactId == null && profile) contactId = profileContactId();
            if (contactId == null) {
                ContentValues cv = new ContentValues();
                cv.put("is_user_profile", profile ? 1 : 0);
                contactId = db.insertOrThrow("contacts", null, cv);
            }
            v.put(RawContacts.CONTACT_ID, contactId);
            v.put("raw_contact_is_user_profile", profile ? 1 : 0);
            long rawId = db.insertOrThrow("raw_contacts", null, v);
            db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ? AND lookup IS NULL", new Object[]{"0r" + rawId, contactId});
            result = ContentUris.withAppendedId(profile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI, rawId);
        } else if (m == DATAS || m == PHONES || m == EMAILS || m == PROFILE_DATA) {
            if (m == PHONES) v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            if (m == EMAILS) v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            String mime = v.getAsString(Data.MIMETYPE);
            Long raw = v.getAsLong(Data.RAW_CONTACT_ID);
            if (mime == null || raw == null || DatabaseUtils.queryNumEntries(db, "raw_contacts", "_id = " + raw) == 0)
                throw new IllegalArgumentException("ContactsStore: data needs mimetype and an existing raw_contact_id: " + v);
            if (Phone.CONTENT_ITEM_TYPE.equals(mime) && !v.containsKey(Phone.NORMALIZED_NUMBER))
                v.put(Phone.NORMALIZED_NUMBER, normalize(v.getAsString(Phone.NUMBER)));
            // This stub only builds display_name from the given and family names; the real
            // provider also splits a display_name it is given into name parts, so here GIVEN_NAME
            // and FAMILY_NAME stay exactly as inserted.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mime) && v.getAsString(StructuredName.DISPLAY_NAME) == null) {
                String given = v.getAsString(StructuredName.GIVEN_NAME), family = v.getAsString(StructuredName.FAMILY_NAME);
                String full = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
                if (!full.isEmpty()) v.put(StructuredName.DISPLAY_NAME, full);
            }
            result = ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, v));
        } else if (m == GROUPS) {
            result = ContentUris.withAppendedId(Groups.CONTENT_URI, db.insertOrThrow("groups", null, v));
        } else {
            throw new UnsupportedOperationException("ContactsStore: no insert on " + uri);
        }
        changed();
        return result;
    }

    private Long profileContactId() {
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE is_user_profile = 1", null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /** Rows of the URI's table matching the URI and the selection, as a condition on that table. */
    private String writeWhere(String[] r, String selection) {
        if (r[0] == null) throw new UnsupportedOperationException("ContactsStore: read-only URI");
        return "_id IN (SELECT _id FROM " + r[1] + " WHERE " + r[2]
                + (selection == null || selection.isEmpty() ? "" : " AND (" + sql(selection) + ")") + ")";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        int n = db.update(r[0], values, writeWhere(r, selection), selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        String where = writeWhere(r, selection);
        int n;
        if (r[0].equals("contacts")) {
            String ids = "SELECT _id FROM contacts WHERE " + where;
            db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + ids + ")", selectionArgs == null ? new Object[0] : selectionArgs);
            n = db.delete("contacts", where, selectionArgs);
        } else {
            n = db.delete(r[0], where, selectionArgs);
        }
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id NOT IN (SELECT _id FROM contacts)");
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        changed();
        return n;
    }

    /** A batch is all or nothing, and observers hear of it once, at its end. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            inBatch = false;
            db.endTransaction();
            changed();
        }
    }

    /** A contact's first live data row of a mimetype (primary rows first), optionally joined and filtered. */
    private static String first(String what, String mime, String join, String extra) {
        return "(SELECT " + what + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id " + join
                + " WHERE r.contact_id = contacts._id AND r.deleted = 0 AND d.mimetype = '" + mime + "' " + extra
                + " ORDER BY d.is_super_primary DESC, d.is_primary DESC, d._id LIMIT 1)";
    }

    /**
     * Recomputes each contact's name (structured name, else email, else number), phone flag, photo and
     * visibility (in a visible group, or in no existing group at all), then notifies observers.
     */
    private void changed() {
        String inGroup = "JOIN groups g ON g._id = d.data1 AND g.deleted = 0";
        String member = GroupMembership.CONTENT_ITEM_TYPE;
        db.execSQL("UPDATE contacts SET display_name = COALESCE("
                + first("d.data1", StructuredName.CONTENT_ITEM_TYPE, "", "AND d.data1 IS NOT NULL") + ", "
                + first("d.data1", Email.CONTENT_ITEM_TYPE, "", "AND d.data1 IS NOT NULL") + ", "
                + first("d.data1", Phone.CONTENT_ITEM_TYPE, "", "AND d.data1 IS NOT NULL") + "), "
                + "has_phone_number = (" + first("1", Phone.CONTENT_ITEM_TYPE, "", "") + " IS NOT NULL), "
                + "in_visible_group = (" + first("1", member, inGroup, "AND g.group_visible = 1") + " IS NOT NULL OR "
                + first("1", member, inGroup, "") + " IS NULL), "
                + "photo_id = " + first("d._id", Photo.CONTENT_ITEM_TYPE, "", "AND d.data15 IS NOT NULL"));
        db.execSQL("UPDATE contacts SET photo_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTH
                + "/contacts/' || _id || '/display_photo' END, photo_thumb_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://"
                + AUTH + "/contacts/' || _id || '/photo' END");
        registerPhotoStreams();
        if (!inBatch) getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: case CONTACT_FILTER: return Contacts.CONTENT_TYPE;
            case CONTACT: case CONTACT_LOOKUP: case CONTACT_LOOKUP_ID: case PROFILE: return Contacts.CONTENT_ITEM_TYPE;
            case CONTACT_PHOTO: case CONTACT_DISPLAY_PHOTO: return "image/jpeg";
            case PHONES: case PHONES_FILTER: return Phone.CONTENT_TYPE;
            case EMAILS: return Email.CONTENT_TYPE;
            case RAWS: case PROFILE_RAWS: return RawContacts.CONTENT_TYPE;
            case GROUPS: return Groups.CONTENT_TYPE;
            // Only some URIs get a type here: raw_contacts/#, groups/#, data/# and the other
            // unlisted matches give null in this stub, while the real contacts provider returns
            // item types such as RawContacts.CONTENT_ITEM_TYPE and Groups.CONTENT_ITEM_TYPE for
            // them.
            default: return null;
        }
    }

    /**
     * contacts/#/photo and contacts/#/display_photo (PHOTO_THUMBNAIL_URI, PHOTO_URI) are served as
     * streams through Robolectric's resolver (registerInputStreamSupplier), not as files: under
     * Robolectric closing a file descriptor needs --add-opens java.base/java.io and its image decoder
     * can't decode one. openInputStream gets the JPEG; openAssetFileDescriptor finds no file, so
     * ImageView.setImageURI falls back to openInputStream and Contacts.openContactPhotoInputStream to
     * the thumbnail blob (Photo.PHOTO, read through contacts/#/photo).
     */
    private void registerPhotoStreams() {
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        try (Cursor c = db.rawQuery("SELECT _id, photo_uri, photo_thumb_uri FROM contacts WHERE photo_id IS NOT NULL", null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                resolver.registerInputStreamSupplier(Uri.parse(c.getString(1)), () -> photo(id));
                resolver.registerInputStreamSupplier(Uri.parse(c.getString(2)), () -> photo(id));
            }
        }
    }

    /** The contact's photo bytes, or null once it has none. */
    private InputStream photo(long contactId) {
        try (Cursor c = db.rawQuery("SELECT d.data15 FROM data d JOIN contacts c ON d._id = c.photo_id WHERE c._id = " + contactId, null)) {
            return c.moveToFirst() && !c.isNull(0) ? new ByteArrayInputStream(c.getBlob(0)) : null;
        }
    }
}
