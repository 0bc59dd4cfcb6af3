/*
 * Builds an ItemOperations Fetch request that asks for part of an attachment by its file
 * reference. AttachmentRange holds the location plus mutable start, size and end numbers.
 * encodeRequest() writes the location as FileReference and a Range option built from size and end,
 * and toString() logs the same values.
 */
package com.eldaren.email.eas.itemoperations;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class FetchAttachmentCommand extends Command {
    private final AttachmentRange params;

    public FetchAttachmentCommand(Command.CommandParams commandParams, AttachmentRange params) {
        super(commandParams);
        this.params = params;
    }

    @Override
    protected String getCommandName() {
        return "ItemOperations";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        long end = params.getSize() + params.getEnd() - 1;
        // Opens ItemOperations and Fetch; Store is fixed to Mailbox, and the file reference is the
        // range's location.
        writer.startTag(EasTag.ItemOperations_ItemOperations).startTag(EasTag.ItemOperations_Fetch) ;
        writer.writeTextTag(EasTag.ItemOperations_Store, "Mailbox");
        writer.writeTextTag(EasTag.AirSyncBase_FileReference, params.getLocation());
        writer.startTag(EasTag.ItemOperations_Options);
        // The range end is inclusive
        writer.writeTextTag(EasTag.ItemOperations_Range, params.getSize() + "-" + end);
        // Closes Options, then Fetch and ItemOperations, and flushes before the bytes are taken.
        writer.endTag();
        writer.endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("FetchAttachmentCommand: attachmentLocation:%s, start:%d, size:%d",
                params.getLocation(), params.getSize(), params.getEnd());
    }

    public static class AttachmentRange {
        private final String location;
        private long start;
        private long size;
        private long end;

        /**
         * start and size are clamped to zero or more, so a start of -5 is stored as 0; end is
         * computed from the arguments as given.
         */
        public AttachmentRange(String location, long start, long size) {
            this.location = location;
            this.start = Math.max(0, start);
            this.size = Math.max(0, size);
            this.end = start - size;
        }

        public long getStart() {
            return start;
        }

        /**
         * Setters store the value as passed, without clamping and without recomputing end.
         */
        public void setStart(long start) {
            this.start = start;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public String getLocation() {
            return location;
        }
    }
}
