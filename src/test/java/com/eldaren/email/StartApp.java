package com.eldaren.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.eldaren.email.ui.Welcome;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.eas.EasServerStandIn;
import standin.gmail.GmailApiStandIn;
import standin.google.GoogleContactsStandIn;
import standin.oauth.OAuthProviderStandIn;
import standin.update.UpdateServerStandIn;
import standin.cloud.CloudServiceStandIn;

/**
 * The README's start command: runs the app in Robolectric as a phone would (Application.onCreate,
 * then the launcher activity), with GreenMail serving IMAP, POP3 and SMTP on loopback, and plays a
 * list of steps separated by ';' from -Dsteps=... or a file -DstepsFile=...:
 * tap:ID_NAME, tap:Visible text, type:ID_NAME=text, back, menu:ID_NAME, key:MENU (a hardware key),
 * idle, wait:MS (let MS pass on the looper's clock and the app's wall clock, PhoneRunner.Clock, with frames drawn; due alarms fire), png:FILE, texts,
 * long:ID_NAME or text (a finger held past the long-press timeout), swipe:ID_NAME or text[=right] (a finger across a row, leftward
 * unless =right), pull[:ID_NAME] (a finger down the list), ime:ID_NAME[=ACTION] (the keyboard's
 * action key: the field's own, or DONE, SEARCH, GO, SEND, NEXT), wifi (on an unmetered Wi-Fi
 * network; before the first screen step it holds when the app starts), deliver:FROM|SUBJECT|BODY[|FILE,FILE[|NAME: VALUE]]
 * (another sender's message to the GreenMail user, with optional attachments and one header; deliver:FILE a whole message file), password:NEW (the user's password on GreenMail
 * changes), push:FILE (the file put in the phone's Download folder), received (GreenMail's received
 * messages: subject, from, to, content type), storage (the files on external storage), sync (the system runs the sync adapters of the app's accounts for the authorities set to
 * sync), boot (the boot broadcast), signin (the provider's page in the OAuth web view redirects back to the app),
 * launch (the launcher icon again), restart (the app's process anew, its data kept), broadcast:ACTION|NAME=VALUE,
 * view:URI and share:FILE,FILE|TEXT (from another app); texts also shows the intents the app hands to other apps.
 * -Dolder=VERSIONCODE leaves an older version's stamp, so the app starts (and each restart starts) as updated over it.
 * -Dgmail=true makes the one user user@gmail.com (GreenMail, OAuth, Google contacts with one contact);
 * -Duser=ADDRESS makes it ADDRESS (e.g. user@outlook.com, an OAuth domain of the cloud's registry).
 * A tap on a list row is an item click; steps look in a shown popup first, then in a dialog, or else
 * in the screen, at shown views only (a disabled one takes no tap or typing); menu: chooses only an
 * item of a shown bar or its overflow; back closes a shown popup or dialog first; png: draws them over the screen. A started service is created and gets its start commands; activities
 * started together open in the order started; an activity opened over another pauses it, and
 * stops it unless the new one lets it show through (it restarts when it shows again); the window on top (a shown dialog's,
 * else the resumed top screen's) has the focus; a finished activity's result goes back to the activity that started it
 * for a result, and the one below resumes. KeyChain holds the PKCS#12 identity given as
 * -Didentity=FILE -DidentityPassword=PASSWORD (KeyChainShadow). The stand-ins of stubs/standin (Exchange ActiveSync, OAuth, update
 * server, Google contacts) run on loopback with the settings pointed at them; their addresses are
 * printed. The phone has external storage mounted and free memory, and its manifest permissions
 * are granted up front, as an install with "adb install -g" has them.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class, shadows = {StartApp.KeyChainShadow.class, StartApp.Microphone.class, StartApp.WidgetManagerShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<Activity> stack = new ArrayList<>();
    /** The media players the app has made, as the phone's speaker hears them. */
    public static final List<org.robolectric.shadows.ShadowMediaPlayer> PLAYERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The GreenMail user the README names; a dotted domain, as the setup's address check wants. */
    public static final String USER = Boolean.getBoolean("gmail") ? "user@gmail.com" : System.getProperty("user", "user@example.test");
    public static final String PASSWORD = "password";

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "idle;texts;png:target/start.png");
        String file = System.getProperty("stepsFile");
        if (file != null) {
            steps = new String(Files.readAllBytes(Paths.get(file))).replace('\n', ';');
        }
        mail = servers();
        List<Runnable> standIns = standIns(mail);
        phoneContacts();
        if (System.getProperty("identity") != null) {
            KeyChainShadow.install(System.getProperty("identity"), System.getProperty("identityPassword", ""));
        }
        try {
            play(steps);
            if (stack.isEmpty()) {
                start();
            }
        } finally {
            standIns.forEach(Runnable::run);
            mail.stop();
        }
    }

    GreenMail mail;

    /**
     * The phone's contacts provider (the phonebook step shows it), and Google Play services, which
     * the app asks for before it offers Google contact sync.
     */
    public com.eldaren.email.platform.MemoryProvider phoneContacts() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        return Phone.contacts;
    }

    /**
     * The phone's own state before the app starts: external storage mounted (and the app allowed to
     * use it, as the install grants), free storage space and free memory.
     */
    public static class Phone extends com.eldaren.email.app.Email {
        static com.eldaren.email.platform.MemoryProvider contacts;

        @Override
        public void onCreate() {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            // the public folders (DCIM, Download) lie on it, as on a phone
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
            android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
            memory.totalMem = 3L << 30;
            memory.availMem = 3L << 29;
            memory.threshold = 1L << 28;
            shadowOf((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
            shadowOf(this).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 8 GB of storage, half of it free
            for (java.io.File volume : new java.io.File[]{android.os.Environment.getExternalStorageDirectory(), getFilesDir().getParentFile()}) {
                org.robolectric.shadows.ShadowStatFs.registerStats(volume, 1 << 21, 1 << 20, 1 << 20);
            }
            // the system's alarms fire when they come due
            org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
            // the phone's contacts and calendar providers (another process's: the app's restart keeps them)
            if (contacts == null) {
                contacts = Robolectric.setupContentProvider(com.eldaren.email.platform.MemoryProvider.class, android.provider.ContactsContract.AUTHORITY);
                Robolectric.setupContentProvider(com.eldaren.email.platform.MemoryProvider.class, android.provider.CalendarContract.AUTHORITY);
                otherApps();
            }
            // the phone's speaker: every sound the app plays lasts two seconds
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
            org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
            super.onCreate();
        }


        /**
         * The phone's other apps that take what an app hands on: a viewer of files of any type
         * and the package installer (ACTION_VIEW of a content: or file: URI), share targets
         * (ACTION_SEND, ACTION_SEND_MULTIPLE of any type).
         */
        private void otherApps() {
            android.content.ComponentName other = new android.content.ComponentName("com.example.files", "com.example.files.Open");
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = other.getPackageName();
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = other.getPackageName();
            shadowOf(getPackageManager()).installPackage(info);
            shadowOf(getPackageManager()).addActivityIfNotPresent(other);
            for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
                android.content.IntentFilter filter = new android.content.IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                try {
                    filter.addDataType("*/*");
                } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(getPackageManager()).addIntentFilterForActivity(other, filter);
            }
            // the phone's Contacts app: its editor takes a new contact (INSERT) and an address for a contact (INSERT_OR_EDIT)
            android.content.ComponentName editor = new android.content.ComponentName("com.android.contacts", "com.android.contacts.Editor");
            info = new android.content.pm.PackageInfo();
            info.packageName = editor.getPackageName();
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = editor.getPackageName();
            shadowOf(getPackageManager()).installPackage(info);
            shadowOf(getPackageManager()).addActivityIfNotPresent(editor);
            for (String[] take : new String[][]{{Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_TYPE},
                    {Intent.ACTION_INSERT_OR_EDIT, android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE}}) {
                android.content.IntentFilter filter = new android.content.IntentFilter(take[0]);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                try {
                    filter.addDataType(take[1]);
                } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(getPackageManager()).addIntentFilterForActivity(editor, filter);
            }
        }
    }

    /**
     * Android's KeyChain, the system credential store, holding the PKCS#12 identity given as
     * -Didentity=FILE -DidentityPassword=PASSWORD: its chooser answers with that identity's alias,
     * as the user picking it and allowing the app (with none installed, as the user backing out),
     * and it hands out that identity's key and certificate chain.
     */
    @org.robolectric.annotation.Implements(android.security.KeyChain.class)
    public static class KeyChainShadow {
        private static String alias;
        private static java.security.PrivateKey key;
        private static java.security.cert.X509Certificate[] chain;

        public static void install(String file, String password) throws Exception {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                store.load(in, password.toCharArray());
            }
            for (String name : java.util.Collections.list(store.aliases())) {
                if (store.isKeyEntry(name)) {
                    alias = name;
                    key = (java.security.PrivateKey) store.getKey(name, password.toCharArray());
                    chain = java.util.Arrays.copyOf(store.getCertificateChain(name), store.getCertificateChain(name).length,
                            java.security.cert.X509Certificate[].class);
                    System.out.println("KeyChain identity: " + alias + " (" + chain[0].getSubjectX500Principal() + ")");
                    return;
                }
            }
            throw new IllegalArgumentException("no private key in " + file);
        }

        @org.robolectric.annotation.Implementation
        protected static void choosePrivateKeyAlias(Activity activity, android.security.KeyChainAliasCallback response, String[] keyTypes,
                java.security.Principal[] issuers, android.net.Uri uri, String preselected) {
            // the chooser answers later, on a binder thread
            new Thread(() -> response.alias(alias), "KeyChain chooser").start();
        }

        @org.robolectric.annotation.Implementation
        protected static java.security.PrivateKey getPrivateKey(android.content.Context context, String name) {
            return name != null && name.equals(alias) ? key : null;
        }

        @org.robolectric.annotation.Implementation
        protected static java.security.cert.X509Certificate[] getCertificateChain(android.content.Context context, String name) {
            return name != null && name.equals(alias) ? chain : null;
        }
    }

    /**
     * Android's key-frame interpolator as its native code runs it (Robolectric's legacy graphics leave it without time, so a
     * scroll bar's fade after a scroll never ended and the screen was redrawn at every frame): before the first key frame's
     * time its values, after the last one's its values, between two the straight line from one to the next.
     */
    @org.robolectric.annotation.Implements(android.graphics.Interpolator.class)
    public static class InterpolatorShadow {
        private final java.util.TreeMap<Integer, Integer> times = new java.util.TreeMap<>();
        private final java.util.Map<Integer, float[]> values = new java.util.HashMap<>();

        @org.robolectric.annotation.Implementation
        protected void reset(int valueCount, int frameCount) {
            times.clear();
            values.clear();
        }

        @org.robolectric.annotation.Implementation
        protected void setKeyFrame(int index, int msec, float[] frame, float[] blend) {
            times.put(index, msec);
            values.put(index, frame.clone());
        }

        @org.robolectric.annotation.Implementation
        protected android.graphics.Interpolator.Result timeToValues(int msec, float[] out) {
            if (times.isEmpty()) {
                return android.graphics.Interpolator.Result.NORMAL;
            }
            int from = times.firstKey();
            for (int index : times.keySet()) {
                from = times.get(index) <= msec ? index : from;
            }
            int to = msec < times.get(from) || times.higherKey(from) == null ? from : times.higherKey(from);
            float t = to == from ? 0 : (msec - times.get(from)) / (float) (times.get(to) - times.get(from));
            for (int i = 0; out != null && i < out.length && i < values.get(from).length; i++) {
                out[i] = values.get(from)[i] + (values.get(to)[i] - values.get(from)[i]) * t;
            }
            return msec < times.get(times.firstKey()) ? android.graphics.Interpolator.Result.FREEZE_START
                    : msec >= times.get(times.lastKey()) ? android.graphics.Interpolator.Result.FREEZE_END : android.graphics.Interpolator.Result.NORMAL;
        }
    }

    /**
     * The phone's microphone as MediaRecorder records it: stop() leaves in the output file the
     * recording of the time between start() and stop(), in the asked format: AMR-NB frames (silence,
     * 20 ms each) in a 3GPP file (OutputFormat.THREE_GPP) or bare with the AMR header (OutputFormat.AMR_NB).
     */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class Microphone extends org.robolectric.shadows.ShadowMediaRecorder {
        private long started;

        @Override
        @org.robolectric.annotation.Implementation
        protected void start() {
            super.start();
            started = android.os.SystemClock.uptimeMillis();
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop() called while not recording");
            }
            super.stop();
            int frames = (int) Math.max(1, (android.os.SystemClock.uptimeMillis() - started) / 20);
            byte[] samples = new byte[frames];
            // each frame: NO_DATA (frame type 15), quality bit set
            java.util.Arrays.fill(samples, (byte) 0x7C);
            try {
                byte[] file;
                if (getOutputFormat() == android.media.MediaRecorder.OutputFormat.AMR_NB) {
                    file = cat("#!AMR\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII), samples);
                } else {
                    file = threeGpp(samples, frames);
                }
                Files.write(Paths.get(getOutputPath()), file);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** ftyp, mdat (the frames), moov: one AMR-NB track (8 kHz, 160 samples a frame, one chunk). */
        private static byte[] threeGpp(byte[] samples, int frames) throws java.io.IOException {
            int ms = frames * 20;
            byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
            byte[] ftyp = box("ftyp", "3gp4".getBytes(), ints(0), "isom3gp4".getBytes());
            byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, matrix, new byte[24], ints(2));
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0, 0), new byte[]{1, 0, 0, 0}, matrix, ints(0, 0));
            byte[] mdhd = box("mdhd", ints(0, 0, 0, 8000, frames * 160, 0x55C40000));
            byte[] hdlr = box("hdlr", ints(0, 0), "soun".getBytes(), ints(0, 0, 0), "SoundHandle\0".getBytes());
            byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
            byte[] samr = box("samr", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16}, ints(0, 8000 << 16),
                    box("damr", "none".getBytes(), new byte[]{0, (byte) 0x81, (byte) 0xFF, 0, 1}));
            int offset = ftyp.length + 8;
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), samr), box("stts", ints(0, 1, frames, 160)),
                    box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 1, frames)), box("stco", ints(0, 1, offset)));
            byte[] minf = box("minf", box("smhd", ints(0, 0)), dinf, stbl);
            byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
            return cat(ftyp, box("mdat", samples), moov);
        }

        private static byte[] box(String type, byte[]... parts) throws java.io.IOException {
            byte[] body = cat(parts);
            return cat(ints(body.length + 8), type.getBytes(java.nio.charset.StandardCharsets.US_ASCII), body);
        }

        private static byte[] ints(int... values) {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(values.length * 4);
            for (int value : values) {
                buffer.putInt(value);
            }
            return buffer.array();
        }

        private static byte[] cat(byte[]... parts) throws java.io.IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (byte[] part : parts) {
                out.write(part);
            }
            return out.toByteArray();
        }
    }

    /**
     * Starts the loopback stand-ins of stubs/standin, points the settings at them and prints what a
     * user types; gives what stops them.
     */
    private static List<Runnable> standIns(GreenMail mail) throws Exception {
        com.eldaren.email.context.Preferences settings = com.eldaren.email.context.Preferences.getInstance();
        eas = new EasServerStandIn(USER, PASSWORD);
        eas.relayTo("127.0.0.1", 3025);
        eas.start();
        OAuthProviderStandIn oauth = new OAuthProviderStandIn(USER);
        oauth.start();
        settings.setOAuthServer(oauth.getBaseUrl());
        acceptTokens(mail, USER, oauth);
        GoogleContactsStandIn google = new GoogleContactsStandIn(USER, oauth::isValidAccessToken);
        google.start();
        settings.setGoogleContactsServer(google.getBaseUrl());
        GmailApiStandIn gmailApi = new GmailApiStandIn(USER, oauth::isValidAccessToken, "127.0.0.1", 3025);
        gmailApi.start();
        settings.setGmailApiServer(gmailApi.getBaseUrl());
        if (Boolean.getBoolean("gmail")) {
            // Gmail's IMAP and SMTP servers are GreenMail's
            settings.setGmailImapServer("127.0.0.1:3143");
            settings.setGmailSmtpServer("127.0.0.1:3025");
            // the Gmail user's address book holds one contact, for contact sync to bring
            google.addContact("Ada", "Lovelace", "ada@example.test", "+1 555 0100");
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        byte[] apk = apk();
        UpdateServerStandIn update = new UpdateServerStandIn(version + 1, "next", apk.length, "A newer version", "/app/himail.apk");
        update.setApk(apk);
        update.start();
        settings.setServerUrl(update.getBaseUrl());
        CloudServiceStandIn cloud = cloud();
        maps = new standin.map.MapServerStandIn();
        maps.start();
        settings.setMapServer(maps.getBaseUrl());
        System.out.println("Map server: " + maps.getBaseUrl());
        System.out.println("Exchange ActiveSync server: " + eas.getHost() + " port " + eas.getPort() + " (no SSL), user "
                + USER + " / " + PASSWORD);
        System.out.println("OAuth sign-in server: " + oauth.getBaseUrl() + " (user " + USER + ")");
        System.out.println("Google contacts server: " + google.getBaseUrl());
        System.out.println("Gmail API server: " + gmailApi.getBaseUrl() + " (sends through GreenMail's SMTP)");
        System.out.println("Update server: " + update.getBaseUrl() + " offers version " + (version + 1));
        return java.util.Arrays.asList(eas::stop, oauth::stop, google::stop, gmailApi::stop, update::stop, cloud::stop, maps::stop);
    }

    /** The Exchange stand-in and the map services' stand-in of the run (the world steps reach them). */
    public static EasServerStandIn eas;
    public static standin.map.MapServerStandIn maps;

    /**
     * The user's IMAP and SMTP logins on GreenMail take, beside the password, the OAuth stand-in's
     * access tokens (AUTHENTICATE / AUTH XOAUTH2), as a provider's mail servers do.
     */
    public static void acceptTokens(GreenMail mail, String user, OAuthProviderStandIn oauth) {
        com.icegreen.greenmail.user.UserImpl account = (com.icegreen.greenmail.user.UserImpl) mail.getUserManager().getUser(user);
        account.setTokenValidator(token -> oauth.isValidAccessToken(token) || token.equals(account.getPassword()));
    }

    /**
     * A small unsigned package of this app (its manifest, and the resource table that gives the
     * manifest's label, icon, theme and xml their values), such as a download might bring.
     */
    private static byte[] apk() throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipFile built = new java.util.zip.ZipFile("target/himail.ap_");
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (String entry : new String[]{"AndroidManifest.xml", "resources.arsc"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                built.getInputStream(built.getEntry(entry)).transferTo(out);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The vendor's cloud stand-in, which the "cloudServer" setting points at, with example.test
     * and outlook.com (signed in through the OAuth stand-in) registered as GreenMail's domains
     * for auto-config; it lets the device upload its online log.
     */
    public static CloudServiceStandIn cloud() throws Exception {
        CloudServiceStandIn cloud = new CloudServiceStandIn();
        cloud.addDomain("example.test", "127.0.0.1", 3143, 3110, 3025, false);
        cloud.addDomain("outlook.com", "127.0.0.1", 3143, 3110, 3025, false);
        cloud.addDomain("gmail.com", "127.0.0.1", 3143, 3110, 3025, false);
        cloud.setStatusCode(3);
        cloud.start();
        com.eldaren.email.context.Preferences.getInstance().setCloudServer(cloud.getBaseUrl());
        return cloud;
    }

    /**
     * GreenMail on loopback: IMAP 3143, POP3 3110, SMTP 3025, with USER / PASSWORD; and over TLS
     * with GreenMail's own self-signed certificate IMAPS 3993, POP3S 3995, SMTPS 3465.
     */
    public static GreenMail servers() throws Exception {
        tlsServerFactory();
        fetchPerRfc3501();
        for (int attempt = 1; ; attempt++) {
            ServerSetup[] setups = {new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3110, "127.0.0.1", "pop3"),
                    new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(3993, "127.0.0.1", "imaps"),
                    new ServerSetup(3995, "127.0.0.1", "pop3s"), new ServerSetup(3465, "127.0.0.1", "smtps")};
            // -Dgreenmail.verbose=true prints the protocol exchanges
            GreenMail mail = new GreenMail(Boolean.getBoolean("greenmail.verbose") ? ServerSetup.verbose(setups) : setups);
            try {
                mail.start();
                mail.setUser(USER, USER, PASSWORD);
                // the folders a provider makes for a new mailbox, beside INBOX
                for (String folder : new String[]{"Sent", "Drafts", "Trash", "Junk"}) {
                    mail.getManagers().getImapHostManager().createMailbox(mail.getUserManager().getUser(USER), folder);
                }
                return mail;
            } catch (IllegalStateException e) {
                // the ports are taken (another run on this machine): wait for them, up to 2 minutes
                mail.stop();
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }

    /**
     * GreenMail's FETCH of a message/rfc822 part whose Content-Type has no parameters (BODY[2] of a
     * mail with a bare attached message) answers the attached message's own part 2, or its text
     * alone, where RFC 3501 gives the whole attached message, header and body; and it trims a
     * numbered part's body (BODY[2] of a text file ending in newlines loses them). Its FetchCommand
     * is defined here, before GreenMail loads it, from its own class file with one step first in
     * handleBodyFetch: a section naming such a part fetches it whole (section "").
     */
    static synchronized void fetchPerRfc3501() throws Exception {
        org.objectweb.asm.ClassReader reader;
        try (java.io.InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("com/icegreen/greenmail/imap/commands/FetchCommand.class")) {
            reader = new org.objectweb.asm.ClassReader(in);
        }
        org.objectweb.asm.ClassWriter writer = new org.objectweb.asm.ClassWriter(reader, org.objectweb.asm.ClassWriter.COMPUTE_MAXS);
        reader.accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9, writer) {
            @Override
            public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                org.objectweb.asm.MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
                return !name.equals("handleBodyFetch") ? method : new org.objectweb.asm.MethodVisitor(org.objectweb.asm.Opcodes.ASM9, method) {
                    @Override
                    public void visitCode() {
                        // section = fetchedSection(message, section) and message = fetchedMessage(message, section), both from the given pair
                        super.visitCode();
                        String self = StartApp.class.getName().replace('.', '/');
                        String pair = "(Ljakarta/mail/internet/MimeMessage;Ljava/lang/String;)";
                        for (String[] step : new String[][]{{"fetchedSection", "Ljava/lang/String;"}, {"fetchedMessage", "Ljakarta/mail/internet/MimeMessage;"}}) {
                            visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 1);
                            visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 2);
                            visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESTATIC, self, step[0], pair + step[1], false);
                        }
                        visitVarInsn(org.objectweb.asm.Opcodes.ASTORE, 1);
                        visitVarInsn(org.objectweb.asm.Opcodes.ASTORE, 2);
                    }
                };
            }
        }, 0);
        try {
            java.lang.invoke.MethodHandles.privateLookupIn(com.icegreen.greenmail.imap.commands.CommandParser.class, java.lang.invoke.MethodHandles.lookup()).defineClass(writer.toByteArray());
        } catch (LinkageError e) {
            // defined already in this class loader, by an earlier start of the servers
        }
    }

    public static String fetchedSection(jakarta.mail.internet.MimeMessage message, String section) throws Exception {
        return fetchedPart(message, section) != null ? "" : section;
    }

    public static jakarta.mail.internet.MimeMessage fetchedMessage(jakarta.mail.internet.MimeMessage message, String section) throws Exception {
        jakarta.mail.internet.MimeMessage part = fetchedPart(message, section);
        return part != null ? part : message;
    }

    /**
     * What SECTION (part numbers only) names, to be fetched whole: the attached message of a bare
     * message/rfc822 part, or any other part but a multipart as its body stands, trailing whitespace
     * included; else null.
     */
    private static jakarta.mail.internet.MimeMessage fetchedPart(jakarta.mail.internet.MimeMessage message, String section) throws Exception {
        if (!section.matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        jakarta.mail.Part part = message;
        for (String number : section.split("\\.")) {
            if (!(part.getContent() instanceof jakarta.mail.Multipart)) {
                return null;
            }
            part = ((jakarta.mail.Multipart) part.getContent()).getBodyPart(Integer.parseInt(number) - 1);
        }
        if ("message/rfc822".equalsIgnoreCase(part.getContentType())) {
            return (jakarta.mail.internet.MimeMessage) part.getContent();
        }
        if (part.isMimeType("multipart/*")) {
            return null;
        }
        java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
        part.writeTo(whole);
        String text = whole.toString(java.nio.charset.StandardCharsets.ISO_8859_1);
        byte[] body = text.substring(text.startsWith("\r\n") ? 2 : text.indexOf("\r\n\r\n") + 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return new jakarta.mail.internet.MimeMessage((jakarta.mail.Session) null) {
            @Override
            public void writeTo(java.io.OutputStream out) throws java.io.IOException {
                out.write(body);
            }
        };
    }

    /**
     * GreenMail's TLS servers enable anonymous suites that the phone's TLS provider (Conscrypt,
     * first under Robolectric) refuses, so their factory, and the JDK's TLS classes that it uses,
     * are made once with the JDK's own provider first; the app's side keeps the phone's provider.
     */
    static synchronized void tlsServerFactory() throws java.security.GeneralSecurityException {
        java.security.Provider phone = java.security.Security.getProviders("SSLContext.TLS")[0];
        int position = java.util.Arrays.asList(java.security.Security.getProviders()).indexOf(phone) + 1;
        java.security.Security.removeProvider(phone.getName());
        try {
            com.icegreen.greenmail.util.DummySSLServerSocketFactory.getDefault();
            javax.net.ssl.SSLContext jdk = javax.net.ssl.SSLContext.getInstance("TLS");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } finally {
            java.security.Security.insertProviderAt(phone, position);
        }
    }

    /** Grants the manifest's permissions and opens the launcher activity, as a phone would. */
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (wanted != null) {
            shadowOf(app).grantPermissions(wanted);
        }
        // the system's auto-sync switch is on, as it is on a phone out of the box
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        if (!installed) {
            older(System.getProperty("older"));
            installed = true;
        }
        open(Welcome.class, new Intent(Intent.ACTION_MAIN));
        idle();
    }

    private boolean installed;

    /**
     * -Dolder=VERSIONCODE: the app was installed before as an older version, which left its
     * version stamp (OldVersionCode, in the settings' file) and no more, and is now updated over
     * it: the package's last update is later than its first install.
     */
    private static void older(String code) {
        if (code != null) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("Jademail.Main", android.content.Context.MODE_PRIVATE).edit().putInt("OldVersionCode", Integer.parseInt(code)).commit();
            android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.lastUpdateTime = System.currentTimeMillis();
            info.firstInstallTime = info.lastUpdateTime - 30L * 24 * 3600 * 1000;
        }
    }

    /** Plays the steps, separated by ';'. */
    public void play(String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                try {
                    step(step);
                } catch (Outside e) {
                    System.out.println("== " + step + ": outside the popup, which it closes; it reaches nothing else");
                    idle();
                }
            }
        }
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isFinishing()) {
                return stack.get(i);
            }
        }
        return stack.get(stack.size() - 1);
    }

    private void step(String step) throws Exception {
        String cmd = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (world(cmd, arg)) {
            return;
        }
        if (stack.isEmpty() && !cmd.equals("wait") && !(left && cmd.matches("texts|notification|back|png|widget"))) {
            // a wait needs no screen: the app left (or never opened) stays so; left before a restart, so do the shade, the launcher (its back, a screenshot, a widget placed)
            start();
        }
        Activity activity = stack.isEmpty() ? null : top();
        switch (cmd) {
            case "tap": {
                // up to the view that takes the touch: a clickable one, or a list row (an item click; a spinner's shown item is no row)
                View found = find(arg);
                View v = found;
                while (v != null && !v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView && !(v.getParent() instanceof android.widget.Spinner)) && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                // where nothing around it takes the touch (a list of icons without text), its first clickable child
                if (v != null && !v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView) && found instanceof ViewGroup) {
                    View inside = clickable((ViewGroup) found, new int[]{1});
                    v = inside != null ? inside : v;
                }
                if (v == null) {
                    throw new IllegalStateException("no view " + arg);
                }
                if (!v.isEnabled()) {
                    // a disabled view takes no tap
                    System.out.println("== not enabled: " + arg);
                } else if (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
                    // nothing clickable under the finger: the touch itself (a view that reads touches, e.g. a guide's confirm)
                    drag(found, 0, 0, 0, 0, 50);
                } else if (!reaches(v != found && within(v, found) ? v : found, v)) {
                    // another view drawn over it (a guide, an open drawer's scrim) took the whole touch
                } else if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                break;
            }
            case "long": {
                // a finger held on the view past the long-press timeout, then lifted; =MS: held MS milliseconds, on the wall clock too
                boolean held = arg.matches(".*=\\d+");
                long ms = held ? Long.parseLong(arg.substring(arg.lastIndexOf('=') + 1)) : android.view.ViewConfiguration.getLongPressTimeout() + 100;
                View v = find(held ? arg.substring(0, arg.lastIndexOf('=')) : arg);
                if (v == null) {
                    throw new IllegalStateException("no view " + arg);
                }
                wallClock = held;
                try {
                    drag(v, 0, 0, 0, 0, ms);
                } finally {
                    wallClock = false;
                }
                break;
            }
            case "swipe": {
                // a finger across the row, leftward (or =right), as the list's swipe gestures take it: 80% of the row, or =DPdp (=right,DPdp) DP dp
                java.util.regex.Matcher form = java.util.regex.Pattern.compile("(.*?)(=right)?(?:[=,](\\d+)dp)?").matcher(arg);
                form.matches();
                boolean right = form.group(2) != null;
                View v = find(form.group(1));
                if (v == null) {
                    throw new IllegalStateException("no view " + arg);
                }
                float width = form.group(3) == null ? v.getWidth() * 0.8f : Integer.parseInt(form.group(3)) * v.getResources().getDisplayMetrics().density;
                drag(v, right ? -width / 2 : width / 2, 0, right ? width : -width, 0, 100);
                break;
            }
            case "drawer": {
                // a finger drawn from the screen's left edge, as to open the side drawer; a shown dialog takes it (it is modal)
                if (dialog() != null) {
                    throw new IllegalStateException("no view drawer");
                }
                outsidePopup();
                View root = activity.getWindow().getDecorView();
                drag(root, 5 - root.getWidth() / 2f, 0, root.getWidth() * 0.6f, 0, 300);
                break;
            }
            case "scroll": {
                // a finger up the list from its bottom, as to see the rows below
                View v = find(arg);
                if (v == null) {
                    throw new IllegalStateException("no list " + arg);
                }
                drag(v, 0, v.getHeight() / 2f - 10, 0, -v.getHeight() * 0.6f, 300);
                break;
            }
            case "pull": {
                // a finger down the list from its top
                View v = arg.isEmpty() ? scrolling(screen(activity)) : find(arg);
                if (v == null) {
                    throw new IllegalStateException("no list " + arg);
                }
                drag(v, 0, -v.getHeight() / 2f + 10, 0, v.getHeight() * 0.6f, 100);
                break;
            }
            case "ime": {
                // the keyboard's action key: the field's own action, or the one named (DONE, SEARCH, ...)
                String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                TextView v = field(find(name));
                if (v == null) {
                    throw new IllegalStateException("no field " + arg);
                }
                int action = v.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                if (arg.contains("=")) {
                    action = (Integer) android.view.inputmethod.EditorInfo.class.getField("IME_ACTION_" + arg.substring(arg.indexOf('=') + 1)).get(null);
                }
                v.requestFocus();
                v.onEditorAction(action == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
                        ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "type": {
                // A compound editor (a layout holding an EditText) takes the text in its first field.
                TextView v = field(find(arg.substring(0, arg.indexOf('='))));
                if (v == null || !onScreen(v)) {
                    throw new IllegalStateException("no field " + arg);
                }
                if (!v.isEnabled()) {
                    // a disabled field takes no typing
                    System.out.println("== not enabled: " + arg);
                    break;
                }
                v.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "back":
                // a shown popup or dialog takes the back key first, as on a phone; with the app left, back is the launcher's
                if (activity != null && !activity.isFinishing() && !backToWindow()) {
                    activity.onBackPressed();
                }
                break;
            case "key": {
                // A hardware key, e.g. key:MENU, pressed and released, as the activity's
                // onKeyDown/onKeyUp receive it (the support action bar would take the menu key first); a shown dialog takes the keys.
                int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                android.view.KeyEvent.Callback keys = dialog() != null ? dialog() : activity;
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code).dispatch(keys, null, keys);
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code).dispatch(keys, null, keys);
                break;
            }
            case "menu": {
                // as a finger chooses it: an item that a shown bar or its overflow holds, visible and enabled, and no dialog over the bar;
                // a focusable popup takes the finger (it closes), a view drawn over the bar (a guide) the whole touch
                outsidePopup();
                android.support.v7.widget.ActionMenuView shown = dialog() == null ? bar(activity.getWindow().getDecorView(), id(arg)) : null;
                android.support.v7.view.menu.MenuBuilder bar = shown == null ? null : shown.peekMenu();
                android.view.MenuItem item = bar == null ? null : bar.findItem(id(arg));
                if (item == null || !item.isVisible()) {
                    throw new IllegalStateException("no view " + arg);
                } else if (!item.isEnabled()) {
                    System.out.println("== not enabled: " + arg);
                } else if (reaches(shown, shown)) {
                    bar.performItemAction(item, 0);
                }
                break;
            }
            case "png": {
                View root = activity == null || activity.isFinishing() ? null : activity.getWindow().getDecorView();
                if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
                    // the app left, or one that finished in onCreate never showed: the launcher shows, not the app
                    System.out.println("== launcher (the app is left), nothing saved");
                    break;
                }
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                // the windows over the screen, as the display puts them: a shown dialog (the screen dimmed behind it), then a popup
                for (View window : new View[]{dialog() == null ? null : dialog().getWindow().getDecorView(), popup() == null ? null : popup().getRootView()}) {
                    android.view.WindowManager.LayoutParams at = window == null ? null : (android.view.WindowManager.LayoutParams) window.getLayoutParams();
                    if (at != null && (at.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        canvas.drawColor(android.graphics.Color.argb((int) (at.dimAmount * 255), 0, 0, 0));
                    }
                    if (at != null) {
                        android.graphics.Rect place = new android.graphics.Rect();
                        android.view.Gravity.apply(at.gravity, window.getWidth(), window.getHeight(), new android.graphics.Rect(0, 0, root.getWidth(), root.getHeight()), at.x, at.y, place);
                        canvas.save();
                        canvas.translate(place.left, place.top);
                        window.draw(canvas);
                        canvas.restore();
                    }
                }
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            }
            case "texts":
                // with every activity finished the app is left: the launcher shows, not the app
                System.out.println(activity == null || activity.isFinishing() ? "== launcher (the app is left)" : "== " + activity.getClass().getName());
                if (activity != null && !activity.isFinishing()) {
                    texts(activity.getWindow().getDecorView());
                }
                android.app.Dialog dialog = dialog();
                if (dialog != null) {
                    System.out.println("== dialog");
                    texts(dialog.getWindow().getDecorView());
                }
                if (popup() != null) {
                    System.out.println("== popup");
                    texts(popup());
                }
                for (org.robolectric.shadows.ShadowMediaPlayer player : PLAYERS) {
                    if (player.getState() == org.robolectric.shadows.ShadowMediaPlayer.State.STARTED) {
                        System.out.println("== sound playing");
                    }
                }
                // each toast shown since the previous texts, oldest first
                List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
                while (toastsShown < toasts.size()) {
                    android.widget.Toast toast = toasts.get(toastsShown++);
                    CharSequence text = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text");
                    if (text == null && toast.getView() != null) {
                        // a toast with its own view (the app's icon and message) shows that view's text
                        text = viewText(toast.getView());
                    }
                    System.out.println("== toast: " + text);
                }
                while (handedShown < handedOut.size()) {
                    handedOut(handedOut.get(handedShown++));
                }
                // the launcher's widgets, with the rows it read from their list services
                for (java.util.Map.Entry<Integer, List<String>> widget : widgets.entrySet()) {
                    System.out.println("== widget " + widget.getKey());
                    widget.getValue().forEach(System.out::println);
                }
                // the status bar's notifications, as the pulled-down shade shows them
                for (android.app.Notification n : shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    System.out.println("== notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
                            + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + actions(n));
                }
                break;
            case "widget": {
                // the user puts the app's home-screen widget on the launcher: the system allocates and binds
                // its id, and the launcher opens the provider's configure activity for a result with the id
                placeWidget();
                break;
            }
            case "notification": {
                // TEXT[=LABEL]: in the pulled-down shade, a tap on the notification that shows TEXT (its content
                // intent), or on its action button LABEL, as the system's shade sends them
                String text = arg.contains("=") ? arg.substring(0, arg.lastIndexOf('=')) : arg;
                String label = arg.contains("=") ? arg.substring(arg.lastIndexOf('=') + 1) : null;
                android.app.NotificationManager shade = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                android.service.notification.StatusBarNotification tapped = null;
                for (android.service.notification.StatusBarNotification shown : shade.getActiveNotifications()) {
                    android.os.Bundle extras = shown.getNotification().extras;
                    for (String key : new String[]{android.app.Notification.EXTRA_TITLE, android.app.Notification.EXTRA_TEXT, android.app.Notification.EXTRA_BIG_TEXT}) {
                        tapped = tapped == null && String.valueOf(extras.getCharSequence(key)).contains(text) ? shown : tapped;
                    }
                }
                android.app.PendingIntent target = tapped == null ? null : label == null ? tapped.getNotification().contentIntent : null;
                for (int i = 0; tapped != null && label != null && tapped.getNotification().actions != null && i < tapped.getNotification().actions.length; i++) {
                    target = label.contentEquals(tapped.getNotification().actions[i].title) ? tapped.getNotification().actions[i].actionIntent : target;
                }
                if (target == null) {
                    throw new IllegalStateException("no notification " + arg);
                }
                target.send();
                if (label == null && (tapped.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    shade.cancel(tapped.getTag(), tapped.getId());
                }
                break;
            }
            case "signin": {
                // the user signs in on the provider's page shown in the web view: the page's
                // redirect back to the app is followed, as the web view does
                android.webkit.WebView page = (android.webkit.WebView) scrolling(activity.getWindow().getDecorView(), android.webkit.WebView.class);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(shadowOf(page).getLastLoadedUrl()).openConnection();
                connection.setInstanceFollowRedirects(false);
                String redirect = connection.getHeaderField("Location");
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect)) {
                    page.loadUrl(redirect);
                }
                break;
            }
            case "link": {
                // a finger on a link (its text or its address) in the shown web page: its URL goes to the page's web view client, as a tap's does
                android.webkit.WebView page = (android.webkit.WebView) scrolling(screen(activity), android.webkit.WebView.class);
                org.robolectric.shadows.ShadowWebView web = page == null ? null : shadowOf(page);
                org.jsoup.nodes.Element link = null;
                if (web != null && web.getLastLoadDataWithBaseURL() != null) {
                    for (org.jsoup.nodes.Element a : org.jsoup.Jsoup.parse(web.getLastLoadDataWithBaseURL().data, String.valueOf(web.getLastLoadDataWithBaseURL().baseUrl)).select("a[href]")) {
                        link = link == null && (a.text().equals(arg) || a.attr("href").equals(arg)) ? a : link;
                    }
                }
                if (link == null) {
                    throw new IllegalStateException("no link " + arg);
                }
                String url = link.absUrl("href").isEmpty() ? link.attr("href") : link.absUrl("href");
                if (!web.getWebViewClient().shouldOverrideUrlLoading(page, url)) {
                    page.loadUrl(url);
                }
                break;
            }
            case "pick": {
                // a finger on the picker that shows (a dialog's first): HH:MM on a time picker's dial, YYYY-MM-DD on a date picker's
                // calendar; each change reaches the picker's listener
                boolean date = arg.matches("\\d+-\\d+-\\d+");
                Class<?> kind = date ? android.widget.DatePicker.class : android.widget.TimePicker.class;
                View v = scrolling(screen(activity), kind);
                if (v == null || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
                    throw new IllegalStateException("no picker shows for " + arg);
                }
                String[] value = arg.split("[-:]");
                if (date) {
                    ((android.widget.DatePicker) v).updateDate(Integer.parseInt(value[0]), Integer.parseInt(value[1]) - 1, Integer.parseInt(value[2]));
                } else {
                    ((android.widget.TimePicker) v).setHour(Integer.parseInt(value[0]));
                    ((android.widget.TimePicker) v).setMinute(Integer.parseInt(value[1]));
                }
                break;
            }
            case "admin":
            case "screenlock": {
                // the user on the system screen the app opened (device admin, new screen lock):
                // activates the admin with the policies its device_admin.xml lists, or sets the PIN
                // ARG; the system refuses a PIN that the admin's rules don't allow, and the screen stays
                android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager)
                        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
                if (cmd.equals("admin")) {
                    android.content.ComponentName admin = systemScreen.intent.getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                    android.content.pm.ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(
                            new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin),
                            android.content.pm.PackageManager.GET_META_DATA).get(0);
                    android.app.admin.DeviceAdminInfo info = new android.app.admin.DeviceAdminInfo(RuntimeEnvironment.getApplication(), receiver);
                    shadowOf(dpm).setActiveAdmin(admin);
                    for (int policy = 0; policy < 32; policy++) {
                        if (info.usesPolicy(policy)) {
                            shadowOf(dpm).grantPolicy(admin, policy);
                        }
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
                } else if (dpm.resetPassword(arg, 0)) {
                    shadowOf(dpm).setActivePasswordSufficient(true);
                } else {
                    System.out.println("== the system refuses the screen lock " + arg);
                    break;
                }
                shadowOf(systemScreen.starter).receiveResult(systemScreen.intent, Activity.RESULT_OK, null);
                systemScreen = null;
                break;
            }
            case "idle":
                break;
            case "wait":
                // Lets MS milliseconds of the clock pass with frames drawn, as a user waits for an
                // animation to end.
                // Alarms that come due meanwhile fire. Past the first seconds the clock runs in
                // steps of a second, or, with nothing running, jumps to the next post or alarm, so waits of minutes
                // (a sync interval) or a day pass quickly.
                // The first seconds pass on the JVM's clock too (the servers' and the app's
                // threads run meanwhile); the rest moves the phone's wall clock on, which the app
                // reads (PhoneRunner.Clock), with the looper's: the app's RTC alarms (RunnableAlarm,
                // a scheduled send) fire once it passes them, and the 5 s after an alarm pass on
                // the JVM's clock too, for the work that it started (at least 1 s, then until it is done).
                long wallStart = System.currentTimeMillis();
                long phoneStart = PhoneRunner.Clock.now();
                long realFrom = android.os.SystemClock.uptimeMillis();
                int quiet = 0;
                boolean fired = false;
                for (long start = android.os.SystemClock.uptimeMillis(), end = start + Long.parseLong(arg), now = start; now < end;
                        now = android.os.SystemClock.uptimeMillis()) {
                    quiet = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy() ? quiet + 1 : 0;
                    if (fired && quiet >= 5 && now - realFrom >= 1000 && now - realFrom < 5000) {
                        // the work that the alarm started is done: the rest of its 5 s needs no JVM time
                        realFrom = now - 5000;
                        wallStart = System.currentTimeMillis() - 5000;
                    }
                    long pass = now - realFrom < 5000 ? 20 : Math.min(1000, end - now);
                    if (pass == 1000 && quiet > 0) {
                        // nothing runs meanwhile: the clocks jump to the next of the looper's posts and the app's
                        // alarms (or the wait's end), the wall clock first, so the post sees its time
                        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                        long jump = Math.min(end - now, next > 0 ? next - now : Long.MAX_VALUE);
                        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication()
                                .getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
                            jump = alarm.type <= android.app.AlarmManager.RTC ? Math.min(jump, alarm.triggerAtTime - PhoneRunner.Clock.now()) : jump;
                        }
                        pass = Math.max(pass, jump);
                        PhoneRunner.Clock.advanceTo(phoneStart + now + pass - start);
                    }
                    idleRound(pass);
                    Thread.sleep(Math.max(0, Math.min(now - realFrom, 5000) - (System.currentTimeMillis() - wallStart)));
                    PhoneRunner.Clock.advanceTo(phoneStart + android.os.SystemClock.uptimeMillis() - start);
                    org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
                    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                        if (alarm.type <= android.app.AlarmManager.RTC && alarm.triggerAtTime <= PhoneRunner.Clock.now()) {
                            alarms.fireAlarm(alarm);
                            fired = true;
                            realFrom = android.os.SystemClock.uptimeMillis();
                            wallStart = System.currentTimeMillis();
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    /**
     * The steps of the world around the app, which need no screen: wifi, deliver, password, push,
     * received, sync, boot, phonebook. True when the step was one of them.
     */
    private boolean world(String cmd, String arg) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        switch (cmd) {
            case "wifi": {
                android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "deliver": {
                // FROM|SUBJECT|BODY[|FILE,FILE[|NAME: VALUE]]: another sender's message, as it arrives at GreenMail
                String[] parts = arg.split("\\|", 5);
                if (parts.length == 1) {
                    // FILE: a whole message as another mail program wrote it (e.g. an S/MIME one made with openssl)
                    try (java.io.InputStream in = Files.newInputStream(Paths.get(arg))) {
                        mail.getUserManager().getUser(USER).deliver(new jakarta.mail.internet.MimeMessage(mail.getImap().createSession(), in));
                    }
                    break;
                }
                jakarta.mail.internet.MimeMessage message = new jakarta.mail.internet.MimeMessage(mail.getImap().createSession());
                message.setFrom(new jakarta.mail.internet.InternetAddress(parts[0]));
                message.setRecipients(jakarta.mail.Message.RecipientType.TO, USER);
                message.setSubject(parts[1], "UTF-8");
                message.setSentDate(new java.util.Date(PhoneRunner.Clock.now()));
                jakarta.mail.internet.MimeMultipart content = new jakarta.mail.internet.MimeMultipart();
                jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
                text.setText(parts.length > 2 ? parts[2] : "", "UTF-8");
                content.addBodyPart(text);
                for (String name : parts.length > 3 && !parts[3].isEmpty() ? parts[3].split(",") : new String[0]) {
                    jakarta.mail.internet.MimeBodyPart attachment = new jakarta.mail.internet.MimeBodyPart();
                    attachment.attachFile(name.trim());
                    content.addBodyPart(attachment);
                }
                message.setContent(content);
                if (parts.length > 4) {
                    // one header of the sender's, e.g. List-Unsubscribe: <mailto:leave@shop.example.test>
                    message.setHeader(parts[4].substring(0, parts[4].indexOf(':')).trim(), parts[4].substring(parts[4].indexOf(':') + 1).trim());
                }
                message.saveChanges();
                mail.getUserManager().getUser(USER).deliver(message);
                break;
            }
            case "password":
                // the provider changes the user's password (the app still holds the old one)
                mail.getUserManager().getUser(USER).setPassword(arg);
                // and, as providers do, ends the user's open IMAP and POP3 sessions, so the app logs in again
                java.lang.reflect.Field handlers = com.icegreen.greenmail.server.AbstractServer.class.getDeclaredField("handlers");
                handlers.setAccessible(true);
                for (com.icegreen.greenmail.server.AbstractServer server : new com.icegreen.greenmail.server.AbstractServer[]{mail.getImap(), mail.getPop3()}) {
                    List<?> open = (List<?>) handlers.get(server);
                    synchronized (open) {
                        new ArrayList<>(open).forEach(handler -> ((com.icegreen.greenmail.server.ProtocolHandler) handler).close());
                    }
                }
                break;
            case "push": {
                // FILE onto the phone's Download folder, as "adb push" puts it there
                java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                downloads.mkdirs();
                Files.copy(Paths.get(arg), new java.io.File(downloads, Paths.get(arg).getFileName().toString()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                break;
            }
            case "storage": {
                // the files on the phone's external storage and their sizes, as "adb shell ls -lR /sdcard" lists them
                java.nio.file.Path root = android.os.Environment.getExternalStorageDirectory().toPath();
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).forEach(f -> System.out.println("== storage: " + root.relativize(f) + " " + f.toFile().length() + " B"));
                }
                break;
            }
            case "received":
                // what was delivered to GreenMail's users (each one's INBOX; the sender's Sent copy is under folders), each mail
                // once, in the order it arrived, as their other mail programs would show it
                List<com.icegreen.greenmail.store.StoredMessage> delivered = new ArrayList<>();
                java.util.Set<String> ids = new java.util.HashSet<>();
                for (com.icegreen.greenmail.user.GreenMailUser user : mail.getUserManager().listUser()) {
                    delivered.addAll(mail.getManagers().getImapHostManager().getInbox(user).getMessages());
                }
                delivered.sort(java.util.Comparator.comparing(com.icegreen.greenmail.store.StoredMessage::getReceivedDate));
                for (com.icegreen.greenmail.store.StoredMessage stored : delivered) {
                    jakarta.mail.internet.MimeMessage message = stored.getMimeMessage();
                    if (message.getMessageID() != null && !ids.add(message.getMessageID())) {
                        continue;
                    }
                    System.out.println("== received: " + message.getSubject() + " | from " + java.util.Arrays.toString(message.getFrom())
                            + " | to " + java.util.Arrays.toString(message.getAllRecipients()) + " | " + message.getContentType());
                    printAttachedFiles(message.getContent());
                }
                break;
            case "folder":
                // the user makes a folder on the server, as in another mail program
                mail.getManagers().getImapHostManager().createMailbox(mail.getUserManager().getUser(USER), arg);
                break;
            case "folders":
                // the user's folders on the server with the subjects they hold
                for (com.icegreen.greenmail.store.MailFolder folder : mail.getManagers().getImapHostManager().listMailboxes(mail.getUserManager().getUser(USER), "*")) {
                    List<String> subjects = new ArrayList<>();
                    for (com.icegreen.greenmail.store.StoredMessage message : folder.getMessages()) {
                        subjects.add(message.getMimeMessage().getSubject());
                    }
                    System.out.println("== folder " + folder.getName() + ": " + subjects);
                }
                break;
            case "file": {
                // FOLDER|FROM|SUBJECT|BODY: a message filed in the user's server folder FOLDER (e.g. by a rule
                // on the server or another mail program), which the app sees only when it looks there
                String[] parts = arg.split("\\|", 4);
                jakarta.mail.internet.MimeMessage message = new jakarta.mail.internet.MimeMessage(mail.getImap().createSession());
                message.setFrom(new jakarta.mail.internet.InternetAddress(parts[1]));
                message.setRecipients(jakarta.mail.Message.RecipientType.TO, USER);
                message.setSubject(parts[2], "UTF-8");
                message.setSentDate(new java.util.Date(PhoneRunner.Clock.now()));
                message.setText(parts.length > 3 ? parts[3] : "", "UTF-8");
                message.saveChanges();
                com.icegreen.greenmail.imap.ImapHostManager host = mail.getManagers().getImapHostManager();
                host.getFolder(mail.getUserManager().getUser(USER), parts[0]).appendMessage(message, new jakarta.mail.Flags(), new java.util.Date(PhoneRunner.Clock.now()));
                break;
            }
            case "flags":
                // the user's server folders with each message's flags, as another mail program shows them
                for (com.icegreen.greenmail.store.MailFolder folder : mail.getManagers().getImapHostManager().listMailboxes(mail.getUserManager().getUser(USER), "*")) {
                    for (com.icegreen.greenmail.store.StoredMessage message : folder.getMessages()) {
                        System.out.println("== flags " + folder.getName() + ": " + message.getMimeMessage().getSubject()
                                + (message.getFlags().contains(jakarta.mail.Flags.Flag.SEEN) ? " | seen" : "") + (message.getFlags().contains(jakarta.mail.Flags.Flag.FLAGGED) ? " | flagged" : ""));
                    }
                }
                break;
            case "user": {
                // ADDRESS[|FROM|SUBJECT|BODY]: the provider has another user, ADDRESS with the same password
                // (for a second account), and another sender's message for them comes in over SMTP
                String[] parts = arg.split("\\|", 4);
                if (mail.getUserManager().getUserByEmail(parts[0]) == null) {
                    mail.setUser(parts[0], parts[0], PASSWORD);
                }
                if (parts.length > 2) {
                    com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : "", mail.getSmtp().getServerSetup());
                }
                break;
            }
            case "sync":
                sync(app);
                break;
            case "position": {
                // LAT,LON[|ADDRESS]: the phone's location service has a fix here (Wi-Fi and GPS on); the phone's
                // geocoder and the map service know the place's address
                String[] parts = arg.split("\\|", 2);
                double latitude = Double.parseDouble(parts[0].split(",")[0].trim());
                double longitude = Double.parseDouble(parts[0].split(",")[1].trim());
                android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
                shadowOf(locations).setLocationEnabled(true);
                for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
                    shadowOf(locations).setProviderEnabled(provider, true);
                    android.location.Location fix = new android.location.Location(provider);
                    fix.setLatitude(latitude);
                    fix.setLongitude(longitude);
                    fix.setAccuracy(20);
                    fix.setTime(PhoneRunner.Clock.now());
                    fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                    shadowOf(locations).simulateLocation(fix);
                }
                if (parts.length > 1) {
                    android.location.Address address = new android.location.Address(java.util.Locale.getDefault());
                    address.setAddressLine(0, parts[1]);
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    shadowOf(new android.location.Geocoder(app)).setFromLocation(java.util.Collections.singletonList(address));
                    maps.addPlace(latitude, longitude, parts[1]);
                }
                break;
            }
            case "eascontact": {
                // GIVEN FAMILY ADDRESS: a contact is added to the user's Exchange contacts (in another program)
                String[] names = arg.trim().split("\\s+");
                eas.addContact(names[0], names[1], names[2], null, null, null, null);
                break;
            }
            case "easmail": {
                // FROM|SUBJECT|BODY: another sender's message arrives in the user's Exchange Inbox
                String[] parts = arg.split("\\|", 3);
                eas.deliver(parts[0], USER, parts[1], parts.length > 2 ? parts[2] : "");
                break;
            }
            case "easevent": {
                // SUBJECT: an event tomorrow 09:00-10:00 UTC is added to the user's Exchange calendar (in another program)
                long tomorrow = (PhoneRunner.Clock.now() / 86400000L + 1) * 86400000L + 9 * 3600000L;
                eas.addEvent("uid-" + arg.hashCode(), arg, tomorrow, tomorrow + 3600000L, "Room 2");
                break;
            }
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "launch":
                launch();
                break;
            case "restart":
                restart();
                return true;
            case "broadcast":
                broadcast(arg);
                break;
            case "view":
                // another app opens a link (a browser, a note's back-link): ACTION_VIEW, as a link is tapped
                fromOutside(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            case "share":
                fromOutside(share(arg));
                return true;
            case "contact": {
                // NAME|ADDRESS,ADDRESS[|NUMBER]: the user adds a contact in the phone's Contacts app, kept on the phone (no account)
                String[] parts = arg.split("\\|", 3);
                android.content.ContentValues values = new android.content.ContentValues();
                values.putNull(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME);
                values.putNull(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE);
                long raw = android.content.ContentUris.parseId(app.getContentResolver().insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, values));
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[]{android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, parts[0], null});
                for (String address : parts.length > 1 && !parts[1].isEmpty() ? parts[1].split(",") : new String[0]) {
                    rows.add(new String[]{android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, address.trim(),
                            String.valueOf(android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME)});
                }
                if (parts.length > 2) {
                    rows.add(new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, parts[2],
                            String.valueOf(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)});
                }
                for (String[] row : rows) {
                    values = new android.content.ContentValues();
                    values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, raw);
                    values.put(android.provider.ContactsContract.Data.MIMETYPE, row[0]);
                    values.put(android.provider.ContactsContract.Data.DATA1, row[1]);
                    values.put(android.provider.ContactsContract.Data.DATA2, row[2]);
                    app.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
                }
                break;
            }
            case "phonebook":
                // what the phone's contacts and calendar apps show: each contact with its account, names, addresses and numbers,
                // each event's title, start and place, with its calendar
                try (android.database.Cursor raw = Phone.contacts.rows("raw_contacts", new String[]{"_id", "account_name", "account_type"}, null, null)) {
                    while (raw.moveToNext()) {
                        StringBuilder line = new StringBuilder("== contact (" + raw.getString(1) + ", " + raw.getString(2) + "):");
                        try (android.database.Cursor data = Phone.contacts.rows("data", new String[]{"data1"}, "raw_contact_id=?", new String[]{raw.getString(0)})) {
                            while (data.moveToNext()) {
                                line.append(" | ").append(data.getString(0));
                            }
                        }
                        System.out.println(line);
                    }
                }
                try (android.database.Cursor c = app.getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
                        new String[]{android.provider.CalendarContract.Events.TITLE, android.provider.CalendarContract.Events.DTSTART,
                                android.provider.CalendarContract.Events.EVENT_LOCATION, android.provider.CalendarContract.Events.CALENDAR_ID}, null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        System.out.println("== event: " + c.getString(0) + " | " + java.time.Instant.ofEpochMilli(c.getLong(1)) + " | " + c.getString(2)
                                + " | calendar " + c.getString(3));
                    }
                }
                break;
            default:
                return false;
        }
        if (!stack.isEmpty()) {
            idle();
        }
        return true;
    }

    /**
     * ACTION|NAME=VALUE|...: another app sends the broadcast with these string extras. As Android
     * does, it reaches the receivers that the app registered at run time and those of the manifest
     * whose filter takes it and that are exported; one that isn't is named and gets nothing.
     */
    private void broadcast(String arg) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] parts = arg.split("\\|");
        Intent intent = new Intent(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            intent.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
        }
        List<android.content.ComponentName> exported = new ArrayList<>();
        boolean closed = false;
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (r.activityInfo.exported) {
                exported.add(new android.content.ComponentName(r.activityInfo.packageName, r.activityInfo.name));
            } else {
                closed = true;
                System.out.println("== not exported, the broadcast doesn't reach it: " + r.activityInfo.name);
            }
        }
        if (!closed) {
            app.sendBroadcast(intent);
        } else {
            exported.forEach(c -> app.sendBroadcast(new Intent(intent).setComponent(c)));
        }
    }

    /**
     * FILE,FILE|TEXT: what another app shares, as ACTION_SEND (one file, or text alone) or
     * ACTION_SEND_MULTIPLE: each file is put in the phone's Download folder and shared as its
     * file: URI, the type is the files' MIME type (the common one, else its family, else any).
     */
    private static Intent share(String arg) throws java.io.IOException {
        String[] parts = arg.split("\\|", 2);
        ArrayList<android.net.Uri> streams = new ArrayList<>();
        String type = null;
        for (String name : parts[0].isEmpty() ? new String[0] : parts[0].split(",")) {
            java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            java.io.File copy = new java.io.File(downloads, Paths.get(name.trim()).getFileName().toString());
            Files.copy(Paths.get(name.trim()), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            streams.add(android.net.Uri.fromFile(copy));
            String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(copy.getName()).toLowerCase();
            String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            mime = mime != null ? mime : "application/octet-stream";
            type = type == null || type.equals(mime) ? mime
                    : type.substring(0, type.indexOf('/')).equals(mime.substring(0, mime.indexOf('/'))) ? mime.substring(0, mime.indexOf('/')) + "/*" : "*/*";
        }
        Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(type != null ? type : "text/plain");
        if (streams.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        if (parts.length > 1) {
            intent.putExtra(Intent.EXTRA_TEXT, parts[1]);
        }
        return intent;
    }

    /**
     * Another app starts the intent (a link, a share): Android picks the app's activity whose
     * manifest filter takes it (exported), opened in front; with the app not running, its process
     * starts for it and the launcher activity is not shown. None taking it is said.
     */
    private void fromOutside(Intent intent) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo target = null;
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)) {
            target = target == null && r.activityInfo.exported && r.activityInfo.packageName.equals(app.getPackageName()) ? r : target;
        }
        if (target == null) {
            System.out.println("== no activity of the app takes " + intent);
            return;
        }
        intent.setComponent(new android.content.ComponentName(target.activityInfo.packageName, target.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("== from another app: " + intent.getAction() + " to " + target.activityInfo.name);
        boolean alive = false;
        for (Activity a : stack) {
            alive |= !a.isFinishing();
        }
        if (alive) {
            app.startActivity(intent);
        } else {
            String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(wanted);
            open(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
        }
        idle();
    }

    /**
     * The launcher icon tapped again, the process still running: with the app's task alive it is
     * brought forward as it was; with every activity finished (the app left) or none yet, the
     * launcher activity opens anew in a new task.
     */
    private void launch() throws Exception {
        boolean alive = false;
        for (Activity a : stack) {
            alive |= !a.isFinishing();
        }
        if (alive) {
            System.out.println("== the app's task is brought forward");
            return;
        }
        if (stack.isEmpty()) {
            start();
            return;
        }
        open(Welcome.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }

    /**
     * The process ends and starts anew, as after a reboot: its activities, services, receivers
     * registered at run time, the app's static state, its lock on the search index and its log sinks are gone (no callback runs, as when a
     * process is killed; the old threads and main-looper posts are left to end); alarms and notifications go, as a reboot clears them.
     * The app's files, databases, preferences, system accounts, sync settings and the manifest's receivers stay. Then
     * Application.onCreate runs again; the next step that needs a screen (wait needs none) opens the launcher
     * activity, so a boot step in between is the boot broadcast reaching the new process; with the app left before,
     * texts, notification, back, png and widget need none either. The launcher shows placed widgets from their provider's
     * initial layout, and the system sends each provider APPWIDGET_UPDATE with its placed ids.
     */
    private void restart() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the windows of the old process go away with it
        org.robolectric.shadows.ShadowDialog.reset();
        left = stack.isEmpty() ? left : top().isFinishing();
        stack.clear();
        controllers.clear();
        paused.clear();
        stopped.clear();
        startedInOrder.clear();
        closed.clear();
        results.clear();
        starters.clear();
        services.clear();
        systemScreen = null;
        focused = null;
        // the receivers registered at run time go; the manifest's belong to the package and stay
        List<String> declared = new ArrayList<>();
        for (android.content.pm.ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
            declared.add(receiver.name);
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (!declared.contains(wrapper.getBroadcastReceiver().getClass().getName())) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) {
            // starts the old process asked for and didn't see through die with it
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        while (shadowOf(alarmManager).getNextScheduledAlarm() != null) {
            // a reboot clears the alarms
        }
        ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        java.util.List<?> callbacks = org.robolectric.util.ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        callbacks.clear();
        // what the old process held ends with it: the search index's lock (its IndexWriter is left open) and the log sinks it
        // added (Logger2 is kept whole, as its initialiser registers logcat's sink: that one alone stays)
        Object index = org.robolectric.util.ReflectionHelpers.getStaticField(com.eldaren.email.platform.index.IndexHelper.class, "instance");
        Object writer = index != null ? org.robolectric.util.ReflectionHelpers.getField(index, "indexWriter") : null;
        org.apache.lucene.store.Lock lock = writer != null ? org.robolectric.util.ReflectionHelpers.getField(writer, "writeLock") : null;
        if (lock != null) {
            lock.release();
        }
        java.util.Map<Object, int[]> sinks = new java.util.LinkedHashMap<>(org.robolectric.util.ReflectionHelpers.getStaticField(com.eldaren.email.log.Logger2.class, "sinks"));
        sinks.keySet().removeIf(sink -> !(sink instanceof com.eldaren.email.log.AndroidLogger));
        org.robolectric.util.ReflectionHelpers.setStaticField(com.eldaren.email.log.Logger2.class, "sinks", sinks);
        ProcessStatics.reset(StartApp.class.getClassLoader());
        // Entity2 is kept whole (its initialiser starts a thread), but a new process has no model loaded yet
        org.robolectric.util.ReflectionHelpers.setStaticField(com.eldaren.email.model.Entity2.class, "isReady", true);
        System.out.println("== the app's process ends and starts anew");
        // -Dolder: the new process is the update over the older version, which holds the accounts set up before
        older(System.getProperty("older"));
        app.onCreate();
        // the launcher shows each placed widget from its provider's initial layout; once the user is unlocked the system sends
        // each provider APPWIDGET_UPDATE with its placed ids: only what the new process then hands the launcher shows
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(app);
        java.util.Map<Integer, Object> placed = org.robolectric.util.ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        for (Integer id : widgets.keySet()) {
            // in the launcher's host view (the app's adapter is set on a list under one)
            android.appwidget.AppWidgetHostView host = new android.appwidget.AppWidgetHostView(app);
            host.addView(new android.widget.RemoteViews(app.getPackageName(), manager.getAppWidgetInfo(id).initialLayout).apply(app, host));
            org.robolectric.util.ReflectionHelpers.setField(placed.get(id), "view", host.getChildAt(0));
            widgets.put(id, new ArrayList<>());
        }
        for (android.content.ComponentName provider : widgets.keySet().stream().map(id -> manager.getAppWidgetInfo(id).provider).collect(java.util.stream.Collectors.toSet())) {
            app.sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    widgets.keySet().stream().filter(id -> provider.equals(manager.getAppWidgetInfo(id).provider)).mapToInt(Integer::intValue).toArray()));
        }
    }

    /** Whether the app was left (every screen finished) when its process last ended: its screens open only for a step that acts on one. */
    private boolean left;

    /**
     * As Android's SyncManager does: for each sync adapter in the manifest, runs it for the app's
     * system accounts of its type with the authority set to sync automatically or asked to sync
     * (ContentResolver.requestSync), with the system's auto-sync on.
     */
    private static void sync(android.app.Application app) throws Exception {
        android.content.pm.PackageManager packages = app.getPackageManager();
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        for (android.content.pm.ResolveInfo service : packages.queryIntentServices(new Intent("android.content.SyncAdapter"),
                android.content.pm.PackageManager.GET_META_DATA)) {
            String authority = null;
            String type = null;
            try (android.content.res.XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(packages, "android.content.SyncAdapter")) {
                while (xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG && "sync-adapter".equals(xml.getName())) {
                        authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
                        type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                    }
                }
            }
            for (android.accounts.Account account : accounts.getAccountsByType(type)) {
                org.robolectric.shadows.ShadowContentResolver.Status status = org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority, true);
                if (!android.content.ContentResolver.getMasterSyncAutomatically() || status.syncRequests == 0 && !status.syncAutomatically) {
                    continue;
                }
                status.syncRequests = 0;
                Class<? extends android.app.Service> cls = Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class);
                android.os.IBinder binder = Robolectric.buildService(cls).create().get().onBind(new Intent("android.content.SyncAdapter"));
                System.out.println("sync " + account.name + " " + authority);
                // the call comes from the system's SyncManager
                org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
                android.content.ISyncAdapter.Stub.asInterface(binder).startSync(null, authority, account, new android.os.Bundle());
                org.robolectric.shadows.ShadowBinder.reset();
            }
        }
    }

    /**
     * A finger put down at the centre of the view's shown part moved by (fromX, fromY), dragged by (dx, dy) over MS
     * milliseconds of the clock (in ten moves), then lifted, dispatched through the view's window.
     */
    /** Whether a finger's hold passes on the wall clock too (the app times some holds with System.currentTimeMillis). */
    private boolean wallClock;

    private void drag(View v, float fromX, float fromY, float dx, float dy, long ms) {
        android.graphics.Rect shown = new android.graphics.Rect();
        v.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX() + fromX;
        float y = shown.exactCenterY() + fromY;
        long down = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms / 10));
            if (wallClock) {
                try {
                    Thread.sleep(ms / 10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * The first list on screen (a pull-to-refresh layout, holding a list and its empty view, an AdapterView other than a
     * spinner, or a RecyclerView-like scrolling view), or view of the kinds given, under v.
     */
    private static View scrolling(View v, Class<?>... kinds) {
        kinds = kinds.length > 0 ? kinds : new Class<?>[]{uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout.class,
                android.widget.AdapterView.class, android.support.v4.view.ScrollingView.class};
        for (Class<?> kind : kinds) {
            if (onScreen(v) && kind.isInstance(v) && !(v instanceof android.widget.Spinner)) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = scrolling(((ViewGroup) v).getChildAt(i), kinds);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until it and the background work are quiet, and opens started activities. */
    private void idle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 5 && round < 1500; round++) {
            // The clock moves on as on a phone, so delayed posts (timeouts, transitions) come due.
            if (idleRound(20)) {
                quiet = 0;
                continue;
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /**
     * One round of idle: MS ms of the clock, a frame, a finished activity's result handed back and an
     * activity started meanwhile opened (true).
     */
    private boolean idleRound(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        frame();
        focus();
        readWidgetRows();
        if (!stack.isEmpty() && pageReady(top().getWindow().getDecorView())) {
            return true;
        }
        for (Activity finished : stack) {
            if (finished.isFinishing() && closed.add(finished)) {
                // as Android does: setResult's code and data go to the starter's onActivityResult,
                // the finished activity is destroyed and the one below resumes
                Activity starter = starters.remove(finished);
                if (starter != null) {
                    shadowOf(starter).receiveResult(results.remove(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                Integer widget = configuring.remove(finished);
                if (widget != null) {
                    widgetConfigured(widget, shadowOf(finished).getResultCode());
                }
                org.robolectric.android.controller.ActivityController<? extends Activity> controller = controllers.get(finished);
                lifecycle(() -> (stopped.remove(finished) ? controller : (paused.remove(finished) ? controller : controller.pause()).stop()).destroy());
                paused.remove(finished);
                Activity below = top();
                if (paused.remove(below)) {
                    lifecycle(() -> (stopped.remove(below) ? controllers.get(below).restart() : controllers.get(below)).resume());
                }
                return true;
            }
        }
        // a started service is created once and handed each start, as Android runs it
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            try {
                services.computeIfAbsent(service.getComponent().getClassName(), name -> {
                    try {
                        return Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).onStartCommand(service, 0, ++serviceStarts);
            } catch (IllegalStateException e) {
                System.out.println("not found: " + service.getComponent());
            }
            return true;
        }
        if (stack.isEmpty() && !left) {
            // no screen yet: what the app started opens with the next step that needs one
            return false;
        }
        // the started list and the for-result list grow together: take one of each, the first started first
        Object[] first = firstStarted();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = (org.robolectric.shadows.ShadowActivity.IntentForResult) first[0];
        Intent next = (Intent) first[1];
        if (next != null && next.getComponent() == null && started != null && String.valueOf(next.getAction()).startsWith("android.app.action.")) {
            // a system screen (device admin, new screen lock): the admin and screenlock steps answer it
            System.out.println("== system screen: " + next.getAction());
            systemScreen = new SystemScreen(top(), next);
            return true;
        }
        if (next != null && next.getComponent() == null) {
            // an intent with no named target goes to another app (a viewer, a share, a chooser, an
            // installer): the texts step shows it
            handedOut.add(next);
            android.content.pm.ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            if (to != null && "com.android.contacts".equals(to.activityInfo.packageName)) {
                // the Contacts app's editor opens with what the intent gives and the user saves it
                // (INSERT_OR_EDIT: "create new contact" in its picker), kept on the phone
                try {
                    world("contact", (next.hasExtra("name") ? next.getStringExtra("name") : "") + "|" + next.getStringExtra("email")
                            + (next.hasExtra("phone") ? "|" + next.getStringExtra("phone") : ""));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return true;
        }
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // a singleTask activity already running is brought forward, the ones above it
                // cleared, and gets the intent in onNewIntent, as Android does
                Activity running = null;
                for (Activity a : stack) {
                    running = cls.isInstance(a) && !a.isFinishing() ? a : running;
                }
                if (running != null && RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode
                        == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                    stack.subList(stack.indexOf(running) + 1, stack.size()).forEach(Activity::finish);
                    Activity brought = running;
                    lifecycle(() -> controllers.get(brought).newIntent(next));
                    return true;
                }
                if (running != null && (next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == Intent.FLAG_ACTIVITY_CLEAR_TOP
                        && RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode
                        == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) {
                    // as Android does for a standard activity asked with CLEAR_TOP and not SINGLE_TOP:
                    // it and the ones above it finish, and it opens anew with the intent
                    stack.subList(stack.indexOf(running), stack.size()).forEach(Activity::finish);
                }
                Activity starter = stack.isEmpty() ? null : top();
                if (starter != null && !starter.isFinishing() && paused.add(starter)) {
                    lifecycle(() -> controllers.get(starter).pause());
                }
                Activity opened = open(cls, next);
                cover(starter, opened);
                if (started != null && started.requestCode >= 0) {
                    results.put(opened, next);
                    starters.put(opened, starter);
                }
                return true;
            } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
                System.out.println("not found: " + next.getComponent());
            }
        }
        return false;
    }

    /** The intents the app handed to other apps, and how many of them texts has shown. */
    private final List<Intent> handedOut = new ArrayList<>();
    private int handedShown;

    /**
     * Shows an intent the app handed to other apps (a chooser's with its title): action, type,
     * data and the name and size of each stream it carries, as the other app reads them.
     */
    private static void handedOut(Intent intent) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        String chooser = inner != null ? " (a chooser: " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + ")" : "";
        intent = inner != null ? inner : intent;
        List<android.net.Uri> streams = new ArrayList<>();
        Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
        if (stream instanceof android.net.Uri) {
            streams.add((android.net.Uri) stream);
        } else if (stream instanceof List) {
            for (Object uri : (List<?>) stream) {
                streams.add((android.net.Uri) uri);
            }
        }
        if (intent.getData() != null && !"mailto".equals(intent.getData().getScheme()) && !streams.contains(intent.getData())) {
            streams.add(0, intent.getData());
        }
        StringBuilder line = new StringBuilder("== to another app" + chooser + ": " + intent.getAction() + " | type " + intent.getType()
                + " | data " + intent.getData());
        for (String extra : new String[]{Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
            if (intent.hasExtra(extra)) {
                line.append(" | ").append(extra.substring(extra.lastIndexOf('.') + 1)).append(' ').append(intent.getCharSequenceExtra(extra));
            }
        }
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (android.net.Uri uri : streams) {
            String name = uri.getLastPathSegment();
            long size = 0;
            try {
                if ("content".equals(uri.getScheme())) {
                    try (android.database.Cursor c = resolver.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        name = c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : name;
                    }
                }
                try (java.io.InputStream in = resolver.openInputStream(uri)) {
                    size = in.transferTo(java.io.OutputStream.nullOutputStream());
                }
                line.append(" | stream ").append(name).append(' ').append(size).append(" B");
            } catch (Exception e) {
                line.append(" | stream ").append(uri).append(" unreadable: ").append(e);
            }
        }
        System.out.println(line);
    }

    /**
     * The back key to the window over the screen: a shown popup that takes keys (a focusable one,
     * e.g. an overflow) is dismissed, a shown dialog gets the key as its window does (a cancelable
     * one is cancelled). False when no such window shows.
     */
    private boolean backToWindow() {
        android.widget.PopupWindow popup = popupWindow();
        if (popup != null && popup.isFocusable()) {
            popup.dismiss();
            return true;
        }
        android.app.Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return true;
        }
        // the focused view takes the key before the keyboard does (onKeyPreIme): a field's open suggestion list closes
        View field = stack.isEmpty() ? null : top().getWindow().getDecorView().findFocus();
        if (field != null && field.dispatchKeyEventPreIme(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))) {
            field.dispatchKeyEventPreIme(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return true;
        }
        return false;
    }

    /** Activities started and not yet opened, each with its for-result entry, in the order they were started. */
    private final java.util.Deque<Object[]> startedInOrder = new java.util.ArrayDeque<>();

    /**
     * The activity started first and not yet opened (its for-result entry and intent, or nulls):
     * Robolectric hands the started ones newest first, Android opens them in the order started.
     */
    private Object[] firstStarted() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            startedInOrder.addFirst(new Object[]{stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult(), next});
        }
        return startedInOrder.isEmpty() ? new Object[2] : startedInOrder.removeFirst();
    }

    /** Activities stopped under another one (a subset of the paused ones). */
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    /**
     * As Android does once an activity opened over another: the one under it, paused, is stopped,
     * unless the new one lets it show through (a translucent or floating window, e.g. a dialog's).
     */
    private void cover(Activity under, Activity opened) {
        android.content.res.TypedArray window = opened.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean seeThrough = window.getBoolean(0, false) || window.getBoolean(1, false);
        window.recycle();
        if (!seeThrough && paused.contains(under) && !under.isFinishing() && stopped.add(under)) {
            lifecycle(() -> controllers.get(under).stop());
        }
    }

    /** The widgets on the launcher, by id, with the rows it shows in each; the configure activities by widget id. */
    private final java.util.Map<Integer, List<String>> widgets = new java.util.TreeMap<>();
    private final java.util.Map<Activity, Integer> configuring = new java.util.HashMap<>();
    private int widgetIds;

    /**
     * As a launcher and the system do when the user drops the app's widget on the home screen: the
     * provider is read from the manifest's receiver meta-data (android.appwidget.provider), an id is
     * allocated and bound to it, and the provider's configure activity opens for a result with the id.
     */
    private void placeWidget() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(app);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), android.content.pm.PackageManager.GET_META_DATA)) {
            try (android.content.res.XmlResourceParser xml = receiver.activityInfo.loadXmlMetaData(app.getPackageManager(), android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                while (xml != null && xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG && "appwidget-provider".equals(xml.getName())) {
                        info.provider = new android.content.ComponentName(app, receiver.activityInfo.name);
                        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
                        info.configure = configure == null ? null : new android.content.ComponentName(app, configure);
                        info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                    }
                }
            }
        }
        shadowOf(manager).addInstalledProvider(info);
        android.appwidget.AppWidgetHost host = new android.appwidget.AppWidgetHost(app, 1024);
        shadowOf(host).setAppWidgetIdToAllocate(++widgetIds);
        int id = host.allocateAppWidgetId();
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, info.provider);
        System.out.println("== the launcher places widget " + id + " (" + info.provider.getShortClassName() + ")");
        if (info.configure == null) {
            widgetConfigured(id, Activity.RESULT_OK);
            return;
        }
        // from the launcher with the app left, the configure activity opens alone
        Activity below = stack.isEmpty() ? null : top();
        if (below != null && !below.isFinishing() && paused.add(below)) {
            lifecycle(() -> controllers.get(below).pause());
        }
        configuring.put(open(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
                new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                        .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id)), id);
    }

    /** The launcher keeps the widget when its configure activity answers OK, and takes it away otherwise. */
    private void widgetConfigured(int id, int result) {
        if (result == Activity.RESULT_OK) {
            widgets.put(id, null);
            WidgetManagerShadow.CHANGED.add(id);
            readWidgetRows();
        } else {
            System.out.println("== the launcher removes widget " + id + " (its configuration was canceled)");
            android.appwidget.AppWidgetProviderInfo info = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetInfo(id);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setComponent(info.provider).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
    }

    /**
     * As the launcher does when told that a widget's list data changed (notifyAppWidgetViewDataChanged):
     * its list, shown from the widget's last RemoteViews, reads its rows again from the remote
     * adapter (the app's RemoteViewsService factory), each row's RemoteViews applied.
     */
    private void readWidgetRows() {
        for (Integer id : new ArrayList<>(widgets.keySet())) {
            View view = shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
            if (view == null || !WidgetManagerShadow.CHANGED.remove(id)) {
                continue;
            }
            List<String> rows = new ArrayList<>();
            android.widget.AbsListView list = view == null ? null : widgetList(view);
            if (list != null && list.getAdapter() != null) {
                ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    List<String> row = new ArrayList<>();
                    widgetTexts(list.getAdapter().getView(i, null, list), row);
                    rows.add(String.join(" | ", row));
                }
            }
            widgets.put(id, rows);
        }
    }

    private static android.widget.AbsListView widgetList(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View list = ((ViewGroup) v).getChildAt(i) instanceof android.widget.AbsListView ? ((ViewGroup) v).getChildAt(i) : widgetList(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return (android.widget.AbsListView) list;
            }
        }
        return null;
    }

    /** The texts a widget's view shows (it lies on the launcher, not in this app's windows). */
    private static void widgetTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            widgetTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The rows each widget on the launcher shows, by widget id. */
    public java.util.Map<Integer, List<String>> widgets() {
        return widgets;
    }

    /**
     * The system's AppWidgetManager, as Robolectric plays it, which also tells the launcher when a
     * widget's list data changed (notifyAppWidgetViewDataChanged), so that it reads the rows again,
     * and hands each widget update to the launcher, which applies it later on its own main thread
     * (not inside the app's call: the list service that an update binds may update the widget again).
     */
    @org.robolectric.annotation.Implements(android.appwidget.AppWidgetManager.class)
    public static class WidgetManagerShadow extends org.robolectric.shadows.ShadowAppWidgetManager {
        static final java.util.Set<Integer> CHANGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

        @org.robolectric.annotation.Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            for (int id : ids) {
                CHANGED.add(id);
            }
        }

        @org.robolectric.annotation.Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            CHANGED.add(id);
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected void updateAppWidget(int id, android.widget.RemoteViews views) {
            new android.os.Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
        }
    }

    /** Opens the activity (created, started, resumed) on top of the stack. */
    private Activity open(Class<? extends Activity> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (controller.get().isFinishing()) {
            // as Android does: one that finished in onCreate is neither started, resumed nor paused, only destroyed
            stopped.add(controller.get());
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        stack.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Runs a lifecycle change; a fault in the app's callback is printed and the run goes on. */
    private static void lifecycle(Runnable change) {
        try {
            change.run();
        } catch (RuntimeException e) {
            System.out.println("lifecycle: " + e);
            e.printStackTrace(System.out);
        }
    }

    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();
    /** Activities paused under another one, and those finished and destroyed. */
    private final java.util.Set<Activity> paused = new java.util.HashSet<>();
    private final java.util.Set<Activity> closed = new java.util.HashSet<>();

    private int toastsShown;
    private final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();
    private int serviceStarts;

    /** The system screen the app opened for a result and waits on, with its starter. */
    private SystemScreen systemScreen;

    private static class SystemScreen {
        final Activity starter;
        final Intent intent;

        SystemScreen(Activity starter, Intent intent) {
            this.starter = starter;
            this.intent = intent;
        }
    }

    /** The activities started for a result, with their request intent and their starter. */
    private final java.util.Map<Activity, Intent> results = new java.util.LinkedHashMap<>();
    private final java.util.Map<Activity, Activity> starters = new java.util.HashMap<>();

    /**
     * Draws the top screen and a dialog shown over it, as the display's frames do on a phone
     * (Robolectric's own traversals don't call onDraw), so animations that advance in onDraw move on
     * (e.g. a dialog's pager scrolling to its next page).
     */
    private void frame() {
        if (stack.isEmpty()) {
            return;
        }
        android.app.Dialog shown = dialog();
        for (View root : new View[] {top().getWindow().getDecorView(), shown != null ? shown.getWindow().getDecorView() : null}) {
            // a destroyed screen (the last one left, before the next opens) is no longer drawn
            if (root != null && root.isAttachedToWindow() && root.getWidth() > 0 && root.getHeight() > 0) {
                if (screen == null || screen.getWidth() < root.getWidth() || screen.getHeight() < root.getHeight()) {
                    screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // each frame draws afresh (Robolectric's legacy canvas adds every draw to the bitmap's description, which grew with each frame)
                if (org.robolectric.config.ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.LEGACY) {
                    shadowOf(screen).setDescription("");
                }
                root.draw(new Canvas(screen));
            }
        }
    }

    private Bitmap screen;

    /** The window that has the focus: its root view, or null. */
    private View focused;

    /**
     * As the window manager does: the window on top has the focus, a dialog's shown over the top screen, else the top
     * screen's while it is resumed on top (none with the app left); the window that had it loses it.
     */
    private void focus() {
        Activity activity = stack.isEmpty() ? null : top();
        View window = dialog() != null ? dialog().getWindow().getDecorView()
                : activity != null && !activity.isFinishing() && !paused.contains(activity) ? activity.getWindow().getDecorView() : null;
        if (window != focused) {
            for (View v : new View[]{focused, window}) {
                // a window already gone (a closed dialog, a destroyed screen) is told nothing
                if (v != null && v.getViewRootImpl() != null) {
                    ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(v.getViewRootImpl())).callWindowFocusChanged(v == window);
                }
            }
            focused = window;
        }
    }

    /** The pages whose script's first report was played, by web view. */
    private final java.util.Map<View, Object> readyPages = new java.util.WeakHashMap<>();

    /**
     * Plays the first report of a reader page's own script (assets/reader/reader.js calls
     * mail.onContentHeightChange(height, width, true) once the page is laid out), which Robolectric
     * does not run: without it the renderer waits for the page and renders nothing after it.
     */
    private boolean pageReady(View v) {
        if (v instanceof android.webkit.WebView) {
            Object bridge = shadowOf((android.webkit.WebView) v).getJavascriptInterface("mail");
            Object page = shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL();
            if (bridge != null && page != null && readyPages.put(v, page) != page) {
                try {
                    java.lang.reflect.Method report = bridge.getClass().getMethod("onContentHeightChange", int.class, int.class, boolean.class);
                    report.setAccessible(true);
                    report.invoke(bridge, v.getHeight(), v.getWidth(), true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        boolean played = false;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            played |= pageReady(((ViewGroup) v).getChildAt(i));
        }
        return played;
    }

    /** Threads of the tests run before this one in the same JVM (their apps' timers and loops). */
    private final java.util.Set<Thread> earlier = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    /** When each sleeping thread was first seen asleep. */
    private final java.util.Map<Thread, Long> sleepers = new java.util.HashMap<>();

    /**
     * True while a thread other than this one runs, or sleeps in, the app's code (an executor's
     * task, a loader): its result will still be posted to the main looper. Threads parked on a
     * queue or lock, or blocked reading a socket, are idle; so is a thread seen asleep for more
     * than two seconds, a loop that sleeps between rounds (a release or rate thread).
     */
    private boolean backgroundBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] frames = e.getValue();
            if (t == Thread.currentThread() || frames.length == 0 || earlier.contains(t)) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement f : frames) {
                app |= f.getClassName().startsWith("com.eldaren.email.") && !f.getClassName().startsWith(StartApp.class.getName());
            }
            Thread.State state = t.getState();
            boolean sleeping = "sleep".equals(frames[0].getMethodName()) && "java.lang.Thread".equals(frames[0].getClassName());
            if (!sleeping) {
                sleepers.remove(t);
            } else if (System.currentTimeMillis() - sleepers.computeIfAbsent(t, k -> System.currentTimeMillis()) > 2000) {
                sleeping = false;
            }
            // a thread blocked reading a socket (an IMAP IDLE) waits for the server: idle too
            boolean reading = frames[0].isNativeMethod() && (frames[0].getClassName().startsWith("sun.nio.ch.")
                    || frames[0].getMethodName().startsWith("socketRead"));
            if (app && (state == Thread.State.RUNNABLE && !reading || state == Thread.State.BLOCKED || sleeping)) {
                return true;
            }
        }
        return false;
    }

    /** Each attached file of a received message, with what it holds, as the recipient's mail program opens it. */
    private static void printAttachedFiles(Object content) throws Exception {
        if (content instanceof jakarta.mail.Multipart) {
            jakarta.mail.Multipart multipart = (jakarta.mail.Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                jakarta.mail.BodyPart part = multipart.getBodyPart(i);
                if (part.getFileName() != null) {
                    byte[] bytes = part.getInputStream().readAllBytes();
                    System.out.println("==   file " + part.getFileName() + " " + bytes.length + " B: " + new String(bytes, java.nio.charset.StandardCharsets.UTF_8).trim());
                } else {
                    printAttachedFiles(part.getContent());
                }
            }
        }
    }

    /** What the `texts` step prints now, for a test to read. */
    public String texts() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            play("texts");
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /** True when a visible view of the top screen (or its dialog) shows the text, or text containing it. */
    public boolean shows(String text) {
        android.app.Dialog dialog = dialog();
        return contains(top().getWindow().getDecorView(), text)
                || dialog != null && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        if (v instanceof android.webkit.WebView && v.isShown()) {
            // what the page was given to show (Robolectric renders no web content)
            org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) v);
            String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
            if (page != null && page.contains(text)) {
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int id(String name) {
        Activity activity = top();
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The content of the popup window showing over the top screen (an overflow, a drop-down), or null. */
    private View popup() {
        android.widget.PopupWindow popup = popupWindow();
        return popup != null ? popup.getContentView() : null;
    }

    /** The popup window showing over the top screen, or null: one opened on a screen under it shows no more. */
    private android.widget.PopupWindow popupWindow() {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.content.Context owner = popup != null && popup.isShowing() ? popup.getContentView().getContext() : null;
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return owner != null && !stack.isEmpty() && owner == top() ? popup : null;
    }

    /** A finger put down outside a shown popup that takes the touches (a focusable one, e.g. an overflow) only closes it, as on a phone. */
    private void outsidePopup() {
        android.widget.PopupWindow popup = popupWindow();
        if (popup != null && popup.isFocusable()) {
            popup.dismiss();
            throw new Outside();
        }
    }

    /** The step's finger landed outside a focusable popup: it closed the popup and reached nothing else. */
    private static class Outside extends RuntimeException {
    }

    /**
     * Whether a finger put down on the view, through its window, lands on the view that takes it (or inside it, or on the
     * list holding that row): then it is lifted off as a cancelled touch, for the tap to act as the view takes it; else
     * whatever took it on top gets the whole touch. The finger aims where the view shows: at its centre or, where views
     * drawn after it (an open drawer's panel) cover that, at a point of it or of v left free, else at its centre.
     */
    private boolean reaches(View at, View v) throws ReflectiveOperationException {
        float[] point = aim(at);
        point = point != null ? point : aim(v);
        android.graphics.Rect shown = new android.graphics.Rect();
        at.getGlobalVisibleRect(shown);
        point = point != null ? point : new float[]{shown.exactCenterX(), shown.exactCenterY()};
        View root = at.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // down the windows' touch targets to the view that took the finger
        java.lang.reflect.Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
        first.setAccessible(true);
        View touched = root;
        for (Object target; touched instanceof ViewGroup && (target = first.get(touched)) != null; ) {
            java.lang.reflect.Field child = target.getClass().getDeclaredField("child");
            child.setAccessible(true);
            touched = (View) child.get(target);
        }
        boolean reached = within(touched, v) || touched == v.getParent() && touched instanceof android.widget.AdapterView;
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                reached ? android.view.MotionEvent.ACTION_CANCEL : android.view.MotionEvent.ACTION_UP, point[0], point[1], 0));
        return reached;
    }

    /** A point of the view's shown part, its centre first, that no shown view drawn after it covers, or null. */
    private static float[] aim(View v) {
        android.graphics.Rect shown = new android.graphics.Rect();
        v.getGlobalVisibleRect(shown);
        List<android.graphics.Rect> over = new ArrayList<>();
        for (View child = v; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                android.graphics.Rect r = new android.graphics.Rect();
                if (parent.getChildAt(i).isShown() && parent.getChildAt(i).getGlobalVisibleRect(r)) {
                    over.add(r);
                }
            }
        }
        float[] parts = {0.5f, 0.3f, 0.7f, 0.1f, 0.9f};
        for (float fy : parts) {
            for (float fx : parts) {
                int x = shown.left + (int) (shown.width() * fx), y = shown.top + (int) (shown.height() * fy);
                if (over.stream().noneMatch(r -> r.contains(x, y))) {
                    return new float[]{x, y};
                }
            }
        }
        return null;
    }

    /** Whether the view is the group or lies inside it. */
    private static boolean within(View v, View group) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == group) {
                return true;
            }
        }
        return false;
    }

    /** A notification's action buttons, as the shade shows them under it. */
    private static String actions(android.app.Notification n) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            labels.append(" [").append(n.actions[i].title).append("]");
        }
        return labels.toString();
    }

    /**
     * Whether the view shows on screen: shown, not on a pager's page scrolled out of the pager's view, and some of it inside
     * its window's visible area (not below the screen's edge, nor scrolled out of a scroll view or list).
     */
    private static boolean onScreen(View v) {
        for (View page = v; page.getParent() instanceof View; page = (View) page.getParent()) {
            View pager = (View) page.getParent();
            if (pager instanceof android.support.v4.view.ViewPager && (page.getRight() <= pager.getScrollX() || page.getLeft() >= pager.getScrollX() + pager.getWidth())) {
                return false;
            }
        }
        // a view that Robolectric lays out with no size (a web view: it draws no page) counts as shown where it stands inside the
        // shown part of the nearest group with a size, and inside the window (a row pushed past the screen's edge is laid out there with no height)
        android.graphics.Rect shown = new android.graphics.Rect();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View sized = v;
        while ((sized.getWidth() == 0 || sized.getHeight() == 0) && sized.getParent() instanceof View) {
            sized = (View) sized.getParent();
        }
        return v.isShown() && (sized == v ? v.getGlobalVisibleRect(shown) : sized.getGlobalVisibleRect(shown) && at[0] >= shown.left && at[0] <= shown.right
                && at[1] >= shown.top && at[1] <= shown.bottom && at[0] < v.getRootView().getWidth() && at[1] < v.getRootView().getHeight());
    }

    /** The first view with the id that shows (a finger finds no hidden one), or null. */
    private static View shownById(View v, int id) {
        if (v.getId() == id && onScreen(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownById(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks in the popup window showing over the screen, if any, then in a dialog, or else in the screen (shown views only: a dialog takes the touches);
     * KEY#N: the Nth clickable view inside the view KEY (e.g. the second of a list of icons without text).
     */
    private View find(String key) {
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(key);
        if (nth.matches()) {
            View group = find(nth.group(1));
            return group instanceof ViewGroup ? clickable((ViewGroup) group, new int[]{Integer.parseInt(nth.group(2))}) : null;
        }
        int id = id(key);
        View v = null;
        View popup = popup();
        if (popup != null) {
            v = id != 0 ? shownById(popup, id) : null;
            v = v != null ? v : findText(popup, key);
            if (v == null) {
                outsidePopup();
            }
        }
        View root = screen(top());
        v = v != null ? v : id != 0 ? shownById(root, id) : null;
        return v != null ? v : findText(root, key);
    }

    /** The dialog showing over the top screen (one of a screen under it, or of a closed one, shows no more), or null. */
    private android.app.Dialog dialog() {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && !stack.isEmpty(); i--) {
            android.content.Context owner = dialogs.get(i).getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && (owner == top() || !(owner instanceof Activity))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** What a finger reaches under the popups: a shown dialog (it is modal), else the screen. */
    private View screen(Activity activity) {
        return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The shown bar (a toolbar's actions and overflow) whose menu holds the item with the id, or null. */
    private static android.support.v7.widget.ActionMenuView bar(View v, int id) {
        android.support.v7.view.menu.MenuBuilder menu = v instanceof android.support.v7.widget.ActionMenuView && onScreen(v) ? ((android.support.v7.widget.ActionMenuView) v).peekMenu() : null;
        for (int i = 0; id != 0 && menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == id) {
                return (android.support.v7.widget.ActionMenuView) v;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.ActionMenuView found = bar(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Nth (n[0]) clickable view on screen inside the group, in tree order, or null. */
    private static View clickable(ViewGroup group, int[] n) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child.isClickable() && onScreen(child) ? (--n[0] == 0 ? child : null) : child instanceof ViewGroup ? clickable((ViewGroup) child, n) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView field(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                TextView found = child instanceof android.widget.EditText ? (TextView) child : child instanceof ViewGroup ? field(child) : null;
                if (found instanceof android.widget.EditText) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text that the view, or one inside it, shows. */
    private static CharSequence viewText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CharSequence text = viewText(((ViewGroup) v).getChildAt(i));
            if (text != null && text.length() > 0) {
                return text;
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && onScreen(v) && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View v) {
        if (v instanceof TextView && v.isShown()) {
            CharSequence s = ((TextView) v).getText();
            if (((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                // a password field shows its dots, as on the phone
                s = ((TextView) v).getTransformationMethod().getTransformation(s, v).toString();
            }
            CharSequence hint = ((TextView) v).getHint();
            if (s != null && s.length() > 0) {
                System.out.println(s);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("[" + hint + "]");
            }
        }
        if (v instanceof android.webkit.WebView && ((View) v.getParent()).isShown() && shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL() != null) {
            // the text of the page the web view was given (Robolectric draws no web content and
            // runs no page script; a web view that its page's script would show is still hidden)
            System.out.println("[page" + (v.isShown() ? "] " : ", hidden until its script runs] ")
                    + org.jsoup.Jsoup.parse(shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL().data).text());
        }
        List<View> children = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            children.add(((ViewGroup) v).getChildAt(i));
        }
        if (v instanceof android.support.v4.view.ViewPager) {
            // the page on screen first, then the pages beside it (previous, next), each once
            children.sort(java.util.Comparator.comparing((View page) -> !onScreen(page)).thenComparingInt(View::getLeft));
        }
        for (View child : children) {
            if (v instanceof android.support.v4.view.ViewPager && child.isShown() && !onScreen(child)) {
                System.out.println("== page beside");
            }
            texts(child);
        }
    }
}
