/*
 * Turns EAS common status codes into exception objects. isErrorCode treats every code of 101 or
 * more as common, and describeCode builds a "code (name)" label from the errorNames table.
 * fromCode picks an EasStatusException subtype for each code and passes that label as the message.
 * fromCode returns the exception rather than throwing it, so callers such as FolderCreateParser
 * throw it themselves and may catch a subtype to remap it.
 */
package com.eldaren.email.eas.status;

/**
 * Maps common EAS status codes (101 and above) to their status exceptions.
 */

public class CommonStatus {
    /**
     * Indexed by code minus 101, so entry 0 is 101 and the last of the 84 entries is 184.
     * Inserting or removing an entry shifts every later name, and describeCode would then label
     * codes wrongly.
     */
    private static final String[] errorNames = {
            "InvalidContent" /* 101 */,
            "InvalidWBXML" /* 102 */,
            "InvalidXML" /* 103 */,
            "InvalidDateTime" /* 104 */,
            "InvalidCombinationOfIDs" /* 105 */,
            "InvalidIDs" /* 106 */,
            "InvalidMIME" /* 107 */,
            "DeviceIdMissingOrInvalid" /* 108 */,
            "DeviceTypeMissingOrInvalid" /* 109 */,
            "ServerError" /* 110 */,
            "ServerErrorRetryLater" /* 111 */,
            "ActiveDirectoryAccessDenied" /* 112 */,
            "MailboxQuotaExceeded" /* 113 */,
            "MailboxServerOffline" /* 114 */,
            "SendQuotaExceeded" /* 115 */,
            "MessageRecipientUnresolved" /* 116 */,
            "MessageReplyNotAllowed" /* 117 */,
            "MessagePreviouslySent" /* 118 */,
            "MessageHasNoRecipient" /* 119 */,
            "MailSubmissionFailed" /* 120 */,
            "MessageReplyFailed" /* 121 */,
            "AttachmentIsTooLarge" /* 122 */,
            "UserHasNoMailbox" /* 123 */,
            "UserCannotBeAnonymous" /* 124 */,
            "UserPrincipalCouldNotBeFound" /* 125 */,
            "UserDisabledForSync" /* 126 */,
            "UserOnNewMailboxCannotSync" /* 127 */,
            "UserOnLegacyMailboxCannotSync" /* 128 */,
            "DeviceIsBlockedForThisUser" /* 129 */,
            "AccessDenied" /* 130 */,
            "AccountDisabled" /* 131 */,
            "SyncStateNotFound" /* 132 */,
            "SyncStateLocked" /* 133 */,
            "SyncStateCorrupt" /* 134 */,
            "SyncStateAlreadyExists" /* 135 */,
            "SyncStateVersionInvalid" /* 136 */,
            "CommandNotSupported" /* 137 */,
            "VersionNotSupported" /* 138 */,
            "DeviceNotFullyProvisionable" /* 139 */,
            "RemoteWipeRequested" /* 140 */,
            "LegacyDeviceOnStrictPolicy" /* 141 */,
            "DeviceNotProvisioned" /* 142 */,
            "PolicyRefresh" /* 143 */,
            "InvalidPolicyKey" /* 144 */,
            "ExternallyManagedDevicesNotAllow" /* 145 */,
            "NoRecurrenceInCalendar" /* 146 */,
            "UnexpectedItemClass" /* 147 */,
            "RemoteServerHasNoSSL" /* 148 */,
            "InvalidStoredRequest" /* 149 */,
            "ItemNotFound" /* 150 */,
            "TooManyFolders" /* 151 */,
            "NoFoldersFound" /* 152 */,
            "ItemsLostAfterMove" /* 153 */,
            "FailureInMoveOperation" /* 154 */,
            "MoveCommandDisallowedForNonPersistentMoveAction" /* 155 */,
            "MoveCommandInvalidDestinationFolder" /* 156 */,
            "" /* 157 */,
            "" /* 158 */,
            "" /* 159 */,
            "AvailabilityTooManyRecipients" /* 160 */,
            "AvailabilityDLLimitReached" /* 161 */,
            "AvailabilityTransientFailure" /* 162 */,
            "AvailabilityFailure" /* 163 */,
            "BodyPartPreferenceTypeNotSupported" /* 164 */,
            "DeviceInformationRequired" /* 165 */,
            "InvalidAccountId" /* 166 */,
            "AccountSendDisabled" /* 167 */,
            "IRM_FeatureDisabled" /* 168 */,
            "IRM_TransientError" /* 169 */,
            "IRM_PermanentError" /* 170 */,
            "IRM_InvalidTemplateID" /* 171 */,
            "IRM_OperationNotPermitted" /* 172 */,
            "NoPicture" /* 173 */,
            "PictureTooLarge" /* 174 */,
            "PictureLimitReached" /* 175 */,
            "BodyPart_ConversationTooLarge" /* 176 */,
            "MaximumDevicesReached" /* 177 */,
            "InvalidMimeBodyCombination" /* 178 */,
            "InvalidSmartForwardParameters" /* 179 */,
            "" /* 180 */,
            "" /* 181 */,
            "" /* 182 */,
            "InvalidRecipients" /* 183 */,
            "OneOrMoreExceptionsFailed" /* 184 */,
    };

    /**
     * Only a lower bound is tested: 1 gives false, while 101 and 999 both give true. So a code
     * above the table still goes to fromCode, which handles it in its default case.
     */
    public static boolean isErrorCode(int status) {
        return status >= 101;
    }

    /**
     * Example: 113 gives nameIndex 12 and returns "113 (MailboxQuotaExceeded)"; 200 gives 99, past
     * the table, and returns "200 (unknown)". fromCode calls this only for codes listed in its
     * cases, all between 101 and 184.
     */
    public static String describeCode(int status) {
        StringBuilder sb = new StringBuilder();
        sb.append(status);
        sb.append(" (");
        // The offset puts code 101 at index 0; 184 gives 83, the last entry.
        int nameIndex = status - 101;
        // Only the upper end is bounded here, so the method needs a code of at least 101.
        if (nameIndex < errorNames.length) {
            sb.append(errorNames[nameIndex]);
        } else {
            sb.append("unknown");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Each listed code builds a new exception whose message is the describeCode label, and codes
     * in one case group share a type. Example: 134 yields PolicyStatus(134, "134
     * (SyncStateCorrupt)"), which FolderCreateParser catches and rethrows as MailboxStatus. Codes
     * not listed, such as 157, 185 or anything under 101, get a plain EasStatusException.
     */
    public static EasStatusException fromCode(int status) {
        EasStatusException ex;
        switch (status) {
            // These codes become LimitStatus, which reaches EasStatusException through
            // NonRetryableException. This is the largest group in the switch.
            case 101: //InvalidContent
            case 102: //InvalidWBXML
            case 103: //InvalidXML
            case 104: //InvalidDateTime
            case 105: //InvalidCombinationOfIDs
            case 106: //InvalidIDs
            case 107: //InvalidMIME
            case 108: //DeviceIdMissingOrInvalid
            case 109: //DeviceTypeMissingOrInvalid
            case 116: //MessageRecipientUnresolved
            case 118: //MessagePreviouslySent
            case 119: //MessageHasNoRecipient
            case 123: //UserHasNoMailbox
            case 124: //UserCannotBeAnonymous
            case 135: //SyncStateAlreadyExists
            case 137: //CommandNotSupported
            case 138: //VersionNotSupported
            case 141: //LegacyDeviceOnStrictPolicy
            case 145: //ExternallyManagedDevicesNotAllow
            case 146: //NoRecurrenceInCalendar
            case 147: //UnexpectedItemClass
            case 149: //InvalidStoredRequest
            case 152: //NoFoldersFound
            case 155: //MoveCommandDisallowedForNonPersistentMoveAction
            case 160: //AvailabilityTooManyRecipients
            case 161: //AvailabilityDLLimitReached
            case 164: //BodyPartPreferenceTypeNotSupported
            case 165: //DeviceInformationRequired
            case 166: //InvalidAccountId
            case 171: //IRM_InvalidTemplateID
            case 176: //BodyPart_ConversationTooLarge
            case 178: //InvalidMimeBodyCombination
            case 179: //InvalidSmartForwardParameters
            case 183: //InvalidRecipients
                // Every case passes describeCode(status), so the message repeats the code with its
                // table name, e.g. "183 (InvalidRecipients)".
                ex = new LimitStatus(status, describeCode(status));
                break;

            case 110: // ServerError
            case 114: // MailboxServerOffline
            case 120: // MailSubmissionFailed
            case 121: // MessageReplyFailed
            case 148: // RemoteServerHasNoSSL
            case 163: // AvailabilityFailure
            case 170: // IRM_PermanentError
                ex = new RequestStatus(status, describeCode(status));
                break;

            case 111: // ServerErrorRetryLater
            case 132: // SyncStateNotFound
            case 133: // SyncStateLocked
            case 154: // FailureInMoveOperation
            case 162: // AvailabilityTransientFailure
            case 169: // IRM_TransientError
            case 184: // OneOrMoreExceptionsFailed
                ex = new XmlStatus(status, describeCode(status));
                break;
            case 112: // ActiveDirectoryAccessDenied
            case 125: // UserPrincipalCouldNotBeFound
            case 126: // UserDisabledForSync
            case 129: // DeviceIsBlockedForThisUser
            case 130: // AccessDenied
            case 131: // AccountDisabled
                ex = new ProvisionStatus(status, describeCode(status));
                break;

            case 113: // MailboxQuotaExceeded
                ex = new ServerStatus(status, describeCode(status));
                break;

            case 115: // SendQuotaExceeded
                ex = new ContentStatus(status, describeCode(status));
                break;

            case 117: // MessageReplyNotAllowed
            case 127: // UserOnNewMailboxCannotSync
            case 128: // UserOnLegacyMailboxCannotSync
            case 167: // AccountSendDisabled
            case 168: // IRM_FeatureDisabled
            case 172: // IRM_OperationNotPermitted
                ex = new SyncStatus(status, describeCode(status));
                break;

            case 122: // AttachmentIsTooLarge
                ex = new FolderStatus(status, describeCode(status));
                break;

            // 134 and 136 are the only codes that yield PolicyStatus here, which is the subtype
            // FolderCreateParser's status check catches.
            case 134: // SyncStateCorrupt
            case 136: // SyncStateVersionInvalid
                ex = new PolicyStatus(status, describeCode(status));
                break;

            case 139: // DeviceNotFullyProvisionable
                ex = new DeviceStatus(status, describeCode(status));
                break;

            case 140: // RemoteWipeRequested
                ex = new SearchStatus(status, describeCode(status));
                break;

            // ItemStatus, like SearchStatus for 140, extends BaseStatus, so catching BaseStatus
            // covers codes 140, 142, 143 and 144.
            case 142: // DeviceNotProvisioned
            case 143: // PolicyRefresh
            case 144: // InvalidPolicyKey
                ex = new ItemStatus(status, describeCode(status));
                break;

            case 150: // ItemNotFound
            case 153: // ItemsLostAfterMove
                ex = new AvailabilityStatus(status, describeCode(status));
                break;

            case 151: // TooManyFolders
                ex = new RecipientStatus(status, describeCode(status));
                break;

            case 156: // MoveCommandInvalidDestinationFolder
                ex = new MailboxStatus(status, describeCode(status));
                break;

            case 173: // NoPicture
                ex = new IrmStatus(status, describeCode(status));
                break;

            case 174: // PictureTooLarge
                ex = new AttachmentStatus(status, describeCode(status));
                break;

            case 175: // PictureLimitReached
                ex = new MessageStatus(status, describeCode(status));
                break;

            case 177: // MaximumDevicesReached
                ex = new PictureStatus(status, describeCode(status));
                break;
            // The default message is plain text rather than describeCode, so unlisted codes are
            // never looked up in errorNames. For example, 185 prints as "status:185
            // message:invalid common status 185".
            default:
                ex = new EasStatusException(status, "invalid common status " + status);
                break;
        }

        // Nothing is thrown here; the caller decides whether to throw the returned exception.
        return ex;
    }
}
