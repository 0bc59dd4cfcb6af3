/*
 * Carries a status reply whose status is fixed at construction. The response code, text and typed
 * data slots are set afterwards by whoever parses the line. The data slots are independent, and
 * any of them may stay null. isBye lets generic handling spot a BYE without checking the type, and
 * toString writes every slot into multi-line text.
 */
package com.eldaren.email.imap.response;

import java.util.List;
import java.util.Map;

/**
 * 特色：OK NO BAD BYE PREAUTH
 */
public class ConditionResponse extends ImapResponse {
    /**
     * Fixed by the constructor. It may be null if the caller passes null, and then isBye returns
     * false.
     */
    private ResponseStatus status;
    private ResponseCode responseCode;
    private String text;
    private String params;
    private List<String> dataList;
    private Map<String, String> dataMap;
    private Integer dataInt;
    private String dataString;
    private Long dataLong;

    public ConditionResponse(ResponseStatus status) {
        this.status = status;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.CONDITION;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public boolean isBye() {
        // Overrides the base class's false, so only a BYE status reports true.
        return status == ResponseStatus.BYE;
    }

    public Integer getDataInt() {
        return dataInt;
    }

    public void setDataInt(Integer dataInt) {
        this.dataInt = dataInt;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null slots print as "null", because StringBuilder.append(Object) writes that for a null
        // argument.
        sb.append("Condition Response values : ").append("\n")
                .append("status : ").append(status).append("\n")
                .append("response code : ").append(responseCode).append("\n")
                .append("param data int : ").append(dataInt).append("\n")
                .append("response params : ").append(params).append("\n")
                .append("param data string : ").append(dataString);
        if (dataList != null) {
            sb.append("\n").append("param data list : ");
            for (String s : dataList) {
                // Every entry, including the first, gets a ", " prefix, so a list [a, b] renders
                // as "param data list : , a, b".
                sb.append(", ").append(s);
            }
        }
        if (dataMap != null) {
            sb.append("\n").append("param data map : ");
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                // Entries follow the map's own iteration order, each rendered as "; key = k ,
                // value = v".
                sb.append("; ").append("key = " + entry.getKey()).append(" , ").append("value = " + entry.getValue());
            }
        }
        sb.append("\n").append("response Text : ").append(text);
        return sb.toString();
    }

    /**
     * 状态码有些不是纯Atoms，如：[SERVERBUG] ALERT
     */
    public enum ResponseCode {
        REFERRAL,
        ALERT,
        BADCHARSET,
        CAPABILITY,
        PARSE,
        PERMANENTFLAGS,
        /**
         * Codes whose wire form contains a hyphen, which a Java name cannot, pass that form
         * explicitly; the other codes fall back to name().
         */
        READ_ONLY("READ-ONLY"),
        READ_WRITE("READ-WRITE"),
        TRYCREATE,
        UIDNEXT,
        UIDVALIDITY,
        UNSEEN,
        UNKNOWN_CTE("UNKNOWN-CTE"),
        UIDNOTSTICKY,
        APPENDUID,
        COPYUID,
        URLMECH,
        TOOBIG,
        BADURL,
        HIGHESTMODSEQ,
        NOMODSEQ,
        MODIFIED,
        COMPRESSIONACTIVE,
        CLOSED,
        NOTSAVED,
        BADCOMPARATOR,
        ANNOTATE,
        ANNOTATIONS,
        TEMPFAIL,
        MAXCONVERTMESSAGES,
        MAXCONVERTPARTS,
        NOUPDATE,
        METADATA,
        NOTIFICATIONOVERFLOW,
        BADEVENT,
        UNDEFINED_FILTER("UNDEFINED-FILTER"),
        UNAVAILABLE,
        AUTHENTICATIONFAILED,
        AUTHORIZATIONFAILED,
        EXPIRED,
        PRIVACYREQUIRED,
        CONTACTADMIN,
        NOPERM,
        INUSE,
        EXPUNGEISSUED,
        CORRUPTION,
        SERVERBUG,
        CLIENTBUG,
        CANNOT,
        LIMIT,
        OVERQUOTA,
        ALREADYEXISTS,
        NONEXISTENT,
        /**
         * Its empty text means only fromString("") matches it directly. Any other unmatched string
         * reaches it through the fallback at the end of fromString.
         */
        UNKNOWN(""); // fallback

        /**
         * Null for codes declared without text, and getText then uses name() instead.
         */
        String text = null;

        private ResponseCode() {
        }

        private ResponseCode(String text) {
            this.text = text;
        }

        public String getText() {
            return text == null ? name() : text;
        }

        /**
         * Scans the codes in declaration order and compares each getText case-insensitively. So
         * "read-only" gives READ_ONLY, while "READ_ONLY" matches nothing and yields UNKNOWN. A
         * null argument also yields UNKNOWN, because equalsIgnoreCase(null) is false.
         */
        public static ResponseCode fromString(String s) {
            for (ResponseCode code : ResponseCode.values()) {
                if (code.getText().equalsIgnoreCase(s)) {
                    return code;
                }
            }
            return ResponseCode.UNKNOWN;
        }
    }

    public Long getDataLong() {
        return dataLong;
    }

    public void setDataLong(Long dataLong) {
        this.dataLong = dataLong;
    }


}
