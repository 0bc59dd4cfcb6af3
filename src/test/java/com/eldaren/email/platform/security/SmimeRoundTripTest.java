/*
 * Builds one RSA identity with a self-signed certificate and serves it through a Robolectric
 * shadow of KeyChain under a single alias. signedMessage signs a message with it on a worker
 * thread, signedPart parses the result and pulls out the smime.p7m file, and verify runs
 * SecurityFacade.decrypt and collects what its listener reports. The identity lives in static
 * fields that setUp fills only on its first run, so both tests sign with the same key and
 * certificate. One test checks the content, signer certificate and verdict; the other flips one
 * bit of the signed body and expects the check to fail.
 */
package com.eldaren.email.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.KeyChain;

import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.model.HashAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A message marked for signing goes through the program's MIME writer, whose S/MIME step is
 * SecurityFacade over AuthorizedIdManager with an identity the user installed from the system
 * credential store; the program's MIME parser and SecurityFacade.decrypt then read it back and
 * verify the signature. The application is the program's own (app.Email).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmimeRoundTripTest.ShadowKeyChain.class)
public class SmimeRoundTripTest {
    /**
     * The only alias the shadow answers for; it is also handed to the request builder's
     * withSubject.
     */
    private static final String ALIAS = "alice";
    /**
     * Placed in the envelope's legacy DN before signing. It is compared after verification, and
     * its base64 form is searched for in the altered test.
     */
    private static final String BODY = "Signed hello";

    /** The device's credential store holding one identity, as after the user imported it. */
    @Implements(KeyChain.class)
    public static class ShadowKeyChain {
        /**
         * Static because Robolectric calls shadow methods statically; setUp fills this and the
         * certificate, and the shadow reads them on every lookup.
         */
        static KeyPair keys;
        static X509Certificate cert;

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) {
            // Any other alias gets null, as if nothing were installed under that name.
            return ALIAS.equals(alias) ? new X509Certificate[]{cert} : null;
        }

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) {
            // Same alias check as the chain, so the key and certificate always come as a pair.
            return ALIAS.equals(alias) ? keys.getPrivate() : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (ShadowKeyChain.keys != null) {
            return;   // AuthorizedIdManager keeps the identity it loaded, so keep the same one
        }
        // A fresh 2048-bit RSA pair, generated once per test run because of the early return
        // above.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ShadowKeyChain.keys = generator.generateKeyPair();
        // The same name is used as issuer and subject, so the certificate is self-signed. Its
        // email matches the sender alice@localhost set later.
        X500Name name = new X500Name("CN=Alice,E=alice@localhost");
        long now = System.currentTimeMillis();
        // Valid from one day before now to one day after (86400000 ms each way), with serial 1,
        // and signed with the pair's own private key using SHA256withRSA.
        ShadowKeyChain.cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
                        new Date(now + 86400000L), name, ShadowKeyChain.keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(ShadowKeyChain.keys.getPrivate())));
    }

    /** Key store access is refused on the UI thread, so the work runs on another one, as a send job does. */
    private static byte[] signedMessage() throws Exception {
        // Wrapping the work in a FutureTask makes any exception or assertion failure inside it
        // resurface from task.get as an ExecutionException.
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            // installId loads the alias through the shadowed KeyChain and must report success
            // before anything can be signed.
            assertTrue(AuthorizedIdManager.getInstance().installId(ALIAS));
            MailMessage message = new MailMessage();
            message.setSender("alice@localhost");
            message.setReplyTo("bob@localhost");
            message.setConversationId("Signed");
            message.setTimestamp(System.currentTimeMillis());
            message.setAttachmentCount(0x40000000 | 2);   // sign
            MailboxInfo body = new MailboxInfo();
            body.setLegacyDn(BODY);
            // The envelope carries the body and SHA256 is the chosen hash algorithm; load builds
            // the MIME message that writeTo then serialises into the buffer.
            SendMailRequest request = new SendMailRequest.Builder(message).withEnvelope(body)
                    .withSubject(ALIAS).withConfig(HashAlgorithm.SHA256).build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessageBody.load(request).writeTo(out);
            return out.toByteArray();
        });
        Thread worker = new Thread(task);
        worker.start();
        // Blocks until the worker finishes, then returns its bytes or rethrows its failure.
        return task.get();
    }

    /** The smime.p7m part as the program's MIME parser stores it on receipt. */
    private static byte[] signedPart(byte[] mime) throws Exception {
        SendContext received = new MessageBuilder(SendContext.createDefault(), false)
                .parseMessage(new ByteArrayInputStream(mime));
        assertTrue((received.getMessage().getAttachmentCount() & 134217728) != 0); // opaque signed
        // An opaque signed message carries everything in one attachment, so exactly one part is
        // expected.
        assertEquals(1, received.getAttachments().size());
        MessageDetail part = received.getAttachments().get(0);
        assertEquals("smime.p7m", part.getItemKey());
        // The parser saves the decoded part to a file whose path is the content id, so the p7m
        // bytes are read back from disk.
        return Files.readAllBytes(new File(part.getContentId()).toPath());
    }

    private static Object[] verify(byte[] p7m) throws ExchangeException {
        final Object[] seen = new Object[3];   // content, certificates, verified
        // seen is returned as soon as decrypt returns, so the tests rely on the listener being
        // called during that call. Any slot whose callback never ran stays null and fails its
        // assertion.
        SecurityFacade.getInstance().decrypt(new ByteArrayInputStream(p7m),
                new SmimeProcessor.SmimeResultListener() {
                    @Override
                    public void onStream(InputStream result) {
                        try {
                            seen[0] = IOUtils.toByteArray(result);
                        } catch (java.io.IOException e) {
                            // onStream cannot throw checked exceptions, so the IOException is
                            // rewrapped.
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void onMessage(String certificates) {
                        seen[1] = certificates;
                    }

                    @Override
                    public void onResult(boolean success) {
                        seen[2] = success;
                    }
                });
        return seen;
    }

    @Test
    public void signedMessageVerifiesWithItsSigner() throws Exception {
        Object[] seen = verify(signedPart(signedMessage()));
        // seen[0] is the signed content itself, a MIME message that is parsed again to reach the
        // body.
        SendContext signedContent = new MessageBuilder(SendContext.createDefault(), false)
                .parseMessage(new ByteArrayInputStream((byte[]) seen[0]));
        assertEquals(BODY, signedContent.getMailbox().getLegacyDn());
        String certificate = java.util.Base64.getEncoder().encodeToString(ShadowKeyChain.cert.getEncoded());
        // The certificate text may escape slashes as "\/", and base64 contains '/', so they are
        // unescaped before searching for the DER encoding.
        assertTrue(String.valueOf(seen[1]).replace("\\/", "/").contains(certificate));
        assertEquals(Boolean.TRUE, seen[2]);
    }

    @Test
    public void alteredContentFailsVerification() throws Exception {
        byte[] p7m = signedPart(signedMessage());
        // the text part is base64 inside the signed content
        String encodedBody = java.util.Base64.getEncoder().encodeToString(BODY.getBytes(StandardCharsets.UTF_8));
        // ISO-8859-1 maps each byte to one char, so the string index is also the byte index into
        // p7m.
        int at = new String(p7m, StandardCharsets.ISO_8859_1).indexOf(encodedBody);
        assertTrue(at > 0);
        // Flipping the low bit of the first base64 character turns 'U' (0x55) into 'T' (0x54). The
        // result is still valid base64 and the structure still parses, but the signed content no
        // longer matches its signature.
        p7m[at] ^= 1;
        assertEquals(Boolean.FALSE, verify(p7m)[2]);
    }
}
