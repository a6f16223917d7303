/*
 * Holds shared constants for the SDK: integer codes, request codes, timeouts in milliseconds,
 * string keys for actions, extras and preferences, and a fixed language-to-locale table. Nothing
 * here holds state; the only work done is building that table once when the class loads.
 */
package com.renvevex.lime.hlsdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HLConstants {

    public final static int MODE_FOUR = 4;
    public final static int MODE_FIVE = 5;
    public final static int MODE_SIX = 6;
    
    public final static int STATUS_CODE_SEVEN = 7;
    public final static int STATUS_CODE_EIGHT = 8;
    public final static int STATUS_CODE_NINE = 9;

    public final static String PREFERENCE_FILE = "com.renvevex.lime.PREFERENCE_FILE_KEY";
    public final static String ACTION_ACCOUNT_REFRESH_ALARM = "com.renvevex.lime.hlsdk.ACCOUNT_REFRESH_ALARM";

    public final static int REQUEST_CODE_BASE = 100;
    public final static int REQUEST_CODE_ALT = 101;

    /**
     * 40 * 1000 gives 40000 milliseconds, which is 40 seconds. LONG_TIMEOUT_MS below works the
     * same way: 60 * 1000 is 60000, which is 60 seconds.
     */
    public final static int CONNECT_TIMEOUT_MS = 40 * 1000;
    public final static int LONG_TIMEOUT_MS = 60 * 1000;
    public final static int DEFAULT_MAX_ATTEMPTS = 4;

    public final static int STATE_PENDING = 2;
    public final static int STATE_ACTIVE = 3;

    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILURE = 1;

    public final static int MAX_DELAY_MS = 300;
    public final static String ACTION_HANGUP = "com.renvevex.lime.HANGUP";
    public final static String ACTION_HANGUP_END_FOR_ALL = "com.renvevex.lime.HANGUP.end_for_all";

    /**
     * HLCallDelegateImpl uses this as a boolean extra key, not as an action: it puts it as true on
     * the service intent when a call starts in mini view.
     */
    public final static String ACTION_START_MINI_VIEW = "com.renvevex.lime.start_mini_view";

    // Maps a language code to the locale used for it.
    public final static Map<String, String> LANGUAGE_LOCALE_MAP = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    // Double-brace initialization builds an anonymous HashMap subclass. The
                    // unmodifiable wrapper makes any later put throw
                    // UnsupportedOperationException. A lookup of "fr" gives "fr_CH", and a code
                    // not listed, such as "ru", returns null.
                    put("en", "en_US");
                    put("es", "es_ES");
                    put("fr", "fr_CH");
                    put("pt", "pt_PT");
                    put("de", "de_DE");
                    put("zh", "zh_HK");
                    put("ja", "ja_JP");
                    put("it", "it_IT");
                    put("ko", "ko_KR");
                }
            }
    );

    public final static int MAX_CHANNELS = 5;

    public final static String ACTION_REQUEST_AUDIO = "com.renvevex.lime.hlsdk.REQUEST_AUDIO";

}
