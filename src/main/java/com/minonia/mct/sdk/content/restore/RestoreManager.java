/*
 * Each call of restore walks the three categories in order: it concatenates the sorted files of
 * each category into one list of records, inserts them one by one, and stores a count after each
 * insert. Once a category is fully written its files are deleted. RESTORE_INPROGRESS is set to
 * "YES" while a restore runs and is set back to "NO" at the end unless cancelRestore(true) asked
 * to keep it. LauncherIntentService$RestorePrefsListener watches that key. cancel and
 * cancelRestore only raise flags that the running loop checks before each record.
 */
package com.minonia.mct.sdk.content.restore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.minonia.mct.sdk.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes fetched contacts (vCards), messages and call logs (one tab-separated record a line:
 * "address, date, type, body" and "number, date, duration, type") through the ContentResolver,
 * keeping RESTORE_DETAILS current. A restore that was interrupted while in progress resumes after
 * the records it had counted.
 */
public class RestoreManager {
    /**
     * Progress text that the running restore updates after each record and that the restore-prefs
     * listener resets when a restore ends.
     */
    public static String restoreStatusText = "";
    private static final List<String> CATEGORIES = Arrays.asList("contacts.sync", "calllogs.sync", "sms.sync");
    private final Context context;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set by cancelRestore and read in restore's finally block: when true, the stored "YES"
     * survives so the next restore resumes.
     */
    private volatile boolean keep;
    private volatile boolean running;

    public RestoreManager(Context context) {
        this.context = context;
    }

    public static int getNotificationId(Context context, boolean restore) {
        return context.getResources().getInteger(R.integer.mct_notification_id);
    }

    /** The records of a file: its vCards, or its lines that are not empty. */
    public static List<String> records(File file) throws IOException {
        // A .vcf file is split before each BEGIN:VCARD so every piece keeps its own header; for
        // example "BEGIN:VCARD…END:VCARD\nBEGIN:VCARD…" yields two records. Any other file is
        // split on \n or \r\n. Blank pieces are dropped in both cases.
        List<String> records = new ArrayList<String>();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (String record : text.split(file.getName().endsWith(".vcf") ? "(?=BEGIN:VCARD)" : "\r?\n")) {
            if (!record.trim().isEmpty()) {
                records.add(record);
            }
        }
        return records;
    }

    public boolean restore(File folder) {
        SharedPreferences prefs = context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        // Read before the key is set to "YES" below, so only a run that found "YES" already stored
        // counts as a resume.
        boolean resume = "YES".equals(prefs.getString("RESTORE_INPROGRESS", "NO"));
        cancelled.set(false);
        keep = false;
        running = true;
        prefs.edit().putString("RESTORE_INPROGRESS", "YES").commit();
        try {
            for (String category : CATEGORIES) {
                File[] files = new File(folder, category).listFiles();
                // A category that has no folder or no files is skipped. So is one that a resumed
                // run already finished, because its files were deleted after it was written.
                if (files == null || files.length == 0) {
                    continue;
                }
                Arrays.sort(files);
                List<String> records = new ArrayList<String>();
                for (File file : files) {
                    records.addAll(records(file));
                }
                // The resource arrays name the message row "messages.sync". The row must be listed
                // in transfer_category_order; otherwise indexOf gives -1, the lookup throws, and
                // the catch below ends the restore.
                String rowName = category.equals("sms.sync") ? "messages.sync" : category;
                Resources res = context.getResources();
                String displayName = res.getStringArray(R.array.transfer_category_names)[Arrays
                        .asList(res.getStringArray(R.array.transfer_category_order)).indexOf(rowName)];
                String countKey = "RESTORE_" + category + "_COUNT";
                // Example: if 120 records are found and 45 were counted before the interruption,
                // the loop starts at index 45 and writes the 46th record next. This lines up only
                // because the files are sorted the same way on every run.
                long done = resume ? prefs.getLong(countKey, 0) : 0;
                prefs.edit().putLong("RESTORE_" + category + "_TOTALCOUNT", records.size()).putLong(countKey, done)
                        .commit();
                for (int i = (int) done; i < records.size(); i++) {
                    if (cancelled.get()) {
                        return false;
                    }
                    write(category, records.get(i));
                    // The count is committed after every insert, so an interruption repeats at
                    // most the one record that was being written.
                    prefs.edit().putLong(countKey, i + 1).commit();
                    restoreStatusText = context.getString(R.string.mct_restore_status, displayName, i + 1,
                            records.size());
                }
                // Deleting the files only after the whole category is written is what lets a
                // resume skip it.
                for (File file : files) {
                    file.delete();
                }
                prefs.edit().putString("RESTORE_CATEGORY_NAME_END", rowName).commit();
            }
            return true;
        } catch (Exception e) {
            // String.valueOf turns a null message into "null". The class name is stored next to it
            // so a failure can be told apart.
            prefs.edit().putString("RESTORE_ERROR", String.valueOf(e.getMessage()))
                    .putString("RESTORE_EXCEPTION", e.getClass().getName()).commit();
            return false;
        } finally {
            running = false;
            // The restore is marked as ended on success, on failure, and on a plain cancel,
            // because restore resets keep to false.
            if (!keep) {
                prefs.edit().putString("RESTORE_INPROGRESS", "NO").commit();
            }
        }
    }

    public void cancel() {
        cancelled.set(true);
    }

    /** Stops the restore; keep leaves it marked in progress, to be resumed by a later restore. */
    public void cancelRestore(boolean keep) {
        this.keep = keep;
        cancelled.set(true);
        // If no restore is running, nothing will reach that finally block, so the "NO" is written
        // here instead.
        if (!running && !keep) {
            context.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit()
                    .putString("RESTORE_INPROGRESS", "NO").commit();
        }
    }

    private void write(String category, String record) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        if (category.equals("contacts.sync")) {
            values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
            values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
            // The raw contact is created with no account. Every data row below refers to it
            // through RAW_CONTACT_ID.
            long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
            for (String line : record.split("\r?\n")) {
                // The value is whatever follows the first colon, so "TEL;TYPE=CELL:555" gives
                // "555".
                String value = line.substring(line.indexOf(':') + 1).trim();
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                if (line.startsWith("FN:")) {
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, value);
                } else if (line.startsWith("TEL")) {
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                } else {
                    continue;
                }
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
            return;
        }
        // The limit of 4 keeps tabs inside the last field. For example, "555\t1000\t1\tHi\tyou"
        // yields the SMS body "Hi\tyou".
        String[] fields = record.split("\t", 4);
        Uri uri;
        if (category.equals("sms.sync")) {
            uri = Telephony.Sms.CONTENT_URI;
            values.put(Telephony.Sms.ADDRESS, fields[0]);
            values.put(Telephony.Sms.DATE, Long.parseLong(fields[1]));
            values.put(Telephony.Sms.TYPE, Integer.parseInt(fields[2]));
            values.put(Telephony.Sms.BODY, fields[3]);
            values.put(Telephony.Sms.READ, 1);
        } else {
            uri = CallLog.Calls.CONTENT_URI;
            values.put(CallLog.Calls.NUMBER, fields[0]);
            values.put(CallLog.Calls.DATE, Long.parseLong(fields[1]));
            values.put(CallLog.Calls.DURATION, Long.parseLong(fields[2]));
            values.put(CallLog.Calls.TYPE, Integer.parseInt(fields[3].trim()));
        }
        resolver.insert(uri, values);
    }
}
