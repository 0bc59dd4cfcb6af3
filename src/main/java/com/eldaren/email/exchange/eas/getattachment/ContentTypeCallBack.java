/*
 * Empty interface with no methods, passed into FetchAttachmentParser's constructor.
 */
package com.eldaren.email.exchange.eas.getattachment;

public interface ContentTypeCallBack {
}
