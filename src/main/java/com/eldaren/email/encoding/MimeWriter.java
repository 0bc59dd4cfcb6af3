/*
 * Serializes a SendMailRequest into a MIME message. writeMessage writes the top-level headers,
 * then picks one body path from the request's protected and archived flags. The plain path builds
 * HTML and plain-text bodies from the MailboxInfo envelope and writes them, with any attachments,
 * as base64 parts between generated boundaries. The other paths first render that multipart
 * content, or its signed form, into a self-deleting temp file and pass it to SecurityFacade.
 * Header text goes through a Writer while base64 bodies go straight to the underlying stream, so
 * the Writer is flushed before each raw write to keep bytes in order.
 */
package com.eldaren.email.encoding;

import com.google.common.base.Preconditions;
import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.Base64OutputStream;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.send.AttachmentNotLoadedException;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.SmimeTypes;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.contact.CrlfOutputStream;
import com.eldaren.email.contact.HtmlUtils;
import com.eldaren.email.platform.html.SpannedHtmlConverter;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MimeWriter {
    /**
     * Shared formatter for the Date header; US locale keeps day and month names in English.
     * SimpleDateFormat is not thread-safe, so every use locks on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Digit from 0 to 9 appended to each boundary so that two boundaries made in the same
     * nanosecond still differ; only changed inside the synchronized newBoundary.
     */
    private static byte boundarySequence;

    /**
     * Multiline pattern that matches at the start of every line, so replaceAll(">") prefixes each
     * line, e.g. "a\nb" becomes ">a\n>b".
     */
    private static final Pattern lineStartPattern = Pattern.compile("(?m)^");

    /**
     * Returns the byte size of the serialized message by writing it into a counting stream instead
     * of a real one. The Bcc header is included because countMessage is passed as true. Any
     * failure is printed and reported as 0, so callers cannot tell an empty message from an error.
     */
    public static long measure(final SendMailRequest request) {
        final CountingOutputStream countingOutputStream = new CountingOutputStream();
        final CrlfOutputStream crlfOutputStream = new CrlfOutputStream(countingOutputStream);

        try {
            writeMessage(request, crlfOutputStream, true);
            return countingOutputStream.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Writes headers first, then exactly one body variant. Protected and archived: the signed
     * multipart is written to a temp file and then encrypted. Archived only: the plain multipart
     * is encrypted. Protected only: the multipart is signed. Neither: the plain multipart is
     * written inline. countMessage controls whether Bcc appears.
     */
    public static void writeMessage(SendMailRequest request, OutputStream outputStream, boolean countMessage)
            throws BaseMailException, IOException {
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 1024);
        final CrlfOutputStream headerOut = new CrlfOutputStream(bufferedOutputStream);
        final Writer headerWriter = new OutputStreamWriter(headerOut);
        writeHeaders(request.getMessage(), headerWriter, countMessage);
        // Flush before the branches, because the secure branches write to bufferedOutputStream
        // directly and would otherwise put their bytes ahead of header text still held in the
        // Writer.
        headerWriter.flush();

        if (request.isProtected() && request.isArchived()) {
            writeSigned(bufferedOutputStream, writeToTempFile(request, 2),
                    request.getRecipients(), request.getCcRecipients(), request.getCallback());
        } else if (request.isArchived()) {
            writeSigned(bufferedOutputStream,
                    writeToTempFile(request, 1),
                    request.getRecipients(), request.getCcRecipients(), request.getCallback());
        } else if (request.isProtected()) {
            writeEncrypted(bufferedOutputStream, request);
        } else {
            writeMultipart(headerWriter, headerOut, request);
        }

        headerWriter.flush();
        outputStream.flush();
    }

    private static void writeHeaders(final MailMessage message, final Writer writer,
            final boolean countMessage) throws IOException {
        // Falls back to the received time when the message has no timestamp; a null received time
        // would fail when unboxed.
        long timeStamp = message.getTimestamp() != null ? message.getTimestamp() : message
                .getReceivedTime();
        String date;
        synchronized (dateFormat) {
            date = dateFormat.format(new Date(timeStamp));
        }
        writeHeader(writer, "Date", date);
        writeEncodedHeader(writer, "Subject", ValueUtils.firstNonNull(message.getConversationId(), ""));
        writeHeader(writer, "Message-ID", message.getMailboxName());
        // A missing priority counts as 1 (normal); values other than 0, 1 and 2 write no
        // Importance header.
        switch (ValueUtils.firstNonNull(message.getPriority(), 1)) {
        case 0:
            writeHeader(writer, "Importance", "low");
            break;
        case 1:
            writeHeader(writer, "Importance", "normal");
            break;
        case 2:
            writeHeader(writer, "Importance", "high");
            break;
        }

        // A missing sensitivity counts as 0, which writes no Sensitivity header; only 1, 2 and 3
        // produce one.
        switch (ValueUtils.firstNonNull(message.getSensitivity(), 0)) {
        case 1:
            writeHeader(writer, "Sensitivity", "Personal");
            break;
        case 2:
            writeHeader(writer, "Sensitivity", "Private");
            break;
        case 3:
            writeHeader(writer, "Sensitivity", "Company-Confidential");
            break;
        }

        if (message.getSnippet() != null && message.getSnippet().length() > 0) {
            writeHeader(writer, "References", message.getSnippet());
        }
        if (message.getBodyPreview() != null && message.getBodyPreview().length() > 0) {
            writeHeader(writer, "In-Reply-To", message.getBodyPreview());
        }

        writeAddressHeader(writer, "From", message.getSender());
        writeAddressHeader(writer, "To", message.getReplyTo());
        writeAddressHeader(writer, "Cc", message.getRecipients());
        // Bcc is written only when countMessage is true; the other address headers are always
        // attempted and skipped if empty.
        if(countMessage) {
            writeAddressHeader(writer, "Bcc", message.getCcRecipients());
        }
        writeAddressHeader(writer, "Reply-To", message.getBccRecipients());
    }

    // type 1 writes the plain multipart message, type 2 the signed one
    @SneakyThrows
    private static InputStream writeToTempFile(SendMailRequest request, int type){
        OutputStream fileOutputStream;
        final File file;
        OutputStream outputStream;
        CrlfOutputStream crlfOutputStream;
        Writer writer;
        // The content is rendered to a file in the platform temp directory so the security layer
        // can read it as a stream. On failure the finally block deletes the partial file.
        file = File.createTempFile("originalplain", "tmp",
                new File(PathProvider.getInstance().getTempDir()));
        fileOutputStream = new FileOutputStream(file);
        boolean written = false;
        try {
            outputStream = new BufferedOutputStream(fileOutputStream, 4096);
            crlfOutputStream = new CrlfOutputStream(outputStream);
            writer = new OutputStreamWriter(crlfOutputStream);

            switch (type) {
            case 1:
                writeMultipart(writer, crlfOutputStream, request);
                break;
            case 2:
                writeEncrypted(outputStream, request);
                break;
            default:
                throw new IllegalArgumentException("wrong flag");
            }
            writer.flush();
            crlfOutputStream.flush();
            outputStream.flush();
            fileOutputStream.flush();
            written = true;
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            if (!written) {
                file.delete();
            }
        }
        // The returned stream deletes the file when closed, so whoever receives it owns cleanup.
        // writeSigned and writeEncrypted both close it quietly in finally.
        return new FileInputStream(file) {
            @Override
            public void close() throws IOException {
                super.close();
                file.delete();
            }
        };
    }
	
	@SneakyThrows
	public static void writeSmimeHeaders(Writer w, int mimeType) {
		writeHeader(w, "MIME-Version", "1.0");
		String smimeType = "";
		switch (mimeType) {
		case 2:
		    smimeType = "signed-data";
		    break;
		case 3:
		    smimeType = "enveloped-data";
		    break;
        default:
            throw new IllegalArgumentException();
        }
		writeHeader(
				w,
				"Content-Type",
				(SmimeTypes.PKCS7_MIME_TYPES)[0] + ";\r\n\tsmime-type=" + smimeType + ";\r\n\tname=\"smime.p7m\"");
		writeHeader(w, "Content-Transfer-Encoding", "base64");
		writeHeader(w, "Content-Disposition", "attachment;\r\n\tfilename=\"smime.p7m\"");
		w.append("\r\n");
		w.flush();
	}

    @SneakyThrows
    private static void writeEncrypted(OutputStream outOriginal, final SendMailRequest request) {
        InputStream inputStream = null;
        try {

            inputStream = writeToTempFile(request, 1);
            SecurityFacade.getInstance().sign(outOriginal, inputStream, request.getSubject(),
                    request.getConfig());

        } catch (Throwable e) {
            throw !(e instanceof BaseMailException) ? new BaseMailException(
                    e) : (BaseMailException) e;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Streams inPlain through SecurityFacade.encrypt for the given recipient lists and algorithm.
     * It always closes inPlain, which deletes a temp-file source, and wraps every failure in a new
     * BaseMailException.
     */
    private static void writeSigned(OutputStream out, InputStream inPlain,
            final List<String> recipients, final List<String> ccRecipients,
            final EncryptionAlgorithm algorithm) throws BaseMailException {
        try {
            SecurityFacade.getInstance().encrypt(out, inPlain, recipients, ccRecipients, algorithm);
        } catch (Throwable e) {
            throw new BaseMailException(e);
        } finally {
            IOUtils.closeQuietly(inPlain);
        }

    }

	/**
	 * With no attachments the body parts are written directly under the top-level headers.
	 * Otherwise a multipart container is opened: alternative when the single attachment has flag
	 * 1, mixed in all other cases.
	 */
	private static void writeMultipart(Writer w, OutputStream rawOutput,
			SendMailRequest request) throws BaseMailException, IOException {
		String delimiter;
		List<MessageDetail> parts = request.getAttachments();
		writeHeader(w, "MIME-Version", "1.0");
		String[] bodies = buildBodyParts(request.getEnvelope(),request);
		boolean mixedType = parts.isEmpty() ? false : true;
        if (mixedType) {
			String subType = isAlternative(parts) ? "alternative" : "mixed";
			delimiter = newBoundary();
			writeHeader(w, "Content-Type", "multipart/" + subType + "; boundary=\""
					+ delimiter + "\"");
			w.write("\r\n");
			
			// Both entries are null only when the request has no envelope; the body section is
			// then skipped and only attachments follow.
			if(bodies[0] != null || bodies[1] != null){
                writeBoundary(w, delimiter, false);
                writeBodyParts(w, rawOutput, bodies);
            }


			// Attachments that cannot be loaded are collected rather than aborting at the first
			// failure, so one exception reports every missing id. In that case the closing
			// boundary is never written.
			List<Long> notLoadedAttachments = new ArrayList<Long>();
			for (MessageDetail detail : parts) {
				writeBoundary(w, delimiter, false);
				try {
					writeAttachment(w, rawOutput, detail);
				} catch (AttachmentNotLoadedException ex) {
					notLoadedAttachments.add(detail.getItemId());
				}
				w.write("\r\n");
			}
			if (notLoadedAttachments.size() > 0) {
				throw AttachmentNotLoadedException.forIds(notLoadedAttachments
						.toArray(new Long[notLoadedAttachments.size()]));
			}
			writeBoundary(w, delimiter, true);
        }else {
            writeBodyParts(w, rawOutput, bodies);
        }

	}

    /**
     * Returns [plain, html]. The HTML body is always built when an envelope exists; plain text is
     * built only when the HTML comes back empty, so a non-empty HTML body leaves the plain slot
     * null.
     */
    private static String[] buildBodyParts(MailboxInfo envelope, SendMailRequest request){
        String[] result = new String[2];// plain, html
        if (envelope != null) {
            // build html body text
            result[1] = buildHtmlBody(envelope, request);

            // build plain text.
            if(TextUtils2.isEmpty(result[1])){
                result[0] = buildPlainBody(envelope, request);
            }
        }
        return result;
    }

    /**
     * Returns null unless the legacy DN or the exchange DN is non-empty. The text starts with the
     * legacy DN, or else the text extracted from the SMTP address. When the request is encrypted
     * or signed and HTML is allowed, the routing type and a quote follow. When not saving to sent,
     * the quote is the exchange DN, each line prefixed with ">" if encrypted, or else the raw
     * address's text; when saving to sent, a signed request gets only a CRLF.
     */
    private static String buildPlainBody(MailboxInfo envelope, SendMailRequest request){
        String result = null;
        if(!TextUtils2.isEmpty(envelope.getLegacyDn()) || !TextUtils2.isEmpty(envelope.getExchangeDn())){
            StringBuilder body = new StringBuilder();
            if(!TextUtils2.isEmpty(envelope.getLegacyDn())){
                body.append(envelope.getLegacyDn());
            }else if(!TextUtils2.isEmpty(envelope.getSmtpAddress())){
                body.append(HtmlUtils.extractText(envelope.getSmtpAddress()).toString());
            }

            boolean quoted = (request.isEncrypted() || request.isSigned()) && request.isHtmlAllowed();
            if(quoted){
                if(!TextUtils2.isEmpty(envelope.getRoutingType())){
                    body.append(envelope.getRoutingType());
                }
                String quoteBody = null;
                if (!request.isSaveToSent()) {
                    if (!TextUtils2.isEmpty(envelope.getExchangeDn())) {
                        quoteBody = envelope.getExchangeDn();
                        if (request.isEncrypted()) {
                            quoteBody = lineStartPattern.matcher(quoteBody).replaceAll(">");
                        }
                    } else if (!TextUtils2.isEmpty(envelope.getRawAddress())) {
                        quoteBody = HtmlUtils.extractText(envelope.getRawAddress()).toString();
                    }
                    if (!TextUtils2.isEmpty(quoteBody)) {
                        body.append(quoteBody);
                    }
                } else if (request.isSigned()) {
                    body.append("\r\n");
                }
            }
            result  = body.toString();
        }
        return result;
    }

	/**
	 * Returns "" when both the raw and the SMTP address are empty; otherwise starts from the
	 * anchor-stripped SMTP address or an escaped legacy DN wrapped in html/body tags. In the
	 * quoted case, everything from the last "</body>" onward is removed, the quote is added, and
	 * the tags are closed again. For example, "<html><body>hi</body></html>" becomes
	 * "<html><body>hi" + quote + "</body></html>".
	 */
	public static String buildHtmlBody(MailboxInfo envelope, SendMailRequest request) {
        Preconditions.checkNotNull(envelope);
        Preconditions.checkNotNull(request);
	    String body;
        // If only the raw address is set, neither branch below appends anything, so the unquoted
        // result is "".
        if (TextUtils2.isEmpty(envelope.getRawAddress()) && TextUtils2.isEmpty(envelope.getSmtpAddress())) {
            body = "";
        } else {
            StringBuilder quotedBody = new StringBuilder();

            // if smtp address exists, just use it. else use legacy dn
            if (!TextUtils2.isEmpty(envelope.getSmtpAddress())) {
                quotedBody.append(SpannedHtmlConverter.untagAnchors(envelope.getSmtpAddress()));
            } else if (!TextUtils2.isEmpty(envelope.getLegacyDn())) {
                quotedBody.append("<html><body>");
                quotedBody.append(HtmlUtils.escapeHtml(envelope.getLegacyDn()));
                quotedBody.append("</body></html>");
            }

            boolean quoted = (request.isEncrypted() || request.isSigned()) && request.isHtmlAllowed();
            if (quoted) {
                // remove last tag </body>
                int index = quotedBody.lastIndexOf("</body>");
                if(index != -1){
                    quotedBody.delete(index, quotedBody.length());
                }

                // Saving to sent adds only the quote header line, plus a CRLF when signed;
                // otherwise the quoted source is added inside a quote div.
                if (request.isSaveToSent()) {
                    appendQuoteHeader(envelope, quotedBody);
                    if(request.isSigned()){
                        quotedBody.append("\r\n");
                    }
                } else {
                    String quoteHtml = getQuotedSource(envelope);
                    appendQuotedBody(envelope, quotedBody, quoteHtml);
                }

                quotedBody.append("</body></html>");
            }
            body = quotedBody.toString();
        }
        return body;

	}

    /**
     * Picks the quote content: the raw address stripped of HTML, else the escaped exchange DN,
     * else "". It never returns null, so appendQuotedBody can append it directly.
     */
    private static String getQuotedSource(MailboxInfo envelope){
        String quotedHtml = null;
        if(!TextUtils2.isEmpty(envelope.getRawAddress())){
            quotedHtml = HtmlUtils.stripHtml(envelope.getRawAddress());
        } else if (!TextUtils2.isEmpty(envelope.getExchangeDn())) {
            quotedHtml = HtmlUtils.escapeHtml(envelope.getExchangeDn());
        }else{
            quotedHtml="";
        }
        return quotedHtml;
    }

    private static void appendQuotedBody(MailboxInfo envelope, StringBuilder composer, String quoteHtml){
        // The wrapping div is written only when there is a header or quote text, so an empty quote
        // adds no markup.
        boolean hasQuoted = !TextUtils2.isEmpty(envelope.getRoutingType()) || !TextUtils2.isEmpty(quoteHtml);

        if (hasQuoted) {
            composer.append("<div class=\"eldaren_new_quote\">");
        }

        appendQuoteHeader(envelope, composer);
        composer.append(quoteHtml);

        if (hasQuoted) {
            composer.append("</div>");
        }

    }
	
	/**
	 * Adds a grey rule and a small grey line holding the escaped routing type; a null or empty
	 * routing type adds nothing.
	 */
	private static void appendQuoteHeader(MailboxInfo envelope, StringBuilder composer){
	    String quoteHead =  envelope.getRoutingType();
        if (!TextUtils2.isEmpty(quoteHead)) {
            composer.append("<hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/>");
            composer.append("<div style=\"font-size:12px;color:#7D7D7D;\">");
            composer.append(HtmlUtils.escapeHtml(quoteHead));
            composer.append("</div>");
        }
	}
	
	/**
	 * Neither body present: writes a single empty text/plain part. Both present: nests them in
	 * their own multipart/alternative with a fresh boundary, plain first. Exactly one present:
	 * writes that part's headers directly into the enclosing context.
	 */
	private static void writeBodyParts(Writer w, OutputStream rawOutput,
			String[] bodies) throws IOException {
		String pBody = bodies[0];
		String hBody = bodies[1];

		boolean hasPlain = TextUtils2.isEmpty(pBody) ? false : true;
		boolean hasHtml = TextUtils2.isEmpty(hBody) ? false : true;

		boolean multipartAlternative = hasHtml && hasPlain;
		boolean multipartNothing = !(hasHtml || hasPlain);
		
		if (multipartNothing) {
			writeTextPart(w, rawOutput, "", true);
			w.write("\r\n");
		} else {
			String delimiter = null;
			
			if (multipartAlternative) {
				delimiter = newBoundary();
				writeHeader(w, "Content-Type", "multipart/alternative; boundary=\""
						+ delimiter + "\"");
				w.write("\r\n");
				writeBoundary(w, delimiter, false);
			}
			if (hasPlain) {
				writeTextPart(w, rawOutput, pBody, true);
			}
			if (multipartAlternative) {
				writeBoundary(w, delimiter, false);
			}
			if (hasHtml) {
				writeTextPart(w, rawOutput, hBody, false);
			}
			if (multipartAlternative) {
				writeBoundary(w, delimiter, true);
			}
		}
	}
    
	/**
	 * Only a single attachment whose offset carries flag 1 makes the container alternative; any
	 * other count gives mixed.
	 */
	private static boolean isAlternative(List<MessageDetail> parts) {
		return parts.size() == 1 ? ValueUtils.containsFlag(parts.get(0).getOffset(), 1)
				: false;
	}

	/**
	 * Writes one attachment part: Content-Type from the parent key with an encoded name from the
	 * item key, then base64 content. Both keys must be non-empty, or a BaseMailException is thrown
	 * before anything is written.
	 */
	private static void writeAttachment(Writer w, OutputStream rawOutput,
			MessageDetail detail) throws BaseMailException, IOException {
		if (TextUtils2.isEmpty(detail.getParentKey()) || TextUtils2.isEmpty(detail.getItemKey())) {
			throw new BaseMailException("attachment MimeType or Filename is Empty.");
		}

		writeHeader(w, "Content-Type", detail.getParentKey() + ";\r\n name=\""
				+ HeaderEncoder.encodeHeader(detail.getItemKey(), 0) + "\"");
		writeHeader(w, "Content-Transfer-Encoding", "base64");

		// Importance 3 marks the part inline; a missing importance counts as -1, i.e. not inline.
		boolean isInlineDisplay = ValueUtils.firstNonNull(detail.getImportance(), (short) -1) == 3;

		int flags = ValueUtils.firstNonNull(detail.getOffset(), 0);
		// Content-Disposition is written only when bit 0 of the offset flags is clear, e.g. offset
		// 2 writes it and offset 3 does not.
		if ((flags & 1) == 0) {
			writeHeader(w, "Content-Disposition", buildDisposition(isInlineDisplay, detail));
		}
		if(isInlineDisplay){
		    writeHeader(w, "Content-ID", detail.getBodyType());
		}

		w.append("\r\n");

		// write body
        byte[] buf = SharedBufferPool.getDefaultBuffer();

		InputStream inputStream = null;
		try {
			// The content comes from the in-memory bytes if present, else from a file resolved
			// from the file-name URI and wrapped by SecurityFacade, else from a stream opened by
			// PathProvider. Each missing source ends as FileNotFoundException.
			if (detail.getContent() != null) {
				inputStream = new ByteArrayInputStream(detail.getContent());
			}else{
                if(TextUtils2.isEmpty(detail.getFileName())){
                    throw new FileNotFoundException();
                }
                File file = AttachmentFiles.getFileForUri(detail.getFileName());
                if(file != null) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    inputStream = SecurityFacade.getInstance().wrapInput(fileInputStream);
                }else {
                    inputStream = PathProvider.getInstance().openStream(detail.getFileName());
                }

                if(inputStream == null){
                    throw new FileNotFoundException();
                }
			}

			// The header text must reach rawOutput before the base64 bytes written straight to it.
			w.flush();
			Base64OutputStream os2 = new Base64OutputStream(rawOutput, 20);
			IOUtils.copyLarge(inputStream, os2, buf);
            os2.close();
            rawOutput.write("\r\n".getBytes());
			rawOutput.flush();
		} catch (FileNotFoundException e) {
			// Only a missing source becomes AttachmentNotLoadedException, which writeMultipart
			// collects; other IOExceptions propagate unchanged.
			throw AttachmentNotLoadedException.forId(detail.getItemId());
		} finally {
            IOUtils.closeQuietly(inputStream);
            // The shared buffer goes back to the pool even on failure, so it must not be used
            // after this method returns.
            SharedBufferPool.returnBuffer(buf);
		}

	}

	/**
	 * Builds a folded disposition value, e.g. inline with content length 10 gives "inline;\r\n
	 * filename=\"<encoded name>\";\r\n size=10". A missing name becomes "" and a missing length
	 * becomes 0.
	 */
	private static String buildDisposition(boolean isInlineDisplay, MessageDetail detail) {
		StringBuilder disposition = new StringBuilder();
		if (isInlineDisplay) {
			disposition.append("inline");
		} else {
			disposition.append("attachment");
		}
		disposition.append(";\r\n ");
		disposition.append("filename").append('=');
		disposition.append('"').append(HeaderEncoder.encodeHeader(ValueUtils.firstNonNull(detail.getItemKey(), ""), 0))
				.append("\";\r\n ");
		disposition.append("size=").append(ValueUtils.firstNonNull(detail.getContentLength(), 0));
		return disposition.toString();
	}
	
	/**
	 * Headers with a null or empty value are silently omitted, so callers need no null checks.
	 */
	private static void writeHeader(final Writer w, final String name, final String value)
			throws IOException {
		if (value != null && value.length() > 0) {
			w.append(name);
			w.append(": ");
			w.append(value);
			w.append("\r\n");
		}
	}

	private static void writeEncodedHeader(final Writer w, final String name, final String value)
			throws IOException {
		if (value != null && value.length() > 0) {
			w.append(name);
			w.append(": ");
			// Passes the column already used by "Name: " so the encoder can fold correctly, e.g.
			// "Subject" gives 7 + 2 = 9.
			w.append(HeaderEncoder.encodeHeader(value, name.length() + 2));
			w.append("\r\n");
		}
	}


	private static void writeAddressHeader(final Writer w, final String name, final String value)
			throws IOException {
		if (value != null && value.length() > 0) {
			w.append(name);
			w.append(": ");
			// The value is parsed into a formatted address list and folded from the column after
			// "Name: ", e.g. 10 for "Reply-To".
			w.append(HeaderEncoder.foldAddressList(EmailAddress.formatList(value), name.length() + 2));
			w.append("\r\n");
		}
	}


	/**
	 * Writes "--boundary" for a part separator, or "--boundary--" to close the multipart.
	 */
	private static void writeBoundary(final Writer w, final String boundary, final boolean end)
			throws IOException {
		w.append("--");
		w.append(boundary);
		if (end) {
			w.append("--");
		}
		w.append("\r\n");
	}

	/**
	 * Writes Content-Type and base64 encoding headers, the blank line, and then the UTF-8 bytes
	 * base64-encoded in CRLF mode directly to rawOutput. The Writer is flushed first so the
	 * headers precede the body.
	 */
	private static void writeTextPart(final Writer w, final OutputStream rawOutput,
			final String text, boolean plain) throws IOException {
		String contentType = plain ? "text/plain" : "text/html";
		writeHeader(w, "Content-Type", contentType + "; charset=utf-8");
		writeHeader(w, "Content-Transfer-Encoding", "base64");
		w.write("\r\n");
		
		byte[] buffer = text.getBytes("UTF-8");
		w.flush();
		rawOutput.write(Base64Codec.encode(buffer, Base64Codec.CRLF));
	}

	/**
	 * Synchronized because it reads and advances the shared boundarySequence; the digit cycles 0
	 * to 9, e.g. 9 becomes (9 + 1) % 10 = 0, so the byte cast never overflows.
	 */
	private static synchronized String newBoundary() {
		StringBuilder boundary = new StringBuilder();
		boundary.append("--_org.example.mailer_").append(System.nanoTime());
		boundary.append(boundarySequence);
		boundarySequence = (byte) ((boundarySequence + 1) % 10);
		return boundary.toString();
	}
}
