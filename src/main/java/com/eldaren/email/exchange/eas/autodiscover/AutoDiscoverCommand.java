/*
 * Builds the XML body of an Autodiscover request that asks for a mobile-sync response for one
 * email address. The body is written as UTF-8 through the platform XmlSerializer into an in-memory
 * buffer.
 */
package com.eldaren.email.exchange.eas.autodiscover;

import android.util.Xml;
import com.eldaren.email.eas.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds an Autodiscover request from emailAddress; the request body is written with XmlSerializer
 * rather than the WBXML writer of the other commands.
 */
public class AutoDiscoverCommand extends Command {
    private String userName;
    private String emailAddress;

    @Override
    public String getUrl() {
        return userName;
    }

    @Override
    protected String getCommandName() {
        return null;
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        final XmlSerializer s = Xml.newSerializer();
        s.setOutput(output, "UTF-8");
        // The tags nest as Autodiscover, then Request, then EMailAddress and
        // AcceptableResponseSchema, and they must close in reverse order. endDocument closes any
        // open tags and flushes the serializer, so toByteArray returns the complete document.
        s.startDocument("UTF-8", false);
        s.startTag(null, "Autodiscover");
        // xmlns is written as a plain attribute with a null namespace, so every element stays
        // unprefixed and inherits this default namespace.
        s.attribute(null, "xmlns", "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006");
        s.startTag(null, "Request");
        s.startTag(null, "EMailAddress").text(emailAddress).endTag(null, "EMailAddress");
        s.startTag(null, "AcceptableResponseSchema");
        s.text("http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006");
        s.endTag(null, "AcceptableResponseSchema");
        s.endTag(null, "Request");
        s.endTag(null, "Autodiscover");
        s.endDocument();
        return output.toByteArray();
    }

    protected AutoDiscoverCommand() {
        super(null);
    }
}
