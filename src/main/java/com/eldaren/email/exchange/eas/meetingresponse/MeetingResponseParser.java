/*
 * Reads a MeetingResponse reply as a stream of tags. parse delegates to parseMeetingResponse,
 * which requires 519 as the first tag and hands each 522 element to parseResult. parseResult turns
 * the integer under 523 into a status check, logs the ids under 517 and 520 in debug builds, and
 * skips every other tag. Nothing is stored, so a caller learns of success only by the absence of
 * an exception.
 */
package com.eldaren.email.exchange.eas.meetingresponse;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class MeetingResponseParser extends EasParser {
    public MeetingResponseParser(InputStream in) {
        super(in);
    }

    /**
     * Returns true whenever it returns at all; every failure surfaces as an exception thrown from
     * parseMeetingResponse.
     */
    public boolean parse() throws CommandStatusException, IOException {
        parseMeetingResponse();
        return true;
    }

    public void parseResult() throws CommandStatusException {
        // The loop runs until seekTag(522) returns 3, so one call consumes a single 522 element
        // and control then returns to the outer loop in parseMeetingResponse.
        while (this.seekTag(522) != 3) {
            switch (this.tagCode) {
                case 523:
                    int status = readInt();
                    // Only 2, 3 and 4 get messages of their own here; every other value, success
                    // included, is judged by the shared checkCommandStatus.
                    if (status == 2) {
                        throw new CommandStatusException(status, "The meeting response request sends a malformed or invalid item");
                    } else if (status == 3 || status == 4) {
                        throw new CommandStatusException(status, "An error occurred on the server, try again later");
                    } else {
                        checkCommandStatus(status);
                    }
                    break;
                case 517: {
                    // readString is called only inside the debug branch, so in other builds this
                    // case reads nothing itself.
                    if (LogUtils.DEBUG){
                        LogUtils.info("Test", "Meeting response calendar id: " + readString());
                    }
                    break;
                }
                case 520: {
                    if (LogUtils.DEBUG){
                        LogUtils.info("Test", "Meeting response request id: " + readString());
                    }
                    break;
                }
                default:
                    skipElement();
            }
        }
    }

    /**
     * The first tag must be 519, or an IOException without a message is thrown. Each 522 element
     * inside is handed to parseResult.
     */
    public void parseMeetingResponse() throws CommandStatusException, IOException {
        if (seekTag(0) != 519){
            throw new IOException();
        }
        // Top-level tags are scanned until seekTag(0) returns 3; tags other than 522 are skipped,
        // so their order and count do not matter.
        while (seekTag(0) != 3) {
            switch (this.tagCode) {
                case 522:
                    parseResult();
                    break;
                default:
                    skipElement();
            }
        }
    }
}
