/*
 * Looks up a call's remote number in the contacts provider and caches the found name, label and
 * photo per call id in a static map. getContactInfo returns the cached entry, or a fresh one built
 * from the call. loadContactInfo queries PhoneLookup asynchronously through an AsyncQueryHandler
 * and reports back through ContactInfoCallback. Only found matches are cached, so a miss is looked
 * up again on the next load.
 */
package valnorel;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the contact of a call's number in the contacts and keeps what it found per call.
 */
public class ContactInfoLoader {

    public static class ContactInfo {
        public String name;
        public String number;
        public String label;
        public Drawable photo;
        public Bitmap avatar;
    }

    public interface ContactInfoCallback {
        void onLookupFound(String callId, ContactInfo contactInfo);

        void onLookupDone(String callId, ContactInfo contactInfo);
    }

    /**
     * Column order matters, because onQueryComplete reads name, label and photo URI by index 0, 1
     * and 2.
     */
    private static final String[] PROJECTION = {ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.PHOTO_URI};
    /**
     * Keyed by call id and guarded by the class lock, which both static synchronized methods and
     * the put in onQueryComplete use. Nothing in this class removes entries.
     */
    private static final Map<String, ContactInfo> CACHE = new HashMap<>();
    private static ContactInfoLoader instance;
    private final Context context;

    private ContactInfoLoader(Context context) {
        // The application context is kept so that the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactInfoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ContactInfoLoader(context);
        }
        return instance;
    }

    /**
     * What is known now: a finished lookup's result, else the call's number with its caller id as
     * the name, once one is set.
     */
    public static synchronized ContactInfo getContactInfo(Context context, CallSession call) {
        ContactInfo cached = CACHE.get(call.getId());
        if (cached != null) {
            return cached;
        }
        ContactInfo info = new ContactInfo();
        info.number = call.getRemoteNumber();
        // getCallerId must not return null; an empty caller id leaves name null.
        if (!call.getCallerId().isEmpty()) {
            info.name = call.getCallerId();
        }
        return info;
    }

    public void loadContactInfo(CallSession call, ContactInfoCallback callback) {
        final String callId = call.getId();
        // info may be the cached object itself, in which case the lookup writes into an object
        // that earlier callers already hold.
        final ContactInfo info = getContactInfo(context, call);
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(info.number));
        new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor and an empty cursor both skip caching and onLookupFound, but
                // onLookupDone is still called with the unchanged info.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        info.name = cursor.getString(0);
                        info.label = cursor.getString(1);
                        // The photo is decoded inside this callback, which AsyncQueryHandler
                        // delivers on the thread that created the handler.
                        readPhoto(info, cursor.getString(2));
                        synchronized (ContactInfoLoader.class) {
                            CACHE.put(callId, info);
                        }
                        callback.onLookupFound(callId, info);
                    }
                    cursor.close();
                }
                callback.onLookupDone(callId, info);
            }
        }.startQuery(0, null, uri, PROJECTION, null, null, null);
    }

    private void readPhoto(ContactInfo info, String photoUri) {
        if (photoUri == null) {
            return;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            info.avatar = BitmapFactory.decodeStream(in);
            if (info.avatar != null) {
                info.photo = new BitmapDrawable(context.getResources(), info.avatar);
            }
        } catch (IOException | SecurityException e) {
            Logger.error("ContactInfoLoader", "no photo: " + e.getMessage());
        }
    }
}
