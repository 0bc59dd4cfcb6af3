/*
 * A body entity made only through create. needsSave is false and change notifications are dropped,
 * so Entity2's prepareSave only gives it an id.
 */
package com.eldaren.email.model;

import com.eldaren.email.model.meta.IBodyMeta;

class BodyEntity2 extends BodyEntity {
    public static BodyEntity2 create(MailMessage mailMessage, IBodyMeta meta) {
        return new BodyEntity2(mailMessage, meta);
    }

    private BodyEntity2(MailMessage mailMessage, IBodyMeta meta) {
        super(mailMessage, meta);
    }

    @Override
    protected boolean needsSave() {
        return false;
    }

    @Override
    protected void notifyChanged() {
        //do nothing
    }
}
