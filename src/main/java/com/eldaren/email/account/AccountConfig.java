/*
 * Turns a JSON server description for one email address into an AccountGroup of Account2 settings.
 * The email constructor fixes the address, username and domain. accept then parses the lowercased
 * JSON into lists of EAS, IMAP and POP3 entries, built from ServerSettings subclasses, and records
 * hosts that carry a certificate id. buildConfig, called after accept, turns those lists into
 * accounts through createEntry and may append an EAS account from ensureEasSettings. The entry
 * lists and hosts are instance state: accept appends to them, and buildConfig and getHosts read
 * them.
 */
package com.eldaren.email.account;

import android.text.TextUtils;

import com.eldaren.email.account.Account2.AccountBuilder;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.ui.setup.SetupUtils;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.utils.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfig implements ConfigSource{
    /**
     * Pairs a host name with a number; addHost fills the number with a certificate id rather than
     * a network port.
     */
    public static class HostPort{
        final String host;
        final int port;

        HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
    protected int version;
    protected String email;
    protected String domain;
    protected String username;

    /**
     * Each welcome text starts empty and is replaced by its section's optional "welcome" value in
     * accept.
     */
    protected String pop3Welcome = "";
    protected ArrayList<Pop3Entry> pop3Entries = new ArrayList<Pop3Entry>();

    protected String imapWelcome = "";
    protected ArrayList<ImapEntry> imapEntries = new ArrayList<ImapEntry>();

    protected String easWelcome = "";
    protected ArrayList<EasEntry> easEntries = new ArrayList<EasEntry>();

    /**
     * The capacity of 4 is only a starting size: accept may add one host per EAS entry and up to
     * two per IMAP or POP3 entry.
     */
    protected List<HostPort> hosts = new ArrayList<HostPort>(4);

    /**
     * Common fields of one server; a plain instance keeps the POP3 protocol, and each subclass
     * sets its own protocol in its constructor.
     */
    private class ServerSettings{
        protected String address;
        protected int port;
        protected String security;
        protected Protocol protocol = Protocol.POP3;
        protected String loginName;
        protected int certId;

        /**
         * address, port, security and loginname are required, and a missing or mistyped one throws
         * JSONException, which makes accept return false; certid alone is optional, and its
         * default 0 means addHost records nothing.
         */
        protected void parseFrom(final JSONObject config) throws JSONException{
            address = config.getString("address");
            port = config.getInt("port");
            security = config.getString("security");
            loginName = config.getString("loginname");
            certId = config.optInt("certid", 0);
        }
    }
    /**
     * Pairs a POP3 incoming server with its SMTP outgoing server; buildConfig uses only the first
     * pair in the list.
     */
    private class Pop3Entry{
        protected ServerSettings incoming;
        protected SmtpServerSettings outgoing;

        public Pop3Entry(ServerSettings incomingSettings,
                SmtpServerSettings outgoingSettings) {
            incoming = incomingSettings;
            outgoing = outgoingSettings;
        }

    }
    private class ImapServerSettings extends ServerSettings{
        protected final String enableMessage;
        protected final String enableUrl;

        public ImapServerSettings(final String enableMesg, final String enableUrl) {
            this.enableMessage = enableMesg;
            this.enableUrl = enableUrl;
            protocol = Protocol.IMAP;
        }
    }

    private class SmtpServerSettings extends ServerSettings{
        public SmtpServerSettings() {
            protocol = Protocol.SMTP;
        }

    }

    /**
     * description and displayName are passed to the AccountBuilder constructor by buildConfig, in
     * the order displayName then description.
     */
    private class EasServerSettings extends ServerSettings{
        protected final String description;
        protected final String displayName;
        public EasServerSettings(final String desc, final String displayName) {
            this.description = desc;
            this.displayName = displayName;
            protocol = Protocol.EAS;
        }

    }

    /**
     * One settings object serves as both incoming and outgoing server, so an EAS configuration has
     * no incoming and outgoing split.
     */
    private class EasEntry{

        protected  EasServerSettings settings;

        public EasEntry(EasServerSettings settings) {
            this.settings = settings;
        }
    }
    private class ImapEntry{
        protected ImapServerSettings incoming;
        protected SmtpServerSettings outgoing;

        public ImapEntry(ImapServerSettings incomingSettings,
                SmtpServerSettings outgoingSettings) {
            incoming = incomingSettings;
            outgoing = outgoingSettings;
        }

    }

    private ServerSettings parseServerSettings(final JSONObject config) throws JSONException {
        ServerSettings settings = new ServerSettings();
        settings.parseFrom(config);
        return settings;
    }

    private SmtpServerSettings parseSmtpSettings(final JSONObject config) throws JSONException {
        SmtpServerSettings settings = new SmtpServerSettings();
        settings.parseFrom(config);
        return settings;
    }

    /**
     * The optional enablemesg and enableurl texts are read before parseFrom and are empty when
     * missing.
     */
    private ImapServerSettings parseImapSettings(final JSONObject config) throws JSONException {
        String enableMesg = CommonUtils.optString(config, "enablemesg", "");
        String enableUrl = CommonUtils.optString(config, "enableurl", "");
        ImapServerSettings settings = new ImapServerSettings(enableMesg, enableUrl);
        settings.parseFrom(config);
        return settings;
    }

    private EasServerSettings parseEasSettings(final JSONObject config) throws JSONException {
        String desc = CommonUtils.optString(config, "description", "");
        String displayName = CommonUtils.optString(config, "displayname", "");
        EasServerSettings settings = new EasServerSettings(desc, displayName);
        settings.parseFrom(config);
        return settings;
    }

    /**
     * Both "incoming" and "outgoing" objects are required; the incoming side is a plain
     * ServerSettings, so its protocol stays POP3, and the outgoing side is SMTP.
     */
    private Pop3Entry parsePop3Entry(final JSONObject config) throws JSONException {
        final JSONObject incomingConfig = config.getJSONObject("incoming");
        final JSONObject outgoingConfig = config.getJSONObject("outgoing");
        ServerSettings incoming = parseServerSettings(incomingConfig);
        SmtpServerSettings outgoing = parseSmtpSettings(outgoingConfig);
        Pop3Entry entry = new Pop3Entry(incoming, outgoing);
        return entry;
    }

    private ImapEntry parseImapEntry(final JSONObject config) throws JSONException {
        final JSONObject incomingConfig = config.getJSONObject("incoming");
        final JSONObject outgoingConfig = config.getJSONObject("outgoing");
        ImapServerSettings incoming = parseImapSettings(incomingConfig);
        SmtpServerSettings outgoing = parseSmtpSettings(outgoingConfig);
        ImapEntry entry = new ImapEntry(incoming, outgoing);
        return entry;
    }

    /**
     * An EAS configuration object holds the server fields directly rather than under incoming and
     * outgoing keys.
     */
    private EasEntry parseEasEntry(final JSONObject config) throws JSONException {
        EasServerSettings easServerSettings = parseEasSettings(config);
        return new EasEntry(easServerSettings);
    }

    public AccountConfig() {
    }
    public AccountConfig(final String email) {
        this.email = email.toLowerCase(AppRuntime.getLocale());
        String[] parts = EmailAddress.splitAtSign(email);
        username = parts[0];
        domain = parts[1];
    }

    // Remembers hosts that come with a certificate id.
    private void addHost(String host, int certId){
        // Hosts are not deduplicated, so a host shared by an incoming and an outgoing server is
        // added twice.
        if(certId == 0 || TextUtils.isEmpty(host)) return;
        hosts.add(new HostPort(host, certId));
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean accept(final String json) {
        // A null string or the JSON literal null is rejected before parsing; surrounding
        // whitespace is ignored only for this check.
        if(json == null || json.trim().equals("null")) return false;
        try {
            // The whole text is lowercased before parsing. This makes keys match the lowercase
            // names below and lets security values be compared with "ssl", but hosts and login
            // names end up lowercased too.
            JSONObject config = new JSONObject(json.toLowerCase(AppRuntime.getLocale()));
            version = config.getInt("version");
            // Each protocol section is read as a string and parsed again as its own object; a
            // missing or empty section, or the text "null", skips that protocol entirely.
            String ews = CommonUtils.optString(config, "eas", "");
            if(ews.length() > 0 && !ews.equals("null")){
                JSONObject easConfig = new JSONObject(ews);
                easWelcome = CommonUtils.optString(easConfig, "welcome", "");
                JSONArray easConfigurations = easConfig.getJSONArray("configurations");
                // Every EAS configuration is kept, and each one with a certificate id adds its
                // address to hosts.
                for (int i = 0; i < easConfigurations.length(); i++) {
                    EasEntry entry = parseEasEntry(easConfigurations.getJSONObject(i));
                    easEntries.add(entry);
                    addHost(entry.settings.address, entry.settings.certId);
                }
            }

            String ims = CommonUtils.optString(config, "imap", "");
            if(ims.length() > 0 && !ims.equals("null")){
                JSONObject imapConfig = new JSONObject(ims);
                imapWelcome = CommonUtils.optString(imapConfig, "welcome", "");

                JSONArray imapConfigurations = imapConfig.getJSONArray("configurations");
                // Every IMAP configuration is kept, and its incoming and outgoing servers may each
                // add a host.
                for (int i = 0; i < imapConfigurations.length(); i++) {
                    ImapEntry entry = parseImapEntry(imapConfigurations.getJSONObject(i));
                    imapEntries.add(entry);
                    addHost(entry.incoming.address, entry.incoming.certId);
                    addHost(entry.outgoing.address, entry.outgoing.certId);
                }
            }

            String pops = CommonUtils.optString(config, "pop3", "");
            if(pops.length() > 0 && !pops.equals("null")){
                JSONObject pop3Config = new JSONObject(pops);
                pop3Welcome = CommonUtils.optString(pop3Config, "welcome", "");
                JSONArray pop3Configurations = pop3Config.getJSONArray("configurations");
                // Every POP3 configuration is kept, and its incoming and outgoing servers may each
                // add a host.
                for (int i = 0; i < pop3Configurations.length(); i++) {
                    final Pop3Entry entry = parsePop3Entry(pop3Configurations.getJSONObject(i));
                    pop3Entries.add(entry);
                    addHost(entry.incoming.address, entry.incoming.certId);
                    addHost(entry.outgoing.address, entry.outgoing.certId);
                }
            }
        } catch (JSONException ex) {
            // Any parse failure returns false, but entries and hosts added before the failure
            // remain. A later accept call appends to the lists rather than replacing them.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public List<HostPort> getHosts() {
        // Returns the list itself, so callers see later additions from accept.
        return hosts;
    }

    @Override
    public AccountGroup buildConfig() {
        // Every EAS entry is added, but only the first IMAP and the first POP3 entry. The flag
        // passed to add is true for EAS entries, and for whichever of IMAP or POP3 comes first
        // only when no EAS entry exists. With no EAS and both IMAP and POP3 present, IMAP gets
        // true and POP3 false; with any EAS entry, both get false.
        AccountGroup config = new AccountGroup();
        boolean hasSettings = false;
        if(easEntries.size() > 0) {
            // The group's name is set only when EAS entries exist, and it comes from the EAS
            // welcome text.
            config.setName(easWelcome);
            hasSettings = true;
            for(EasEntry entry : easEntries){
                EasServerSettings incoming = entry.settings;
                // The same settings fill both sides, so host, port and security for incoming and
                // outgoing come from one JSON object.
                EasServerSettings outgoing = entry.settings;
                Account2 entryTmp = createEntry(incoming.displayName, incoming.description, incoming, outgoing);
                config.add(entryTmp, true);
            }
        }
        if(imapEntries.size() > 0){
            ImapEntry entry = imapEntries.get(0);
            ImapServerSettings incoming = entry.incoming;
            SmtpServerSettings outgoing = entry.outgoing;
            final Account2 entryTmp = createEntry("", "", incoming, outgoing);
            config.add(entryTmp, !hasSettings);
            hasSettings = true;
        }
        if(pop3Entries.size() > 0) {
            final Pop3Entry entry = pop3Entries.get(0);
            ServerSettings incoming = entry.incoming;
            SmtpServerSettings outgoing = entry.outgoing;
            Account2 entryTmp = createEntry("", "", incoming, outgoing);
            config.add(entryTmp, !hasSettings);
        }

        // For addresses that SetupUtils.isQqEmail accepts, the group also receives an EAS account.
        // This is the one already in the group when findByProtocol finds it, otherwise the fixed
        // one built by ensureEasSettings; it is added with a false flag.
        if(SetupUtils.isQqEmail(email))
            config.add(ensureEasSettings(config), false);

        return config;
    }

    private Account2 ensureEasSettings(final AccountGroup config) {
        Account2 setting = config.findByProtocol(Protocol.EAS);
        if(setting == null){
            final AccountBuilder accountBuilder = new AccountBuilder();
            accountBuilder.withEmail(email)
                    .withAlias(email)
                    .withProtocol(Protocol.EAS)
                    .withIncomingHost("ex.qq.com")
                    .withIncomingPort(443)
                    .withIncomingUser("ex.qq.com")
                    .withOutgoingPort(443)
                    .withSslEnabled(true)
                    .withTrustAllCerts(false)
                    .withAutoFetch(true)
                    .withPushEnabled(false);
            setting = accountBuilder.build();
        }
        return setting;
    }

    /**
     * SSL comes from the incoming security text and autoFetch from the outgoing one, each true
     * when its text contains "ssl", and push is always the opposite of autoFetch. Incoming
     * "ssl/tls" with outgoing "starttls" gives SSL on, autoFetch off and push on. The incoming
     * login name becomes the email, the outgoing login name the alias, and the outgoing address
     * goes to withIncomingUser.
     */
    private Account2 createEntry(final String displayName, final String description, ServerSettings incoming, ServerSettings outgoing) {
        final boolean trustAllCerts = false;
        final boolean autoFetch =  outgoing.security.contains("ssl");
        final AccountBuilder accountBuilder = new AccountBuilder(displayName, description);
        accountBuilder.withEmail(incoming.loginName)
                .withAlias(outgoing.loginName)
                .withProtocol(incoming.protocol)
                .withIncomingHost(incoming.address)
                .withIncomingPort(incoming.port)
                .withIncomingUser(outgoing.address)
                .withOutgoingPort(outgoing.port)
                .withSslEnabled(incoming.security.contains("ssl"))
                .withTrustAllCerts(trustAllCerts)
                .withAutoFetch(autoFetch)
                .withPushEnabled(!autoFetch);
        final Account2 entryTmp = accountBuilder.build();
        return entryTmp;
    }

    @Override
    public String getEncoding() {
        return "UTF-8";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getHashedDeviceId() {
        return Device.getHashedDeviceId();
    }

    /**
     * The config service reads JSON bodies, as sendActiveUserData posts them to the same host.
     */
    @Override
    public boolean useJsonBody() {
        return true;
    }
}
