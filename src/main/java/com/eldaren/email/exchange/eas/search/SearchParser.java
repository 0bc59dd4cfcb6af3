/*
 * Reads a Search response into a SearchResult. The root must be tag 965, store elements hold
 * result elements, and each item's properties are parsed by an EmailSyncParser that reads from
 * this same parser. Unknown elements are skipped at every level, and the input is closed in a
 * finally block.
 */
package com.eldaren.email.exchange.eas.search;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommonCommandStatus;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncParser;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.IOException;
import java.io.InputStream;

public class SearchParser extends EasParser {
    private final String collectionId;

    public SearchParser(InputStream in, String accountId) {
        super(in);
        this.collectionId = accountId;
    }

    public SearchResult parse() throws IOException {
        SearchResult result;

        try {
            // A stream that does not start with 965 fails with an IOException that has no message.
            if(this.seekTag(0) != 965) {
                throw new IOException();
            }

            result = new SearchResult();
            while(this.seekTag(0) != 3) {
                if(this.tagCode == 972) {
                    // Only common status codes are checked. Any other value is logged when
                    // debugging is on and otherwise ignored.
                    int status = this.readInt();
                    if(LogUtils.DEBUG) {
                        LogUtils.debug("MailApp", "Search status: " + status);
                    }

                    if(CommonCommandStatus.isCommonStatus(status)) {
                        this.checkCommandStatus(status);
                    }
                } else if(this.tagCode == 973) {
                    this.parseStore(result);
                } else {
                    this.skipElement();
                }
            }
        } finally {
            closeInput();
        }

        return result;
    }

    private void parseStore(SearchResult result) throws IOException {
        while(this.seekTag(973) != 3) {
            if(this.tagCode == 967) {
                this.parseResult(result);
            } else {
                this.skipElement();
            }
        }

    }

    private void parseResult(SearchResult result) throws IOException {
        while(this.seekTag(967) != 3) {
            // The status text inside a result is read and dropped. The range text is split on a
            // hyphen, so "0-9" sets start 0 and end 9. Text without a hyphen, or with non-numeric
            // parts, throws from the array access or from Integer.parseInt.
            if(this.tagCode == 972) {
                this.readString();
            } else if(this.tagCode == 976) {
                result.setTotal(this.readInt());
            } else if(this.tagCode == 974) {
                this.parseItem(result);
            } else if(this.tagCode == 971) {
                String range = this.readString();
                String[] parts = range.split("-");
                result.setRange(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            } else {
                this.skipElement();
            }
        }

    }

    private boolean parseItem(SearchResult result) throws IOException {
        // The sync parser shares this parser's stream position, so reading the properties element
        // advances this loop. The bean is added to the result each time a 975 element is parsed,
        // after 984 may have set its long id. Tags 16 and 18 are read and discarded.
        EmailSyncParser parser = new EmailSyncParser(this);
        EmailBean emailBean = EmailBean.createEmpty();
        while(this.seekTag(974) != 3) {
            if(this.tagCode == 16) {
                this.readString();
            } else if(this.tagCode == 18) {
                this.readString();
            } else if(this.tagCode == 984) {
                emailBean.getMessage().setLongId(this.readString());
            } else if(this.tagCode == 975) {
                parser.parseEmailProperties(emailBean, this.tagCode);
                result.addResult(emailBean);
            } else {
                this.skipElement();
            }
        }

        return false;
    }
}
