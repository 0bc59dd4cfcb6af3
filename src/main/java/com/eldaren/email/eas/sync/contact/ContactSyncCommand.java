/*
 * Builds the Sync request for the contacts folder. It names the folder "Contacts". On the initial
 * sync it writes a Supported element listing the contact fields, and on later syncs it delegates
 * to writeBody from the base command.
 */
package com.eldaren.email.eas.sync.contact;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.eas.sync.EasCommand;

import java.io.UnsupportedEncodingException;

public class ContactSyncCommand extends EasCommand {

    public ContactSyncCommand(Command.CommandParams easCommandParams, MailboxParams baseCommandParams) {
        super(easCommandParams, baseCommandParams);
    }

    @Override
    protected String getFolderName() {
        return "Contacts";
    }

    @Override
    protected void buildRequest(WbxmlWriter s) throws UnsupportedEncodingException {
        if (this.isInitialSync()) {
            writeContactFields(s);
        } else {
            writeBody(s, null);
        }
    }

    /**
     * Each field is written as an empty element inside one Supported element, relying on startTag
     * returning the writer so endTag can be chained. Children, Body and Categories are read by
     * ContactParser but are not listed here.
     */
    private void writeContactFields(WbxmlWriter s) {
        s.startTag(EasTag.AirSync_Supported);
        s.startTag(EasTag.Contacts_FirstName).endTag();
        s.startTag(EasTag.Contacts_LastName).endTag();
        s.startTag(EasTag.Contacts_MiddleName).endTag();
        s.startTag(EasTag.Contacts_Suffix).endTag();
        s.startTag(EasTag.Contacts_CompanyName).endTag();
        s.startTag(EasTag.Contacts_JobTitle).endTag();
        s.startTag(EasTag.Contacts_Email1Address).endTag();
        s.startTag(EasTag.Contacts_Email2Address).endTag();
        s.startTag(EasTag.Contacts_Email3Address).endTag();
        s.startTag(EasTag.Contacts_Business2PhoneNumber).endTag();
        s.startTag(EasTag.Contacts_BusinessPhoneNumber).endTag();
        s.startTag(EasTag.Contacts2_MMS).endTag();
        s.startTag(EasTag.Contacts_BusinessFaxNumber).endTag();
        s.startTag(EasTag.Contacts2_CompanyMainPhone).endTag();
        s.startTag(EasTag.Contacts_HomeFaxNumber).endTag();
        s.startTag(EasTag.Contacts_HomePhoneNumber).endTag();
        s.startTag(EasTag.Contacts_Home2PhoneNumber).endTag();
        s.startTag(EasTag.Contacts_MobilePhoneNumber).endTag();
        s.startTag(EasTag.Contacts_CarPhoneNumber).endTag();
        s.startTag(EasTag.Contacts_RadioPhoneNumber).endTag();
        s.startTag(EasTag.Contacts_PagerNumber).endTag();
        s.startTag(EasTag.Contacts_AssistantPhoneNumber).endTag();
        s.startTag(EasTag.Contacts2_IMAddress).endTag();
        s.startTag(EasTag.Contacts2_IMAddress2).endTag();
        s.startTag(EasTag.Contacts2_IMAddress3).endTag();
        s.startTag(EasTag.Contacts_BusinessAddressCity).endTag();
        s.startTag(EasTag.Contacts_BusinessAddressCountry).endTag();
        s.startTag(EasTag.Contacts_BusinessAddressPostalCode).endTag();
        s.startTag(EasTag.Contacts_BusinessAddressState).endTag();
        s.startTag(EasTag.Contacts_BusinessAddressStreet).endTag();
        s.startTag(EasTag.Contacts_HomeAddressCity).endTag();
        s.startTag(EasTag.Contacts_HomeAddressCountry).endTag();
        s.startTag(EasTag.Contacts_HomeAddressPostalCode).endTag();
        s.startTag(EasTag.Contacts_HomeAddressState).endTag();
        s.startTag(EasTag.Contacts_HomeAddressStreet).endTag();
        s.startTag(EasTag.Contacts_OtherAddressCity).endTag();
        s.startTag(EasTag.Contacts_OtherAddressCountry).endTag();
        s.startTag(EasTag.Contacts_OtherAddressPostalCode).endTag();
        s.startTag(EasTag.Contacts_OtherAddressState).endTag();
        s.startTag(EasTag.Contacts_OtherAddressStreet).endTag();
        s.startTag(EasTag.Contacts_YomiCompanyName).endTag();
        s.startTag(EasTag.Contacts_YomiFirstName).endTag();
        s.startTag(EasTag.Contacts_YomiLastName).endTag();
        s.startTag(EasTag.Contacts2_NickName).endTag();
        s.startTag(EasTag.Contacts_AssistantName).endTag();
        s.startTag(EasTag.Contacts2_ManagerName).endTag();
        s.startTag(EasTag.Contacts_Spouse).endTag();
        s.startTag(EasTag.Contacts_Department).endTag();
        s.startTag(EasTag.Contacts_Title).endTag();
        s.startTag(EasTag.Contacts_OfficeLocation).endTag();
        s.startTag(EasTag.Contacts2_CustomerId).endTag();
        s.startTag(EasTag.Contacts2_GovernmentId).endTag();
        s.startTag(EasTag.Contacts2_AccountName).endTag();
        s.startTag(EasTag.Contacts_Anniversary).endTag();
        s.startTag(EasTag.Contacts_Birthday).endTag();
        s.startTag(EasTag.Contacts_WebPage).endTag();
        s.startTag(EasTag.Contacts_Picture).endTag();
        // Closes the Supported element opened at the start; without it the element would stay open
        // for whatever is written next.
        s.endTag();
    }

    @Override
    public String toString() {
        // Prefixes the base description so log lines show which command type produced them.
        return String.format("ContactSyncCommand: %s", super.toString());
    }
}
