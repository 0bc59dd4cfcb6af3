/*
 * Parses a WBXML ItemOperations response into EmailBean objects, one for each successful fetch.
 * parse checks the outer element and the top-level status, parseResponse visits each fetch, and
 * parseFetch fills a new bean. The bean gets its properties through an EmailSyncParser that reads
 * this parser's stream, the value of tag 13 as its message subject, and a meeting id. A bean is
 * dropped when its status is not 1, or when it has neither a subject nor a meeting id.
 */
package com.eldaren.email.exchange.eas.itemoperations;

import android.text.TextUtils;
import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncParser;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FetchBodyParser extends EasParser {
    private List<EmailBean> beans;

    public FetchBodyParser(InputStream input) {
        super(input);
    }

    public List<EmailBean> parse() throws IOException {
        try {
            // A new list on each call; it is returned empty when no fetch was kept.
            beans = new ArrayList<EmailBean>();
            if (seekTag(0) != 1285) {
                throw new IOException();
            }

            while (seekTag(0) != 3) {
                if (tagCode == 1293) {
                    int code = readInt();
                    // Status 1 means success; any other code is passed to checkCommandStatus.
                    if (1 != code) {
                        checkCommandStatus(code);
                    }
                } else if (tagCode == 1294) {
                    parseResponse();
                } else {
                    skipElement();
                }
            }
            return beans;
        } finally {
            closeInput();
        }
    }

    private void parseResponse() throws IOException {
        while (seekTag(1294) != 3) {
            if (tagCode == 1286) {
                parseFetch();
            } else if (tagCode == 1302) {
                skipElement();
            }
        }
    }

    protected void parseFetch() throws IOException {
        EmailBean bean = EmailBean.createEmpty();
        // -1 stands for no status seen, and it counts as a failure below, so a fetch without a
        // status element is logged and dropped.
        int code = -1;
        while (seekTag(1286) != 3) {
            if (tagCode == 1291) {
                parseEmailProperties(bean);
            } else if (tagCode == 13) {
                bean.getMessage().setSubject(readString());
            } else if (tagCode == 984) {
                bean.getMessage().setMeetingId(readString());
            } else if (tagCode == 1293) {
                code = readInt();
            } else {
                skipElement();
            }
        }
        // Failures are only logged, never thrown, so one bad item does not stop the remaining
        // fetches from being parsed.
        if (1 != code) {
            LogUtils.d(LogUtils.LogCategory.EAS, "Fail to fetch body for %s", bean.getMessage().getSubject());
        } else if (!TextUtils.isEmpty(bean.getSubject()) || !TextUtils.isEmpty(bean.getMessage().getMeetingId())) {
            beans.add(bean);
        }
    }

    private void parseEmailProperties(final EmailBean bean) throws IOException {
        parseEmailSync(bean);
    }

    private EmailBean parseEmailSync(final EmailBean bean) throws IOException {
        // The nested parser is built over this one, so it consumes the property elements from the
        // same stream position, with 1291 passed as the enclosing tag.
        EmailSyncParser parser = new EmailSyncParser(this);
        parser.parseEmailProperties(bean, 1291);
        return bean;
    }
}
