/*
 * Lists the kinds of email list rows and the view class that renders each kind. createView builds
 * a new view for a constant through an explicit switch. matchesView checks whether an existing
 * view is of exactly that class, so a row is reused only for its own kind. A new constant needs
 * both a constructor argument and a createView case.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.View;

public enum EmailItem$ItemType {
    NORMAL(EmailItemView.class),
    ATTACHMENT_SINGLE(EmailAttachmentSingleLayoutView.class),
    ATTACHMENT_MULTIPLE(EmailAttachmentMultipleLayoutView.class),
    INVITATION(EmailInvitationItemView.class),
    FLIGHT(EmailFlightItemView.class),
    CREDIT_CARD(EmailCreditCardItemView.class),
    LINK(EmailLinkItemView.class),
    THREE(EmailThreeLineItemView.class),
    FOUR(EmailFourLineItemView.class),
    ;

    /**
     * Used only by matchesView. It has to name the same class that createView builds for the
     * constant.
     */
    Class viewClass;

    private EmailItem$ItemType(Class viewClass) {
        this.viewClass = viewClass;
    }

    public EmailItemView createView(Context context) {
        switch (this) {
        case NORMAL:
            return new EmailItemView(context);
        case ATTACHMENT_SINGLE:
            return new EmailAttachmentSingleLayoutView(context);
        case ATTACHMENT_MULTIPLE:
            return new EmailAttachmentMultipleLayoutView(context);
        case INVITATION:
            return new EmailInvitationItemView(context);
        case FLIGHT:
            return new EmailFlightItemView(context);
        case CREDIT_CARD:
            return new EmailCreditCardItemView(context);
        case THREE:
            return new EmailThreeLineItemView(context);
        case FOUR:
            return new EmailFourLineItemView(context);
        case LINK:
            return new EmailLinkItemView(context);
        }
        // Reached only by a constant that has no case above, which then gets the plain
        // EmailItemView.
        return new EmailItemView(context);
    }

    public boolean matchesView(View view) {
        // Requires exact class equality, so a subclass instance does not match and null gives
        // false.
        return view != null && view.getClass().equals(viewClass);
    }
}
