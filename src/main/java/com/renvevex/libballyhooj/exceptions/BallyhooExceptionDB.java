/*
 * Maps the numeric error codes carried by BallyhooException to string resource ids, and offers
 * predicates that test a Throwable for specific codes. Each constant pairs a code with an R.string
 * id. lookupEnum scans values() for a code and falls back to GENERIC_EXCEPTION, and lookup and
 * getDescription(Throwable) build on it. Most is...Exception predicates call matchesAny, which
 * first requires the throwable to be a BallyhooException and then compares its code with the
 * constants given. Nothing is shared beyond the constants, so calls need no particular order.
 */
package com.renvevex.libballyhooj.exceptions;

import com.renvevex.libballyhooj.R;

import java8.util.Optional;
import java8.util.stream.RefStreams;

public enum BallyhooExceptionDB {

    /**
     * Codes must stay unique across constants, because lookupEnum returns the first constant with
     * a matching code and matchesAny compares codes rather than identities. Every code here is
     * positive, and matchesAny relies on that to turn a found match into true.
     */
    GENERIC_EXCEPTION(100, R.string.GENERIC_EXCEPTION_100),           // generic exception
    TIMEOUT_EXCEPTION(101, R.string.TIMEOUT_EXCEPTION_101),           // timeout occured

    AUTHENTICATION_EXCEPTION(200, R.string.AUTHENTICATION_EXCEPTION_200),  // error checking authentication
    AUTHENTICATION_FAILED(201, R.string.AUTHENTICATION_FAILED_201),    // authentication failed
    PERMISSION_DENIED(202, R.string.PERMISSION_DENIED_202),         // requestor does not have permission

    SESSION_EXCEPTION(300, R.string.SESSION_EXCEPTION_300),          // error with session
    INVALID_SESSION(301, R.string.INVALID_SESSION_301),            // invalid session
    INVALID_STATE_CHANGE(302, R.string.INVALID_STATE_CHANGE_302),      // tried to do an invalid state change
    SESSION_USER_EXCEEDED(303, R.string.SESSION_USER_EXCEEDED_303),
    INVALID_SCHEMA(307, R.string.INVALID_SCHEMA_307),

    METHOD_EXCEPTION(400, R.string.METHOD_EXCEPTION_400),            // There was an error while executing the method
    INVALID_METHOD(401, R.string.INVALID_METHOD_401),             // An invalid method was specified
    INVALID_METHOD_PARAMETER(402, R.string.INVALID_METHOD_PARAMETER_402),     // An invalid method parameter was given

    CHAT_EXCEPTION(500, R.string.CHAT_EXCEPTION),              // error on chat
    CHAT_ID_INVALID(501, R.string.CHAT_ID_INVALID),             // invalid chat id

    ALREADY_CONFIRMED(1000, R.string.ALREADY_CONFIRMED_1000),      // Already confirmed
    EMAIL_TAKEN(1001, R.string.EMAIL_TAKEN_1001),           // The email that was entered is already taken
    EXISTING_CONTACT(1002, R.string.EXISTING_CONTACT_1002),        // The contact already exists.
    EXPIRED_TOKEN(1003, R.string.EXPIRED_TOKEN_1003),          // The token has expired
    IMAGE_SIZE_OVER_LIMIT(1004, R.string.IMAGE_SIZE_OVER_LIMIT_1004),   // Image size exceeds max limit
    INVALID_EMAIL(1005, R.string.INVALID_EMAIL_1005),          // Invalid email
    INVALID_IMAGE(1006, R.string.INVALID_IMAGE_1006),          // Invalid image
    INVALID_NAME(1007, R.string.INVALID_NAME_1007),           // Invalid name was set
    INVALID_PASSWORD(1008, R.string.INVALID_PASSWORD_1008),       // Invalid password was set
    INVALID_SEARCH_TERM(1009, R.string.INVALID_SEARCH_TERM_1009),   // Invalid search term
    INVALID_STATUS(1010, R.string.INVALID_STATUS_1010),         // The status that was set was invalid
    INVALID_USERNAME(1011, R.string.INVALID_USERNAME_1011),
    UNKNOWN_EMAIL(1012, R.string.UNKNOWN_EMAIL_1012),
    UNKNOWN_CONTACT_REQUEST(1013, R.string.UNKNOWN_CONTACT_REQUEST_1013),
    UNKNOWN_PUSH_ID(1014, R.string.UNKNOWN_PUSH_ID_1014),
    UNKNOWN_REGISTRATION(1015, R.string.UNKNOWN_REGISTRATION_1015),
    USERNAME_TAKEN(1016, R.string.USERNAME_TAKEN_1016),
    INVALID_TAG(1017, R.string.INVALID_TAG_1017),

    EXISTING_CONTACT_REQUEST(1031, R.string.EXISTING_CONTACT_REQUEST_1031),
    CONTACT_REQUEST_DIRECTION(1032, R.string.CONTACT_REQUEST_DIRECTION_1032),
    CONTACT_REQUEST_ACTION(1033, R.string.CONTACT_REQUEST_ACTION_1033),
    INVALID_PIN(1034, R.string.INVALID_PIN_1034),

    UNKNOWN_CONTACT(1040, R.string.UNKNOWN_CONTACT_1040),
    ACCOUNT_DEACTIVATED(1041, R.string.ACCOUNT_DEACTIVATED_1041),
    INVALID_TOKEN(1042, R.string.INVALID_TOKEN_1042),
    DATA_UNAVAILABLE(1043, R.string.DATA_UNAVAILABLE_1043),
    ACCOUNT_UNCONFIRMED(1044, R.string.ACCOUNT_UNCONFIRMED_1044),

    INVALID_E164_NUMBER(1048, R.string.INVALID_E164_NUMBER_1048),
    INVALID_MOBILE_NUMBER(1049, R.string.INVALID_MOBILE_NUMBER_1049),
    BLACKLISTED_MOBILE_NUMBER(1050, R.string.BLACKLISTED_MOBILE_NUMBER_1050),
    LINK_EXPIRED(1051, R.string.LINK_EXPIRED_1051),
    USER_NOT_REACHABLE(1052, R.string.USER_NOT_REACHABLE_1052),
    CALL_BUSY(1053, R.string.CALL_BUSY_1053),
    USER_NOT_AVAILABLE(1054, R.string.USER_NOT_AVAILABLE_1054),

    LINK_CALL_ENDED(1090, R.string.LINK_CALL_ENDED_1090),

    UNKNOWN_DATA_CENTER(1092, R.string.UNKNOWN_DATA_CENTER),

    REGISTRATION_INCOMPLETE(1101, R.string.REGISTRATION_INCOMPLETE),

    NO_WORKBOX_FOUND(1411, R.string.WORKBOX_NOT_FOUND_1411),

    ;

    /**
     * Returns a fresh array holding every constant in declaration order, the same content as
     * values(). A constant added to the enum must also be listed here to appear in this result.
     */
    public static BallyhooExceptionDB[] getAllEntries() {
        return new BallyhooExceptionDB[] {
            GENERIC_EXCEPTION,
            TIMEOUT_EXCEPTION,
            AUTHENTICATION_EXCEPTION,
            AUTHENTICATION_FAILED,
            PERMISSION_DENIED,
            SESSION_EXCEPTION,
            INVALID_SESSION,
            INVALID_STATE_CHANGE,
            SESSION_USER_EXCEEDED,
            INVALID_SCHEMA,
            METHOD_EXCEPTION,
            INVALID_METHOD,
            INVALID_METHOD_PARAMETER,
            CHAT_EXCEPTION,
            CHAT_ID_INVALID,
            ALREADY_CONFIRMED,
            EMAIL_TAKEN,
            EXISTING_CONTACT,
            EXPIRED_TOKEN,
            IMAGE_SIZE_OVER_LIMIT,
            INVALID_EMAIL,
            INVALID_IMAGE,
            INVALID_NAME,
            INVALID_PASSWORD,
            INVALID_SEARCH_TERM,
            INVALID_STATUS,
            INVALID_USERNAME,
            UNKNOWN_EMAIL,
            UNKNOWN_CONTACT_REQUEST,
            UNKNOWN_PUSH_ID,
            UNKNOWN_REGISTRATION,
            USERNAME_TAKEN,
            INVALID_TAG,
            EXISTING_CONTACT_REQUEST,
            CONTACT_REQUEST_DIRECTION,
            CONTACT_REQUEST_ACTION,
            INVALID_PIN,
            UNKNOWN_CONTACT,
            ACCOUNT_DEACTIVATED,
            INVALID_TOKEN,
            DATA_UNAVAILABLE,
            ACCOUNT_UNCONFIRMED,
            INVALID_E164_NUMBER,
            INVALID_MOBILE_NUMBER,
            BLACKLISTED_MOBILE_NUMBER,
            LINK_EXPIRED,
            USER_NOT_REACHABLE,
            CALL_BUSY,
            USER_NOT_AVAILABLE,
            LINK_CALL_ENDED,
            UNKNOWN_DATA_CENTER,
            REGISTRATION_INCOMPLETE,
            NO_WORKBOX_FOUND
        };
    }

    /**
     * Compared against BallyhooException.getErrorCode(). The value 100 used by GENERIC_EXCEPTION
     * equals BallyhooException.ERROR_CODE_GENERIC_EXCEPTION.
     */
    public final int code;
    /**
     * An Android R.string resource id, not the text itself; the caller resolves it through
     * resources to get a message.
     */
    public final int description;

    BallyhooExceptionDB(int code, int description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getDescription() {
        return description;
    }

    /**
     * Returns -1 when the throwable is null or not a BallyhooException. Otherwise the code goes
     * through lookup, so an unlisted code such as 999 yields GENERIC_EXCEPTION's resource id
     * rather than -1.
     */
    public static int getDescription(Throwable throwable) {
        if (!isBallyhooException(throwable)) {
            return -1;
        }
        // The cast cannot throw here, because the check above returned early for anything that is
        // not a BallyhooException.
        BallyhooException exception = (BallyhooException) throwable;
        int code = exception.getErrorCode();
        return lookup(code);
    }

    /**
     * Returns the raw code without checking it against the table, so codes with no constant pass
     * through unchanged. Null or non-Ballyhoo throwables give -1, which no constant uses.
     */
    public static int getErrorCode(Throwable throwable) {
        if (!isBallyhooException(throwable)) {
            return -1;
        }
        BallyhooException exception = (BallyhooException) throwable;
        return exception.getErrorCode();
    }

    public static boolean isAccountDeactivatedException(Throwable throwable) {
        return matchesAny(throwable, ACCOUNT_DEACTIVATED);
    }

    public static boolean isAccountUnconfirmedException(Throwable throwable) {
        return matchesAny(throwable, ACCOUNT_UNCONFIRMED);
    }

    public static boolean isAuthFailedException(Throwable throwable) {
         return matchesAny(throwable, AUTHENTICATION_FAILED);
    }

    /**
     * Matches code 1003, which is also one of the cases isTokenRefreshImpossibleException accepts.
     */
    public static boolean isAuthTokenExpiredException(Throwable throwable) {
        return matchesAny(throwable, EXPIRED_TOKEN);
    }

    /**
     * A null reference is an instance of no type, so a null throwable gives false here and in
     * every method that checks through this one.
     */
    public static boolean isBallyhooException(Throwable throwable) {
        return (throwable instanceof BallyhooException);
    }

    public static boolean isCallBusyException(Throwable throwable) {
        return matchesAny(throwable, CALL_BUSY);
    }

    public static boolean isEmailTakenException(Throwable throwable) {
        return matchesAny(throwable, EMAIL_TAKEN);
    }

    public static boolean isInvalidEmailException(Throwable throwable) {
        return matchesAny(throwable, INVALID_EMAIL);
    }

    public static boolean isInvalidMobileNumberException(Throwable throwable) {
        return matchesAny(throwable, INVALID_MOBILE_NUMBER);
    }

    public static boolean isInvalidNameException(Throwable throwable) {
        return matchesAny(throwable, INVALID_NAME);
    }

    public static boolean isInvalidPasswordException(Throwable throwable) {
        return matchesAny(throwable, INVALID_PASSWORD);
    }

    public static boolean isInvalidSessionException(Throwable throwable) {
        return matchesAny(throwable, INVALID_SESSION);
    }

    public static boolean isInvalidTokenException(Throwable throwable) {
        return matchesAny(throwable, INVALID_TOKEN);
    }

    public static boolean isLinkCallEndedException(Throwable throwable) {
        return matchesAny(throwable, LINK_CALL_ENDED);
    }

    public static boolean isPermissionDeniedException(Throwable throwable) {
        return matchesAny(throwable, PERMISSION_DENIED);
    }

    public static boolean isSchemaInvalidException(Throwable throwable) {
        return matchesAny(throwable, INVALID_SCHEMA);
    }

    public static boolean isSessionUserExceededException(Throwable throwable) {
        return matchesAny(throwable, SESSION_USER_EXCEEDED);
    }

    /**
     * True for codes 1042, 1041, 1003 or 202. Each check repeats the instanceof test, so a
     * non-Ballyhoo or null throwable falls through all four and gives false.
     */
    public static boolean isTokenRefreshImpossibleException(Throwable throwable) {
        return
                isInvalidTokenException(throwable) ||
                isAccountDeactivatedException(throwable) ||
                isAuthTokenExpiredException(throwable) ||
                isPermissionDeniedException(throwable);
    }

    public static boolean isUnknownContactException(Throwable throwable) {
        return matchesAny(throwable, UNKNOWN_CONTACT);
    }

    public static boolean isUnknownDataCenterException(Throwable throwable) {
        return matchesAny(throwable, UNKNOWN_DATA_CENTER);
    }

    public static boolean isUserNotAvailableException(Throwable throwable) {
        return matchesAny(throwable, USER_NOT_AVAILABLE);
    }

    public static boolean isRegistrationIncompleteException(Throwable throwable) {
        return matchesAny(throwable, REGISTRATION_INCOMPLETE);
    }
    
    /**
     * Also accepts ACCOUNT_DEACTIVATED, so an exception with code 1041 counts as unreachable here
     * and as deactivated in isAccountDeactivatedException.
     */
    public static boolean isUserNotReachableException(Throwable throwable) {
        return matchesAny(throwable, USER_NOT_REACHABLE) || matchesAny(throwable, ACCOUNT_DEACTIVATED);
    }

    public static boolean isWorkboxNotFoundException(Throwable throwable) {
        return matchesAny(throwable, NO_WORKBOX_FOUND);
    }

    /**
     * Varargs lets callers pass several constants, and any one whose code matches gives true. A
     * null or empty match array gives false, as does a throwable that is not a BallyhooException.
     */
    public static boolean matchesAny(Throwable throwable, BallyhooExceptionDB... match) {
        if (!isBallyhooException(throwable)) {
            return false;
        }
        BallyhooException ballyhooException = (BallyhooException) throwable;
        // A null array becomes an empty stream, and each constant is kept when its code equals the
        // exception's code. The code > 0 step turns a found match into true, which holds for every
        // constant defined here. For example, code 1041 with match ACCOUNT_DEACTIVATED,
        // INVALID_TOKEN finds 1041 and returns true, while code 9999 finds nothing and orElse
        // gives false.
        return
                Optional.ofNullable(match).map(RefStreams::of).orElse(RefStreams.empty())
                        .filter(db -> db.getCode() == ballyhooException.getErrorCode())
                        .findAny()
                        .map(BallyhooExceptionDB::getCode)
                        .map(code -> code > 0)
                        .orElse(false);
    }

    /**
     * Never fails on an unknown code, because lookupEnum substitutes GENERIC_EXCEPTION. The result
     * is therefore always a resource id from this table, never -1.
     */
    public static int lookup(int code) {
        return lookupEnum(code).getDescription();
    }

    /**
     * Linear scan over values() in declaration order, where the first match wins; values() builds
     * a new array on each call. For example, code 303 returns SESSION_USER_EXCEEDED, while 0, -1
     * or 304 return GENERIC_EXCEPTION.
     */
    public static BallyhooExceptionDB lookupEnum(int code) {
        return
                RefStreams.of(values())
                        .filter(db -> db.getCode() == code)
                        .findFirst()
                        .orElse(GENERIC_EXCEPTION);

    }
}
