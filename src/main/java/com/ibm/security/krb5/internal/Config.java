/*
 * Parses the file into named tables held in one map. A [section] header or a NAME = { opener
 * selects or creates a table, and name = value lines go into the open block, else the current
 * section. Realm blocks are keyed by realm name in that same map, so getDefault(name, realm) finds
 * them just like a section. getInstance parses once, lazily and under a lock, and the getters are
 * plain lookups afterwards.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos configuration, read once from the krb5.conf file that the
 * system property java.security.krb5.conf names, else /etc/krb5.conf.
 * Each [section] and each REALM = { ... } block of [realms] holds its
 * name = value lines; a name given more than once keeps all its values,
 * space-separated.
 */
public class Config {

    private static Config instance;

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    private Config(String fileName) throws KrbException {
        try {
            // section and block track the tables currently open; block wins while it is set.
            Map<String, String> section = null;
            Map<String, String> block = null;
            for (String line : Files.readAllLines(Paths.get(fileName))) {
                line = line.trim();
                // Comments are recognized only at line start; a '#' after a value stays part of
                // the value.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = table(line.substring(1, line.length() - 1).trim());
                    // A new section header also closes any open block.
                    block = null;
                } else if (line.startsWith("}")) {
                    // Blocks are tracked one level deep: a nested opener replaces the open block,
                    // and the first line starting with } closes it.
                    block = null;
                } else if (line.endsWith("{") && line.indexOf('=') > 0) {
                    // The block's table is named by the text before '=', e.g. "TEST.REALM = {"
                    // opens table TEST.REALM. This works whatever section is current.
                    block = table(line.substring(0, line.indexOf('=')).trim());
                } else if (line.indexOf('=') > 0 && section != null) {
                    String name = line.substring(0, line.indexOf('=')).trim();
                    // Splits at the first '=', so a value may itself contain '='.
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    (block != null ? block : section).merge(name, value,
                        (a, b) -> a + " " + b);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file fails with code 60. instance stays null, so the next
            // getInstance tries the file again.
            throw new KrbException(60, e.toString(), true);
        }
    }

    private Map<String, String> table(String name) {
        return sections.computeIfAbsent(name, k -> new HashMap<>());
    }

    /**
     * synchronized makes the first parse happen once. After it succeeds, later changes to the file
     * or the property are not seen.
     */
    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            instance = new Config(System.getProperty("java.security.krb5.conf",
                                                     "/etc/krb5.conf"));
        }
        return instance;
    }

    /**
     * @return the value of name in the section or realm block of that
     * name, null if there is none.
     */
    public String getDefault(String name, String section) {
        // Lookups are case-sensitive, since both levels are HashMaps.
        Map<String, String> table = sections.get(section);
        return table == null ? null : table.get(name);
    }

    public String getDefaultRealm() {
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * @return the realm's kdc entries, space-separated, null if none.
     */
    public String getKDCList(String realm) {
        // Several kdc lines arrive merged, e.g. kdc = a and kdc = b give "a b".
        return getDefault("kdc", realm);
    }
}
