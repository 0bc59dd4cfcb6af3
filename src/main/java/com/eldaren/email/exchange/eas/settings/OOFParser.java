/*
 * Reads Settings responses for out-of-office requests. parse walks Settings, then Oof, then Get to
 * build an OOFInfo. parseSetResponse checks the status codes of a Set response. Each nested loop
 * calls seekTag with its parent's tag and stops when seekTag returns 3. Unknown elements are
 * skipped so the stream stays aligned for the next sibling.
 */
package com.eldaren.email.exchange.eas.settings;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.EasParser.EasParserException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.validate.SetDeviceInfoParser.Status;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.DateTimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import static com.eldaren.email.log.LogUtils.LogCategory.EAS;

public class OOFParser extends EasParser {
    /**
     * Construct a parser given an InputStream.
     *
     * @param in the InputStream that this parser will traverse
     */
    public OOFParser(InputStream in) {
        super(in);
    }

    /**
     * Returns an empty OOFInfo when no Get element is present; if several Get elements appear, the
     * last one parsed wins.
     */
    public OOFInfo parse() throws IOException {
        OOFInfo info = new OOFInfo();

        // Settings
        if (seekTag(0) != 1157) {
            throw new IOException();
        }

        while (seekTag(0) != 3) {
            // Oof
            if (tagCode == 1161) {
                while (seekTag(1161) != 3) {
                    // Get
                    if (tagCode == 1159) {
                        try {
                            info = parseInfo();
                        } catch (ParseException e) {
                            // Date parse failures are wrapped so that callers only see parser
                            // exceptions.
                            throw new EasParserException(e.toString());
                        }
                    } else {
                        skipElement();
                    }
                }
            } else {
                skipElement();
            }
        }

        return info;
    }

    /**
     * Returns normally only if a status of 1 was found inside Oof. A status other than 1, whether
     * at Settings level or Oof level, throws CommandStatusException with the enum name from
     * Status.fromCode, for example code 3 gives ACCESS_DENIED.
     */
    public void parseSetResponse() throws CommandStatusException, IOException {
        // Settings
        if (seekTag(0) != 1157) {
            throw new IOException();
        }
        // Only an Oof-level status sets this, so a Settings-level status of 1 on its own still
        // leads to the missing-status exception below.
        boolean hasStatus = false;
        while (seekTag(0) != 3) {
            // Oof
            if (tagCode == 1161) {
                while (seekTag(1161) != 3) {
                    // Status
                    if (tagCode == 1158) {
                        int status = readInt();
                        if (status != 1) {
                            Status statusEnum = Status.fromCode(status);
                            LogUtils.error(EAS, "Parsing set OOF error, status(OOF)=" + statusEnum.name());
                            throw new CommandStatusException(status, statusEnum.name());
                        }

                        hasStatus = true;
                    } else {
                        skipElement();
                    }
                }
            } else if (tagCode == 1158) {
                int status = readInt();
                if (status != 1) {
                    Status statusEnum = Status.fromCode(status);
                    LogUtils.error(EAS, "Parsing set OOF error, status(Settings)=" + statusEnum.name());
                    throw new CommandStatusException(status, statusEnum.name());
                }
            } else {
                skipElement();
            }
        }

        if (!hasStatus) {
            throw new EasParserException("Parsing set OOF fail, missing required tag 'status'");
        }
    }

    /**
     * Starts from a fresh OOFInfo, so values from an earlier Get never carry over. Start and end
     * times go through DateTimeUtils.parseDateTime, which can throw ParseException.
     */
    private OOFInfo parseInfo() throws EasParserException, ParseException {
        OOFInfo info = new OOFInfo();
        while (seekTag(1159) != 3) {
            if (tagCode == 1162) {
                // OofState
                info.setStatus(readInt());
            } else if (tagCode == 1163) {
                // StartTime
                info.setStartTime(DateTimeUtils.parseDateTime(readString()));
            } else if (tagCode == 1164) {
                // EndTime
                info.setEndTime(DateTimeUtils.parseDateTime(readString()));
            } else if (tagCode == 1165) {
                // OofMessage
                parseMessage(info);
            }
        }

        return info;
    }

    /**
     * Each OofMessage must name exactly one audience tag. Zero or two audience tags throw
     * EasParserException, and a valid message is added under its audience, replacing any earlier
     * one.
     */
    private void parseMessage(OOFInfo info) throws EasParserException {
        OOFInfo.OOFMessage message = new OOFInfo.OOFMessage();
        OOFInfo.OOFAudience audience = null;

        while (seekTag(1165) != 3) {
            if (tagCode == 1166) {
                if (audience != null) {
                    throw new EasParserException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                } else {
                    audience = OOFInfo.OOFAudience.INTERNAL;
                }
                // The audience tags carry no value, so only their presence matters and their
                // content is skipped.
                skipElement();
            } else if (tagCode == 1167) {
                if (audience != null) {
                    throw new EasParserException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                } else {
                    audience = OOFInfo.OOFAudience.KNOWN_EXTERNAL;
                }
                skipElement();
            } else if (tagCode == 1168) {
                if (audience != null) {
                    throw new EasParserException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                } else {
                    audience = OOFInfo.OOFAudience.UNKNOWN_EXTERNAL;
                }
                skipElement();
            } else if (tagCode == 1169) {
                // Enabled
                message.setEnabled(readInt() == 1);
            } else if (tagCode == 1170) {
                // ReplyMessage
                message.setBody(readString());
            } else if (tagCode == 1171) {
                // BodyType
                message.setHtml("HTML".equalsIgnoreCase(readString()));
            } else {
                skipElement();
            }
        }



        if (audience == null) {
            throw new EasParserException("Can not find any 'APPLIES TO' tags in OOF MESSAGE");
        } else {
            info.addMessage(audience, message);
        }
    }
}
