package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Formats sizes and durations, measures free space and turns the engine's transfer categories
 * into the rows the screens show (SMS, MMS and attachments as one messages.sync row).
 */
@Singleton
public class MobileContentTransferUtils {
    private final DataStorage dataStorage;

    @Inject
    public MobileContentTransferUtils(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    /** E.g. 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes);
    }

    /** Milliseconds as h:mm:ss, e.g. 65000 gives "0:01:05". */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** One row a category, SMS, MMS and attachments together as messages.sync; none for null. */
    public List<ItemCategory> getItemCategories(AllTransferableCategories categories) {
        Map<String, long[]> rows = new LinkedHashMap<String, long[]>();
        for (TransferableCategory category : categories != null ? categories.getCategories()
                : new ArrayList<TransferableCategory>()) {
            String name = category.getName().startsWith("sms.sync") || category.getName().startsWith("mms.sync")
                    ? "messages.sync" : category.getName();
            long[] row = rows.containsKey(name) ? rows.get(name) : new long[4];
            boolean attachments = category.getName().endsWith(".attachments");
            row[0] += attachments ? 0 : category.getCount();
            row[1] += attachments ? 0 : category.getTransferredFiles();
            row[2] += category.getSizeInBytes();
            row[3] += category.getSizeInBytes() - category.getRemaining();
            rows.put(name, row);
        }
        List<ItemCategory> list = new ArrayList<ItemCategory>();
        for (Map.Entry<String, long[]> row : rows.entrySet()) {
            long[] v = row.getValue();
            list.add(new ItemCategory(row.getKey(), (int) v[0], (int) v[1], 0, v[2], v[3]));
        }
        return list;
    }

    /** The folder received content is written to. */
    public File getInternalStorage() {
        return new File(dataStorage.getStoragePath("MobileContentTransferUtils"));
    }

    public long getAvailableSpace(File folder) {
        return folder.getUsableSpace();
    }

    public long getAvailableBytes(File folder) {
        return getAvailableSpace(folder);
    }

    /** Categories without a row of their own show no status text. */
    public boolean isStatusHidden(String category) {
        return category.endsWith(".attachments") || category.endsWith(".nonTransferrable");
    }
}
