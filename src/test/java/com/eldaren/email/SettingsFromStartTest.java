package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import cn.eldaren.himail.R;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.icegreen.greenmail.util.GreenMail;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Setup jobs from the README start, with no account: a qq.com address takes the QQ login, and an
 * unknown server certificate's details show its subject and issuer. Its setup steps also serve
 * the tests that set an account up (each in its own class, so its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFromStartTest {
    static final String MANUAL_SETUP = "type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
            + ";key:MENU;tap:Dialog positive label;tap:imap;tap:account_security_type;tap:account_security_type_smtp"
            + ";type:account_server=127.0.0.1;type:account_port=3143;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
            + ";tap:actionbar_done;wait:3000";

    @Test
    public void qqAddressTakesTheQqLogin() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // the switch between auth code and password, tapped twice, comes back to the code
            app.play("type:account_email=someone@qq.com;tap:qq_switch_mode;tap:qq_switch_mode;tap:next");
            assertEquals(QQSetupActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }

    /** The certificate of a server whose issuer the phone doesn't know, as the login's TLS check meets it. */
    @Test
    public void certificateDetailsShowSubjectAndIssuer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Example CA,O=Example"), BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name("CN=127.0.0.1,O=Mail host"), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        StartApp app = new StartApp();
        app.start();
        app.top().startActivity(TrustCertificateActivity.createTrustIntent(app.top(),
                new CertificateVerifyException("127.0.0.1", new X509Certificate[]{certificate}, null)));
        app.play("idle;tap:" + app.top().getString(R.string.cert_trust_decision_show_details));
        View top = app.top().getWindow().getDecorView();
        TextView subject = top.findViewById(R.id.cert_subject_dn).findViewById(R.id.cert_dn_common_name);
        TextView issuer = top.findViewById(R.id.cert_issuer_dn).findViewById(R.id.cert_dn_common_name);
        assertEquals("127.0.0.1", subject.getText().toString());
        assertEquals("Example CA", issuer.getText().toString());
    }
}
