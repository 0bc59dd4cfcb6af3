/*
 * Holds S/MIME identities pulled from the Android KeyChain. Each identity is a private key with
 * its leaf certificate, keyed by alias, and BouncyCastle uses them to sign, encrypt, decrypt and
 * check signatures on streams. Aliases persist in AppSettings, and a cache map guarded by a
 * read-write lock mirrors them. reload rebuilds that map from KeyChain, and getId fills it lazily.
 * Methods that may touch KeyChain refuse to run on the thread that called init, so init must run
 * first, on the UI thread, before getInstance works. Listeners hear about cache rebuilds and
 * removed aliases, and a broadcast receiver triggers a background reload.
 */
package com.eldaren.email.platform.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.CrlfOutputStream;
import com.eldaren.email.contact.CrlfTerminatingOutputStream;
import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.Base64OutputStream;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.encoding.MimeWriter;
import com.eldaren.email.platform.security.SmimeProcessor.SmimeErrorListener;
import com.eldaren.email.platform.security.SmimeProcessor.SmimeResultListener;
import com.eldaren.email.platform.security.SmimeProcessor.StreamCallback;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.sync.model.SignedMessage;
import com.eldaren.email.sync.model.SignedMessage.SignatureError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.json.JSONArray;

public class AuthorizedIdManager implements SmimeProcessor {
    /**
     * Single shared instance, created once by init and returned by getInstance.
     */
    private static AuthorizedIdManager instance = null;
    private static final String TAG = "AuthorizedIdManager";

    /**
     * Guards ids. Readers copy the map under the read lock, while getId, reload, reloadAndListIds
     * and removeId change it under the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Cache from KeyChain alias to its pair: key holds the private key, value the first
     * certificate of the chain. Reloads swap in a whole new map rather than editing this one.
     */
    private HashMap<String, Pair2<PrivateKey, X509Certificate>> ids = new HashMap<String, Pair2<PrivateKey, X509Certificate>>();

    /**
     * Thread that called init; checkNotUiThread rejects any call made on it.
     */
    private Thread ownerThread = null;

    private AuthorizedIdManager(Thread ownerThread) {
        this.ownerThread = ownerThread;
    }

    /**
     * Idempotent: only the first call creates the instance, so the thread of that first call stays
     * the owner thread for the life of the process.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new AuthorizedIdManager(Thread.currentThread());
        }
    }

    /**
     * Fails fast with IllegalStateException until init has run, which also covers the broadcast
     * receiver firing before init.
     */
    public static synchronized AuthorizedIdManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() from UI thread firstly.");
        }
        return instance;
    }

    /**
     * Callbacks told of cache rebuilds through onDone and of removed aliases through onMessage;
     * every access synchronizes on the list itself.
     */
    private final List<SmimeErrorListener> listeners = new LinkedList<SmimeErrorListener>();

    /**
     * Adds rather than replaces and allows duplicates, so registering the same listener twice
     * makes it fire twice per event; removeListener drops one occurrence per call.
     */
    @Override
    public void setErrorListener(SmimeErrorListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(SmimeErrorListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * The copy is taken under the list lock, so notifications iterate without holding it and a
     * callback may add or remove listeners without a ConcurrentModificationException.
     */
    private List<SmimeErrorListener> copyListeners() {
        synchronized (listeners) {
            return new LinkedList<SmimeErrorListener>(listeners);
        }
    }

    /**
     * Decrypts CMS enveloped data by trying every cached identity against each recipient of the
     * envelope, then passes the first decrypted content stream to onVerifyResult. Throws
     * FILE_BREAKDOWN when the input cannot be parsed as enveloped data, and NO_PROPER_ID when the
     * cache is empty or no identity opens the envelope.
     */
    @Override
    public void verifySignature(InputStream in, StreamCallback onVerifyResult)
            throws ExchangeException {
        // Works on a copy so the loops below run without holding the lock while a reload may swap
        // the map.
        List<Pair2<PrivateKey, X509Certificate>> pairs = snapshotIds();
        // Checked before parsing, so an empty cache fails with NO_PROPER_ID even when the input is
        // not an envelope.
        if (pairs == null || pairs.size() == 0) {
            throw new ExchangeException(SignedMessage.SignatureError.NO_PROPER_ID);
        }
        Collection<RecipientInformation> recipients;
        try {
            // Catching Throwable reports any parse failure, even an Error, as FILE_BREAKDOWN.
            recipients = new org.bouncycastle.cms.CMSEnvelopedDataParser(in).getRecipientInfos().getRecipients();
        } catch (Throwable e) {
            throw new ExchangeException(SignedMessage.SignatureError.FILE_BREAKDOWN);
        }

        CMSTypedStream content = null;
        for (Pair2<PrivateKey, X509Certificate> pair : pairs) {
            org.bouncycastle.cert.X509CertificateHolder certHolder;
            try {
                // The JCA certificate must become a BouncyCastle holder before it can be matched
                // against recipient ids. An identity whose certificate cannot be encoded is
                // skipped rather than treated as fatal.
                certHolder = new org.bouncycastle.cert.X509CertificateHolder(pair.value.getEncoded());
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                continue;
            }

            for (RecipientInformation recipient : recipients) {
                org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient decryptor;
                // When the recipient carries an identifier, only a matching certificate gets a
                // decryption attempt. A failed attempt moves on to the next recipient, so the
                // fallback block below runs only for recipients whose getRID() is null.
                if (recipient.getRID() != null) {
                    if (!recipient.getRID().match(certHolder)) {
                        continue;
                    } else {
                        try {
                            decryptor = new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(pair.key);
                            content = recipient.getContentStream(decryptor);
                            break;
                        } catch (Throwable e) {
                            Logger2.d(TAG, "do cypher got exception : " + e.getMessage());
                            continue;
                        }
                    }
                }

                // Trial decryption with this identity's key for a recipient without an identifier;
                // the first success ends the recipient loop.
                try {
                    decryptor = new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(pair.key);
                    content = recipient.getContentStream(decryptor);
                    break;
                } catch (Throwable e) {
                    Logger2.d(TAG, "do cypher got exception : " + e.getMessage());
                    continue;
                }
            }
            // Stops trying further identities once one has opened the envelope.
            if (content != null) {
                break;
            }
        }

        if (content != null) {
            InputStream encrypted = content.getContentStream();
            // A decrypted envelope without a content stream ends the same way as having no
            // matching identity.
            if (encrypted != null) {
                onVerifyResult.onStream(encrypted);
                return;
            }
        }
        throw new ExchangeException(SignedMessage.SignatureError.NO_PROPER_ID);
    }

    /**
     * Checks a signature block whose content digests were computed elsewhere. The whole input is
     * buffered in memory, then the CMSSignedData(Map, byte[]) constructor takes messageCerts as
     * its map of precomputed digests keyed by algorithm. The certificates and the verdict reach
     * the listener through verifySigners.
     */
    @Override
    public void decryptWithCertificates(InputStream in, Map<String, byte[]> messageCerts,
            SmimeResultListener onDecryptResult) throws ExchangeException {
        ByteArrayOutputStream encData = new ByteArrayOutputStream();
        try {
            org.apache.commons.io.IOUtils.copy(in, encData);
        } catch (IOException e) {
            throw new ExchangeException(SignatureError.FILE_BREAKDOWN, e);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the copied bytes.
            org.apache.commons.io.IOUtils.closeQuietly(encData);
        }

        CMSSignedData envelope;
        try {
            envelope = new CMSSignedData(messageCerts, encData.toByteArray());
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new ExchangeException(SignatureError.FILE_BREAKDOWN, e);
        }
        Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore> pair = fromEnvelope(envelope);
        verifySigners(pair, onDecryptResult);
    }

    /**
     * Reads opaque-signed CMS data as a stream: the embedded content goes to the listener first,
     * and the signature is checked against it afterwards.
     */
    @Override
    public void decrypt(InputStream encryptedSignedStream,
            SmimeResultListener onDecryptResult) throws ExchangeException {
        CMSSignedDataParser signedData = null;
        try {
            org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder jcaHelper = new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder();
            // Digests are computed with the provider registered as BC while the content streams
            // past.
            signedData = new CMSSignedDataParser(jcaHelper.setProvider("BC").build(),
                    encryptedSignedStream);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new ExchangeException(SignatureError.FILE_BREAKDOWN, e);
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new ExchangeException(SignatureError.FILE_BREAKDOWN, e);
        }

        CMSTypedStream content = signedData.getSignedContent();
        // Null content means the signature block carries no embedded data, so there is nothing to
        // hand over.
        if (content == null) {
            throw new ExchangeException(SignedMessage.SignatureError.OPAQUE_SIGNED_HAS_NO_CONTENT);
        } else {
            // The listener reads the content stream, and drain then consumes whatever it left
            // unread. The parser digests the content only as it is read, and signer information is
            // available only after the content is fully consumed, so fromSignedData must come
            // after drain.
            onDecryptResult.onStream(content.getContentStream());
            try {
                content.drain();
            } catch (IOException e) {
                throw new ExchangeException(SignatureError.FETCH_CONTENT_FAILED, e);
            }
        }

        Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore> pair = fromSignedData(signedData);
        verifySigners(pair, onDecryptResult);
    }

    /**
     * Maps the requested hash to a JCA RSA signature name; for example, SHA384 gives
     * SHA384withRSA, while null or any value not listed falls back to SHA256withRSA.
     */
    private String signatureAlgorithm(HashAlgorithm hashAlgorithm) {
        String algorithm = "SHA256withRSA";

        if (hashAlgorithm == null) {
            algorithm = "SHA256withRSA";
        } else {
            switch (hashAlgorithm) {
            case SHA1:
                algorithm = "SHA1withRSA";
                break;
            case SHA224:
                algorithm = "SHA224withRSA";
                break;
            case SHA256:
                algorithm = "SHA256withRSA";
                break;
            case SHA384:
                algorithm = "SHA384withRSA";
                break;
            case SHA512:
                algorithm = "SHA512withRSA";
                break;
            case MD5:
                algorithm = "MD5withRSA";
                break;
            default:
                algorithm = "SHA256withRSA";
            }
        }

        return algorithm;
    }

    /**
     * Writes an opaque S/MIME signature to out: MIME headers through a CrlfOutputStream, then CMS
     * signed data with the content and signer certificate embedded, Base64-encoded. It fails when
     * the account alias has no identity in the cache or in KeyChain. Since the method declares no
     * checked exceptions, any failure leaves as a BaseMailException through sneakyThrow.
     */
    @Override
    public void sign(OutputStream out, InputStream in, String accountName,
            HashAlgorithm requestedHashAlgorithm) {
        List<X509Certificate> certs = null;

        CrlfOutputStream crlfOut = null;
        CrlfTerminatingOutputStream crOut = null;
        OutputStream base64Out = null;
        OutputStream output = null;
        try {
            crlfOut = new CrlfOutputStream(out);

            MimeWriter.writeSmimeHeaders(new OutputStreamWriter(crlfOut), 2);

            // Both lookups go through getId, so they may load from KeyChain and must not run on
            // the owner thread. An IllegalStateException from that check gets wrapped like any
            // other failure.
            X509Certificate cert = getCertificate(accountName);
            PrivateKey privateKey = getPrivateKey(accountName);
            if (privateKey == null || cert == null) {
                throw new BaseMailException("private key or private cert is null");
            }

            certs = new ArrayList<X509Certificate>();
            certs.add(cert);
            // The signer certificate is embedded in the output, so recipients can verify without
            // already holding it.
            org.bouncycastle.cert.jcajce.JcaCertStore store = new org.bouncycastle.cert.jcajce.JcaCertStore(certs);

            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
            org.bouncycastle.operator.ContentSigner sha1Signer = null;
            // Despite the variable name sha1Signer, this holds whatever algorithm
            // signatureAlgorithm chose, for example SHA512withRSA for SHA512.
            String algorithm = signatureAlgorithm(requestedHashAlgorithm);
            try {
                sha1Signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(
                        algorithm)
                        .build(privateKey);
            } catch (org.bouncycastle.operator.OperatorCreationException e) {
                // Creation failure is only logged here; the null check right after turns it into
                // an exception.
                Logger2.d(TAG, "Create signer got algorithm %s got error ! %s", algorithm,
                        e.getMessage());
            }
            if (sha1Signer == null) {
                throw new BaseMailException("signer is null");
            }

            gen.addSignerInfoGenerator(
                    new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()).build(
                            sha1Signer, cert));
            gen.addCertificates(store);
            crOut = new CrlfTerminatingOutputStream(out);
            base64Out = new Base64OutputStream(crOut, 20);
            // Passing true makes the generator encapsulate the content inside the signed data,
            // which gives an opaque rather than a detached signature.
            output = gen.open(base64Out, true);

            org.apache.commons.io.IOUtils.copy(in, output);
            // Close order matters: closing the CMS stream writes the signer info, closing the
            // Base64 stream flushes its final bytes, and only then is the line-ending wrapper
            // closed.
            output.close();
            base64Out.close();
            crOut.close();
            // Already closed, nothing left for the finally block to close.
            output = null;
            base64Out = null;
        } catch (Throwable e) {
            // Catching Throwable also covers Errors and the thread-check IllegalStateException.
            // BaseMailException instances pass through unwrapped, and everything else is wrapped
            // in one.
            throw AuthorizedIdManager.<RuntimeException>sneakyThrow(
                    e instanceof BaseMailException ? e : new BaseMailException(e));
        } finally {
            // These are non-null only when the try block failed before its own close calls, so
            // partial streams are released without masking the original exception.
            org.apache.commons.io.IOUtils.closeQuietly(output);
            org.apache.commons.io.IOUtils.closeQuietly(base64Out);
        }
    }

    /**
     * Encrypts in for every recipient into S/MIME enveloped data on out. Recipients are the
     * certificates of the given account aliases plus all certificates found for each entry of
     * certLinks. One missing account certificate aborts the call before anything is written.
     */
    @Override
    public void encrypt(OutputStream out, InputStream in, List<String> accountNames,
            List<String> certLinks, EncryptionAlgorithm algorithm) throws BaseMailException {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();

        if (accountNames != null) {
            for (String name : accountNames) {
                // Goes through the singleton and getId, so this may load from KeyChain. An alias
                // with no identity adds null, which the check below rejects.
                X509Certificate cert = AuthorizedIdManager.getInstance().getCertificate(name);
                certs.add(cert);
            }
        }

        if (certLinks != null) {
            for (String link : certLinks) {
                // A link that yields null contributes no recipients instead of failing.
                List<X509Certificate> certsInLink = AppKeyStoreManager.getInstance()
                        .getCertificates(link);
                if (certsInLink != null) {
                    certs.addAll(certsInLink);
                }
            }
        }

        // Checked before any output, so a missing key leaves nothing half-written on out.
        for (X509Certificate cert : certs) {
            if (cert == null) {
                throw new BaseMailException("at least one recipient has no publicKey");
            }
        }

        CrlfOutputStream crlfOut = null;
        CrlfTerminatingOutputStream crOut = null;
        OutputStream base64Out = null;
        OutputStream output = null;
        try {
            crlfOut = new CrlfOutputStream(out);

            MimeWriter.writeSmimeHeaders(new OutputStreamWriter(crlfOut), 3);

            Provider provider = Security.getProvider("BC");
            // RC2 comes from a separately registered provider instead of BC; Security.getProvider
            // returns null for a name that is not installed.
            Provider rc2Provider = Security.getProvider("Eldaren");

            org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator envelopGen = new org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator();

            for (X509Certificate cert : certs) {
                // Each certificate becomes a key-transport recipient, so the holder of any one
                // matching private key can open the envelope.
                envelopGen.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(cert));
            }

            org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder encrypter = null;
            // For example, RC2_128 maps to RC2_CBC and uses the separate provider, while AES192
            // maps to AES192_CBC under BC.
            if (algorithm == EncryptionAlgorithm.RC2_128) {
                encrypter = new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(
                        cipherOid(algorithm)).setProvider(rc2Provider);
            } else {
                encrypter = new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(
                        cipherOid(algorithm)).setProvider(provider);
            }

            // Same wrapping and close order as sign: the envelope stream first, then Base64, then
            // the line-ending wrapper.
            crOut = new CrlfTerminatingOutputStream(out);
            base64Out = new Base64OutputStream(crOut, 20);
            output = envelopGen.open(base64Out, encrypter.build());
            org.apache.commons.io.IOUtils.copy(in, output);
            output.close();
            base64Out.close();
            crOut.close();
            // Already closed, nothing left for the finally block to close.
            output = null;
            base64Out = null;
        } catch (Throwable e) {
            // Every failure, including Errors and runtime exceptions, is wrapped in
            // BaseMailException.
            throw new BaseMailException(e);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(output);
            org.apache.commons.io.IOUtils.closeQuietly(base64Out);
        }
    }

    /**
     * Maps the requested algorithm to a CMS content-cipher OID; for example, TRIPLE_DES gives
     * DES_EDE3_CBC, while null or an unlisted value falls back to AES-256 in CBC mode.
     */
    private ASN1ObjectIdentifier cipherOid(EncryptionAlgorithm algorithm) {
        ASN1ObjectIdentifier encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES256_CBC;

        if (algorithm == null) {
            encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES256_CBC;
        } else {
            switch (algorithm) {
            case AES128:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES128_CBC;
                break;
            case AES192:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES192_CBC;
                break;
            case AES256:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES256_CBC;
                break;
            case RC2_128:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.RC2_CBC;
                break;
            case TRIPLE_DES:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.DES_EDE3_CBC;
                break;
            default:
                encryptionOID = org.bouncycastle.cms.CMSAlgorithm.AES256_CBC;
            }
        }

        return encryptionOID;
    }

    /**
     * Delegates to SmimeUtility with the caller's content type and stream.
     */
    @Override
    public boolean checkFormat(int contentType, InputStream in) {
        return SmimeUtility.isSmimeType(contentType, in);
    }

    /**
     * Returns whatever SmimeUtility.getClearSignedAlgorithm extracts from the stream.
     */
    @Override
    public String readPlainText(InputStream in) {
        return SmimeUtility.getClearSignedAlgorithm(in);
    }

    /**
     * Packs the certificate store as key and the signer infos as value for verifySigners; any
     * failure becomes FETCH_CERT_FAILED.
     */
    private Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore> fromEnvelope(CMSSignedData envlp)
            throws ExchangeException {
        try {
            org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder> executiveReceipient = envlp.getCertificates();
            SignerInformationStore executiveSigner = envlp.getSignerInfos();
            return new Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore>(executiveReceipient,
                    executiveSigner);
        } catch (Exception e) {
            throw new ExchangeException(SignatureError.FETCH_CERT_FAILED, e);
        }
    }

    /**
     * Same pairing as fromEnvelope, for the streaming parser; it must run only after the content
     * was drained.
     */
    private Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore> fromSignedData(CMSSignedDataParser signedData)
            throws ExchangeException {
        try {
            org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder> executiveReceipient = signedData.getCertificates();
            SignerInformationStore executiveSigner = signedData.getSignerInfos();
            return new Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore>(executiveReceipient,
                    executiveSigner);
        } catch (Exception e) {
            throw new ExchangeException(SignatureError.FETCH_CERT_FAILED, e);
        }
    }

    /**
     * Checks only the first signer. Its certificates are looked up in the store by signer id,
     * converted to JCA form and sent to onMessage as a JSON array. The signature is then verified
     * with the first converted certificate, and the verdict goes to onResult.
     */
    private void verifySigners(Pair2<org.bouncycastle.util.Store<org.bouncycastle.cert.X509CertificateHolder>, SignerInformationStore> pair,
            SmimeResultListener onVerifyResult)
            throws ExchangeException {
        Collection<SignerInformation> signers = pair.value.getSigners();

        // No signers is a verdict, not an error: the listener gets false and onMessage is never
        // called.
        if (signers.size() <= 0) {
            Logger2.b(TAG, "a signature mail without signers");
            onVerifyResult.onResult(false);
        } else {
            SignerInformation signer = signers.iterator().next();

            CertificateFactory certFactory = null;
            try {
                certFactory = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                throw new ExchangeException(SignatureError.FETCH_CERT_FAILED, e);
            }

            Collection<org.bouncycastle.cert.X509CertificateHolder> certHolders;
            try {
                // getMatches can return several holders for one signer id. Each is converted, and
                // a conversion failure is only logged.
                certHolders = pair.key.getMatches(signer.getSID());
                List<X509Certificate> certs = new ArrayList<X509Certificate>();
                for (org.bouncycastle.cert.X509CertificateHolder certHolder : certHolders) {
                    if (certHolder == null) {
                        continue;
                    }

                    try {
                        X509Certificate cert = (X509Certificate) certFactory
                                .generateCertificate(new ByteArrayInputStream(
                                        certHolder.getEncoded()));
                        certs.add(cert);
                    } catch (IOException e) {
                        Logger2.d(TAG, "got IOException when converting X509CertificateHolder : %s ",
                                e.getMessage());
                    } catch (CertificateException e) {
                        Logger2.d(TAG, "got CertificateException when converting X509CertificateHolder : %s ",
                                e.getMessage());
                    }
                }

                // Throws only when not a single holder could be converted.
                if (certs.size() < 1) {
                    throw new ExchangeException(SignatureError.CERT_NOT_FOUND_IN_SIGNED_MESSAGE);
                }

                // On this path onMessage always precedes onResult, so the listener sees the
                // certificates before the verdict.
                onVerifyResult.onMessage(encodeCertificates(certs));
                try {
                    org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder verifier = new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder()
                            .setProvider("BC");
                    // Any verification exception, such as a digest mismatch or an unsupported
                    // algorithm, is reported as false rather than thrown.
                    onVerifyResult
                            .onResult(signer.verify(verifier.build(certs.get(0))));
                } catch (Exception e) {
                    onVerifyResult.onResult(false);
                }
            } catch (org.bouncycastle.util.StoreException e) {
                throw new ExchangeException(SignatureError.FETCH_CERT_FAILED, e);
            }
        }
    }

    /**
     * Returns a JSON array string of Base64 DER certificates without line wraps, in list order.
     * One unencodable certificate fails the whole call with CERT_INVALID.
     */
    private String encodeCertificates(List<X509Certificate> certs) throws ExchangeException {
        JSONArray base64Certs = new JSONArray();
        for (X509Certificate cert : certs) {
            try {
                base64Certs.put(Base64Codec.encodeToString(cert.getEncoded(), Base64Codec.NO_WRAP));
            } catch (CertificateEncodingException e) {
                throw new ExchangeException(SignatureError.CERT_INVALID, e);
            }
        }
        return base64Certs.toString();
    }

    /**
     * Get certificate by alias. This func should not be called from UI thread.
     */
    public X509Certificate getCertificate(String alias) {
        // Returns null for an empty alias, or when neither the cache nor KeyChain has the alias;
        // getId does the lookup.
        checkNotUiThread();
        X509Certificate cert = null;
        if (TextUtils.isEmpty(alias)) {
            Logger2.e(LogCategory.APP,
                    "AuthorizedIdManager getAuthorizedCertificate() alias is empty");
        } else {
            Pair2<PrivateKey, X509Certificate> pair = getId(alias);
            if (pair != null) {
                cert = pair.value;
            }
        }

        return cert;
    }

    /**
     * Get privateKey by alias. This func should not be called from UI thread.
     */
    public PrivateKey getPrivateKey(String alias) {
        // Same lookup as getCertificate, returning the key half of the pair.
        checkNotUiThread();
        PrivateKey privateKey = null;
        if (TextUtils.isEmpty(alias)) {
            Logger2.e(LogCategory.APP, "AuthorizedIdManager getPrivateKey() alias is empty");
        } else {
            Pair2<PrivateKey, X509Certificate> pair = getId(alias);
            if (pair != null) {
                privateKey = pair.key;
            }
        }

        return privateKey;
    }

    /**
     * Copies the pairs under the read lock, so callers can iterate while other threads replace the
     * map.
     */
    private List<Pair2<PrivateKey, X509Certificate>> snapshotIds() {
        lock.readLock().lock();
        try {
            return new ArrayList<Pair2<PrivateKey, X509Certificate>>(ids.values());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * This func will reload all saved aliases from KeyChain.
     * This func should not be called from UI thread.
     * 
     * @return The list of Keychain alias
     */
    public List<String> reloadAndListIds() {
        checkNotUiThread();
        // KeyChain loading happens before the lock is taken, so readers are blocked only for the
        // swap itself.
        HashMap<String, Pair2<PrivateKey, X509Certificate>> newIds = loadAllIds();
        List<String> aliases = null;

        lock.writeLock().lock();
        try {
            // Clears the old map before dropping it; snapshotIds and getCertificateAliases hand
            // out copies, so their callers are unaffected.
            ids.clear();
            ids = newIds;
            aliases = new ArrayList<String>(ids.keySet());
        } finally {
            lock.writeLock().unlock();
        }

        // Listeners run after the lock is released, so their callbacks do not hold up other
        // readers.
        notifyIdsUpdated();

        return aliases;
    }

    /**
     * Reload all saved aliases from KeyChain into the cache. This func should
     * not be called from UI thread.
     */
    public void reload() {
        // Same as reloadAndListIds but without returning the alias list; aliases that fail to load
        // are also removed from AppSettings by loadAllIds.
        checkNotUiThread();
        HashMap<String, Pair2<PrivateKey, X509Certificate>> newIds = loadAllIds();

        lock.writeLock().lock();
        try {
            ids.clear();
            ids = newIds;
        } finally {
            lock.writeLock().unlock();
        }

        notifyIdsUpdated();
    }

    /**
     * Install credential by alias. This func will access KeyChain.so it should
     * not be called from UI thread.
     */
    public boolean installId(String alias) {
        checkNotUiThread();
        boolean installed = false;

        if (TextUtils.isEmpty(alias)) {
            Logger2.e(LogCategory.APP, "AuthorizedIdManager installId() alias is empty");
        } else {
            // Persists the alias first. If the KeyChain load then fails, the alias stays saved and
            // false is returned, and the next reload drops it again.
            addAlias(alias);
            installed = getId(alias) != null;
        }

        return installed;
    }

    /**
     * Get the id pair by alias. Firstly, this func will load from internal
     * cache. If no, it will load from KeyChain. This func will access KeyChain,
     * so it should not be called from UI thread.
     */
    public Pair2<PrivateKey, X509Certificate> getId(String alias) {
        checkNotUiThread();
        Pair2<PrivateKey, X509Certificate> pair = null;

        if (TextUtils.isEmpty(alias)) {
            Logger2.e(LogCategory.APP, "AuthorizedIdManager getId() alias is empty");
        } else {
            // Takes the write lock even for a cache hit, because a miss inserts. A KeyChain load
            // on a miss therefore blocks all other readers and writers until it returns.
            lock.writeLock().lock();
            try {
                // containsKey followed by get is sound here because null is never stored; only
                // non-null loads are put.
                if (ids.containsKey(alias)) {
                    pair = ids.get(alias);
                } else {
                    try {
                        // Load errors are logged and end as a null return, so callers cannot tell
                        // a failure from an unknown alias.
                        pair = loadFromKeyChain(alias);
                    } catch (Exception e) {
                        Logger2.d(TAG, "Get internal Id through KeyChain got error! %s",
                                e.getMessage());
                    }
                    if (pair != null) {
                        // Keeps AppSettings in step with the cache; addAlias ignores aliases that
                        // are already saved.
                        addAlias(alias);
                        ids.put(alias, pair);
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return pair;
    }

    /**
     * The aliases in the cache, without touching KeyChain, so the UI thread may call it.
     */
    public List<String> getCertificateAliases() {
        // Reads only the cache, so it misses aliases not yet loaded by getId or reload.
        lock.readLock().lock();
        try {
            return new ArrayList<String>(ids.keySet());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Cache-only check with no thread check: an alias saved in AppSettings but never loaded
     * reports false.
     */
    public boolean containsId(String alias) {
        boolean contains = false;
        lock.readLock().lock();
        try {
            contains = ids.containsKey(alias);
        } finally {
            lock.readLock().unlock();
        }

        return contains;
    }

    /**
     * Delete credentials:<br>
     * 1. Remove alias in AppSetting<br>
     * 2. Remove the id from the cache
     * 
     * @return true if the alias was removed from AppSetting
     */
    public boolean removeId(String alias) {
        boolean removed = false;

        if (TextUtils.isEmpty(alias)) {
            Logger2.e(LogCategory.APP, "AuthorizedIdManager removeId() alias is empty");
        } else {
            // Settings and cache change under one write lock, so getId cannot re-add the alias
            // between the two steps.
            lock.writeLock().lock();
            try {
                removed = removeAlias(alias);
                ids.remove(alias);
            } finally {
                lock.writeLock().unlock();
            }

            // Listeners get the alias even when it was not saved, because the notification does
            // not depend on removed.
            notifyIdRemoved(alias);
        }

        return removed;
    }

    /**
     * We try to load from KeyChain, not from internal cache.
     */
    private HashMap<String, Pair2<PrivateKey, X509Certificate>> loadAllIds() {
        // Builds a fresh map from the saved alias list. Each alias whose load returns null or
        // throws is deleted from AppSettings, so one failed lookup drops it until it is installed
        // again.
        HashMap<String, Pair2<PrivateKey, X509Certificate>> newIds = new HashMap<String, Pair2<PrivateKey, X509Certificate>>();
        List<String> saved = AppSettings.getInstance().getTrustedIdentities();
        for (String alias : saved) {
            try {
                Pair2<PrivateKey, X509Certificate> pair = loadFromKeyChain(alias);
                if (pair == null) {
                    removeAlias(alias);
                } else {
                    newIds.put(alias, pair);
                }
            } catch (Exception e) {
                removeAlias(alias);
                Logger2.e(LogCategory.APP, "AuthorizedIdManager >>> loadAllIds() exception. [alias=%s] %s", alias,
                        e.getMessage());
            }
        }
        return newIds;
    }

    /**
     * Returns true only when the alias was new and has been written back; empty aliases and
     * duplicates change nothing.
     */
    public boolean addAlias(String alias) {
        boolean added = false;
        if (!TextUtils.isEmpty(alias)) {
            List<String> saved = AppSettings.getInstance().getTrustedIdentities();
            added = !saved.contains(alias);
            if (added) {
                saved.add(alias);
                AppSettings.getInstance().setTrustedIdentities(saved);
            }
        }

        return added;
    }

    /**
     * Returns true only when the alias was in the saved list, and writes the list back only in
     * that case.
     */
    private boolean removeAlias(String alias) {
        boolean removed = false;
        if (!TextUtils.isEmpty(alias)) {
            List<String> saved = AppSettings.getInstance().getTrustedIdentities();
            removed = saved.remove(alias);
            if (removed) {
                AppSettings.getInstance().setTrustedIdentities(saved);
            }
        }
        return removed;
    }

    /**
     * Pairs the KeyChain private key with the first certificate of the alias's chain. An empty
     * chain or a missing key gives null, while exceptions are logged and rethrown.
     */
    private Pair2<PrivateKey, X509Certificate> loadFromKeyChain(String refAlias)
            throws KeyChainException, InterruptedException {
        try {
            X509Certificate[] certs = KeyChain.getCertificateChain(AppRuntime.getContext(),
                    refAlias);
            // Checked before the key lookup, so an alias with no chain costs a single KeyChain
            // call.
            if (certs == null || certs.length < 1) {
                return null;
            }
            PrivateKey privateKey = KeyChain.getPrivateKey(AppRuntime.getContext(), refAlias);
            if (privateKey == null) {
                return null;
            } else {
                Pair2<PrivateKey, X509Certificate> id = new Pair2<PrivateKey, X509Certificate>(
                        privateKey, certs[0]);
                return id;
            }
        } catch (Exception e) {
            Logger2.d(TAG, "getInternalId [alias=%s] : %s", refAlias, e.getMessage());
            // Rethrowing the caught Exception compiles under the narrower throws clause, because
            // the try block can only throw these two checked types.
            throw e;
        }
    }

    /**
     * Compares against the init thread only, so this rule holds for the UI thread only when init
     * was called there.
     */
    private void checkNotUiThread() {
        if (Thread.currentThread() == ownerThread) {
            throw new IllegalStateException("This method should not be called from UI thread.");
        }
    }

    private void notifyIdRemoved(String refAlias) {
        // The size check skips the copy when nobody listens. Each listener is called in its own
        // try, so one that throws does not stop the rest.
        if (listeners.size() > 0) {
            for (SmimeErrorListener l : copyListeners()) {
                try {
                    l.onMessage(refAlias);
                } catch (Exception e) {
                    Logger2.d(TAG, "notify remove identity got error : %s", e.getMessage());
                }
            }
        }
    }

    private void notifyIdsUpdated() {
        // Same isolation as notifyIdRemoved, calling onDone after the cache was replaced.
        if (listeners.size() > 0) {
            for (SmimeErrorListener l : copyListeners()) {
                try {
                    l.onDone();
                } catch (Exception e) {
                    Logger2.d(TAG, "notify identity list updated got error : %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as itself. With T
        // inferred as RuntimeException the caller needs no throws clause, and the RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Rebuilds the cache from KeyChain on every broadcast it receives.
     */
    public static class KeyChainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the app's main thread by default, which is the owner thread when
            // init ran there, and reload throws on it. The reload therefore runs on an AsyncTask
            // background thread; getInstance still throws if init never ran.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AuthorizedIdManager.getInstance().reload();
                    return null;
                }
            }.execute();
        }

    }

}
