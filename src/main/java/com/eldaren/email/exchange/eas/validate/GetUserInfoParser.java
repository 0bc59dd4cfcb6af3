/*
 * Reads a Settings response to a user-information request into a GetUserInfoResult. It walks
 * Settings, then UserInformation, then Get, and collects addresses from EmailAddresses blocks,
 * both those directly under Get and those inside each Account. Checked exceptions are rethrown
 * unchanged through sneakyThrow, so parse declares none.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasParser;

import java.io.IOException;
import java.io.InputStream;

public class GetUserInfoParser extends EasParser {
    /**
     * One result per parser, shared by every helper, so a parser instance is meant to be parsed
     * once.
     */
    private GetUserInfoResult result = new GetUserInfoResult();

    public GetUserInfoParser(InputStream in) {
        super(in);
    }

    public GetUserInfoResult parse() {
        try {
            int tag;
            // Settings
            if (seekTag(0) != 1157) {
                throw new IOException();
            }

            while (seekTag(0) != 3) {
                if (tagCode == 1158) {
                    // Status
                    tag = readInt();
                    if (tag != 1) {
                        // Any status other than 1 goes to checkCommandStatus from the base parser.
                        checkCommandStatus(tag);
                    }
                } else if (tagCode == 1181) {
                    // UserInformation
                    parseUserInfo();
                } else {
                    skipElement();
                }
            }

            return result;
        } catch (Throwable thrown) {
            // sneakyThrow throws the original throwable, so the throw here exists only to satisfy
            // the compiler.
            throw sneakyThrow(thrown);
        }
    }

    private void parseUserInfo() {
        while (seekTag(1181) != 3) {
            // Get
            if (tagCode == 1159) {
                parseGet();
            } else {
                skipElement();
            }
        }
    }

    private void parseGet() {
        while (seekTag(1159) != 3) {
            if (tagCode == 1182) {
                // EmailAddresses
                parseEmailAddresses();
            } else if (tagCode == 1188) {
                // Accounts
                parseAccounts();
            } else {
                skipElement();
            }
        }
    }

    private void parseAccounts() {
        while (seekTag(1188) != 3) {
            // Account
            if (tagCode == 1189) {
                parseAccount();
            } else {
                skipElement();
            }
        }
    }

    private void parseAccount() {
        while (seekTag(1189) != 3) {
            // EmailAddresses
            if (tagCode == 1182) {
                parseEmailAddresses();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Addresses from every EmailAddresses block go into one list, so an address listed both under
     * Get and under an Account appears twice.
     */
    private void parseEmailAddresses() {
        while (seekTag(1182) != 3) {
            if (tagCode == 1183) {
                result.addSmtpAddress(readString());
            } else if (tagCode == 1187) {
                // If several primary addresses appear, the last one read is kept.
                result.setPrimaryAddress(readString());
            } else {
                skipElement();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
