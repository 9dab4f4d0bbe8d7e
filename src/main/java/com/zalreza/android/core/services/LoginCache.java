/*
 * Keeps a per-email login record in a JSON file named login-cache inside the folder given to
 * setFolder, and loads it lazily on the first lookup. Passwords are stored as a hex PBKDF2 hash
 * with a random per-save salt, and an older plain password field is still accepted when no hash is
 * present. Lookups return the account or team id only when the password matches, with 0 otherwise.
 * setFolder has to come before the first load or save so that a file is set; the constructor does
 * not use its argument.
 */
package com.zalreza.android.core.services;

import com.zalreza.android.core.ZalreZa;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCache {
    /**
     * null means not loaded yet; findEntry and getEntry load on first use.
     */
    private JSONObject logins = null;
    private File cache_file = null;

    public LoginCache (ZalreZa core) {
    }

    /**
     * Returns null for an unknown email without adding an entry.
     */
    private JSONObject findEntry(String email) {
        if(logins == null)
            load();
        return logins.optJSONObject(email);
    }
    /**
     * Unlike findEntry, adds an empty entry for an unknown email so that callers can fill it in.
     */
    private JSONObject getEntry(String email) {
        if(logins == null)
            load();
        JSONObject obj = logins.optJSONObject(email);
        // Create object if not found
        if(obj == null) {
            obj = new JSONObject();
            try {
                logins.put(email, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Example: bytes 0x0a, 0xff give "0aff", two lowercase digits per byte.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String hashPassword(String password, String salt) {
        try {
            // 10000 iterations and a 256-bit key, so the hex result is 64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return toHex(factory.generateSecret(spec).getEncoded());
        } catch (Exception e) {
            // Any failure gives null, which passwordMatches treats as no match.
            return null;
        }
    }

    private static boolean passwordMatches(JSONObject entry, String password) {
        if(entry == null || password == null)
            return false;
        String salt = entry.optString("passwordSalt", "");
        String hash = entry.optString("passwordHash", "");
        if(!salt.isEmpty() && !hash.isEmpty()) {
            String computed = hashPassword(password, salt);
            // MessageDigest.isEqual compares the hashes in time that does not depend on where they
            // first differ.
            return computed != null && MessageDigest.isEqual(
                    computed.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
        }
        // Entries written by older versions
        return entry.has("password") && password.compareTo(entry.optString("password")) == 0;
    }


    public long getAccountId(String email, String password) {
        JSONObject entry = findEntry(email);
        // No match, an unknown email or a missing uid all return 0.
        if(passwordMatches(entry, password))
            return entry.optLong("uid");
        return 0;
    }

    public long getTeamID(String email, String password) {
        JSONObject entry = findEntry(email);
        if(passwordMatches(entry, password))
            return entry.optLong("teamID");
        return 0;
    }

    public long getAccountID(String account, String password) {
        return getAccountId(account, password);
    }

    // Save
    public void rememberUserAccountId(long uid, String account, String password) {
        // A new salt is drawn on every save, so the stored hash changes even when the password
        // does not.
        JSONObject entry = getEntry(account);
        try {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = toHex(saltBytes);
            String hash = password == null ? null : hashPassword(password, salt);
            // Any plain password from an older entry is removed; with a null password no
            // credential is left, so later lookups for this email return 0.
            entry.remove("password");
            if(hash != null) {
                entry.put("passwordSalt", salt);
                entry.put("passwordHash", hash);
            } else {
                entry.remove("passwordSalt");
                entry.remove("passwordHash");
            }
            entry.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Save
        save();
    }
    /**
     * Only an existing entry is updated; no password is checked and an unknown account is ignored.
     */
    public void rememberUserTeamId(long id, String account) {
        // Existing entry
        JSONObject entry = findEntry(account);
        if(entry == null)
            return;
        try {
            entry.put("teamID", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Save
        save();
    }
    /**
     * Replaces whatever is in memory; when the file read yields null, an empty set is used.
     */
    public void load() {
        // Load from file
        logins = ZalreZa.loadJSONObjectFromFile(cache_file);

        // Create if not exists
        if(logins == null)
            logins = new JSONObject();
    }
    public void save() {
        ZalreZa.writeJSONObjectToFile(logins, cache_file);
    }
    public void setFolder(File folder) {
        cache_file = new File(folder, "login-cache");
        // Dropping the loaded logins makes the next lookup read from the new file.
        logins = null;
    }
}
