/*
 * Writes Kerberos debug messages to standard output, gated by a static set of category flags
 * shared by every instance. On class load a privileged action supplies a configuration string,
 * which parseConfig turns into flag bits before updateDescription builds the text that toString
 * returns. Each instance adds its own prefix after the per-category prefix. When printing fails,
 * the out and exception methods replace the bit set with an empty one, which silences every
 * category from then on. Every text table is built at class load by passing literals through
 * toXorChars and then fromXorChars.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
  This class prints debugging messages depending on what flags 
  the user presets.
*/

public class Krb5Debug {
    // flags
    public static final int ALL = 1;
    /**
     * Flag values run from 1 to 13 and serve both as bit indexes into flags and as indexes into
     * prefixes. ALL and OFF are switches, not message categories.
     */
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;

    /**
     * isValidFlag accepts values from ALL to LAST. FLAG_COUNT is LAST + 1, so bit 13 still fits:
     * 14 bits, with index 0 unused.
     */
    public static final int LAST = UTIL;

    private static final int FLAG_COUNT = LAST + 1;

    // bitset indicating the debugging options that have been set
    private static BitSet flags = new BitSet(FLAG_COUNT);

    // raw config for interpretation
    private static String config;

    /**
     * Each instance has its own encoder, used only by out(int, byte[]).
     */
    private HexDumpEncoder
        hexEncoder = new HexDumpEncoder();

    /**
     * Entries are used only by index: 0 is printed for null byte arrays, 1 to 14 are pieces of the
     * description, 18 is the delimiter set for StringTokenizer, and the rest are config tokens or
     * error labels. The array is declared above the static block because static initializers run
     * in textual order and updateDescription reads it.
     */
    private static String[] strings = {
        fromXorChars(toXorChars("")), //0
        fromXorChars(toXorChars("")), //1
        fromXorChars(toXorChars("")), //2
        fromXorChars(toXorChars("")), //3
        fromXorChars(toXorChars("")), //4
        fromXorChars(toXorChars("")), //5
        fromXorChars(toXorChars("")), //6
        fromXorChars(toXorChars("")), //7
        fromXorChars(toXorChars("")), //8
        fromXorChars(toXorChars("")), //9
        fromXorChars(toXorChars("")), //10
        fromXorChars(toXorChars("")), //11
        fromXorChars(toXorChars("")), //12
        fromXorChars(toXorChars("")), //13
        fromXorChars(toXorChars("")), //14
        fromXorChars(toXorChars("")), //15
        fromXorChars(toXorChars("")), //16
        fromXorChars(toXorChars("")), //17
        fromXorChars(toXorChars("")), //18
        fromXorChars(toXorChars("")), //19
        fromXorChars(toXorChars("")), //20
        fromXorChars(toXorChars("")), //21
        fromXorChars(toXorChars("")), //22
        fromXorChars(toXorChars("")), //23
        fromXorChars(toXorChars("")), //24
        fromXorChars(toXorChars("")), //25
        fromXorChars(toXorChars("")), //26
        fromXorChars(toXorChars("")), //27
        fromXorChars(toXorChars("")), //28
        fromXorChars(toXorChars("")), //29
        fromXorChars(toXorChars("")), //30
        fromXorChars(toXorChars("")), //31
        fromXorChars(toXorChars("")), //32
        fromXorChars(toXorChars("")), //33
        fromXorChars(toXorChars("")), //34
        fromXorChars(toXorChars("")), //35
        fromXorChars(toXorChars("")), //36
        fromXorChars(toXorChars(""))  //37
    };



    /**
     * The constructors never leave this null; a null argument becomes the empty string.
     */
    private String prefix;

    private static String usage;
    private static String description;

    static {
        // usage must be assigned before parseConfig, because some tokens print it and exit. Any
        // exception falls back to KDC-only debugging, and config is discarded.
        try {
            usage = fromXorChars(toXorChars(""));
            config = AccessController.doPrivileged(new DebugConfigAction());
            parseConfig();
            updateDescription();
        } catch (Exception e) {
            System.err.println
                (fromXorChars(toXorChars("")) + e.toString());
            flags.set(KDC);
            config = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null prefix becomes empty, so the message starts directly after the category prefix.
     */
    public Krb5Debug(String prefix) {
        if (prefix!=null) this.prefix = prefix;
        else this.prefix = "";
    }

    /**
     * ALL and OFF are not categories, so they print nothing. A flag with no prefixes entry throws
     * inside the try. For example, flag 14 with ALL set passes on(14), prefixes[14] throws, and
     * the catch clears every flag.
     */
    public void out(int flag, String s) {
        if (flag==OFF||flag==ALL)
            return;

        try {
            if (on(flag)) {
                String ss;
                if(prefix!=null) ss = prefixes[flag] + this.prefix + s;
                else ss = prefixes[flag] + s;
                System.out.println(ss);
                System.out.flush();
            }
        } catch (Exception e) {
            // Disables all debugging after reporting, so later calls print nothing.
            System.out.println(strings[37] + e.toString());
            // turn off everything
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * A null array prints strings[0] instead of a hex dump. This method catches Throwable rather
     * than Exception and reports nothing before clearing the flags.
     */
    public void out(int flag, byte[] bytes) {
        if (flag==OFF||flag==ALL)
            return;

        try {
            if (on(flag)) {
                String s;
                if (bytes == null) {
                   if(prefix!=null) s = prefixes[flag] + this.prefix + strings[0];
                   else s = prefixes[flag] + strings[0];
                } else {
                   // hexify the bytes
                   String hex = hexEncoder.encodeBuffer(bytes);
                   if(prefix!=null) s = prefixes[flag] + this.prefix + hex;
                   else s = prefixes[flag] + hex;
                }
               
                System.out.println(s);
                System.out.flush();
            }
        } catch (Throwable e) {
            //IGNORE
            // turn off everything
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Delegates to out(flag, bytes); only flag and bytes reach the output.
     */
    void logBytes(int flag, byte[] bytes, String msg) {
      out(flag, bytes);
    }

    /**
     * Bit OFF is not among the bits tested. The OFF bit that parseConfig sets for a missing config
     * therefore still leaves this method false.
     */
    public static boolean on() {
        // return false if no flag is set
        if ((flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE)
            || flags.get(CONFIG) || flags.get(EXCEPTION) 
            || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS)
            || flags.get(KTAB) || flags.get(RCACHE)
            || flags.get(UTIL) || flags.get(TOOL)))
            return true;
        else
            return false;
    }

    /**
     * ALL switches on every category, whatever the category's own bit holds. A negative flag makes
     * BitSet.get throw.
     */
    public static boolean on(int flag) {
        if (flags.get(flag) || flags.get(ALL))
            return true;
        else
            return false;
    }

    /**
     * OFF installs a new empty bit set. Values outside 1 to 13 are silently ignored. This method
     * does not rebuild the description.
     */
    public synchronized void set(int flag) {
        if (flag==OFF) {
            flags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(flag)) {
            flags.set(flag);
        }
    }

    private boolean isValidFlag(int flag) {
    if ((flag < ALL) || (flag > LAST))
        return false;
    return true;
    }

    /**
     * Unsetting OFF does nothing. Unsetting ALL clears every bit, including individually set
     * categories, not only the ALL bit.
     */
    public void unset(int flag) {
        if (flag==OFF) {
            return;
        } else if (flag==ALL) {
            flags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(flag)) {
            flags.clear(flag);
        }
    }

    /**
     * Returns the text from the most recent updateDescription call, which can predate later set or
     * unset calls.
     */
    @Override
    public String toString() {
        return description;
    }
    
    /**
     * Starts from strings[5]. If ALL is set, it appends strings[4]; if no category is on, it
     * appends strings[3]. Otherwise it appends one piece per set flag in a fixed order. For
     * example, with KDC and AS set the result is strings[5] + strings[2] + strings[12], and a
     * trailing space is then turned into ']'.
     */
    private static synchronized void updateDescription() {
        StringBuffer sb = new StringBuffer(strings[5]);
        if (flags.get(ALL)) {
            description = sb.append(strings[4]).toString();
        } else if (on() == false) { // OFF
            description = sb.append(strings[3]).toString();
        } else {
            if (flags.get(KDC)) {
                sb.append(strings[2]);
            }
            if (flags.get(CONFIG)) {
                sb.append(strings[1]);
            }
            if (flags.get(EXCEPTION)) {
                sb.append(strings[14]);
            }
            if (flags.get(CCACHE)) {
                sb.append(strings[13]);
            }
            if (flags.get(AS)) {
                sb.append(strings[12]);
            }
            if (flags.get(TGS)) {
                sb.append(strings[11]);
            }
            if (flags.get(CRYPTO)) {
                sb.append(strings[10]);
            }
            if (flags.get(KTAB)) {
                sb.append(strings[9]);
            }
            if (flags.get(RCACHE)) {
                sb.append(strings[8]);
            }
            if (flags.get(UTIL)) {
                sb.append(strings[7]);
            }
            if (flags.get(TOOL)) {
                sb.append(strings[6]);
            }
            // replace the last ' ' with ']'
            int len = sb.length()-1;
            // The len >= 0 check keeps charAt from running on an empty buffer.
            if (len >= 0 && sb.charAt(len) == ' ') {
                sb.setCharAt(len, ']');
            } else {
                sb.append("");
            }
            description = sb.toString();
        }
    }

    /**
     * The array has one entry per index from 0 to 13, so every valid flag has a prefix. It is
     * assigned in a later static block, after the first block, which never reads it.
     */
    private static final String[] prefixes;

    static {
        prefixes = new String[] { 
        fromXorChars(toXorChars("")), // 0
        fromXorChars(toXorChars("")), // 1
        fromXorChars(toXorChars("")), // 2
        fromXorChars(toXorChars("")), // 3
        fromXorChars(toXorChars("")), // 4
        fromXorChars(toXorChars("")), // 5
        fromXorChars(toXorChars("")), // 6
        fromXorChars(toXorChars("")), // 7
        fromXorChars(toXorChars("")), // 8
        fromXorChars(toXorChars("")), // 9
        fromXorChars(toXorChars("")), // 10
        fromXorChars(toXorChars("")), // 11
        fromXorChars(toXorChars("")), // 12
        fromXorChars(toXorChars(""))  // 13
        };
    } 

    /**
     * Prints when the category is on, and always prints for EXCEPTION, even with no flags set.
     * Only the exception's toString is written, on one line.
     */
    public void out(int flag, Exception ioe) {
        if (ioe == null)
            return;
        try {
            if (flag != EXCEPTION && !on(flag))
                return;

            String s;
            if(prefix!=null) s = prefixes[flag] + this.prefix;
            else s = prefixes[flag];

            System.out.println(s + ioe.toString());
            System.out.flush();
        } catch (Exception e) {
            System.out.println(strings[15] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }
 


    /**
     * The prefix line goes to System.out, while printStackTrace writes the trace to System.err.
     * Interleaving across the two streams is therefore not guaranteed.
     */
    public void exception(int flag, Exception ioe) {
        if (ioe == null)
            return;
        try {
            if ((flag != EXCEPTION) && (!on(flag)))
               return;

            String s;
            if(prefix!=null) s = prefixes[flag] + this.prefix;
            else s = prefixes[flag];

            System.out.println(s);
            ioe.printStackTrace();
            System.out.flush();
        } catch (Exception e) {
            System.out.println(strings[36] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Tokens are split on any character in strings[18] and compared ignoring case. Unrecognized
     * tokens are skipped. The strings[16] and strings[34] tokens end parsing, so any later tokens
     * are ignored. A null config sets only the OFF bit, which on() does not count, so debugging
     * stays off.
     */
    private static void parseConfig() {

        if (config == null) {
            // not set, by default, the debug is turned off
            flags.set(OFF);
            return;
        }

        StringTokenizer st = null;
        String conf = null;

        st = new StringTokenizer(config, strings[18]);
        while (st.hasMoreTokens()) {
            conf = st.nextToken();
            // After this clears the set and breaks, the empty-set check below sets KDC.
            if (conf.equalsIgnoreCase(strings[16])) {
                // turn every flag off
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if (conf.equalsIgnoreCase(strings[34])) {
                flags.set(ALL);
                break;
            }

            if (conf.equalsIgnoreCase(strings[32])) {
                flags.set(KDC);
            } else if (conf.equalsIgnoreCase(strings[30])) {
                flags.set(CCACHE);
            } else if (conf.equalsIgnoreCase(strings[28])) {
                flags.set(AS);
            } else if (conf.equalsIgnoreCase(strings[27])) {
                flags.set(TGS);
            } else if (conf.equalsIgnoreCase(strings[25])) {
                flags.set(CRYPTO);
            } else if (conf.equalsIgnoreCase(strings[24])
                    || conf.equalsIgnoreCase(strings[23])) {
                flags.set(CONFIG);
            } else if (conf.equalsIgnoreCase(strings[22])) {
                flags.set(KTAB);
            } else if (conf.equalsIgnoreCase(strings[21])
                    || conf.equalsIgnoreCase(strings[20])) {
                flags.set(EXCEPTION);
            } else if (conf.equalsIgnoreCase(strings[19])) {
                flags.set(RCACHE);
            } else if (conf.equalsIgnoreCase(strings[17])) {
                flags.set(UTIL);
            } else if (conf.equalsIgnoreCase(strings[35])
                    || conf.equalsIgnoreCase(strings[33])) {
                flags.set(TOOL);
            // print the usage and exit
            } else if (conf.equalsIgnoreCase(strings[31])
                    || conf.equalsIgnoreCase(strings[29])
                    || conf.equalsIgnoreCase("")
                    || conf.equalsIgnoreCase(strings[26])) {
                // Ends the JVM with status 0 while the class is still initializing.
                System.out.println(usage);
                System.out.flush();
                System.exit(0);
            }

        }

        // A non-null config that sets no bit, such as one with only unrecognized tokens, enables
        // KDC.
        if (flags.isEmpty()) { // default to KDC
            flags.set(KDC);
        }
    }

    /**
     * Arrays of two or more chars come back unchanged and an empty array comes back empty; only a
     * single char is XORed with 71.
     */
    private static char[] toXorChars(String str) {
        char[] c = str.toCharArray();

        // a single character is additionally XOR-ed
        if (c.length < 2) {
            if (c.length == 0) {
                return c;
            }
            c[0] = (char) (c[0] ^ 71);    
        }

        return c;
    }

    /**
     * XORs each char in place with a key picked by position modulo 5: 50, 63, 37, 123, 71. For
     * example, index 7 gives 7 % 5 = 2, so the char is XORed with 37. The result is interned.
     */
    private static String fromXorChars(char[] c) {
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 50);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ 63);
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 37);
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 123);
                    break;
                default:
                    c[i] = (char) (c[i] ^ 71);
            }
        }
        return new String(c).intern();
    }

}
