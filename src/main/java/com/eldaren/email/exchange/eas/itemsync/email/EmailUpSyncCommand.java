/*
 * Uploads local email flag changes and deletions for an up-sync, one collection at a time. The
 * caller supplies a map from sync parameters to pending operations through setOperations, and
 * getSyncParams and hasPendingChanges both read that map. writeChanges, given one key, sorts that
 * key's operations into deletions and flag updates. Deletions are written first, then read and
 * star updates, all inside one element tagged 22. That element is opened only when there is a flag
 * update or a deletion with a server id. Star updates that set the flag carry generated start and
 * due times, which formatDate renders in UTC.
 */
package com.eldaren.email.exchange.eas.itemsync.email;

import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.exchange.eas.itemsync.UpSyncCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Operator;
import com.eldaren.email.protocol.data.OperationData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EmailUpSyncCommand extends UpSyncCommand {
    /**
     * Starts as an empty map so getSyncParams and hasPendingChanges work before setOperations is
     * called. The map is held by reference, so later changes to the caller's map show through.
     */
    private Map<SyncCommand$SyncParams, List<OperationData>> operations = Collections.emptyMap();

    public EmailUpSyncCommand(EasCommand$ValidateParams validateParams) {
        super(validateParams);

    }

    public void setOperations(Map<SyncCommand$SyncParams, List<OperationData>> operations) {
        // A null argument is ignored and the previous map is kept, so the field is never null.
        if(operations != null) {
            this.operations = operations;
        }
    }

    @Override
    protected Collection<SyncCommand$SyncParams> getSyncParams() {
        return operations.keySet();
    }

    @Override
    protected boolean hasPendingChanges() {
        return !operations.isEmpty();
    }

    @Override
    protected String getTypeName() {
        return "Email";
    }

    @Override
    protected boolean writeChanges(Serializer s, SyncCommand$SyncParams syncParams) throws IOException {
        // For an initial sync nothing is written and false is returned.
        if(syncParams.isInitialSync()) {
            return false;
        } else {
            List<OperationData> opList = operations.get(syncParams);
            List<OperationData> operationsList = new ArrayList<OperationData>();
            List<OperationData> deletedList = new ArrayList<OperationData>();
            boolean hasAddressableDeletion = false;
            // Only DELETE operations and those whose operator isFlagOperation are kept; any other
            // status is dropped. Example: given a delete with a name, a delete without one and a
            // flag operation, both deletes go to deletedList, only the first sets
            // hasAddressableDeletion, and the flag operation goes to operationsList.
            for(OperationData operation : opList) {
                if(Operator.fromCode(operation.getStatus()) == Operator.DELETE) {
                    deletedList.add(operation);
                    hasAddressableDeletion |= operation.getName() != null;
                } else if(Operator.fromCode(operation.getStatus()).isFlagOperation()){
                    operationsList.add(operation);
                }
            }

            // Here there are no flag updates and every deletion lacks a server id, so
            // writeDeletions only logs each entry and element 22 is never opened. The method still
            // returns true.
            if(operationsList.isEmpty() && !hasAddressableDeletion) {
                writeDeletions(s, deletedList);
                return true;
            }

            // Deletions come before updates inside the single element. Both writers emit only
            // children and leave closing it to the end call below.
            s.start(22);

            writeDeletions(s, deletedList);
            writeUpdates(s, operationsList);
            s.end();

            return true;
        }
    }

    private void writeDeletions(Serializer s, List<OperationData> toDeletedList) throws IOException {
        // Each deletion becomes element 9 holding the server id under tag 13. Operations without a
        // name are logged and skipped rather than failing the whole batch.
        for(OperationData operation : toDeletedList) {
            String serverId = operation.getName();
            if(serverId == null) {
                LogUtils.log(LogUtils.LogCategory.EAS, "the message server id is null: " + operation);
                continue;
            }

            s.start(9)
                    .data(13, serverId).end();
        }
    }

    private void writeUpdates(Serializer s, List<OperationData> operationsList) throws IOException {
        for(OperationData operation : operationsList) {
            // Only MARK_READ and MARK_STAR produce output. Other flag operators still caused
            // element 22 to be opened, but they are skipped here.
            switch (Operator.fromCode(operation.getStatus())) {
                case MARK_READ:
                    writeMarkRead(s, operation);
                    break;
                case MARK_STAR:
                    writeMarkStar(s, operation);
                    break;
                default:
                    break;
            }
        }
    }

    private void writeMarkRead(Serializer s, OperationData operation) throws IOException {
        s.start(8)
                .data(13, operation.getName())
                .start(29);
        // The value is "1" when getCancelable() is true and "0" otherwise. The following end calls
        // close 29 and then 8.
        s.data(149, operation.getCancelable() ? "1" : "0");
        s.end().end();
    }

    private void writeMarkStar(Serializer s, OperationData operation) throws IOException {
        s.start(8)
                .data(13, operation.getName())
                .start(29);

        // When getCancelable() is true a full 186 block is written; otherwise an empty 186 tag
        // stands in its place.
        if(operation.getCancelable()) {
            long now = System.currentTimeMillis();
            s.start(186)
                    .data(187, "2")
                    .data(189, "FollowUp");
            // One GMT calendar is reused for both timestamps. 606 and 607 receive the current
            // time; these are the tags TasksUpSyncCommand uses for start and UTC start dates.
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(now);
            String nowDateTime = formatDate(calendar);
            s.data(606, nowDateTime).data(607, nowDateTime);

            // The due values under 588 and 589 are seven days later, that is now plus 604,800,000
            // ms.
            long nextWeek = now + TimeUnit.DAYS.toMillis(7);
            calendar.setTimeInMillis(nextWeek);
            String nextWeekDateTime = formatDate(calendar);
            s.data(588, nextWeekDateTime).data(589, nextWeekDateTime);
            s.end();
        } else {
            s.tag(186);
        }

        s.end().end();

    }

    /**
     * Builds yyyy-MM-ddTHH:mm:ss.000Z from the calendar fields, with milliseconds fixed at 000 and
     * the year unpadded. Calendar.MONTH is zero-based, so a MONTH of 2 is written as 03.
     */
    private String formatDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        return year + "-" + twoDigits(month) + "-" + twoDigits(day) + "T"
                + twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second) + ".000Z";
    }

    private String twoDigits(int value) {
        // Values 0 to 9 are padded by appending the digit character to "0", so 7 gives "07".
        // Values of 10 and above use Integer.toString, so 45 gives "45".
        if(value < 10) {
            return "0" + (char)('0' + value);
        } else {
            return Integer.toString(value);
        }
    }
}
