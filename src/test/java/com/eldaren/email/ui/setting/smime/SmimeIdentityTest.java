/*
 * Writes a PKCS#12 file holding one self-signed RSA identity and hands it to the KeyChain shadow,
 * whose chooser returns it when SMIMEActivity asks to install. The test then opens the listed
 * identity in CertificateActivity and removes it there. After each step it reads
 * AuthorizedIdManager's alias list. await polls a condition while moving the main looper's clock
 * forward and sleeping in real time, and fails if the condition never holds.
 */
package com.eldaren.email.ui.setting.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;
import com.eldaren.email.StartApp;
import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.model.Account2;
import com.eldaren.email.platform.security.AuthorizedIdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 49: in an account's S/MIME settings, "Install identity" takes the identity the system
 * credential store's chooser hands back (KeyChain, played as the start command plays it), the
 * settings list it, its details open in CertificateActivity, whose action removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.KeyChainShadow.class)
public class SmimeIdentityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A PKCS#12 file holding one self-signed identity for address under "me". */
    public static File identity(String address) throws Exception {
        // Subject and issuer are the same name, so the certificate is self-signed, with serial 1.
        // It is valid from one day before now to one day after (86400000 ms), so it is current
        // when checked.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test User,E=" + address);
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input makes an empty store, which KeyStore requires before
        // setKeyEntry.
        store.load(null, null);
        // The alias "me" is what the settings list shows and what getCertificateAliases reports;
        // the key and the file share one password.
        store.setKeyEntry("me", keys.getPrivate(), "secret".toCharArray(), new Certificate[]{cert});
        File file = File.createTempFile("identity", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each moving the looper clock 100 ms and sleeping 50 ms, about 5
        // seconds of real time; the assertion after the loop turns a timeout into a failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shown text view whose text is exactly text, under v. */
    private static View row(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void installedIdentityIsListedShownAndRemoved() throws Exception {
        // The identity is handed to the shadow before the activity opens, so the chooser has it
        // when Install identity is clicked.
        StartApp.KeyChainShadow.install(identity("user@localhost").getPath(), "secret");
        Account2 account = LoggedInAccount.imapWithInbox();
        SMIMEActivity settings = Robolectric.buildActivity(SMIMEActivity.class, SMIMEActivity.createIntent(app, account.getId2())).setup().get();
        settings.findViewById(R.id.install_identity).performClick();
        await(() -> row(settings.getWindow().getDecorView(), "me") != null);
        // The alias list must hold only "me".
        assertEquals(java.util.Collections.singletonList("me"), AuthorizedIdManager.getInstance().getCertificateAliases());

        View listed = row(settings.getWindow().getDecorView(), "me");
        // Climbs from the alias text to the nearest ancestor with a click listener, the row that
        // opens the details.
        while (!listed.hasOnClickListeners()) {
            listed = (View) listed.getParent();
        }
        listed.performClick();
        // Robolectric records the started activity without opening it, so the test builds
        // CertificateActivity from the recorded intent.
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(CertificateActivity.class.getName(), details.getComponent().getClassName());
        CertificateActivity certificate = Robolectric.buildActivity(CertificateActivity.class, details).setup().get();
        // The issued-to field shows the certificate's common name, Test User.
        assertEquals("Test User", ((TextView) certificate.findViewById(R.id.certificate_issue_to)).getText().toString());

        // The action-bar action removes the identity, and the activity finishes once it has; the
        // alias list must then be empty.
        certificate.findViewById(R.id.actionbar_action).performClick();
        await(certificate::isFinishing);
        assertTrue(AuthorizedIdManager.getInstance().getCertificateAliases().isEmpty());
    }
}
