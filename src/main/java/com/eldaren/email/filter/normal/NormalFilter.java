/*
 * Filter that treats every message as normal. classify returns the shared NORMAL instance, while
 * parseTaggedInformation builds a new NORMAL information on each call. serialize writes an empty
 * string, so normal information carries no stored payload.
 */
package com.eldaren.email.filter.normal;

import com.eldaren.email.filter.FilterManager;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.sync.model.MessageItem;

public class NormalFilter extends FilterManager {
    @Override
    public EmailInformation classify(MessageItem message) {
        return EmailInformation.NORMAL;
    }

    @Override
    public EmailInformation parseTaggedInformation(MessageItem message) {
        return new EmailInformation(FilterTag.NORMAL);
    }

    @Override
    public String serialize(EmailInformation information) {
        return "";
    }
}
