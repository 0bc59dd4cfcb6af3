/*
 * Builds the WBXML body of a ResolveRecipients request from an Options value. The constructor
 * keeps the Options, and encodeRequest() walks it once. It writes the To address, then an Options
 * block whose children are each written only when the matching field is not -1, the value used
 * throughout to mean "not set". The Picture sub-block is added only when the protocol version
 * reported by the base class is 141 or later. toString() prints the same Options fields for
 * logging.
 */
package com.eldaren.email.resolverecipients;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

/**
 * Resolve Recipients command
 */
public class ResolveRecipientsCommand extends Command {
    /**
     * Supplies every value encodeRequest() writes; it is kept for the command's lifetime and read
     * again by toString().
     */
    private final Options options;

    public ResolveRecipientsCommand(final CommandParams params, final Options options) {
        super(params);
        this.options = options;
    }

    @Override
    protected String getCommandName() {
        return "ResolveRecipients";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    /*
    ResolveRecipients request
    <ResolveRecipients>
        <ResolveRecipients.To>
        <ResolveRecipients.Options> <!--only when any option is set-->
            <ResolveRecipients.CertificateRetrieval>
            <ResolveRecipients.MaxCertificates>
            <ResolveRecipients.MaxAmbiguousRecipients>
            <ResolveRecipients.Picture> <!--only for protocol version 141 and later-->
                <ResolveRecipients.MaxSize>
                <ResolveRecipients.MaxPictures>
    */
    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter wbxmlWriter = new WbxmlWriter();
        wbxmlWriter.startTag(EasTag.ResolveRecipients_ResolveRecipients);
        {
            // To is written unconditionally, and the Options constructor rejects null, so this
            // element always has a value.
            wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_To, options.getTo());

            // With the constructor defaults this is true, because certificateRetrieval is 2 and
            // both counts are 99.
            if (options.hasOptions()) {
                wbxmlWriter.startTag(EasTag.ResolveRecipients_Options);
                {
                    if (-1 != options.getCertificateRetrieval()) {
                        wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_CertificateRetrieval,
                                Integer.toString(options.getCertificateRetrieval()));
                    }
                    if (-1 != options.getMaxCertificates()) {
                        wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_MaxCertificates,
                                Integer.toString(options.getMaxCertificates()));
                    }
                    if (-1 != options.getMaxAmbiguousRecipients()) {
                        wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_MaxAmbiguousRecipients,
                                Integer.toString(options.getMaxAmbiguousRecipients()));
                    }
                    // Picture limits are dropped for older protocol versions: at version 140
                    // neither MaxSize nor MaxPictures is sent, even though both are set.
                    if (options.hasPictureOptions()
                            && getProtocolVersion() >= 141) {
                        wbxmlWriter.startTag(EasTag.ResolveRecipients_Picture);
                        {
                            if (-1 != options.getMaxSize()) {
                                wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_MaxSize,
                                        Integer.toString(options.getMaxSize()));
                            }
                            if (-1 != options.getMaxPictures()) {
                                wbxmlWriter.writeTextTag(EasTag.ResolveRecipients_MaxPictures,
                                        Integer.toString(options.getMaxPictures()));
                            }
                        }
                        // Each endTag() closes the most recently opened startTag(), so the nesting
                        // of these calls must mirror the element tree described above.
                        wbxmlWriter.endTag();
                    }
                }
                wbxmlWriter.endTag();
            }

        }
        wbxmlWriter.endTag();
        // flush() comes before toByteArray() so that any buffered output reaches the returned
        // bytes.
        wbxmlWriter.flush();
        return wbxmlWriter.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ResolveRecipientCommand: ");
        builder.append("certificateRetrieval:").append(options.getCertificateRetrieval());
        builder.append(", maxCertificates:").append(options.getMaxCertificates());
        builder.append(", maxAmbiguousRecipients:").append(options.getMaxAmbiguousRecipients());
        // Start and end time are printed here, but encodeRequest() never writes them.
        builder.append(", startTime:").append(options.getStartTime());
        builder.append(", endTime:").append(options.getEndTime());
        builder.append(", maxSize:").append(options.getMaxSize());
        builder.append(", maxPictures:").append(options.getMaxPictures());
        return builder.toString();
    }

    /**
     * Request parameters, where -1 in any numeric field means the element is omitted. No setters
     * exist, so the values fixed by the constructor are the ones sent.
     */
    public static class Options {
        private String to = null;
        private int certificateRetrieval = -1;
        private int maxCertificates = -1;
        private int maxAmbiguousRecipients = -1;
        /**
         * These are never assigned after initialisation; they only affect hasOptions() and
         * toString().
         */
        private long startTime = -1;
        private long endTime = -1;
        private int maxSize = -1;
        private int maxPictures = 10;

        public Options(String to) {
            // Fails fast, since To is the one element the request always carries.
            if (null == to) {
                throw new IllegalArgumentException("to cannot be null");
            }
            this.to = to;
            this.certificateRetrieval = 0x2;
            this.maxCertificates = 99;
            this.maxAmbiguousRecipients = 99;
            // 2 * 0x100000 = 2097152.
            this.maxSize = 2 * 0x100000;
            this.maxPictures = 10;
        }

        /**
         * Returns true if any field differs from -1. That includes the time range, which is not
         * itself encoded.
         */
        public boolean hasOptions() {
            return -1 != certificateRetrieval
                    || -1 != maxCertificates
                    || -1 != maxAmbiguousRecipients
                    || hasTimeRange()
                    || hasPictureOptions();
        }

        public boolean hasTimeRange() {
            return -1 != startTime || -1 != endTime;
        }

        /**
         * Either limit alone is enough to open the Picture block; each child is still checked
         * separately when it is written.
         */
        public boolean hasPictureOptions() {
            return -1 != maxSize || -1 != maxPictures;
        }

        public String getTo() {
            return to;
        }

        public int getCertificateRetrieval() {
            return certificateRetrieval;
        }

        public int getMaxCertificates() {
            return maxCertificates;
        }

        public int getMaxAmbiguousRecipients() {
            return maxAmbiguousRecipients;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public int getMaxPictures() {
            return maxPictures;
        }
    }

}
