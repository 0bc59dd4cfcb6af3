/*
 * Parses the Provision response from the top down: parse checks the overall status and hands
 * Policies to parsePolicies, which passes each Policy to parsePolicy, and from there Data goes to
 * parseData and the EASProvisionDoc to parseProvisionDoc. Every level writes into the one
 * AccountSettings object that parse created. Every level loops over child elements until nextEvent
 * returns END and skips any element it does not know, so a setting missing from the document
 * leaves its field untouched. Both the overall status and each policy's status must be success, or
 * an EasStatusException ends the parse. Malformed input raises EasParseException, which is logged
 * and rethrown, and the response is closed whether parsing succeeds or fails.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.AccountSettings;

import java.io.UnsupportedEncodingException;

/**
 * Reads the answer to ProvisionCommand: the temporary policy key and the settings of the
 * EASProvisionDoc. Each setting goes to the AccountSettings field that MetaConverter.toPolicyMeta
 * stores as that policy value; the "Allow" settings the policy keeps as "don't allow" are
 * inverted. A status other than success throws.
 */
public class ProvisionSettingsParser extends WbxmlReaderWrapper {
    /**
     * The value of nextEvent that stops each loop and leaves the current element.
     */
    private static final int END = 2;

    public ProvisionSettingsParser(HttpConnection connection) {
        super(connection);
    }

    public AccountSettings parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        AccountSettings settings = new AccountSettings();
        try {
            // Reading starts by expecting the Provision element, so every other element is read
            // inside it.
            expectTag(EasTag.Provision_Provision);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Provision.");
                }
                switch (tag) {
                    case Provision_Status:
                        // The overall status is checked where it occurs, so a failing status
                        // throws even if policies were already stored, and the partly filled
                        // settings are never returned.
                        checkStatus(readInt());
                        break;
                    case Provision_Policies:
                        parsePolicies(settings);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            // Returned only after the whole document is read, holding the policy key and every
            // recognized setting.
            return settings;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void checkStatus(int status) throws EasStatusException {
        // Common error codes are mapped first through CommonStatus; any other code that
        // ProvisionStatus does not map to SUCCESS throws a plain EasStatusException carrying that
        // code.
        if (CommonStatus.isErrorCode(status)) {
            throw CommonStatus.fromCode(status);
        } else if (ProvisionStatus.SUCCESS != ProvisionStatus.fromCode(status)) {
            throw new EasStatusException(status);
        }
    }

    private void parsePolicies(AccountSettings settings) throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision Policies.");
            }
            // Every Policy element writes into the same settings object, so when a response holds
            // several, a later value for a setting replaces an earlier one.
            if (tag == EasTag.Provision_Policy) {
                parsePolicy(settings);
            } else {
                skip();
            }
        }
    }

    private void parsePolicy(AccountSettings settings) throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision Policy.");
            }
            switch (tag) {
                case Provision_Status:
                    // the policy's own status: 1 is success
                    int status = readInt();
                    // Unlike the overall status, which goes through CommonStatus, the policy
                    // status is compared with 1 alone; any other value throws with the raw code.
                    if (status != 1) {
                        throw new EasStatusException(status, "provision policy fail");
                    }
                    break;
                case Provision_PolicyKey:
                    // The temporary policy key is kept in the serverName field of AccountSettings.
                    settings.setServerName(readString());
                    break;
                case Provision_Data:
                    parseData(settings);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseData(AccountSettings settings) throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision Data.");
            }
            // Only the EASProvisionDoc child of Data is read; any other child is skipped.
            if (tag == EasTag.Provision_EASProvisionDoc) {
                parseProvisionDoc(settings);
            } else {
                skip();
            }
        }
    }

    private void parseProvisionDoc(AccountSettings settings) throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse EASProvisionDoc.");
            }
            switch (tag) {
                case Provision_DevicePasswordEnabled:
                    // Booleans go through readBoolean, so an element whose text is anything but 1,
                    // an empty one included, stores false.
                    settings.setDefault(readBoolean());
                    break;
                case Provision_AlphanumericDevicePasswordRequired:
                    settings.setBackgroundSync(readBoolean());
                    break;
                case Provision_PasswordRecoveryEnabled:
                    settings.setPushEnabled(readBoolean());
                    break;
                case Provision_RequireStorageCardEncryption:
                    settings.setOutOfOffice(readBoolean());
                    break;
                case Provision_AttachmentsEnabled:
                    // AttachmentsEnabled is stored inverted: a server value of 1 stores false, and
                    // 0 or an empty element stores true.
                    settings.setCertValidated(!readBoolean());
                    break;
                case Provision_MinDevicePasswordLength:
                    // Numeric limits go through readOptionalInt, so an empty element stores null
                    // and text such as 4 stores 4.
                    settings.setPort(readOptionalInt());
                    break;
                case Provision_MaxInactivityTimeDeviceLock:
                    settings.setSyncLimit(readOptionalInt());
                    break;
                case Provision_MaxDevicePasswordFailedAttempts:
                    settings.setSyncWindow(readOptionalInt());
                    break;
                case Provision_MaxAttachmentSize:
                    settings.setMaxMessages(readOptionalInt());
                    break;
                case Provision_AllowSimpleDevicePassword:
                    settings.setHtmlEnabled(readBoolean());
                    break;
                case Provision_DevicePasswordExpiration:
                    settings.setTimeout(readOptionalInt());
                    break;
                case Provision_DevicePasswordHistory:
                    settings.setRetryCount(readOptionalInt());
                    break;
                case Provision_AllowStorageCard:
                    settings.setContactSync(readBoolean());
                    break;
                case Provision_AllowCamera:
                    // AllowCamera is stored inverted, like AttachmentsEnabled: 1 gives false.
                    settings.setSecure(!readBoolean());
                    break;
                case Provision_RequireDeviceEncryption:
                    settings.setAutoSync(readBoolean());
                    break;
                case Provision_AllowUnsignedApplications:
                    settings.setAllowSelfSigned(readBoolean());
                    break;
                case Provision_AllowUnsignedInstallationPackages:
                    settings.setIgnoreCertErrors(readBoolean());
                    break;
                case Provision_MinDevicePasswordComplexCharacters:
                    settings.setPollInterval(readOptionalInt());
                    break;
                case Provision_AllowWiFi:
                    settings.setNotifyOnSend(readBoolean());
                    break;
                case Provision_AllowTextMessaging:
                    settings.setTaskSync(readBoolean());
                    break;
                case Provision_AllowPOPIMAPEmail:
                    settings.setLeaveCopy(readBoolean());
                    break;
                case Provision_AllowBluetooth:
                    // AllowBluetooth is read as a number, not through readBoolean, so a value such
                    // as 2 is kept as 2 instead of becoming false.
                    settings.setMaxRetries(readOptionalInt());
                    break;
                case Provision_AllowIrDA:
                    settings.setMarkRead(readBoolean());
                    break;
                case Provision_RequireManualSyncWhenRoaming:
                    settings.setNotifyEnabled(readBoolean());
                    break;
                case Provision_AllowDesktopSync:
                    settings.setSigned(readBoolean());
                    break;
                case Provision_MaxCalendarAgeFilter:
                    settings.setIdleTimeout(readOptionalInt());
                    break;
                case Provision_AllowHTMLEmail:
                    // AllowHTMLEmail is stored inverted: 1 gives false and 0 gives true.
                    settings.setCompressed(!readBoolean());
                    break;
                case Provision_MaxEmailAgeFilter:
                    settings.setRetryDelay(readOptionalInt());
                    break;
                case Provision_MaxEmailBodyTruncationSize:
                    settings.setFetchLimit(readOptionalInt());
                    break;
                case Provision_MaxEmailHTMLBodyTruncationSize:
                    settings.setBatchSize(readOptionalInt());
                    break;
                case Provision_RequireSignedSMIMEMessages:
                    settings.setAutoReply(readBoolean());
                    break;
                case Provision_RequireEncryptedSMIMEMessages:
                    settings.setDraftsEnabled(readBoolean());
                    break;
                case Provision_RequireSignedSMIMEAlgorithm:
                    // RequireSignedSMIMEAlgorithm and the two settings after it are read as
                    // numbers rather than booleans, so the server's codes are kept as sent.
                    settings.setMaxAttachments(readOptionalInt());
                    break;
                case Provision_RequireEncryptionSMIMEAlgorithm:
                    settings.setSyncDays(readOptionalInt());
                    break;
                case Provision_AllowSMIMEEncryptionAlgorithmNegotiation:
                    settings.setPriority(readOptionalInt());
                    break;
                case Provision_AllowSMIMESoftCerts:
                    // From here to the end of the switch, the Allow settings are stored as read,
                    // without inversion.
                    settings.setCalendarSync(readBoolean());
                    break;
                case Provision_AllowBrowser:
                    settings.setRoaming(readBoolean());
                    break;
                case Provision_AllowConsumerEmail:
                    settings.setEncrypted(readBoolean());
                    break;
                case Provision_AllowRemoteDesktop:
                    settings.setSendReadReceipt(readBoolean());
                    break;
                case Provision_AllowInternetSharing:
                    settings.setDeleteOnServer(readBoolean());
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * EAS booleans are "1" and "0"; an empty element counts as false.
     */
    private boolean readBoolean() throws UnsupportedEncodingException {
        // Trimming first lets " 1 " count as true; any other text, such as true or 2, gives false.
        return "1".equals(readString().trim());
    }

    /**
     * An empty element means no limit and gives null.
     */
    private Integer readOptionalInt() throws EasParseException, UnsupportedEncodingException {
        String text = readString().trim();
        // Text that is empty after trimming, whitespace alone included, gives null rather than 0,
        // so callers can tell no limit apart from a limit of 0.
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are already trimmed, so " 8 " gives 8; text such as 8a, or a
            // value past the int range, throws EasParseException, which parse logs before
            // rethrowing.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new EasParseException("not an integer in the provision document: " + text);
        }
    }
}
