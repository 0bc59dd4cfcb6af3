/*
 * Serializes an outgoing message described by SendMailParams into RFC 822/MIME bytes on a
 * caller-supplied stream, or counts those bytes without keeping them. writeMessage writes the
 * header block, then picks one of four body paths: plain multipart, S/MIME signed, encrypted, or
 * signed then encrypted. The S/MIME paths first render the inner body into a temporary file
 * through writeToTempFile, then stream it through a signing or encrypting wrapper into base64.
 * Headers and boundaries go through a Writer while base64 payloads go straight to the byte stream,
 * so the Writer is flushed before each raw write to keep the bytes in order. Boundaries draw on a
 * shared counter guarded by the class lock.
 */
package com.eldaren.email.protocol.mime;

import com.google.common.base.Preconditions;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.AttachmentLoadException;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.protocol.mail.SmimeConstants;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.email.EOLConvertingOutputStream;
import com.eldaren.email.utils.email.EmailHtmlUtil;
import com.eldaren.email.utils.email.LastTwoByteCRLFOutputStream;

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

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class Rfc822Output {
	/**
	 * Multiline anchor that matches at the start of every line, so replacing it with ">" turns
	 * "a\nb" into ">a\n>b" for quoted replies.
	 */
	private static final Pattern lineStartPattern = Pattern.compile("(?m)^");
	/**
	 * Rotating digit 0 to 9 shared by all calls to newBoundary; it is read and updated only inside
	 * the class lock.
	 */
	private static byte boundaryCounter;
	/**
	 * SimpleDateFormat is not thread-safe, so every use is synchronized on this instance; the US
	 * locale keeps day and month names in English as the Date header needs.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * Runs the full serialization, Bcc included, into a CountingOutputStream and returns its
	 * count. Any exception is printed and the method returns 0, because mailSize is only assigned
	 * after writeMessage completes.
	 */
	public static long countMessageSize(SendMailParams params){
		long mailSize = 0;
		CountingOutputStream countingStream = new CountingOutputStream();
		EOLConvertingOutputStream out = new EOLConvertingOutputStream(countingStream);
		try {
			writeMessage(params, out, true);
			mailSize = countingStream.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailSize;
	}

	/**
	 * Writes headers through the Writer, then chooses the body path from the signed and encrypted
	 * flags. For the encrypted paths the inner content is first rendered to a temp file (flag 2
	 * for a signed body, 1 for a plain multipart body) and the returned stream is handed to
	 * writeEncryptedBody, which closes it. The caller keeps ownership of out: it is flushed here
	 * but not closed.
	 */
	public static void writeMessage(SendMailParams params, OutputStream out, boolean includeBcc) throws EmailException, IOException {
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out, 1024);
		EOLConvertingOutputStream eolOut = new EOLConvertingOutputStream(bufferedOutputStream);
		Writer writer = new OutputStreamWriter(eolOut);

		writeHeaders(params.getMessageData(), writer, includeBcc);

		// With both flags the body is signed first and the signed result is then encrypted, so the
		// signature travels inside the envelope.
		if (params.isSigned() && params.isEncrypted()) {
			InputStream inputStream = writeToTempFile(params, 2);
			writeEncryptedBody(writer, bufferedOutputStream, inputStream, params.getEncryptRecipients(), params.getEncryptCcRecipients());
		} else if (params.isEncrypted()) {
			InputStream inputStream = writeToTempFile(params, 1);
			writeEncryptedBody(writer, bufferedOutputStream, inputStream, params.getEncryptRecipients(), params.getEncryptCcRecipients());
		} else if (params.isSigned()) {
			// Signed output goes to the buffered stream beneath the line-ending converter, so the
			// base64 text and its line breaks pass through as produced.
			writeSignedBody(writer, bufferedOutputStream, params);
		} else {
			writeMultipartBody(writer, eolOut, params);
		}
		writer.flush();
		out.flush();
	}

	private static void writeHeaders(MessageData messageData, Writer writer, boolean includeBcc) throws IOException {
		// The send date when set, otherwise the record's timestamp, both in milliseconds as Date
		// expects.
		long sentDate = messageData.getSendDate() != null ? messageData.getSendDate() : messageData.getTimeStamp();
		String date;
		synchronized (dateFormat) {
			date = dateFormat.format(new Date(sentDate));
		}
		writeHeader(writer, "Date", date);
		// A null or empty subject produces no Subject header at all, because the header writers
		// skip empty values.
		writeEncodedHeader(writer, "Subject", ModelConstants.valueOrDefault(messageData.getSubject(), ""));
		writeHeader(writer, "Message-ID", messageData.getMessageId());
		// A null importance defaults to 1 (normal); any value other than 0, 1 or 2 writes no
		// Importance header.
		switch (ModelConstants.valueOrDefault(messageData.getImportance(), 1)) {
			case 0:
				writeHeader(writer, "Importance", "low");
				break;
			case 1:
				writeHeader(writer, "Importance", "normal");
				break;
			case 2:
				writeHeader(writer, "Importance", "high");
				break;
			default:
				break;
		}
		if (messageData.getReferences() != null && messageData.getReferences().length() > 0) {
			writeHeader(writer, "References", messageData.getReferences());
		}
		if (messageData.getInReplyTo() != null && messageData.getInReplyTo().length() > 0) {
			writeHeader(writer, "In-Reply-To", messageData.getInReplyTo());
		}

		// Null or empty address values are omitted. Bcc is written only when includeBcc is true,
		// and countMessageSize always passes true.
		writeAddressHeader(writer, "From", messageData.getFrom());
		writeAddressHeader(writer, "To", messageData.getTo());
		writeAddressHeader(writer, "Cc", messageData.getCc());
		if (includeBcc){
			writeAddressHeader(writer, "Bcc", messageData.getBcc());
		}
		writeAddressHeader(writer, "Reply-To", messageData.getReplyTo());
		// MIME-Version is the last shared header; each body writer then adds its own Content-Type
		// and the blank line that ends the header block.
		writeHeader(writer, "MIME-Version", "1.0");
	}

	// flag 1: plain multipart body, flag 2: signed body
	private static InputStream writeToTempFile(SendMailParams params, int flag) throws EmailException, IOException {
		// Renders the chosen inner body into a file in the app temp directory and returns a stream
		// over it. If rendering throws, including the IllegalArgumentException for an unknown
		// flag, the finally deletes the partial file and the exception propagates.
		final File tempFile;
		tempFile = File.createTempFile("originalplain", "tmp", new File(DirectoryUtils.getInstance().getTempDirectory()));
		OutputStream fileOutputStream = new FileOutputStream(tempFile);
		boolean written = false;
		try {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024 * 4);
			EOLConvertingOutputStream eolOut = new EOLConvertingOutputStream(bufferedOutputStream);
			Writer writer = new OutputStreamWriter(eolOut);

			switch (flag) {
				case 1:
					writeMultipartBody(writer, eolOut, params);
					break;
				case 2:
					writeSignedBody(writer, bufferedOutputStream, params);
					break;
				default:
					throw new IllegalArgumentException("wrong flag");
			}
			// Flushes every layer from the Writer down, so all buffered bytes reach the file
			// before it is closed and reopened for reading.
			writer.flush();
			eolOut.flush();
			bufferedOutputStream.flush();
			fileOutputStream.flush();
			// Set only after every flush succeeds; anything thrown earlier leaves it false so the
			// finally removes the file.
			written = true;
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
			if (!written) {
				tempFile.delete();
			}
		}

		// The anonymous subclass ties the file's lifetime to the stream: closing it deletes the
		// file, so a caller that never closes it leaves the file on disk.
		return new FileInputStream(tempFile) {
			@Override
			public void close() throws IOException {
				super.close();
				tempFile.delete();
			}
		};
	}

	// which 2: signed, 3: encrypted
	private static void writeSmimeHeaders(Writer writer, int which) throws IOException {
		String type = null;
		switch (which){
			case 2:
				type = "signed-data";
				break;
			case 3:
				type = "enveloped-data";
				break;
			default:
				throw new IllegalArgumentException();
		}
		// The part is described with the first entry of SmimeConstants.PKCS7_MIME_TYPES and named
		// smime.p7m; continuation lines begin with a tab so they fold into the same header.
		writeHeader(writer, "Content-Type", SmimeConstants.PKCS7_MIME_TYPES[0] + ";\r\n\tsmime-type=" + type + ";\r\n\tname=\"smime.p7m\"");
		writeHeader(writer, "Content-Transfer-Encoding", "base64");
		writeHeader(writer, "Content-Disposition", "attachment;\r\n\tfilename=\"smime.p7m\"");

		// The blank line ends this part's headers, and the flush pushes the Writer's bytes out
		// before the caller writes base64 directly to the byte stream.
		writer.append("\r\n");
		writer.flush();
	}

	/**
	 * Writes the signed-data headers, renders the plain multipart body to a temp file, then copies
	 * it through the signing stream into base64 and a LastTwoByteCRLFOutputStream over out.
	 * Streams are closed innermost first so the signer finishes its output before base64 writes
	 * its last bytes. Any Throwable becomes an EmailException, and an EmailException is rethrown
	 * unchanged.
	 */
	private static void writeSignedBody(Writer writer, OutputStream out, SendMailParams params) throws EmailException, IOException {
        InputStream inputStream = null;
        OutputStream encryptingStream = null;
        Base64OutputStream base64OutputStream = null;
		writeSmimeHeaders(writer, 2);
        try {
            inputStream = writeToTempFile(params, 1);
            LastTwoByteCRLFOutputStream crlfStream = new LastTwoByteCRLFOutputStream(out);
            base64OutputStream = new Base64OutputStream(crlfStream, 20);
            encryptingStream = SecurityUtility.getInstance().wrapSigningStream(base64OutputStream, params.getSignerAddress());
            IOUtils.copy(inputStream, encryptingStream);
            encryptingStream.close();
            base64OutputStream.close();
            crlfStream.close();
        } catch (Throwable ex){
            throw ex instanceof EmailException ? (EmailException) ex : new EmailException(ex);
        } finally {
            // Closing the temp-file stream deletes the file on both the success and the failure
            // path.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(base64OutputStream);
        }
	}
	
	/**
	 * Encrypts the content of inputStream for both recipient lists, base64-encodes it and writes
	 * it to out after the enveloped-data headers. It closes inputStream in its finally block,
	 * which for a stream from writeToTempFile also deletes the temp file. Every Throwable caught
	 * is wrapped in a new EmailException.
	 */
	private static void writeEncryptedBody(Writer writer, OutputStream out, InputStream inputStream, List<String> recipients, List<String> ccRecipients) throws EmailException, IOException {
		OutputStream encryptingStream = null;
		Base64OutputStream base64OutputStream = null;
		writeSmimeHeaders(writer, 3);
		try {
			LastTwoByteCRLFOutputStream crlfStream = new LastTwoByteCRLFOutputStream(out);
			base64OutputStream = new Base64OutputStream(crlfStream, 20);
			encryptingStream = SecurityUtility.getInstance().wrapEncryptingStream(base64OutputStream, recipients, ccRecipients);
			IOUtils.copy(inputStream, encryptingStream);
			encryptingStream.close();
			base64OutputStream.close();
			crlfStream.close();
		} catch (Throwable ex){
			throw new EmailException(ex);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(base64OutputStream);
		}
	}

	/**
	 * With no attachments the body parts are written directly. Otherwise an outer multipart holds
	 * an optional body part and one part per attachment; a single attachment with flag bit 1 gets
	 * subtype alternative, anything else mixed. Attachments that fail to load are collected
	 * instead of aborting the loop, and one AttachmentLoadException listing all their ids is
	 * thrown before the closing boundary.
	 */
	private static void writeMultipartBody(Writer writer, OutputStream out, SendMailParams params)
	throws EmailException, IOException {
		String[] bodyParts = buildBodyParts(params.getBody(), params);
		List<AttachmentData> attachments = params.getAttachments();

		// getAttachments must not return null, since isEmpty is called on it directly.
		final boolean attached = !attachments.isEmpty();

		if (!attached) {
			writeBodyParts(writer, out, bodyParts);
			return;
		}
		String contentSubType = isSingleInlineAttachment(attachments) ? "alternative" : "mixed";
		String boundary = newBoundary();
		writeHeader(writer, "Content-Type", "multipart/" + contentSubType + "; boundary=\"" + boundary + "\"");
		writer.write("\r\n");

		// Only skipped when there is no BodyData at all. With a body that has no content,
		// buildHtmlBody returns "" rather than null, so an empty part consisting of a blank line
		// is still written.
		if (bodyParts[0] != null || bodyParts[1] != null) {
			writeBoundary(writer, boundary, false);
			writeBodyParts(writer, out, bodyParts);
		}

		List<Long> failedAttachments = new ArrayList<Long>();
		for (AttachmentData attachment : attachments) {
			writeBoundary(writer, boundary, false);
			try {
				writeAttachment(writer, out, attachment);
			} catch (AttachmentLoadException e) {
				failedAttachments.add(attachment.getId());
			}
			// Separates each attachment part from the next boundary; it is also written after a
			// failed attachment.
			writer.write("\r\n");
		}

		if (failedAttachments.size() > 0){
			throw AttachmentLoadException.forAttachments(failedAttachments.toArray(new Long[failedAttachments.size()]));
		}
		writeBoundary(writer, boundary, true);
	}

	/**
	 * Index 0 holds plain text and index 1 holds HTML. HTML is preferred and plain text is built
	 * only when the HTML result is empty, so at most one entry is non-empty. For example, a body
	 * with text content but no HTML and no quoted HTML is sent as plain text.
	 */
	private static String[] buildBodyParts(BodyData body, final SendMailParams params) {
		final String[] bodyParts = new String[] { null, null };
		if (body != null) {
		    bodyParts[1] = buildHtmlBody(body, params);
			if (TextUtils.isEmpty(bodyParts[1])) {
				bodyParts[0] = buildPlainBody(body, params);
			}
		}
		return bodyParts;
	}

	/**
	 * Returns null when both text content and quoted text are empty. Otherwise it appends the own
	 * text, or the HTML converted to text when there is no text. When quoting a reply or forward,
	 * it then adds the intro text and, unless top-posting, the quoted text (with ">" prefixes for
	 * replies) or the quoted HTML converted to text.
	 */
	private static String buildPlainBody(BodyData body, SendMailParams params) {
		String plainBody = null;
        if (TextUtils.isEmpty(body.getTextContent()) && TextUtils.isEmpty(body.getQuotedText())) {
            return plainBody;
        }

        StringBuilder bodyBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(body.getTextContent())) {
            bodyBuilder.append(body.getTextContent());
        } else if (!TextUtils.isEmpty(body.getHtmlContent())) {
            bodyBuilder.append(EmailHtmlUtil.htmlToText(body.getHtmlContent()).toString());
        }

		// when reply or forward, we should append quotedpart, and insert separator in the middle of two parts
        boolean isQuote = (params.isReply() || params.isForward()) && params.isQuoteOriginal();
        if (isQuote) {
            if (!TextUtils.isEmpty(body.getIntroText())) {
                bodyBuilder.append(body.getIntroText());
            }
			// if not top-posting, just separate the quotepart and original part directly
            if (!params.isTopPosting()) {
                String quotedPart = null;
                if (!TextUtils.isEmpty(body.getQuotedText())) {
                    quotedPart = body.getQuotedText();
					// if reply format, we should add '>' to the starting of each line.
                    if (params.isReply()) {
                        quotedPart = lineStartPattern.matcher(quotedPart).replaceAll(">");
                    }
                } else if (!TextUtils.isEmpty(body.getQuotedHtml())) {
					//使用htmlbody生成新的plainbody
					quotedPart = EmailHtmlUtil.htmlToText(body.getQuotedHtml()).toString();
				}
                if (!TextUtils.isEmpty(quotedPart)) {
                    bodyBuilder.append(quotedPart);
                }
            } else{
				// top-posting and forward, insert "\r\n" to separate forward content and original content
				// top-posting and reply, do nothing
                if (params.isForward()) {
                    bodyBuilder.append("\r\n");
                }
            }
        }
        plainBody = bodyBuilder.toString();
		return plainBody;
	}

    @NotNull
    public static String buildHtmlBody(@NotNull BodyData body, @NotNull SendMailParams params) {
        Preconditions.checkNotNull(body);
        Preconditions.checkNotNull(params);

        String htmlBody;

        if (TextUtils.isEmpty(body.getQuotedHtml()) && TextUtils.isEmpty(body.getHtmlContent())) {
            return "";
        }

        StringBuilder htmlBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(body.getHtmlContent())) {
            htmlBuilder.append(body.getHtmlContent());
        } else if (!TextUtils.isEmpty(body.getTextContent())) {
            // If this message didn't have any HTML, include it.
            htmlBuilder.append("<html><body>");
            htmlBuilder.append(EmailHtmlUtil.textToHtml(body.getTextContent()));
            htmlBuilder.append("</body></html>");
        }

        boolean isQuote = (params.isReply() || params.isForward()) && params.isQuoteOriginal();
        if (isQuote) {
            // lastIndexOf leaves any earlier </body> in the own content untouched; without a match
            // nothing is cut.
            int index = htmlBuilder.lastIndexOf("</body>");
            if (index != -1) {
                htmlBuilder.delete(index, htmlBuilder.length());
            }

            // When top-posting, only the intro separator follows the new content; the quoted
            // original itself is not appended to the HTML.
            if (params.isTopPosting()) {
                appendSeparator(body, htmlBuilder);
                if (params.isForward()) {
                    htmlBuilder.append("\r\n");
                }
            } else {
                String quotedText = buildQuotedText(body, params);
                appendQuote(body, htmlBuilder, quotedText);
            }

            htmlBuilder.append("</body></html>");
        }
        htmlBody = htmlBuilder.toString();
        return htmlBody;
    }

    @NotNull
    private static String buildQuotedText(@NotNull BodyData body, @NotNull SendMailParams params) {
        String quotedText;
        if (!TextUtils.isEmpty(body.getQuotedHtml())) {
            quotedText = EmailHtmlUtil.cleanHtml(body.getQuotedHtml());
        } else if (!TextUtils.isEmpty(body.getQuotedText())) {
            quotedText = EmailHtmlUtil.textToHtml(body.getQuotedText());
        } else {
            return "";
        }
        return quotedText;
    }

    /**
     * The eldaren_new_quote div is added only when the intro or the quote is non-empty, so with
     * both empty nothing is appended.
     */
    private static void appendQuote(@NotNull BodyData body, @NotNull StringBuilder htmlBuilder, @NotNull String quotedText) {
        boolean isQuote = !TextUtils.isEmpty(body.getIntroText()) || !TextUtils.isEmpty(quotedText);
        if (isQuote) {
            htmlBuilder.append("<div class=\"eldaren_new_quote\">");
        }
        appendSeparator(body, htmlBuilder);
        htmlBuilder.append(quotedText);
        if (isQuote) {
            htmlBuilder.append("</div>");
        }
    }

    /**
     * Shows the intro text, converted to HTML, under a thin grey rule in small grey type; nothing
     * is added when the intro is empty.
     */
    private static void appendSeparator(@NotNull BodyData body, @NotNull StringBuilder htmlBuilder) {
        String separator = body.getIntroText();
        if (!TextUtils.isEmpty(separator)) {
            htmlBuilder.append("<hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/>");
            htmlBuilder.append("<div style=\"font-size:12px;color:#7D7D7D;\">");
            htmlBuilder.append(EmailHtmlUtil.textToHtml(separator));
            htmlBuilder.append("</div>");
        }
    }

	/**
	 * With neither text nor HTML only a blank line is written, ending the header block. With both,
	 * a fresh boundary nests them in multipart/alternative, text first and then HTML. With one of
	 * them, that part is written directly with its own headers.
	 */
	private static void writeBodyParts(Writer writer, OutputStream out, String[] bodyParts) throws IOException {
		final String text = bodyParts[0], html = bodyParts[1];
		final boolean hasText = !TextUtils.isEmpty(text);
		final boolean hasHtml = !TextUtils.isEmpty(html);
		final boolean alternative = hasHtml && hasText;

		if (!hasHtml && !hasText) {
			// message had no body, only end the header block
			writer.write("\r\n");
		} else {
			String alternativeBoundary = null;
			if (alternative) {
				alternativeBoundary = newBoundary();
				writeHeader(writer, "Content-Type", "multipart/alternative; boundary=\"" + alternativeBoundary + "\"");
				writer.write("\r\n");
				writeBoundary(writer, alternativeBoundary, false);
			}
			if (hasText) {
				writeTextPart(writer, out, text, true);
			}
			if (alternative) {
				writeBoundary(writer, alternativeBoundary, false);
			}
			if (hasHtml) {
				writeTextPart(writer, out, html, false);
			}
			if (alternative) {
				writeBoundary(writer, alternativeBoundary, true);
			}
		}
	}

	/**
	 * An empty MIME type or file name throws EmailException, which writeMultipartBody does not
	 * catch, so the whole message fails. A non-empty content ID makes the part inline and adds
	 * Content-ID, while flag bit 1 suppresses Content-Disposition. Content comes from the
	 * in-memory bytes first and otherwise from the content URI. A missing source becomes an
	 * AttachmentLoadException carrying the attachment's id.
	 */
	private static void writeAttachment(Writer writer, OutputStream out, AttachmentData attachment) throws EmailException, IOException {
		if (TextUtils.isEmpty(attachment.getMimeType()) || TextUtils.isEmpty(attachment.getFileName())) {
			throw new EmailException("attachment MimeType or Filename is Empty.");
		}
		writeHeader(writer, "Content-Type", attachment.getMimeType() + ";\r\n name=\"" + MimeUtility.foldAndEncode(attachment.getFileName(), 0) + "\"");
		writeHeader(writer, "Content-Transfer-Encoding", "base64");
		final boolean inline = !TextUtils.isEmpty(attachment.getContentId());
		if ((ModelConstants.valueOrDefault(attachment.getFlags(), 0) & 1) == 0) {
			writeHeader(writer, "Content-Disposition", buildContentDisposition(inline, attachment));
		}
		if (inline) {
			writeHeader(writer, "Content-ID", attachment.getContentId());
		}
		writer.append("\r\n");
		byte[] buffer = ByteBufferPool.acquire();
		InputStream inputStream = null;
		try {
			if (attachment.getContentBytes() != null){
				inputStream = new ByteArrayInputStream(attachment.getContentBytes());
			} else {
				if (!TextUtils.isEmpty(attachment.getContentUri())){
					inputStream = DirectoryUtils.getInstance().openInputStream(attachment.getContentUri());
					if (inputStream == null){
						throw new FileNotFoundException();
					}
				} else {
					throw new FileNotFoundException();
				}
			}
			// The Writer must be flushed before raw bytes go to out, or its buffered headers would
			// land after the base64 data.
			writer.flush();
			Base64OutputStream base64OutputStream = new Base64OutputStream(out, 20);
			IOUtils.copyLarge(inputStream, base64OutputStream, buffer);
			// Closing the base64 stream writes its final encoded bytes before the CRLF that ends
			// the part.
			base64OutputStream.close();
			out.write("\r\n".getBytes());
			out.flush();
		} catch (FileNotFoundException e){
			throw AttachmentLoadException.forAttachment(attachment.getId());
		} finally {
			// The pooled buffer is returned and the source closed on every path.
			IOUtils.closeQuietly(inputStream);
			ByteBufferPool.release(buffer);
		}
	}

	private static boolean isSingleInlineAttachment(final List<AttachmentData> attachments) {
		// True only for a list of exactly one attachment whose flags have bit 1 set; empty or
		// longer lists give false.
		return attachments.size() == 1 ? FlagChecker.hasFlag(attachments.get(0).getFlags(), 1) : false;
	}

	/**
	 * Produces 'inline' or 'attachment', then a folded filename parameter with the encoded name
	 * and a size parameter in bytes, using 0 when the size is null. Parameters are joined with
	 * ";\r\n ".
	 */
	private static String buildContentDisposition(final boolean inline, AttachmentData attachment) {
		StringBuilder contentDisposition = new StringBuilder();
		if (inline) {
			contentDisposition.append("inline");
		} else {
			contentDisposition.append("attachment");
		}
		contentDisposition.append(";\r\n ");
		contentDisposition.append("filename").append('=').append('"')
						  .append(MimeUtility.foldAndEncode(ModelConstants.valueOrDefault(attachment.getFileName(), ""), 0)).append("\";\r\n ");
		contentDisposition.append("size").append('=').append(ModelConstants.valueOrDefault(attachment.getSize(), 0));
		return contentDisposition.toString();
	}

	/**
	 * Null or empty values write nothing, so callers can pass optional fields without checking
	 * them.
	 */
	private static void writeHeader(Writer writer, String name, String value) throws IOException {
		if (value != null && value.length() > 0) {
			writer.append(name);
			writer.append(": ");
			writer.append(value);
			writer.append("\r\n");
		}
	}

	private static void writeEncodedHeader(Writer writer, String name, String value) throws IOException {
		if (value != null && value.length() > 0) {
			writer.append(name);
			writer.append(": ");
			// The offset name.length() + 2 is the column after "Name: ", so folding counts the
			// text already on the line; for "Subject" it is 9.
			writer.append(MimeUtility.foldAndEncode(value, name.length() + 2));
			writer.append("\r\n");
		}
	}

	private static void writeAddressHeader(Writer writer, String name, String value) throws IOException {
		if (value != null && value.length() > 0) {
			writer.append(name);
			writer.append(": ");
			// The address list is encoded by Address and then only folded, with the same column
			// offset as the encoded headers.
			writer.append(MimeUtility.fold(Address.encodeAddressList(value), name.length() + 2));
			writer.append("\r\n");
		}
	}

	/**
	 * A delimiter line is "--" plus the boundary, and the closing one adds a trailing "--".
	 * Because every boundary itself starts with "--", lines begin "----_com.eldaren.email_".
	 */
	private static void writeBoundary(Writer writer, String boundary, boolean endOfMultipart) throws IOException {
		writer.append("--");
		writer.append(boundary);
		if (endOfMultipart) {
			writer.append("--");
		}
		writer.append("\r\n");
	}

	/**
	 * Encodes the whole text to UTF-8 and then to base64 with CRLF line breaks in memory. It is
	 * written to out only after the Writer is flushed, so the headers come first.
	 */
	private static void writeTextPart(Writer writer, OutputStream out, String text, boolean plainText) throws IOException {
		writeHeader(writer, "Content-Type", (plainText ? "text/plain" : "text/html") + "; charset=utf-8");
		writeHeader(writer, "Content-Transfer-Encoding", "base64");
		writer.write("\r\n");
		byte[] textBytes = text.getBytes("UTF-8");
		writer.flush();
		byte[] base64Data = Base64.encode(textBytes, Base64.CRLF);
		out.write(base64Data);
	}

	private static String newBoundary() {
		StringBuilder boundaryBuilder = new StringBuilder();
		// nanoTime plus a rotating digit keeps boundaries distinct when two are made in quick
		// succession, such as an outer and a nested one. For example, "--_com.eldaren.email_" +
		// "812345678901" + "3".
		boundaryBuilder.append("--_com.eldaren.email_").append(System.nanoTime());
		// The class lock makes the read and the increment of the counter one step across threads.
		synchronized (Rfc822Output.class){
			boundaryBuilder.append(boundaryCounter);
			// The result is taken mod 10 and cast back to byte, so the digit stays between 0 and
			// 9: after 9 comes 0.
			boundaryCounter = (byte) ((boundaryCounter + 1) % 10);
		}

		return boundaryBuilder.toString();
	}
}
