/*
 * Integer codes in separate ranges: enable flags 0/1, states from 256, responses from 512,
 * commands 4–9, flags from 4096 and modes 0–3. Several names in different groups share 0, so a
 * value alone does not show which group it came from.
 */
package ctpl.util;

public final class ProtocolConstants {

    public static final int ENABLED = 1;
    public static final int DISABLED = 0;

    public static final int STATE_FIRST = 256;
    public static final int STATE_SECOND = 257;
    public static final int STATE_THIRD = 258;
    public static final int STATE_NONE = 0;
    /**
     * STATE_NONE and STATE_DEFAULT are both 0, so a comparison cannot tell them apart, and one
     * switch cannot list both as cases.
     */
    public static final int STATE_DEFAULT = 0;

    public static final int RESPONSE_FIRST = 512;
    public static final int RESPONSE_SECOND = 513;
    public static final int RESPONSE_THIRD = 514;
    public static final int RESPONSE_FOURTH = 515;
    public static final int RESPONSE_FIFTH = 516;
    public static final int RESPONSE_SIXTH = 517;
    public static final int RESPONSE_NONE = 0;
    /**
     * SEVENTH to NINTH continue at 518–520 after SIXTH's 517; NONE, declared between them, is 0.
     */
    public static final int RESPONSE_SEVENTH = 518;
    public static final int RESPONSE_EIGHTH = 519;
    public static final int RESPONSE_NINTH = 520;

    /**
     * Declared out of order, but the values follow the names: FIRST is 4 through SIXTH at 9.
     */
    public static final int COMMAND_FIRST = 4;
    public static final int COMMAND_THIRD = 6;
    public static final int COMMAND_FIFTH = 8;
    public static final int COMMAND_SECOND = 5;
    public static final int COMMAND_FOURTH = 7;
    public static final int COMMAND_SIXTH = 9;

    public static final int FLAG_BASE = 4096;
    /**
     * 4096 + 256 = 4352, well above the numbered flags at 4097–4101.
     */
    public static final int FLAG_EXTENDED = FLAG_BASE + 256;
    public static final int FLAG_FIRST = FLAG_BASE + 1;
    public static final int FLAG_SECOND = FLAG_BASE + 2;
    public static final int FLAG_THIRD = FLAG_BASE + 3;
    public static final int FLAG_FOURTH = FLAG_BASE + 4;
    public static final int FLAG_FIFTH = FLAG_BASE + 5;

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_FOURTH = 3;

}
