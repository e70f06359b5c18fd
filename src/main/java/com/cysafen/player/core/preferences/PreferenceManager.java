/*
 * Keeps the login, the account fields from the server's user info and a few app settings in one
 * private SharedPreferences file. Each getter reads its key straight from the file with a fixed
 * default, and each setter writes one key with apply(), so the only state held in an instance is
 * the SharedPreferences handle and any number of instances see the same values. Server URLs lose
 * their trailing slashes on the way in and out through trimSlash. clear() drops what belongs to
 * the account and leaves the device settings in place.
 */
package com.cysafen.player.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysafen.player.common.models.LoginCredentials;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored login, account info and settings (SharedPreferences "xc_prefs").
 * Java so that both {@code prefs.username} and {@code prefs.getUsername()} work from Kotlin.
 */
public class PreferenceManager {

    /** Base URL of the chosen server ("http://host:port", no trailing slash); Install keeps it in step. */
    public static String SERVER_URL = "";

    private static final String FILE = "xc_prefs";
    private static final String KEY_SERVER = "server";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_STATUS = "status";
    private static final String KEY_EXP_DATE = "exp_date";
    private static final String KEY_ACTIVE_CONS = "active_cons";
    private static final String KEY_MAX_CONNECTIONS = "max_connections";
    private static final String KEY_TRIAL = "is_trial";
    private static final String KEY_SECURITY_LIMITED_PLAN = "security_limited_plan";
    private static final String KEY_AUTO_VOLUME = "auto_volume";
    private static final String KEY_VPN_ENABLED = "vpn_enabled";
    private static final String KEY_PERSISTENT_VPN = "persistent_vpn_access";
    private static final String KEY_DISABLED_LIVE = "disabled_live_categories";
    private static final String KEY_FAVORITES_ORDER = "favorites_order";

    private final SharedPreferences sp;

    public PreferenceManager(Context context) {
        Context app = context.getApplicationContext();
        // The application context keeps the instance from holding on to an Activity; the passed
        // context is the fallback for one whose getApplicationContext() returns null.
        sp = (app != null ? app : context).getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // --- login ---

    /** Stored server base URL without trailing slash; "" when none. */
    public String getServer() {
        // Trimmed again on read, so a value stored by other code with a trailing slash still comes
        // back without it.
        return trimSlash(sp.getString(KEY_SERVER, ""));
    }

    public String getUsername() {
        return sp.getString(KEY_USERNAME, "");
    }

    public String getPassword() {
        return sp.getString(KEY_PASSWORD, "");
    }

    public void saveCredentials(String server, String username, String password) {
        // The server is stripped of whitespace and then of trailing slashes; the username and
        // password are stored as given, with null stored as "".
        sp.edit()
                .putString(KEY_SERVER, trimSlash(server == null ? "" : server.trim()))
                .putString(KEY_USERNAME, username == null ? "" : username)
                .putString(KEY_PASSWORD, password == null ? "" : password)
                .apply();
    }

    /** True when both a username and a password are stored. */
    public boolean isLoggedIn() {
        // A whitespace-only name or password counts as missing here, although the stored values
        // themselves are never trimmed.
        return !getUsername().trim().isEmpty() && !getPassword().trim().isEmpty();
    }

    /** The stored login, or null when not logged in. */
    public LoginCredentials getLoginCredentials() {
        if (!isLoggedIn()) return null;
        String server = getServer();
        // With no stored server, the static SERVER_URL is used instead, trimmed the same way.
        if (server.isEmpty()) server = trimSlash(SERVER_URL == null ? "" : SERVER_URL);
        // Null also when neither source gives a server, even though a login is stored.
        if (server.isEmpty()) return null;
        return new LoginCredentials(server, getUsername(), getPassword());
    }

    // --- account (player_api.php user_info) ---

    public void saveUserInfo(String username, String status, long expDate, int activeConnections,
                             int maxConnections, boolean trial) {
        SharedPreferences.Editor e = sp.edit();
        // A null or blank username in the response leaves the stored name alone instead of erasing
        // the login.
        if (username != null && !username.trim().isEmpty()) e.putString(KEY_USERNAME, username);
        e.putString(KEY_STATUS, status == null ? "" : status)
                .putLong(KEY_EXP_DATE, expDate)
                .putInt(KEY_ACTIVE_CONS, activeConnections)
                .putInt(KEY_MAX_CONNECTIONS, maxConnections)
                .putBoolean(KEY_TRIAL, trial)
                .apply();
    }

    public String getStatus() {
        return sp.getString(KEY_STATUS, "");
    }

    /** Expiry in epoch seconds as the panel sends it; 0 when unknown or unlimited. */
    public long getExpDate() {
        return sp.getLong(KEY_EXP_DATE, 0L);
    }

    public int getActiveConnections() {
        return sp.getInt(KEY_ACTIVE_CONS, 0);
    }

    public int getMaxConnections() {
        // Defaults to 1 until a value has been saved.
        return sp.getInt(KEY_MAX_CONNECTIONS, 1);
    }

    public void setMaxConnections(int max) {
        sp.edit().putInt(KEY_MAX_CONNECTIONS, max).apply();
    }

    public boolean isTrial() {
        return sp.getBoolean(KEY_TRIAL, false);
    }

    public int getSecurityLimitedPlan() {
        return sp.getInt(KEY_SECURITY_LIMITED_PLAN, 0);
    }

    public void setSecurityLimitedPlan(int plan) {
        sp.edit().putInt(KEY_SECURITY_LIMITED_PLAN, plan).apply();
    }

    /** Forgets the login, the account info and the account's category settings. */
    public void clear() {
        // The auto volume, VPN, persistent VPN and favorites order keys are not removed, so those
        // settings outlive a logout.
        sp.edit()
                .remove(KEY_SERVER).remove(KEY_USERNAME).remove(KEY_PASSWORD)
                .remove(KEY_STATUS).remove(KEY_EXP_DATE).remove(KEY_ACTIVE_CONS)
                .remove(KEY_MAX_CONNECTIONS).remove(KEY_TRIAL).remove(KEY_SECURITY_LIMITED_PLAN)
                .remove(KEY_DISABLED_LIVE)
                .apply();
    }

    // --- settings ---

    public boolean isAutoVolumeEnabled() {
        return sp.getBoolean(KEY_AUTO_VOLUME, false);
    }

    public void setAutoVolumeEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_AUTO_VOLUME, enabled).apply();
    }

    public boolean isVpnEnabled() {
        return sp.getBoolean(KEY_VPN_ENABLED, false);
    }

    public void setVpnEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_VPN_ENABLED, enabled).apply();
    }

    /** Opt-in that keeps the VPN on while the app is in the background. */
    public boolean hasPersistentVpnAccess() {
        return sp.getBoolean(KEY_PERSISTENT_VPN, false);
    }

    public void setPersistentVpnAccess(boolean enabled) {
        sp.edit().putBoolean(KEY_PERSISTENT_VPN, enabled).apply();
    }

    /** Live category ids the account disabled (support action cat_settings). */
    public Set<String> getDisabledLiveCategoryIds() {
        // A new HashSet is returned, so callers can change it without touching the set held by
        // SharedPreferences.
        return new HashSet<>(sp.getStringSet(KEY_DISABLED_LIVE, new HashSet<>()));
    }

    public void setDisabledLiveCategoryIds(Set<String> ids) {
        // A copy is stored; null stores an empty set rather than removing the key.
        sp.edit().putStringSet(KEY_DISABLED_LIVE, ids == null ? new HashSet<>() : new HashSet<>(ids)).apply();
    }

    /** "custom" (stored order), "name" or "number". */
    public String getFavoritesOrder() {
        return sp.getString(KEY_FAVORITES_ORDER, "custom");
    }

    public void setFavoritesOrder(String order) {
        // Null falls back to "custom"; any other string is stored as given.
        sp.edit().putString(KEY_FAVORITES_ORDER, order == null ? "custom" : order).apply();
    }

    private static String trimSlash(String s) {
        String out = s == null ? "" : s;
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }
}
