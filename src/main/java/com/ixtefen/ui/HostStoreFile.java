/*
 * Keeps one settings string as the UTF-8 bytes of record 1 in the RecordStore "demo_host". doc
 * reads it and ghi creates or overwrites it. Each method opens the store, creating it if absent,
 * and closes it in a finally block. Failures are rethrown unchanged through sneakyThrow.
 */
package com.ixtefen.ui;

import javax.microedition.rms.RecordStore;

/**
 * Đọc/ghi chuỗi thiết lập host trong một RecordStore; bản ghi đầu chứa nội dung.
 */
public final class HostStoreFile {

    private static final String STORE = "demo_host";

    private HostStoreFile() {
    }

    /**
     * Đọc bản ghi đầu; null nếu chưa có.
     */
    public static String doc() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    return null;
                }
                byte[] data = rs.getRecord(1);
                return data == null ? null : new String(data, "UTF-8");
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Boolean ghi(String text) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                byte[] data = text.getBytes("UTF-8");
                // An empty store gets its first record from addRecord, and later saves overwrite
                // record 1, so ghi never adds a second record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return Boolean.TRUE;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
