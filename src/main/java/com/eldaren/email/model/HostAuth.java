/*
 * Wraps a stored host-auth record (credentials, receive and send hosts and ports, cert alias,
 * protocol name, bit flags, token fields) as an entity and a Rule, with every meta call routed
 * through a proxy. createFromParams and createFromMeta build instances, and createFromMeta picks
 * TokenAccount when the flags carry the token flag. copy rebuilds the record without its id
 * through that same choice. Getters fill defaults for nulls, and send credentials fall back to
 * receive ones. buildAuthInfo packs one side into an AccountConfig, and validate runs a
 * ValidateTask on this object.
 */
package com.eldaren.email.model;

import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.eas.Command;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.dto.ContactDetails;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.ProtocolState;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.sync.ValidateTask;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class HostAuth extends Entity2 implements Rule{
    protected IHostAuthMeta meta;
    /**
     * Per-instance counter; copy() builds a new object, so a copy starts with a fresh counter.
     */
    private final BackoffCounter holder = new BackoffCounter();
    /**
     * The ValidateTask last started by validate; transient, so Java serialization leaves it out,
     * and a later validate call cancels it.
     */
    private transient ValidateTask pendingTask;

    @Override
    protected IEntityMeta getMeta() {
        return getHostAuthMeta();
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public Rule getParentRule() {
        return copy();
    }

    protected HostAuth(IHostAuthMeta meta){
        // Tells the base class whether the meta already has a positive id: a null or 0 id gives
        // false, and 7 gives true.
        super(meta.getId() != null && meta.getId() > 0L);
        // Only the proxied meta is kept, so every later getter and setter call in this class
        // passes through the invocation handler.
        this.meta = wrapWithProxy(meta);
    }

    // Routes every call on the meta through the entity's invocation handler.
    private IHostAuthMeta wrapWithProxy(IHostAuthMeta meta){
        return (IHostAuthMeta) Proxy.newProxyInstance(meta.getClass().getClassLoader(),
                new Class[]{IHostAuthMeta.class},
                new MetaInvocationHandler(meta, this, IHostAuthMeta.class));
    }

    /**
     * Builds a new meta from the arguments and ORs four booleans into the caller's flags:
     * trustAllCerts 0x1, sendTrustAllCerts 0x2, isRegisterRequired 0x10, isSendRegisterRequired
     * 0x20. For example, flags 0 with trustAllCerts and isSendRegisterRequired true stores 0x21
     * (33). The meta gets no id, so the base class receives false.
     */
    public static HostAuth createFromParams(String username,
                                            String password,
                                            String recvAddress,
                                            String sendAddress,
                                            int recvPort,
                                            int sendPort,
                                            String certAlias,
                                            Protocol protocol,
                                            int flags,
                                            String sendUsername,
                                            String sendPassword,
                                            boolean trustAllCerts,
                                            boolean sendTrustAllCerts,
                                            boolean isRegisterRequired,
                                            boolean isSendRegisterRequired){

        IHostAuthMeta meta = MetaManager.getFactory().createHostAuthMeta();
        meta.setUsername(username);
        meta.setPassword(password);
        meta.setRecvAddress(recvAddress);
        meta.setSendAddress(sendAddress);
        meta.setRecvPort(recvPort);
        meta.setSendPort(sendPort);
        meta.setCertAlias(certAlias);
        // protocol must not be null, as its name() is what gets stored.
        meta.setProtocol(protocol.name());
        meta.setSendUsername(sendUsername);
        meta.setSendPassword(sendPassword);

        if(trustAllCerts){
            flags |= 1;
        }
        if(sendTrustAllCerts){
            flags |= 2;
        }

        if(isRegisterRequired) {
            flags |= 0x10;
        }

        if(isSendRegisterRequired) {
            flags |= 0x20;
        }

        meta.setFlags(flags);

        // Whether this returns a TokenAccount depends on the final flags, including any bits the
        // caller passed in.
        return createFromMeta(meta);
    }

    /**
     * Picks the class from the flags: a null flag value, or one without the token flag, gives
     * plain HostAuth.
     */
    public static HostAuth createFromMeta(IHostAuthMeta meta){
        if(meta.getFlags() != null && AccountLookup.isTokenFlag(meta.getFlags()))
            return new TokenAccount(meta);
        else
            return new HostAuth(meta);
    }

    /**
     * Token updates belong to the token subclass; on a plain HostAuth this always throws.
     */
    void updateToken(String accessToken, String refreshToken, String tokenType,
                     int expireSeconds, OAuthAuthenticator authenticator){
        throw new UnsupportedOperationException("Normal HostAuth cannot support updating token.");
    }

    /**
     * Copies every stored field except the id into a new meta, tokens included. createFromMeta
     * then sees the same flags this object has, and the copy starts without an id.
     */
    public HostAuth copy(){
        IHostAuthMeta copy = MetaManager.getFactory().createHostAuthMeta();
        copy.setUsername(meta.getUsername());
        copy.setPassword(meta.getPassword());
        copy.setProtocol(meta.getProtocol());
        copy.setCertAlias(meta.getCertAlias());
        copy.setFlags(meta.getFlags());
        copy.setRecvAddress(meta.getRecvAddress());
        copy.setRecvPort(meta.getRecvPort());
        copy.setSendAddress(meta.getSendAddress());
        copy.setSendPort(meta.getSendPort());
        copy.setSendUsername(meta.getSendUsername());
        copy.setSendPassword(meta.getSendPassword());

        copy.setAccessToken(meta.getAccessToken());
        copy.setRefreshToken(meta.getRefreshToken());
        copy.setTokenType(meta.getTokenType());
        return HostAuth.createFromMeta(copy);
    }

    @Override
    public void copyFrom(Rule source) {
        // All setters run inside one unit of work, and the commit sits in finally so it happens
        // even if a setter throws.
        UnitOfWork.begin();
        try{
            // Only connection fields are copied; the id and token fields keep their current
            // values. When the source is a HostAuth, its send user name and password already fall
            // back to the receive ones, so those fallbacks are stored here as explicit values.
            meta.setUsername(source.getUsername());
            meta.setPassword(source.getPassword());
            meta.setRecvAddress(source.getRecvAddress());
            meta.setSendAddress(source.getSendAddress());
            meta.setRecvPort(source.getRecvPort());
            meta.setSendPort(source.getSendPort());
            meta.setCertAlias(source.getCertAlias());
            meta.setProtocol(source.getProtocol());
            meta.setFlags(source.getFlags());
            meta.setSendUsername(source.getSendUsername());
            meta.setSendPassword(source.getSendPassword());
        }finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public void validate(final RuleCallback callback, boolean containsSmtp) {
        // Only one validation runs per object: the earlier task is cancelled before the new one
        // replaces it.
        if(pendingTask != null){
            pendingTask.cancel(true);
        }
        pendingTask = new ValidateTask(new RuleCallback() {
            @Override
            public void onComplete() {
                if(callback != null)
                    callback.onComplete();
            }

            @Override
            public void onError(ProtocolState protocolState) {
                // Exceptions thrown by the caller's onError are swallowed, so pendingTask is still
                // cleared afterwards.
                try {
                    if (callback != null)
                        callback.onError(protocolState);
                } catch (Throwable ignore) {
                }
                pendingTask = null;
            }
        }, containsSmtp);
        // The task is given this object itself, not a copy.
        pendingTask.executeWith(true, new HostAuth[]{this});
    }

    public BackoffCounter getHolder() {
        return holder;
    }

    @Override
    public Long getId2() {
        // A null id reads as 0.
        return Defaults.firstNonNull(meta.getId(), Defaults.ZERO_LONG);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    @Override
    protected boolean needsSave() {
        // Always reports that a save is needed; the save and delete hooks below do nothing.
        return true;
    }

    @Override
    protected void prepareMeta() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onDelete() {

    }

    @Override
    protected void onDestroy() {

    }

    protected IHostAuthMeta getHostAuthMeta(){
        return meta;
    }

    @Override
    public String getName() {
        // Rule's name, value and key are answered with the stored access token, refresh token and
        // token type.
        return meta.getAccessToken();
    }

    @Override
    public String getValue() {
        return meta.getRefreshToken();
    }

    @Override
    public String getKey() {
        return meta.getTokenType();
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public boolean isOAuthRequired() {
        // Same token-flag test that createFromMeta uses to choose TokenAccount, applied to
        // getFlags, where a null value counts as 0.
        return AccountLookup.isTokenFlag(getFlags());
    }

    @Override
    public String getUsername() {
        // Null becomes an empty string, so getDomain and getSendUsername always get a non-null
        // value from here.
        return Defaults.firstNonNull(meta.getUsername(),"");
    }

    /**
     * The mail domain of the login user name, "qq.com" for "user@qq.com".
     */
    public String getDomain() {
        return EmailAddress.getDomain(getUsername());
    }

    public void setUsername(String username){
        meta.setUsername(username);
    }

    @Override
    public String getPassword() {
        return meta.getPassword();
    }

    @Override
    public void setPassword(String password){
        meta.setPassword(password);
    }

    @Override
    public String getSendUsername(){
        // A null or empty send user name falls back to getUsername; a non-empty one is returned as
        // stored.
        return TextUtils2.isEmpty(meta.getSendUsername()) ? getUsername() : meta.getSendUsername();
    }

    @Override
    public String getSendPassword(){
        // Same fallback as for the send user name, here to the receive password.
        return TextUtils2.isEmpty(meta.getSendPassword()) ? getPassword() : meta.getSendPassword();
    }

    @Override
    public void setSendPassword(String sendPassword){
        meta.setSendPassword(sendPassword);
    }

    @Override
    public String getRecvAddress() {
        return meta.getRecvAddress();
    }

    public void setRecvAddress(String recvAddress){
        meta.setRecvAddress(recvAddress);
    }

    @Override
    public String getSendAddress() {
        return meta.getSendAddress();
    }

    @Override
    public int getRecvPort() {
        // A null port reads as 0; the send port below does the same.
        return Defaults.firstNonNull(meta.getRecvPort(), 0);
    }

    @Override
    public int getSendPort(){
        return Defaults.firstNonNull(meta.getSendPort(), 0);
    }

    @Override
    public boolean isFlag1() {
        // The values passed to containsFlag match the masks set in createFromParams.
        return ValueUtils.containsFlag(getFlags(), 1);
    }

    /**
     * isFlag1 through isFlag32 test the same four bits as isSsl through isSmtpTls; buildAuthInfo
     * uses the isFlag forms.
     */
    @Override
    public boolean isFlag2() {
        return ValueUtils.containsFlag(getFlags(), 2);
    }

    @Override
    public boolean isFlag16(){
        return ValueUtils.containsFlag(getFlags(), 16);
    }

    @Override
    public boolean isFlag32() {
        return ValueUtils.containsFlag(getFlags(), 32);
    }

    /**
     * The incoming server uses SSL (bit 1) or TLS (bit 2); the outgoing (SMTP) server SSL (bit
     * 0x10) or TLS (bit 0x20), the bits SetupUtils reports as IncomingUseSSL ... OutgoingUseTLS.
     */
    public boolean isSsl() {
        return ValueUtils.containsFlag(getFlags(), 1);
    }

    public boolean isTls() {
        return ValueUtils.containsFlag(getFlags(), 2);
    }

    public boolean isSmtpSsl() {
        return ValueUtils.containsFlag(getFlags(), 0x10);
    }

    public boolean isSmtpTls() {
        return ValueUtils.containsFlag(getFlags(), 0x20);
    }

    /**
     * The incoming server's host.
     */
    public String getServerAddress() {
        return getRecvAddress();
    }

    @Override
    public String getCertAlias() {
        return meta.getCertAlias();
    }

    @Override
    public String getProtocol() {
        return meta.getProtocol();
    }

    @Override
    public Protocol getProtocolType(){
        // isEas, isImap and isPop3 compare this result by identity with one Protocol constant
        // each.
        return Protocol.fromName(meta.getProtocol());
    }

    @Override
    public int getFlags() {
        // A null flag value reads as 0, so every bit test on it is false.
        return Defaults.firstNonNull(meta.getFlags(), 0);
    }

    @Override
    public boolean isEas() {
        return Protocol.EAS == getProtocolType();
    }

    @Override
    public boolean isImap() {
        return Protocol.IMAP == getProtocolType();
    }

    public boolean isPop3() {
        return Protocol.POP3 == getProtocolType();
    }

    /**
     * Matches on the trimmed, lower-cased receive host: " IMAP.QQ.COM " is a match, while
     * "imap.exmail.qq.com" matches only when allQQ is true. A null or empty host gives false.
     */
    public boolean isQqHost(boolean allQQ) {
        boolean qq = false;
        String address = getRecvAddress();
        if(!TextUtils2.isEmpty(address)){
            address = address.trim().toLowerCase();
            qq = address.endsWith("qq.com") &&
                    (allQQ || !address.endsWith("exmail.qq.com"));
        }
        return qq;
    }

    /**
     * With recv true it takes the receive host, port, user name and password, plus bits 0x1 and
     * 0x2. With false it takes the send host and port, the send credentials with their fallbacks,
     * and bits 0x10 and 0x20. Both sides share one cert alias.
     */
    public AccountConfig buildAuthInfo(boolean recv) {
        return recv? new AccountConfig(getRecvAddress(), getRecvPort(), getUsername(),
                    getPassword(), getCertAlias(), isFlag1(), isFlag2()):
                new AccountConfig(getSendAddress(), getSendPort(), getSendUsername(),
                        getSendPassword(), getCertAlias(), isFlag16(), isFlag32());
    }

    public Command.CommandParams createView() {
        // Built from the converted model that getConfig returns.
        return new Command.CommandParams(getConfig());
    }

    @Override
    public String toString() {
        return getHostAuthMeta().toString();
    }

    /**
     * ORs bits in, so flags 0x21 with addFlags(0x10) become 0x31; a null stored value starts from
     * 0.
     */
    public void addFlags(int flags) {
        int current = getFlags();
        meta.setFlags(current | flags);
    }

    /**
     * Clears only the given bits: 0x31 with removeFlags(0x20) leaves 0x11. Changing the token flag
     * here changes isOAuthRequired, but the object keeps its class.
     */
    public void removeFlags(int flags) {
        int current = getFlags();
        meta.setFlags(current & ~flags);
    }

    public boolean hasFlag(int flag){
        return ValueUtils.containsFlag(getFlags(), flag);
    }

    @Override
    public String describe() {
        // Secret fields show only the word null or asterisks. The send password is checked after
        // its fallback to the receive password.
        Map<String, String> data = new HashMap<>();
        data.put("username", getUsername());
        data.put("password", getPassword() == null ? "null" : "******");
        data.put("recvAddress", getRecvAddress());
        data.put("sendAddress", getSendAddress());
        data.put("recvPort", String.valueOf(getRecvPort()));
        data.put("sendPort", String.valueOf(getSendPort()));
        data.put("certAlias", getCertAlias());
        data.put("protocol", getProtocol());
        data.put("flags", String.valueOf(getFlags()));

        data.put("access_token", getName() == null ? "null" : "******");
        data.put("refresh_token", getValue() == null ? "null" : "******");
        data.put("token_type", getKey());
        data.put("SendUsername", getSendUsername());
        data.put("SendPassword", getSendPassword() == null ? "null" : "******");

        StringBuilder builder = new StringBuilder();
        builder.append("HostAuth : [ ");
        // HashMap iteration order is unspecified, so the pairs do not come out in the order they
        // were put in.
        for(Map.Entry<String, String> entry : data.entrySet()){
            builder.append("(").append(entry.getKey()).append(" , ").append(entry.getValue()).append(")");
        }
        builder.append("]");
        return builder.toString();
    }

    public ContactDetails getConfig() {
        // Converts the proxied meta as it stands at the time of the call.
        return MetaConverter.toHostAuthModel(getHostAuthMeta());
    }
}
