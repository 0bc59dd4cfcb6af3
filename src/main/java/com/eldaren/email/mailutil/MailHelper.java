/*
 * Static helpers for mail messages: relative time labels for timestamps, comparators that order
 * messages by timestamp and threads by id, subject prefix stripping, sender and recipient sort
 * keys passed through PinyinConverter, display-name resolution, attachment counting and
 * angle-bracket extraction from address strings. The nested DateFormatter keeps static day and
 * year boundaries that formatTime refreshes lazily. Wording such as the yesterday and minutes-ago
 * labels, and contact names, come from PlatformServices.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.SignedMessage;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.model.Thread;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailHelper {
    /**
     * Group 1 is one marker from the fixed reply, forward, auto-reply and bounce list, with ASCII
     * or full-width colon, that must open the subject; group 2 is everything after it. Case is
     * ignored, so 'Re:' and 'RE:' both match.
     */
    private static final Pattern SUBJECT_PREFIX_PATTERN = Pattern.compile(
            "^(FW:|FW：|FWD:|FWD：|转发:|转发：|回復:|回復：|答復:|答復：|轉發:|轉發：|RE:|RE：|"
                    + "REPLY:|REPLY：|回复:|回复：|答复:|答复：|自动答复:|自动答复：|"
                    + "AUTOMATIC REPLIES\\(OUT OF OFFICE\\)|"
                    + "未送达：|未送达:|UNDELIVERABLE:|系统退信|已接受|已拒绝)(.*)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The reluctant prefix stops at the first '<' and the greedy group runs to the last '>', so 'A
     * <x> B <y> z' keeps '<x> B <y>'.
     */
    private final static Pattern ANGLE_BRACKET_PATTERN = Pattern.compile(".*?(<.*>).*");

    /**
     * Built with false, so LongComparator puts larger timestamps first, newest message ahead of
     * older ones.
     */
    public static ModelComparator ASCENDING = new ModelComparator(false);
    /**
     * Built with true, so smaller timestamps come first.
     */
    private static ModelComparator DESCENDING = new ModelComparator(true);

    // Maps a priority level to its flag bit.
    public static int toPriorityFlag(int priority) {
        // Priorities 1, 2 and 3 give 128, 512 and 256; any other value, including 0 and negatives,
        // gives 0, meaning no bit is set.
        switch (priority) {
            case 1:
                return 128;
            case 2:
                return 512;
            case 3:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Turns a millisecond timestamp into a short label plus a recent flag; the three boundary
     * fields start at 0 and are shared by every caller.
     */
    public static class DateFormatter {
        private static long todayStart;
        private static long yesterdayStart;
        private static long yearStart;

        static DateLabel formatTime(long when) {
            final long now = System.currentTimeMillis();

            // todayStart is 0 before the first call, so the first call always refreshes; after
            // that the boundaries are recomputed once more than 24 hours have passed since the
            // cached start of today.
            if ((now - todayStart) > 86400000L) {
                refreshDayBoundaries();
            }

            String dateStr;

            // Branches are tried in order, so each one sees only times the earlier ones rejected:
            // more than a minute ahead gives the full date, up to a minute ahead or up to an hour
            // ago an elapsed label, then clock time for today, the yesterday label, month/day this
            // year, and the full date for anything older.
            if (when > now + 60000L) { // Future over one minute.
                dateStr = formatFullDate(when);
                return new DateLabel(dateStr, false);
            } else if (when > now) {
                dateStr = formatElapsed(when, now);
                return new DateLabel(dateStr, true);
            } else if (when > (now - 3600000L)) {
                // E.g. 5 minutes ago: delta 300000 ms, 300000 / 60000 = 5, so the minutes-ago
                // label for 5.
                dateStr = formatElapsed(when, now);
                return new DateLabel(dateStr, true);
            } else if (when > todayStart) {
                dateStr = formatHourMinute(when);
                return new DateLabel(dateStr, true);
            } else if (when > yesterdayStart) {
                dateStr = PlatformServices.getInstance().getYesterdayLabel();
                return new DateLabel(dateStr, true);
            } else if (when > yearStart) {
                // From here on the recent flag is false; it is true only for the elapsed,
                // clock-time and yesterday labels.
                dateStr = formatMonthDay(when);
                return new DateLabel(dateStr, false);
            } else {
                dateStr = formatFullDate(when);
                return new DateLabel(dateStr, false);
            }
        }

        private static String formatHourMinute(long when) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(when);
            // HOUR_OF_DAY runs 0 to 23, so 9:05 in the morning becomes '09:05'.
            return DateFormatter.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                    + DateFormatter.padTwoDigits(calendar.get(Calendar.MINUTE));
        }

        private static String formatMonthDay(long when) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(when);
            // Calendar months are 0-based, hence +1; nothing is padded, so March 7 gives '3/7'.
            return String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
        }

        private static String formatFullDate(long when) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(when);
            // Same 0-based month shift as formatMonthDay, giving year/month/day with no zero
            // padding.
            return String.valueOf(calendar.get(Calendar.YEAR)) + "/" + String.valueOf(calendar.get(Calendar.MONTH) + 1)
                    + "/" + calendar.get(Calendar.DAY_OF_MONTH);
        }

        private static String formatElapsed(long when, long now) {
            long delta;
            // Future times count as zero elapsed, which yields the just-now label.
            if (when > now)
                delta = 0;
            else
                delta = now - when;

            if (delta < 60000L) {
                return PlatformServices.getInstance().getJustNowLabel();
            } else {
                // Whole minutes, rounded down: 119 seconds gives 1.
                int howMany = (int) (delta / 60000L);
                return PlatformServices.getInstance().getMinutesAgoLabel(howMany);
            }
        }

        /**
         * Uses GregorianCalendar's default time zone; yesterday is now minus 24 hours truncated to
         * its midnight, and yearStart is January 1 of the current year.
         */
        private static void refreshDayBoundaries() {
            long now = System.currentTimeMillis();
            GregorianCalendar calendar = new GregorianCalendar();
            todayStart = timeOfDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            GregorianCalendar yesterday = new GregorianCalendar();
            yesterday.setTimeInMillis(now - TimeUnit.DAYS.toMillis(1));
            yesterdayStart = timeOfDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                    yesterday.get(Calendar.DAY_OF_MONTH));
            yearStart = timeOfDate(calendar.get(Calendar.YEAR), 0, 1);
        }

        private static long timeOfDate(int year, int month, int date) {
            // month is 0-based as in Calendar; the result is local midnight of that day.
            return new GregorianCalendar(year, month, date).getTimeInMillis();
        }

        private static final String[] PADDED_DIGITS = {
                "00", "01", "02", "03", "04", "05", "06", "07", "08", "09"
        };

        /**
         * Callers pass hours or minutes, 0 to 59; single digits come from the table, e.g. 7 gives
         * '07'.
         */
        private static String padTwoDigits(int digits) {
            return (digits < 10) ? PADDED_DIGITS[digits] : String.valueOf(digits);
        }

        public static class DateLabel {
            public String text;
            public boolean recent;

            private DateLabel(String t, boolean r) {
                this.text = t;
                this.recent = r;
            }
        }
    }

    /**
     * With descending false, the larger value compares as smaller and sorts first, so lists run
     * largest to smallest; true reverses that. Both arguments are unboxed, so neither may be null.
     */
    public static class LongComparator implements java.util.Comparator {
        private final boolean descending;

        LongComparator(boolean desc) {
            this.descending = desc;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLongs((Long) o1, (Long) o2);
        }

        public int compareLongs(Long l1, Long l2) {
            if (l1 > l2) {
                return descending ? 1 : -1;
            } else if (l1 < l2) {
                return descending ? -1 : 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Orders MailMessage objects by getTimestamp through a LongComparator built with the same
     * flag.
     */
    public static class ModelComparator implements java.util.Comparator {
        private final LongComparator comparator;

        @Override
        public int compare(Object o1, Object o2) {
            return compareModels((MailMessage) o1, (MailMessage) o2);
        }

        ModelComparator(boolean desc) {
            comparator = new LongComparator(desc);
        }

        public int compareModels(MailMessage m1, MailMessage m2) {
            long time1 = m1.getTimestamp();
            long time2 = m2.getTimestamp();

            return comparator.compareLongs(time1, time2);
        }
    }

    public static class IdComparator implements java.util.Comparator {
        /**
         * Private and never set, so threads always sort by getId2 from largest to smallest.
         */
        private boolean descending = false;

        @Override
        public int compare(Object o1, Object o2) {
            return compareIds((Thread) o1, (Thread) o2);
        }

        public int compareIds(Thread t1, Thread t2) {
            return compareLongs(t1.getId2(), t2.getId2());
        }

        public int compareLongs(Long l1, Long l2) {
            if (l1 > l2) {
                return descending ? 1 : -1;
            } else if (l1 < l2) {
                return descending ? -1 : 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Messages without S/MIME always give false; an S/MIME one (signed or encrypted, the first
     * commit's MessageItem.isSigned) gives true once its state is an error other than
     * FILE_NOT_LOADED and RESOLING, e.g. NO_PROPER_ID when no installed identity decrypts it.
     */
    public static boolean isContentReady(MessageItem mailMessage) {
        if (mailMessage.isProtected()) {
            SignedMessage.SignatureError state = mailMessage.getSignatureError();

            if (state != null
                    && state != SignedMessage.SignatureError.FILE_NOT_LOADED
                    && state != SignedMessage.SignatureError.RESOLING) {
                return true;
            }
        }
        return false;
    }

    public static String extractAngleBrackets(String uriStr) {
        if (uriStr != null) {
            int start = uriStr.indexOf("<");
            if (start >= 0) {
                int end = uriStr.indexOf(">", start);
                if (end >= 0) {
                    // end + 1 keeps the closing bracket in the result.
                    return uriStr.substring(start, end + 1);
                }
            }
        }
        return null;
    }

    public static DateFormatter.DateLabel formatRelativeTime(long when) {
        // Public entry to formatTime, which is package-private.
        return DateFormatter.formatTime(when);
    }

    public static String getSubjectWithoutPrefix(MessageItem summary) {
        // A null subject is treated as empty, so the matcher never sees null.
        final String subject = summary.getSubject() != null ? summary.getSubject() : "";
        Matcher matcher = SUBJECT_PREFIX_PATTERN.matcher(subject);
        // matches() needs the whole subject to fit and '.' excludes line breaks, so a subject with
        // a newline after the prefix is only trimmed. Only one prefix is removed: 'RE: FW: Hi'
        // gives 'FW: Hi'.
        if (matcher.matches() && matcher.groupCount() == 2) {
            return matcher.group(2).trim();
        }
        return subject.trim();
    }

    public static String getSenderKey(MessageItem msg) {
        // Upper-casing first makes 'ann' and 'ANN' give the same key; a null From is passed on as
        // null.
        return PinyinConverter.toPinyin(msg.getFrom() == null ? null : msg.getFrom()
                .toUpperCase());
    }

    public static String getFirstSenderName(MessageItem msg) {
        String result;
        // A null message gives an empty string, but a From with no parsed addresses gives null.
        if (msg == null) {
            result = "";
        } else {
            ServerConfig[] senders = EmailAddress.splitAddresses(msg.getFrom());
            // Only the first parsed address is resolved.
            result = senders.length > 0 ? getDisplayName(senders[0]) : null;
        }
        return result;
    }

    public static String getDisplayName(ServerConfig sender) {
        // A null sender or an empty address is logged and yields an empty string.
        if (sender == null || sender.getAddress() == null || sender.getAddress().length() == 0) {
            Logger2.d("#getDisplayName", "Address is empty.");
            return "";
        }

        String address = sender.getAddress();
        String result = PlatformServices.getInstance().getContactName(address);
        // Falls back in order: contact name, the address's personal part, the display name of the
        // account from AccountLookup, then the bare address.
        if (result == null || result.length() <= 0) {
            if (sender.getPersonal() != null && sender.getPersonal().length() > 0) {
                result = sender.getPersonal();
            } else {
                try {
                    Tag account = AccountLookup.getAccount(address);
                    // An account with a null or empty display name also yields the address.
                    return account.getDisplayName() == null
                            || account.getDisplayName().length() <= 0 ? address : account
                            .getDisplayName();
                } catch (EntityException e) {
                }
                // Reached only when AccountLookup threw EntityException, which is dropped in
                // favour of the address.
                result = address;
            }
        }
        return result;
    }

    public static String getRecipientKey(MessageItem msg) {
        // Same as getSenderKey, applied to the raw To string.
        return PinyinConverter
                .toPinyin(msg.getTo() == null ? null : msg.getTo()
                        .toUpperCase());
    }

    public static String getAllRecipientsKey(MessageItem summary) {
        String recipients = "";
        // Display names are joined with no separator, e.g. 'Ann' and 'Bob' give 'AnnBob', before
        // conversion; a null split result leaves the string empty.
        ServerConfig[] addresses = EmailAddress.splitAddresses(summary.getTo());
        if (addresses != null) {
            for (ServerConfig k : addresses) {
                recipients += getDisplayName(k);
            }
        }
        return PinyinConverter.toPinyin(recipients);
    }

    // remove inline, S/MIME content and unavailable attachments
    public static int countValidRecipients(MessageItem item) {
        // Counts attachments that are neither inline, hidden nor deleted; a message without
        // attachments gives 0.
        int size = 0;
        if (item.hasAttachments()) {
            for (EmailSummary p : item.getAttachments()) {
                if (p.isInline() || p.isHidden() || p.isDeleted()) {
                } else {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Same filter as countValidRecipients over any collection; null gives 0.
     */
    public static int countValidAddresses(Collection<? extends EmailSummary> addresses) {
        int size = 0;
        if (addresses != null) {
            for (EmailSummary address : addresses) {
                if (address.isInline() || address.isHidden() || address.isDeleted()) {
                } else {
                    size++;
                }
            }
        }

        return size;
    }

    public static String stripToAngleBrackets(String address) {
        // Unlike extractAngleBrackets, keeps from the first '<' to the last '>' and, when no
        // bracket pair exists, returns the input unchanged rather than null; input for which
        // TextUtils2.isEmpty holds is returned as is.
        return TextUtils2.isEmpty(address) ? address : ANGLE_BRACKET_PATTERN.matcher(address).replaceAll("$1");
    }
}
