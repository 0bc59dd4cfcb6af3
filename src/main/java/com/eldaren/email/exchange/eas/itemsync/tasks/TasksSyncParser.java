/*
 * Reads a tasks sync response stream into a TasksSyncResult. parseElements walks the children of
 * element 22 and hands tags 7, 9, 33 and 8 to helpers. Those helpers record added tasks, deleted
 * ids, ids to fetch and changed tasks in the shared result field. parseTask decodes one task,
 * using parseBody, parseCategories, parseDateTime, parseRecurrence and parseBoolean for nested
 * values. parse gets the collection state from the inherited parseSyncState, stores it on the same
 * result, returns that result, and closes the parser afterwards whether or not parsing failed.
 * Malformed dates or booleans raise EasParser$EasParserException.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import com.eldaren.email.api.model.tasks.Recurrence;
import com.eldaren.email.api.model.tasks.Task;
import com.eldaren.email.exchange.eas.EasParser$EasParserException;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.CollectionSyncState;
import com.eldaren.email.exchange.eas.itemsync.SyncParser;
import com.eldaren.email.utils.common.DateTimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TasksSyncParser extends SyncParser {
    /**
     * Created once per parser and filled in place; parse returns this same instance.
     */
    private TasksSyncResult result;

    public TasksSyncParser(InputStream syncInputStream) {
        super(syncInputStream);
        result = new TasksSyncResult();
    }

    public TasksSyncResult parse() throws BadSyncKeyException, EasStaleFolderListException, IOException {
        try {
            CollectionSyncState state = super.parseSyncState();
            result.setCollectionState(state);
            return result;
        } finally {
            // Close errors are swallowed, so the caller sees the parse exception already in flight
            // or the returned result.
            try {
                this.close();
            } catch (Exception e) {
                // original parse error should sure go out.
            }
        }
    }

    @Override
    protected void parseElements() throws EasParser$EasParserException {
        // Each loop here and in the helpers runs until nextTag reports 3 for its own element.
        // Unknown tags at this level are skipped, so unexpected elements do not stop parsing.
        while (true) {
            if (this.nextTag(22) == 3) {
                return;
            } else if (tag == 7) {
                parseAdds();
            } else if (tag == 9) {
                parseDeletes();
            } else if (tag == 33) {
                parseFetchIds();
            } else if (tag == 8) {
                parseChanges();
            } else {
                skipTag();
            }
        }
    }

    private void parseAdds() throws EasParser$EasParserException {
        // The id read under tag 13 is held here and handed to the next task under 29, so the id
        // must come before the task data; a task read before any id gets null. A second 29 without
        // a new 13 reuses the previous id.
        String clientId = null;
        while (nextTag(7) != 3) {
            switch (tag) {
                case 13:
                    clientId = getValue();
                    break;
                case 29:
                    parseTask(clientId, false);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private void parseDeletes() {
        // Every value under tag 13 is recorded in arrival order, and duplicates are kept.
        while (nextTag(9) != 3) {
            switch (tag) {
                case 13:
                    String serverId = getValue();
                    result.addDeletedId(serverId);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private void parseFetchIds() {
        // Collected like the deletion ids, in order and with duplicates, but into the fetch list.
        while (nextTag(33) != 3) {
            switch (tag) {
                case 13:
                    String serverId = getValue();
                    result.addFetchId(serverId);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private void parseChanges() throws EasParser$EasParserException {
        // Mirrors parseAdds but passes changed as true, so the task lands in the changed list.
        String serverId = null;
        while (nextTag(8) != 3) {
            switch (tag) {
                case 13:
                    serverId = getValue();
                    break;
                case 29:
                    parseTask(serverId, true);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private void parseTask(String serverId, boolean changed) throws EasParser$EasParserException {
        // Fields absent from the stream keep the Task defaults. Both 581 and 1098 set the body, so
        // whichever appears later wins. The task is filed only after its element closes, so an
        // exception from a date or boolean leaves it out of the result.
        Task task = new Task(serverId);
        while (nextTag(29) != 3) {
            switch (tag) {
                case 581:
                    task.setBody(getValue());
                    break;
                case 584:
                    task.setCategories(parseCategories());
                    break;
                case 586:
                    task.setComplete(parseBoolean());
                    break;
                case 587:
                    task.setDateCompleted(parseDateTime());
                    break;
                case 588:
                    task.setDueDate(parseDateTime());
                    break;
                case 589:
                    task.setUtcDueDate(parseDateTime());
                    break;
                case 590:
                    task.setImportance(getValueInt());
                    break;
                case 591:
                    task.setRecurrence(parseRecurrence());
                    break;
                case 603:
                    task.setReminderSet(parseBoolean());
                    break;
                case 604:
                    task.setReminderTime(parseDateTime());
                    break;
                case 605:
                    task.setSensitivity(getValueInt());
                    break;
                case 606:
                    task.setStartDate(parseDateTime());
                    break;
                case 607:
                    task.setUtcStartDate(parseDateTime());
                    break;
                case 608:
                    task.setSubject(getValue());
                    break;
                case 1098:
                    task.setBody(parseBody());
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        if(changed) {
            result.addChangedTask(task);
        } else {
            result.addAddedTask(task);
        }
    }

    /**
     * Keeps the last value under 1099 and turns a missing value into an empty string. CRLF line
     * ends become LF, so "a\r\nb" becomes "a\nb".
     */
    private String parseBody() {
        String body = null;
        while(nextTag(1098) != 3) {
            switch (tag) {
                case 1099:
                    body = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        if(body == null) {
            body = "";
        }

        return body.replace("\r\n", "\n");
    }

    private List<String> parseCategories() {
        // Each value under 585 is trimmed, so " Home " is stored as "Home". Order and duplicates
        // are preserved, and an element with no 585 children yields an empty list rather than
        // null.
        List<String> categories = new ArrayList<String>();
        while (nextTag(584) != 3) {
            switch (tag) {
                case 585:
                    String category = getValue();
                    category = category.trim();
                    categories.add(category);
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return categories;
    }

    /**
     * Delegates to DateTimeUtils.parse. A ParseException is rethrown as
     * EasParser$EasParserException carrying the raw text, which aborts the whole parse.
     */
    private long parseDateTime() throws EasParser$EasParserException {
        String value = getValue();
        try {
            return DateTimeUtils.parse(value);
        } catch (ParseException e) {
            throw new EasParser$EasParserException("parse date time error : " + value + " : " + e.getMessage());
        }
    }

    private Recurrence parseRecurrence() throws EasParser$EasParserException {
        // Each child tag sets one field, and fields that never appear keep whatever Recurrence
        // starts with. Tag 613 goes through the strict parseBoolean.
        Recurrence recurrence = new Recurrence();
        while (nextTag(591) != 3) {
            switch (tag) {
                case 592:
                   recurrence.setType(getValueInt());
                    break;
                case 593:
                    recurrence.setStart(parseDateTime());
                    break;
                case 594:
                    recurrence.setUntil(parseDateTime());
                    break;
                case 595:
                    recurrence.setOccurrences(getValueInt());
                    break;
                case 596:
                    recurrence.setInterval(getValueInt());
                    break;
                case 597:
                    recurrence.setDayOfMonth(getValueInt());
                    break;
                case 598:
                    recurrence.setDayOfWeek(getValueInt());
                    break;
                case 599:
                    recurrence.setWeekOfMonth(getValueInt());
                    break;
                case 600:
                    recurrence.setMonthOfYear(getValueInt());
                    break;
                case 601:
                    recurrence.setRegenerate(getValueInt());
                    break;
                case 602:
                    recurrence.setDeadOccur(getValueInt());
                    break;
                case 612:
                    recurrence.setCalendarType(getValueInt());
                    break;
                case 613:
                    recurrence.setIsLeapMonth(parseBoolean());
                    break;
                case 614:
                    recurrence.setFirstDayOfWeek(getValueInt());
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return recurrence;
    }

    private boolean parseBoolean() throws EasParser$EasParserException {
        // Only 0 and 1 are accepted; any other integer, such as 2, throws instead of being read as
        // true.
        int booleanValue = getValueInt();
        if(booleanValue == 0) {
            return false;
        } else if(booleanValue == 1) {
            return true;
        } else {
            throw new EasParser$EasParserException("parse boolean value error : " + booleanValue);
        }
    }

}
