/*
 * Holds an account's own settings on top of those inherited from AccountInfo, and converts them to
 * and from one row of the account table. toContentValues writes every setting except the id and
 * the codec list. fromCursor rebuilds an account from the current cursor row, and columnsSql gives
 * the matching column definitions. All three use the same column names, so a new setting has to be
 * added to all three.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored account with all its settings: one row of the "account" table.
 */
public class StoredAccount extends AccountInfo {
    /**
     * Every text setting starts as an empty string rather than null, so a new account writes empty
     * text, not NULL, into its columns.
     */
    private String username = "";
    private String password = "";
    private String authenticationUsername = "";
    private String outboundProxy = "";
    private String callerNumber = "";
    private String iaxContext = "";
    private String ringtoneUrl = "";
    private String balanceUrl = "";
    private String dtmfStyle = "";
    private String keepAliveType = "";
    /**
     * The interval, port and refresh period are kept as text and stored in TEXT columns; nothing
     * here parses or checks them.
     */
    private String keepAliveInterval = "";
    private String useStun = "";
    private String stunServer = "";
    private String stunPort = "";
    private String stunRefreshPeriod = "";
    private String subscribeMwi = "";
    /**
     * Flags start false. Each is written to an INTEGER column and read back as true only when the
     * stored value is 1.
     */
    private boolean stunAllowOnPrivateAddr;
    private boolean stunAllowWithPrivateSrv;
    private boolean stunDnsSrvRequests;
    private boolean ipv6Enabled;
    private boolean presenceEnabled;
    private boolean publishPresence;
    private boolean pushPerAccount;
    private boolean rportForMedia;
    private boolean rportForSignalling;
    private boolean rtpProxyEnabled;
    private boolean srtpEnabled;
    private boolean zrtpEnabled;
    private boolean usePreconditions;
    private boolean userRegEvent;
    private boolean videoFmtp;
    private boolean callThroughEnabled;
    /**
     * Written with toString and read back with valueOf, so the stored text must be a constant's
     * name.
     */
    private RtcpFeedbackType rtcpFeedbackType = RtcpFeedbackType.NONE;
    /**
     * The codec list is held in memory only: it has no column, and toContentValues and fromCursor
     * leave it out.
     */
    private List<CodecItem> codecList = new ArrayList<>();

    public String getUsername() {
        return username;
    }

    /**
     * Setters store the value as given. A null string is written as NULL and then read back by
     * fromCursor as the default empty string.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthenticationUsername() {
        return authenticationUsername;
    }

    public void setAuthenticationUsername(String authenticationUsername) {
        this.authenticationUsername = authenticationUsername;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getIaxContext() {
        return iaxContext;
    }

    public void setIaxContext(String iaxContext) {
        this.iaxContext = iaxContext;
    }

    public String getRingtoneUrl() {
        return ringtoneUrl;
    }

    public void setRingtoneUrl(String ringtoneUrl) {
        this.ringtoneUrl = ringtoneUrl;
    }

    public String getBalanceUrl() {
        return balanceUrl;
    }

    public void setBalanceUrl(String balanceUrl) {
        this.balanceUrl = balanceUrl;
    }

    public String getDtmfStyle() {
        return dtmfStyle;
    }

    public void setDtmfStyle(String dtmfStyle) {
        this.dtmfStyle = dtmfStyle;
    }

    public String getKeepAliveType() {
        return keepAliveType;
    }

    public void setKeepAliveType(String keepAliveType) {
        this.keepAliveType = keepAliveType;
    }

    public String getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(String keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public String getUseStun() {
        return useStun;
    }

    public void setUseStun(String useStun) {
        this.useStun = useStun;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public String getStunPort() {
        return stunPort;
    }

    public void setStunPort(String stunPort) {
        this.stunPort = stunPort;
    }

    public String getStunRefreshPeriod() {
        return stunRefreshPeriod;
    }

    public void setStunRefreshPeriod(String stunRefreshPeriod) {
        this.stunRefreshPeriod = stunRefreshPeriod;
    }

    public String getSubscribeMwi() {
        return subscribeMwi;
    }

    public void setSubscribeMwi(String subscribeMwi) {
        this.subscribeMwi = subscribeMwi;
    }

    /**
     * The two private-address STUN flags are stored in stun_allow_private_addr and
     * stun_allow_private_srv.
     */
    public boolean isStunAllowOnPrivateAddr() {
        return stunAllowOnPrivateAddr;
    }

    public void setStunAllowOnPrivateAddr(boolean stunAllowOnPrivateAddr) {
        this.stunAllowOnPrivateAddr = stunAllowOnPrivateAddr;
    }

    public boolean isStunAllowWithPrivateSrv() {
        return stunAllowWithPrivateSrv;
    }

    public void setStunAllowWithPrivateSrv(boolean stunAllowWithPrivateSrv) {
        this.stunAllowWithPrivateSrv = stunAllowWithPrivateSrv;
    }

    public boolean isStunDnsSrvRequests() {
        return stunDnsSrvRequests;
    }

    public void setStunDnsSrvRequests(boolean stunDnsSrvRequests) {
        this.stunDnsSrvRequests = stunDnsSrvRequests;
    }

    public boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    public void setIpv6Enabled(boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
    }

    public boolean isPublishPresence() {
        return publishPresence;
    }

    public void setPublishPresence(boolean publishPresence) {
        this.publishPresence = publishPresence;
    }

    public boolean isPushPerAccount() {
        return pushPerAccount;
    }

    public void setPushPerAccount(boolean pushPerAccount) {
        this.pushPerAccount = pushPerAccount;
    }

    public boolean isRportForMedia() {
        return rportForMedia;
    }

    public void setRportForMedia(boolean rportForMedia) {
        this.rportForMedia = rportForMedia;
    }

    public boolean isRportForSignalling() {
        return rportForSignalling;
    }

    public void setRportForSignalling(boolean rportForSignalling) {
        this.rportForSignalling = rportForSignalling;
    }

    public boolean isRtpProxyEnabled() {
        return rtpProxyEnabled;
    }

    public void setRtpProxyEnabled(boolean rtpProxyEnabled) {
        this.rtpProxyEnabled = rtpProxyEnabled;
    }

    public boolean isSrtpEnabled() {
        return srtpEnabled;
    }

    public void setSrtpEnabled(boolean srtpEnabled) {
        this.srtpEnabled = srtpEnabled;
    }

    public boolean isZrtpEnabled() {
        return zrtpEnabled;
    }

    public void setZrtpEnabled(boolean zrtpEnabled) {
        this.zrtpEnabled = zrtpEnabled;
    }

    public boolean isUsePreconditions() {
        return usePreconditions;
    }

    public void setUsePreconditions(boolean usePreconditions) {
        this.usePreconditions = usePreconditions;
    }

    /**
     * Reads the flag that setUserRegEvent sets, which is stored as enable_user_reg_event.
     */
    public boolean isUserRegEventEnabled() {
        return userRegEvent;
    }

    public void setUserRegEvent(boolean userRegEvent) {
        this.userRegEvent = userRegEvent;
    }

    /**
     * Reads the flag that setVideoFmtp sets, which is stored as enable_video_fmtp.
     */
    public boolean isVideoFmtpEnabled() {
        return videoFmtp;
    }

    public void setVideoFmtp(boolean videoFmtp) {
        this.videoFmtp = videoFmtp;
    }

    public RtcpFeedbackType getRtcpFeedbackType() {
        return rtcpFeedbackType;
    }

    public void setRtcpFeedbackType(RtcpFeedbackType rtcpFeedbackType) {
        this.rtcpFeedbackType = rtcpFeedbackType;
    }

    /**
     * The codecs chosen for this account; empty means the general codec list applies.
     */
    public boolean isCallThroughEnabled() {
        // Stored in the call_through column; this is the only field setAccountInstance copies.
        return callThroughEnabled;
    }

    public void setCallThroughEnabled(boolean callThroughEnabled) {
        this.callThroughEnabled = callThroughEnabled;
    }

    /**
     * Takes the call-through setting the account screen put on the stored account.
     */
    public void setAccountInstance(StoredAccount instance) {
        // Copies only the call-through flag from the given account and leaves every other field of
        // this one unchanged. A null instance throws NullPointerException.
        callThroughEnabled = instance.callThroughEnabled;
    }

    /**
     * Returns the list object itself, so changes made through it change this account's codecs.
     */
    public List<CodecItem> getCodecList() {
        return codecList;
    }

    /**
     * Both setters keep the given list itself, not a copy, so the caller and this account share
     * it.
     */
    public void setCodecList(List<CodecItem> codecList) {
        this.codecList = codecList;
    }

    /**
     * Replaces the same list as setCodecList.
     */
    public void setCodecs(List<CodecItem> codecList) {
        this.codecList = codecList;
    }

    public ContentValues toContentValues() {
        // Keys equal the column names in columnsSql. The id is not put, so these values never
        // overwrite it.
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Enums are stored with toString, which fromCursor reverses with valueOf.
        values.put("type", protocolType.toString());
        values.put("host", host);
        values.put("transport", transport);
        // SQLite stores Boolean values as 1 or 0, which is the form flag reads back.
        values.put("is_active", active);
        values.put("push_enabled", pushEnabled);
        values.put("push_host", pushHost);
        values.put("rtp_relay", rtpRelayEnabled);
        // Edition is stored by name in the same way as the type and the RTCP feedback type, so all
        // three must remain valid constant names.
        values.put("edition", edition.toString());
        values.put("rtcp_feedback", rtcpFeedbackType.toString());
        // The account's own settings follow, in the same order as in columnsSql.
        values.put("username", username);
        values.put("password", password);
        values.put("auth_username", authenticationUsername);
        values.put("outbound_proxy", outboundProxy);
        values.put("caller_number", callerNumber);
        values.put("iax_context", iaxContext);
        // URLs are stored as the text given; nothing here checks their form.
        values.put("ringtone_url", ringtoneUrl);
        values.put("balance_url", balanceUrl);
        values.put("dtmf_style", dtmfStyle);
        values.put("keep_alive_type", keepAliveType);
        values.put("keep_alive_interval", keepAliveInterval);
        values.put("use_stun", useStun);
        values.put("stun_server", stunServer);
        values.put("stun_port", stunPort);
        values.put("stun_refresh_period", stunRefreshPeriod);
        // subscribe_mwi is a TEXT column, unlike the flags that follow it.
        values.put("subscribe_mwi", subscribeMwi);
        values.put("stun_allow_private_addr", stunAllowOnPrivateAddr);
        values.put("stun_allow_private_srv", stunAllowWithPrivateSrv);
        values.put("stun_dns_srv", stunDnsSrvRequests);
        values.put("enable_ipv6", ipv6Enabled);
        values.put("enable_presence", presenceEnabled);
        values.put("publish_presence", publishPresence);
        values.put("push_per_account", pushPerAccount);
        values.put("rport_media", rportForMedia);
        values.put("rport_signalling", rportForSignalling);
        values.put("enable_rtp_proxy", rtpProxyEnabled);
        values.put("srtp_enable", srtpEnabled);
        values.put("zrtp_enable", zrtpEnabled);
        values.put("use_preconditions", usePreconditions);
        values.put("enable_user_reg_event", userRegEvent);
        values.put("enable_video_fmtp", videoFmtp);
        values.put("call_through", callThroughEnabled);
        return values;
    }

    /**
     * Reads the row the cursor is on; columns the cursor lacks keep their defaults.
     */
    public static StoredAccount fromCursor(Cursor cursor) {
        // Starts from a new account so that its field defaults fill every column that is missing
        // or NULL.
        StoredAccount account = new StoredAccount();
        // The id column is required: getColumnIndexOrThrow throws IllegalArgumentException when
        // the cursor lacks it. No other column is required.
        account.accountId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        account.name = string(cursor, "name", account.name);
        // A missing or NULL type falls back to the default's text, and valueOf returns the same
        // constant. Text that names no constant throws IllegalArgumentException, and then no
        // account is returned.
        account.protocolType = ProtocolType.valueOf(string(cursor, "type", account.protocolType.toString()));
        account.host = string(cursor, "host", account.host);
        account.transport = string(cursor, "transport", account.transport);
        // AccountInfo's flags go through the same helper, so a row with is_active 0 reads false,
        // and a row without that column keeps the inherited default.
        account.active = flag(cursor, "is_active", account.active);
        account.pushEnabled = flag(cursor, "push_enabled", account.pushEnabled);
        account.pushHost = string(cursor, "push_host", account.pushHost);
        account.rtpRelayEnabled = flag(cursor, "rtp_relay", account.rtpRelayEnabled);
        account.edition = Edition.valueOf(string(cursor, "edition", account.edition.toString()));
        // The RTCP feedback type falls back to NONE when the column is missing or NULL.
        account.rtcpFeedbackType = RtcpFeedbackType.valueOf(string(cursor, "rtcp_feedback", account.rtcpFeedbackType.toString()));
        // The account's own fields follow. Each falls back to the value a new StoredAccount has;
        // for example, username stays "" when there is no username column.
        account.username = string(cursor, "username", account.username);
        account.password = string(cursor, "password", account.password);
        account.authenticationUsername = string(cursor, "auth_username", account.authenticationUsername);
        account.outboundProxy = string(cursor, "outbound_proxy", account.outboundProxy);
        account.callerNumber = string(cursor, "caller_number", account.callerNumber);
        account.iaxContext = string(cursor, "iax_context", account.iaxContext);
        account.ringtoneUrl = string(cursor, "ringtone_url", account.ringtoneUrl);
        account.balanceUrl = string(cursor, "balance_url", account.balanceUrl);
        account.dtmfStyle = string(cursor, "dtmf_style", account.dtmfStyle);
        account.keepAliveType = string(cursor, "keep_alive_type", account.keepAliveType);
        account.keepAliveInterval = string(cursor, "keep_alive_interval", account.keepAliveInterval);
        account.useStun = string(cursor, "use_stun", account.useStun);
        account.stunServer = string(cursor, "stun_server", account.stunServer);
        account.stunPort = string(cursor, "stun_port", account.stunPort);
        account.stunRefreshPeriod = string(cursor, "stun_refresh_period", account.stunRefreshPeriod);
        account.subscribeMwi = string(cursor, "subscribe_mwi", account.subscribeMwi);
        // Every flag here falls back to false, because a new account starts with all flags off.
        account.stunAllowOnPrivateAddr = flag(cursor, "stun_allow_private_addr", account.stunAllowOnPrivateAddr);
        account.stunAllowWithPrivateSrv = flag(cursor, "stun_allow_private_srv", account.stunAllowWithPrivateSrv);
        account.stunDnsSrvRequests = flag(cursor, "stun_dns_srv", account.stunDnsSrvRequests);
        account.ipv6Enabled = flag(cursor, "enable_ipv6", account.ipv6Enabled);
        account.presenceEnabled = flag(cursor, "enable_presence", account.presenceEnabled);
        account.publishPresence = flag(cursor, "publish_presence", account.publishPresence);
        account.pushPerAccount = flag(cursor, "push_per_account", account.pushPerAccount);
        account.rportForMedia = flag(cursor, "rport_media", account.rportForMedia);
        account.rportForSignalling = flag(cursor, "rport_signalling", account.rportForSignalling);
        account.rtpProxyEnabled = flag(cursor, "enable_rtp_proxy", account.rtpProxyEnabled);
        account.srtpEnabled = flag(cursor, "srtp_enable", account.srtpEnabled);
        account.zrtpEnabled = flag(cursor, "zrtp_enable", account.zrtpEnabled);
        account.usePreconditions = flag(cursor, "use_preconditions", account.usePreconditions);
        account.userRegEvent = flag(cursor, "enable_user_reg_event", account.userRegEvent);
        account.videoFmtp = flag(cursor, "enable_video_fmtp", account.videoFmtp);
        account.callThroughEnabled = flag(cursor, "call_through", account.callThroughEnabled);
        return account;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks. A projection without "host" and a
     * NULL host both keep the default, while an empty string is returned as it is.
     */
    private static String string(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    /**
     * Only 1 reads as true: 1 gives true, while 0 or 2 give false. A missing column or a NULL
     * value keeps the default.
     */
    private static boolean flag(Cursor cursor, String column, boolean defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index) == 1;
    }

    /**
     * The columns of the "account" table, after its id.
     */
    static String columnsSql() {
        // Names and order match the keys in toContentValues. Strings and enum names use TEXT, and
        // flags use INTEGER.
        return "name TEXT, type TEXT, host TEXT, transport TEXT, is_active INTEGER, push_enabled INTEGER,"
                + " push_host TEXT, rtp_relay INTEGER, edition TEXT, rtcp_feedback TEXT,"
                + " username TEXT,"
                + " password TEXT,"
                + " auth_username TEXT,"
                + " outbound_proxy TEXT,"
                + " caller_number TEXT,"
                + " iax_context TEXT,"
                + " ringtone_url TEXT,"
                + " balance_url TEXT,"
                + " dtmf_style TEXT,"
                + " keep_alive_type TEXT,"
                + " keep_alive_interval TEXT,"
                + " use_stun TEXT,"
                + " stun_server TEXT,"
                + " stun_port TEXT,"
                + " stun_refresh_period TEXT,"
                + " subscribe_mwi TEXT,"
                + " stun_allow_private_addr INTEGER,"
                + " stun_allow_private_srv INTEGER,"
                + " stun_dns_srv INTEGER,"
                + " enable_ipv6 INTEGER,"
                + " enable_presence INTEGER,"
                + " publish_presence INTEGER,"
                + " push_per_account INTEGER,"
                + " rport_media INTEGER,"
                + " rport_signalling INTEGER,"
                + " enable_rtp_proxy INTEGER,"
                + " srtp_enable INTEGER,"
                + " zrtp_enable INTEGER,"
                + " use_preconditions INTEGER,"
                + " enable_user_reg_event INTEGER,"
                + " enable_video_fmtp INTEGER,"
                + " call_through INTEGER";
    }
}
