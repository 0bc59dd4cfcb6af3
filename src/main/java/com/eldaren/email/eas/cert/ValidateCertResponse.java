/*
 * Reads the WBXML reply to a ValidateCert request and reduces it to one boolean. parseValidateCert
 * checks the top-level Status, throwing on any non-success code, and passes each Certificate
 * element to parseCertificateStatus. The response is closed whether parsing succeeds or throws.
 */
package com.eldaren.email.eas.cert;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class ValidateCertResponse extends WbxmlReaderWrapper {

    public ValidateCertResponse(HttpConnection connection){
        super(connection);
    }

    /**
     * Returns the verdict of the last Certificate element seen, or false if none appears. Parse
     * failures are logged and then rethrown unchanged.
     */
    public boolean parseValidateCert() throws EasStatusException, UnsupportedEncodingException, EasParseException {
        boolean result = false;
        try{
            expectTag(EasTag.ValidateCert_ValidateCert);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag eTag = readTag();
                if(eTag == null){
                    throw new EasParseException("the eas tag is null when parse ValidateCert.");
                }
                switch (eTag){
                    case ValidateCert_Status:
                        int status = readInt();
                        // Codes that CommonStatus treats as errors are thrown as that exception
                        // first. Any other code except 1, which CertStatus maps to SUCCESS,
                        // becomes an EasStatusException, so only status 1 lets parsing continue.
                        if(CommonStatus.isErrorCode(status)){
                            throw CommonStatus.fromCode(status);
                        }
                        if(CertStatus.SUCCESS != CertStatus.fromCode(status)){
                            throw new EasStatusException(status);
                        }
                        break;
                    case ValidateCert_Certificate:
                        result = parseCertificateStatus();
                        break;
                    default:
                        skip();
                }
            }
        }catch (EasParseException e){
            logParseFailure();
            throw e;
        }finally {
            closeResponse();
        }
        return result;
    }


    /**
     * Reads the children of one Certificate element. The result turns true once any Status child
     * equals 1 and is never reset, so a later Status with another value does not undo it.
     */
    private boolean parseCertificateStatus() throws UnsupportedEncodingException, EasParseException {
        boolean result = false;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse ValidateCert Certificate.");
            }
            switch (eTag){
                case ValidateCert_Status:
                    int status = readInt();
                    if(1 == status){
                        result = true;
                    }
                    break;
                default:
                    skip();
            }
        }
        return result;
    }
}
