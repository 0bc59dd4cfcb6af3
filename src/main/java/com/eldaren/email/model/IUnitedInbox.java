/*
 * Marker for the merged inbox; it adds nothing to the mashup mailbox contract.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IMashUpMailbox;

public interface IUnitedInbox extends IMashUpMailbox {
}
