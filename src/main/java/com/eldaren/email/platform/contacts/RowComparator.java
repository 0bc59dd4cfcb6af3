package com.eldaren.email.platform.contacts;

import android.content.ContentValues;
import android.provider.ContactsContract;

import java.util.Comparator;

/**
 * Orders contact Data rows for merging. Rows are ordered by MIME type first. With compareContent
 * the data columns DATA1..DATA15 decide next, so two rows compare equal only when they carry the
 * same content; without it only the type column DATA2 does, so rows of the same kind and type pair
 * up even when their content differs. Bookkeeping columns (_ID, versions, sync columns) are never
 * compared.
 */
public class RowComparator implements Comparator<ContentValues> {
    private static final String[] DATA_COLUMNS = {
            ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10, ContactsContract.Data.DATA11, ContactsContract.Data.DATA12,
            ContactsContract.Data.DATA13, ContactsContract.Data.DATA14, ContactsContract.Data.DATA15};

    private static final String[] KEY_COLUMNS = {ContactsContract.Data.DATA2};

    private final boolean compareContent;

    public RowComparator(boolean compareContent) {
        this.compareContent = compareContent;
    }

    @Override
    public int compare(ContentValues lhs, ContentValues rhs) {
        int result = compareValues(lhs.getAsString(ContactsContract.Data.MIMETYPE),
                rhs.getAsString(ContactsContract.Data.MIMETYPE));
        if (result != 0) {
            return result;
        }
        for (String column : compareContent ? DATA_COLUMNS : KEY_COLUMNS) {
            result = compareValues(lhs.getAsString(column), rhs.getAsString(column));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * A missing value and an empty one are the same; both sort before any text.
     */
    private static int compareValues(String lhs, String rhs) {
        boolean lhsEmpty = lhs == null || lhs.length() == 0;
        boolean rhsEmpty = rhs == null || rhs.length() == 0;
        if (lhsEmpty || rhsEmpty) {
            return lhsEmpty == rhsEmpty ? 0 : (lhsEmpty ? -1 : 1);
        }
        return lhs.compareTo(rhs);
    }
}
