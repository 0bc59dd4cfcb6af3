/*
 * Reads the reply to a user-information Settings request into a UserInfo holding SMTP addresses
 * and a primary address. parse expects a Settings root and descends through UserInformation and
 * Get. Addresses may appear directly under Get or under Accounts and then Account, and both routes
 * feed parseEmailAddresses. Every level writes into the one userInfo field, so all address lists
 * accumulate in a single object. Lombok's SneakyThrows lets parse and checkStatus throw checked
 * exceptions without declaring them.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public class GetUserInfoParser extends WbxmlReaderWrapper{
    /**
     * Created with the parser and filled only by parseEmailAddresses; parse returns this same
     * object.
     */
    private UserInfo userInfo = new UserInfo();

    public GetUserInfoParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * Returns userInfo even when no addresses were found, giving an empty list and a null primary
     * address. Parse errors are logged and rethrown, status errors propagate unlogged, and the
     * response is closed in the finally block.
     */
    @SneakyThrows
    public UserInfo parse() {
        try {
            expectTag(EasTag.Settings_Settings);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null){
                    throw new EasParseException("the eas tag is null when parse SettingsGetUserInfo.");
                }
                switch (tag){
                    case Settings_Status:
                        checkStatus(readInt());
                        break;
                    case Settings_UserInformation:
                        parseUserInfo();
                        break;
                    default:
                        skip();
                        break;
                }
            }
        } catch (EasParseException e){
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
        return userInfo;
    }

    /**
     * Statuses inside UserInformation are checked the same way as the top-level one, so a failure
     * here aborts the whole parse.
     */
    private void parseUserInfo() throws EasParseException, UnsupportedEncodingException{
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings GetUserInfo.");
            }
            switch (tag){
                case Settings_Status:
                    checkStatus(readInt());
                    break;
                case Settings_Get:
                    parseGet();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseGet() throws EasParseException, UnsupportedEncodingException{
        while (WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse SettingsGetUserInfo Get.");
            }
            switch (tag){
                case Settings_EmailAddresses:
                    parseEmailAddresses();
                    break;
                case Settings_Accounts:
                    parseAccounts();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Accounts may hold several Account elements. Each is parsed in turn, and all of their
     * addresses are appended to the same list.
     */
    private void parseAccounts() throws EasParseException, UnsupportedEncodingException{
        while (WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse SettingsGetUserInfo Accounts.");
            }
            switch (tag){
                case Settings_Account:
                    parseAccount();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseAccount() throws EasParseException, UnsupportedEncodingException{
        while (WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings Accounts Account.");
            }
            switch (tag){
                case Settings_EmailAddresses:
                    parseEmailAddresses();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Every SMTPAddress is appended, duplicates included, while for PrimarySmtpAddress the last
     * value read wins. For example, two Account elements each listing two SMTPAddress values yield
     * a list of four entries in document order.
     */
    private void parseEmailAddresses() throws EasParseException, UnsupportedEncodingException{
        while (WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings EmailAddress.");
            }
            switch (tag){
                case Settings_SMTPAddress:
                    userInfo.addEmailAddress(readString());
                    break;
                case Settings_PrimarySmtpAddress:
                    userInfo.setPrimarySmtpAddress(readString());
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * SneakyThrows lets this method throw the checked EasStatusException without a throws clause,
     * so callers such as parseUserInfo need not declare it.
     */
    @SneakyThrows
    private void checkStatus(int code){
        if(CommonStatus.isErrorCode(code)){
            throw CommonStatus.fromCode(code);
        } else {
            SettingsStatus status = SettingsStatus.fromCode(code);
            if(SettingsStatus.SUCCESS != status){
                throw new EasStatusException(code, status.name());
            }
        }
    }
}
