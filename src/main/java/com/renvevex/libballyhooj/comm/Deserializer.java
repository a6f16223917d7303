/*
 * Turns decoded response maps into client and session model objects. The maps use string keys,
 * with nested objects as maps, lists as Object[] arrays, timestamps as Date or Double and counts
 * as Integer. Every method is static and keeps no state, so calls can come in any order. Composite
 * models are built by calling the smaller decoders, such as session to user to avatar, account to
 * avatar and OAuth2, and both paginated readers to one shared page helper. Some fields get a
 * default when missing and others must be present, so each method's casts set what a payload must
 * carry.
 */
package com.renvevex.libballyhooj.comm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.ApplianceRegistrationInfo;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.LinkDataCenter;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkWorkflow;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PaginatedResultBuilder;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.PasswordRule;
import com.renvevex.libballyhooj.client.models.PinResponse;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionAuth;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.ChatSender;
import com.renvevex.libballyhooj.gss.models.GssInfo;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.Optional;

import timber.log.Timber;

public class Deserializer {
    /**
     * Builds a chat from its id, participant ids and message list, then sorts the messages before
     * returning. Only the id gets an empty-string default; the "user_ids" and "messages" arrays
     * must be present, or the loops fail on the cast.
     */
    public static Chat deserializeChat(Map<String, Object> map) {

        String id = (String) MapValues.getOrDefault(map, "id", "");

        ArrayList<String> userIds = new ArrayList<>();
        for (Object object : (Object[]) map.get("user_ids")) {
            // A null entry in the id array is kept as "" rather than dropped, so the list size
            // always matches the array length.
            userIds.add(Optional.ofNullable((String) object).orElse(""));
        }

        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (Object object : (Object[]) map.get("messages")) {
            messages.add(deserializeChatMessages((Map<String, Object>) object));
        }

        // Sorts in place by ChatMessage's own natural ordering, so callers get messages in that
        // order however the payload listed them.
        Collections.sort(messages);

        return new Chat(id, userIds, messages);
    }

    /**
     * Decodes one chat entry; the nested "from" map is required, because the sender decoder reads
     * from it directly.
     */
    public static ChatMessage deserializeChatMessages(Map<String, Object> map) {

        ChatSender sender = deserializeChatSender((Map<String, Object>) map.get("from"));

        String body = (String) MapValues.getOrDefault(map, "body", "");

        // The timestamp must arrive as a Double if present, since an Integer value would fail the
        // cast; a missing value becomes 0.0.
        double millis = Optional.ofNullable((Double) map.get("timestamp")).orElse(0.0);

        return new ChatMessage(sender, body, millis);
    }

    /**
     * Each sender field falls back to an empty string, so a partly filled sender still yields a
     * complete ChatSender.
     */
    private static ChatSender deserializeChatSender(Map<String, Object> map) {
        String avatarColor = (String) MapValues.getOrDefault(map, "avatar_color", "");
        String avatarUrl = (String) MapValues.getOrDefault(map, "avatar_url", "");
        String name = (String) MapValues.getOrDefault(map, "name", "");
        String id = (String) MapValues.getOrDefault(map, "id", "");
        String userInitials = (String) MapValues.getOrDefault(map, "user_initials", "");

        return new ChatSender(avatarColor, avatarUrl, name, id, userInitials);
    }

    public static Account deserializeAccount(Map<String, Object> map) {
        // The three flags and the expiry use containsKey, so an absent key gets the default:
        // available true, expiry now, both expert flags false. A key that is present with a null
        // value is unboxed and throws instead.
        boolean available = map.containsKey("available") ? (Boolean) map.get("available") : true;
        Date unavailableExpiresAt = map.containsKey("unavailable_expires_at") ? (Date) map.get("unavailable_expires_at") : new Date(System.currentTimeMillis());
        boolean isExpert = map.containsKey("is_expert") ? (Boolean) map.get("is_expert") : false;
        boolean isExpertOnCall = map.containsKey("expert_on_call") ? (Boolean) map.get("expert_on_call") : false;

        // The nested "avatar" and "oauth2" maps are decoded eagerly and must both be present; the
        // other string fields are passed through even when null.
        Account.Builder builder = new Account.Builder((Serializable) map.get("id"), (String) map.get("name"))
                .setUsername((String) map.get("username"))
                .setTitle((String) map.get("title"))
                .setLocation((String) map.get("location"))
                .setPhoneNumber((String) map.get("phone"))
                .setEmail((String) map.get("email"))
                .setStatus((String) map.get("status"))
                .setAvatar(deserializeAvatar((Map<String, Object>) map.get("avatar")))
                .setAvailable(available)
                .setUnavailableExpiresAt(unavailableExpiresAt)
                .setExpert(isExpert)
                .setExpertOnCall(isExpertOnCall)
                .setAuthType((String) map.get("auth_type"))
                .setOauth2(deserializeOauth2((Map<String, String>) map.get("oauth2")))
                .setLicenseType((String) map.get("license"))
                .setLanguage((String) map.get("language"));

        // Only a non-null acceptance flag reaches the builder, so a missing or null value leaves
        // whatever default Account.Builder holds.
        if (map.get("disclaimer_accepted") != null) {
            builder.setDisclaimerAccepted((Boolean) map.get("disclaimer_accepted"));
        }
        return builder.build();
    }

    /**
     * Fails fast with IllegalStateException when any of the three credentials is missing, so a
     * partial registration never yields an object.
     */
    public static ApplianceRegistrationInfo deserializeApplianceRegistrationInfo(Map<String, Object> map) {
        String uuid = (String) map.get("uuid");
        String token = (String) map.get("token");
        String refreshToken = (String) map.get("refresh");
        if (uuid == null || token == null || refreshToken == null) {
            throw new IllegalStateException("error decoding appliance registration info");
        }
        return new ApplianceRegistrationInfo(uuid, token, refreshToken);
    }

    public static Avatar deserializeAvatar(Map<String, Object> map) {
        // The && short-circuit gives false when "is_default" is absent, without unboxing anything.
        boolean isDefault = map.containsKey("is_default") && (Boolean) map.get("is_default");
        // The url goes through Utils.getSanitizedUrl, while the timestamp is passed as the decoded
        // Date and may be null.
        return new Avatar(isDefault, Utils.getSanitizedUrl((String) map.get("url")), (Date) map.get("timestamp"));
    }

    /**
     * Both image URLs go through Utils.getSanitizedUrl; name, colour and the enabled flag are
     * passed exactly as decoded.
     */
    public static BrandingV421 deserializeBranding(Map<String, Object> map) {
        return new BrandingV421(
                (Boolean) map.get("enabled"),
                (String) map.get("product_name"),
                (String) map.get("accent_color"),
                Utils.getSanitizedUrl((String) map.get("big_logo_url")),
                Utils.getSanitizedUrl((String) map.get("default_avatar_url"))
        );
    }

    /**
     * "favorite" is cast to a primitive and so must be present. Title and location become "" when
     * missing, and reachable, active and supports_messaging default to true when absent or null.
     */
    public static BriefContact deserializeBriefContact(Map<String, Object> map) {
        String name = (String) map.get("name");
        Avatar avatar = deserializeAvatar((Map<String, Object>) map.get("avatar"));
        Serializable id = (Serializable) map.get("id");
        boolean isFavorite = (boolean) map.get("favorite");
        String username = (String) map.get("username");
        String title = map.get("title") == null ? "" : (String) map.get("title");
        String location = map.get("location") == null ? "" : (String) map.get("location");
        // Unlike deserializeAccount, these checks use get() == null, so a key that is present but
        // null also takes the true default instead of throwing.
        boolean reachable = map.get("reachable") == null || (boolean) map.get("reachable");
        boolean active = map.get("active") == null || (boolean) map.get("active");
        boolean supportsMessaging = map.get("supports_messaging") == null || (boolean) map.get("supports_messaging");
        // The license text is converted by LicenseType.fromString, which here may receive null
        // when the key is absent.
        LicenseType licenseType = LicenseType.fromString((String) map.get("license"));

        return new BriefContact(id, name, username, avatar, isFavorite, title, location, reachable, active, licenseType, supportsMessaging);
    }

    /**
     * The creator is decoded as a full BriefContact, so the creator map must satisfy that method's
     * required keys, including "favorite" and "avatar".
     */
    public static CallComment deserializeCallComment(Map<String, Object> map) {
        return new CallComment(
                (String) map.get("text"),
                deserializeBriefContact((Map<String, Object>) map.get("creator")),
                (Date) map.get("created_at")
        );
    }

    /**
     * The avatar map is required; every other field is passed through as decoded, nulls included.
     */
    public static ContactRequest deserializeContactRequest(Map<String, Object> map) {
        return new ContactRequest(
                (Serializable) map.get("id"),
                (String) map.get("name"),
                (String) map.get("email"),
                (String) map.get("direction"),
                (Date) map.get("sent_at"),
                deserializeAvatar((Map<String, Object>) map.get("avatar"))
        );
    }

    /**
     * "delete_user_upon_decline" defaults to false when absent or null; the other fields are
     * passed through as boxed values that may be null.
     */
    public static Disclaimer deserializeDisclaimer(Map<String, Object> map) {

        Boolean deleteUserUponDecline;
        if (map.get("delete_user_upon_decline") != null) {
            deleteUserUponDecline = (boolean) map.get("delete_user_upon_decline");
        } else {
            deleteUserUponDecline = false;
        }

        return new Disclaimer(
                (Integer) map.get("enterprise_id"),
                (String) map.get("enterprise_name"),
                (Boolean) map.get("needs_acceptance"),
                (String) map.get("disclaimer_text"),
                deleteUserUponDecline);
    }

    /**
     * "id", "disclaimer_enabled" and "workbox_enabled" are primitive casts and must be present;
     * the branding map is required by deserializeBranding.
     */
    public static Enterprise deserializeEnterprise(Map<String, Object> map) {
        int id = (int) map.get("id");
        String name = (String) map.get("name");
        BrandingV421 branding = deserializeBranding((Map<String, Object>) map.get("branding"));
        String token = (String) map.get("token");
        boolean disclaimerEnabled = (boolean) map.get("disclaimer_enabled");
        boolean workboxEnabled = (boolean) map.get("workbox_enabled");
        String translationFileUrl = (String) map.get("translation_file_url");

        return new Enterprise(id, name, branding, token, disclaimerEnabled, workboxEnabled, translationFileUrl);
    }

    /**
     * Decodes the nested "session_auth" map twice: once for the session server details, then its
     * inner "session_info" map for the target session.
     */
    public static GetHelpResponse407 deserializeGetHelpResponse407(Map<String, Object> map) {
        String requestId = (String) map.get("request_id");
        GssSessionAuth sessionAuth = deserializeGssSessionAuth((Map<String, Object>) map.get("session_auth"));
        GaldrSession targetSession = deserializeSession((Map<String, Object>) ((Map<String, Object>) map.get("session_auth")).get("session_info"));

        return new GetHelpResponse407(requestId, sessionAuth, targetSession);
    }

    /**
     * The final constructor argument is always false here, whatever the map holds; the avatar map
     * is required.
     */
    public static Group deserializeGroup(Map<String, Object> map) {
        return new Group(
                (Integer) map.get("id"),
                (Integer) map.get("enterprise_id"),
                (String) map.get("name"),
                deserializeAvatar((Map<String, Object>) map.get("avatar")),
                (Boolean) map.get("favorite"),
                (String) map.get("description"),
                false
        );
    }

    public static Access deserializeGssAccessInfo(Map<String, Object> map) {

        Timber.d("deserializeGssSessionJoinResponse: %s", map);

        // A missing permission array is treated as empty, so the Access always gets a non-null
        // list.
        String id = (String) map.get("id");
        String token = (String) map.get("token");
        Object[] arrayPermissions = (Object[]) map.get("permissions");
        ArrayList<String> permissions = new ArrayList<>();
        if (arrayPermissions == null) {
            arrayPermissions = new Object[0];
        }
        for (Object object : arrayPermissions) {
            permissions.add((String) object);
        }
        // "session_type" is read as an Integer and converted by SessionType.fromId.
        SessionType type = SessionType.fromId((Integer) map.get("session_type"));
        String participantId = (String) map.get("participant_id");

        return new Access(id, token, permissions, type, participantId);
    }

    /**
     * Participant decoding goes to the GssSessionStateFactory singleton; only the "active" flag is
     * read here.
     */
    public static GssInfo deserializeGssInfo(Map<String, Object> map) {
        Object[] participantsObject = (Object[]) map.get("participants");

        Map<String, StateParticipant> participantsMap = GssSessionStateFactory.getInstance().getParticipantMap(participantsObject);

        return new GssInfo(
                (Boolean) map.get("active"),
                participantsMap
        );
    }

    /**
     * Reads the token and server from a nested "gss_info" map. Objects.requireNonNull throws
     * NullPointerException at once when that map is missing.
     */
    public static GssSessionAuth deserializeGssSessionAuth(Map<String, Object> map) {
        Map<String, Object> gssInfoMap = (Map<String, Object>) map.get("gss_info");
        return new GssSessionAuth(
                (String) Objects.requireNonNull(gssInfoMap).get("token"),
                (String) gssInfoMap.get("server")
        );
    }

    /**
     * Both arrays are optional: a missing "extra_permissions" gives an empty String[], and a
     * missing "guests" gives an empty list.
     */
    public static GssSessionJoinResponse deserializeGssSessionJoinResponse(Map<String, Object> map) {
        Timber.d("deserializeGssSessionJoinResponse: %s", map);

        String id = (String) map.get("id");
        String callId = (String) map.get("call_id");
        Object[] guestObjects = (Object[]) map.get("guests");
        Object[] permissionObjects = (Object[]) map.get("extra_permissions");
        String[] permissions;
        if (permissionObjects != null) {
            permissions = new String[permissionObjects.length];
            for (int i = 0; i < permissionObjects.length; i++) {
                // Each permission element is cast one by one, so any element that is not a String
                // fails here.
                permissions[i] = (String) permissionObjects[i];
            }
        } else {
            permissions = new String[0];
        }
        ArrayList<ReceptionUser> guests = new ArrayList<>();
        if (guestObjects == null) guestObjects = new Object[0];
        for (Object guestObject : guestObjects) {
            guests.add(deserializeReceptionUser((Map<String, Object>) guestObject));
        }
        return new GssSessionJoinResponse(id, callId, guests, permissions);
    }

    /**
     * Delegates the whole map to the factory singleton, which builds the state object.
     */
    public static GssSessionState deserializeGssSessionState(Map<String, Object> map) {
        return GssSessionStateFactory.getInstance().getStateFromMap(map);
    }

    /**
     * Maps the operation text to a StateOperation by comparing it against each constant's
     * toString(), and the first match wins. Text that matches none, null included, stays UNKNOWN.
     * The fourth constructor argument is always true here.
     */
    public static GssStateCommand deserializeGssStateCommand(String command, String operationString, Object currentValue, boolean requiresExtendedDuration) {
        StateOperation operation = StateOperation.UNKNOWN;
        if (TextUtils.equals(operationString, StateOperation.APPEND.toString())) {
            operation = StateOperation.APPEND;
        } else if (TextUtils.equals(operationString, StateOperation.CLEAR_ALL.toString())) {
            operation = StateOperation.CLEAR_ALL;
        } else if (TextUtils.equals(operationString, StateOperation.CREATE.toString())) {
            operation = StateOperation.CREATE;
        } else if (TextUtils.equals(operationString, StateOperation.DELETE.toString())) {
            operation = StateOperation.DELETE;
        } else if (TextUtils.equals(operationString, StateOperation.UPDATE.toString())) {
            operation = StateOperation.UPDATE;
        } else if (TextUtils.equals(operationString, StateOperation.ADD.toString())) {
            operation = StateOperation.ADD;
        } else if (TextUtils.equals(operationString, StateOperation.CLEAR_TOF.toString())) {
            operation = StateOperation.CLEAR_TOF;
        } else if (TextUtils.equals(operationString, StateOperation.CLEAR_TOS.toString())) {
            operation = StateOperation.CLEAR_TOS;
        }
        return new GssStateCommand(command, operation, currentValue, true, requiresExtendedDuration);
    }

    /**
     * All three link fields are passed through as decoded strings.
     */
    public static HLLink deserializeHLLink(Map<String, Object> map) {
        return new HLLink(
                (String) map.get("short_link"),
                (String) map.get("long_link"),
                (String) map.get("signature")
        );
    }

    /**
     * Takes a wildcard-typed map because only one string field is read.
     */
    public static LinkDataCenter deserializeLinkDataCenter(Map<String, ?> map) {
        return new LinkDataCenter(
                (String) map.get("environment")
        );
    }

    /**
     * The creator and session maps are both required; the workflow Integer is converted by
     * LinkWorkflow.fromInt.
     */
    public static LinkInfo deserializeLinkInfo(Map<String, Object> map) {
        User link_creator = deserializeUser((Map<String, Object>) map.get("creator"));
        LinkWorkflow workflow = LinkWorkflow.fromInt((Integer) map.get("workflow"));
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session"));

        return new LinkInfo(link_creator, workflow, session);
    }

    /**
     * Reads a positional array instead of a map. Element 0 goes through toString() and
     * Boolean.parseBoolean, so both Boolean true and the text "true" give true and any other text
     * gives false; elements 1 and 2 must be Integers. For example, {"true", 3, 0} gives true, 3
     * and 0.
     */
    public static OneTimeUseLinkInviteResult deserializeLinkSendResult(Object[] object, String email, String phoneNumber) {
        return new OneTimeUseLinkInviteResult(
                Boolean.parseBoolean(object[0].toString()),
                (Integer) object[1],
                (Integer) object[2],
                email,
                phoneNumber
        );
    }

    public static Oauth2 deserializeOauth2(Map<String, String> map) {
        // Both URLs go through Utils.getSanitizedUrl, while the provider string is kept as given.
        return new Oauth2(Utils.getSanitizedUrl(map.get("logout_url")), map.get("provider"), Utils.getSanitizedUrl(map.get("account_url")));
    }

    /**
     * Returns null when there is no nested "organizer" map, so callers must check for it.
     */
    public static Organizer deserializeOrganizer(Map<String, Object> map) {

        Map<String, Object> organizerMap = (Map<String, Object>) map.get("organizer");

        if (organizerMap != null) {
            Object id = organizerMap.get("id");
            String name = (String) organizerMap.get("name");
            String recordingPolicy = (String) organizerMap.get("recording_policy");
            return new Organizer(
                    id,
                    name,
                    recordingPolicy,
                    (Boolean) map.get("enabled")
            );
        } else {
            return null;
        }
    }

    /**
     * Each entry is decoded as a Group when forGroup is true and as a BriefContact otherwise, and
     * one call never mixes the two. The "entries" array is required.
     */
    public static PaginatedResult<Callable<Serializable>> deserializePaginatedCallableResult(Map<String, Object> map, boolean forGroup) {
        // raw list so groups and contacts can share one result
        ArrayList results = new ArrayList<>();
        for (Object result : (Object[]) map.get("entries")) {
            results.add(
                    forGroup
                            ? deserializeGroup((Map<String, Object>) result)
                            : deserializeBriefContact((Map<String, Object>) result));
        }
        return deserializePaginatedResult(map, results);
    }

    /**
     * Shared by both paginated readers. The four counters are primitive int casts, so each must be
     * present as an Integer; the entries list is handed to the builder as given.
     */
    private static <T> PaginatedResult<T> deserializePaginatedResult(Map<String, Object> map, List<T> results) {
        int page = (int) map.get("page");
        int pages = (int) map.get("total_pages");
        int entries = (int) map.get("total_entries");
        int page_size = (int) map.get("page_size");

        return new PaginatedResultBuilder<T>()
                .setEntries(results)
                .setPage(page)
                .setPageSize(page_size)
                .setTotalPages(pages)
                .setTotalEntries(entries)
                .buildPaginatedResult();
    }

    /**
     * Decodes every entry as a SessionMessage, then passes the same map on so the shared helper
     * can read the paging counters.
     */
    public static PaginatedResult<SessionMessage> deserializePaginatedSessionMessageResult(Map<String, Object> map) {
        ArrayList<SessionMessage> results = new ArrayList<>();
        for (Object result : (Object[]) map.get("entries")) {
            results.add(deserializeSessionMessage((Map<String, Object>) result));
        }
        return deserializePaginatedResult(map, results);
    }

    /**
     * The "rules" array is required, and each rule's "required" flag must be present because it is
     * unboxed; text and regex may be null.
     */
    public static PasswordPolicy deserializePasswordPolicy(Map<String, Object> map) {
        ArrayList<PasswordRule> rules = new ArrayList<>();
        Object[] passwordPolicyRules = (Object[]) map.get("rules");
        String requiredDesc = (String) map.get("password_required_description");

        for (Object policyRuleObject : passwordPolicyRules) {
            Map<String, Object> policyRule = (Map<String, Object>) policyRuleObject;
            String description = (String) policyRule.get("text");
            String regex = (String) policyRule.get("regex");
            boolean required = (boolean) policyRule.get("required");
            rules.add(new PasswordRule(description, regex, required));
        }

        return new PasswordPolicy(requiredDesc, rules);
    }

    public static PinResponse deserializePinResponse(Map<String, Object> map) {
        String pinString = (String) map.get("pin");
        String sessionUUIDString = (String) map.get("uuid");
        Integer lifetimeInt = (Integer) map.get("lifetime");
        // Rejects the response with IllegalStateException when any of pin, uuid or lifetime is
        // missing.
        if (pinString == null || sessionUUIDString == null || lifetimeInt == null) {
            throw new IllegalStateException("error decoding pin response");
        }
        // Records SystemClock.elapsedRealtime() at decode time, a monotonic clock that wall-clock
        // changes do not affect, as the reference moment for this pin.
        return new PinResponse(pinString, sessionUUIDString, lifetimeInt, SystemClock.elapsedRealtime());
    }

    public static RecentCall deserializeRecentCall(Map<String, Object> map) {

        Callable callable;
        String token = null;

        //determine if the call was with a contact or a group
        if ((boolean) map.get("is_group")) {
            callable = deserializeGroup(Objects.requireNonNull((Map<String, Object>) map.get("group")));
        } else {

            //determine if the call was with an anonymous user
            Map<String, Object> contactMap = (Map<String, Object>) map.get("contact");
            if (contactMap != null) {
                callable = deserializeBriefContact(contactMap);
                // Only a call with a known contact supplies a token; group and anonymous calls
                // pass null.
                token = (String) contactMap.get("token");
            } else {
                // With no contact map, a placeholder with id -1 and the fixed name "Anonymous
                // User" stands in for the caller.
                Callable contact = new BriefContact();
                contact.setId(-1);
                contact.setName("Anonymous User");
                callable = contact;
            }
        }

        // "tags" must be present. The toArray call copies it into a String[], so any tag that is
        // not a String throws ArrayStoreException.
        Object[] tagObjects = (Object[]) map.get("tags");
        return new RecentCall(
                callable,
                (Boolean) map.get("outgoing"),
                (Date) map.get("start_time"),
                (Integer) map.get("duration"),
                (String) map.get("reason"),
                (Boolean) map.get("status"),
                Arrays.asList(tagObjects).toArray(new String[tagObjects.length]),
                (String) map.get("call_id"),
                token
        );
    }

    public static ReceptionUser deserializeReceptionUser(Map<String, Object> map) {
        String userId = (String) map.get("user_id");
        String displayName = (String) map.get("display_name");
        // The avatar is kept as a URL string after Utils.getSanitizedUrl, not decoded as an Avatar
        // map.
        String avatar = Utils.getSanitizedUrl((String) map.get("avatar"));
        String requestId = (String) map.get("request_id");
        return new ReceptionUser(userId, displayName, avatar, requestId);
    }

    public static RequestInfo deserializeRequestInfo(Map<String, Object> map) {
        GssSessionAuth gssSessionAuth = deserializeGssSessionAuth((Map<String, Object>) map.get("session_auth"));
        Object[] objects = (Object[]) map.get("request_ids");
        // Arrays.copyOf with String[].class turns the Object[] into a String[], so "request_ids"
        // must be present and hold only strings.
        String[] requestIds = Arrays.copyOf(objects, objects.length, String[].class);
        return new RequestInfo(gssSessionAuth, requestIds);
    }

    /**
     * Builds the resource with setters, and fields missing from the map are set to null.
     */
    public static Resource deserializeResource(Map<String, Object> map) {
        Resource resource = new Resource();
        resource.setId((String) map.get("id"));
        resource.setOwner((String) map.get("owner"));
        resource.setDescription((String) map.get("description"));
        resource.setMimeType((String) map.get("mime_type"));
        return resource;
    }

    public static ResourceInfo deserializeResourceInfo(Map<String, Object> map) {

        String id = (String) map.get("id");
        // Missing id and mime type become "", and a missing created_at becomes 0.0, so the
        // ResourceInfo never gets those nulls.
        id = id == null ? "" : id;
        Double createdAt = (Double) map.get("created_at");
        createdAt = createdAt == null ? 0 : createdAt;
        String mimeType = (String) map.get("mime_type");
        mimeType = mimeType == null ? "" : mimeType;
        String url = Utils.getSanitizedUrl((String) map.get("url"));

        return new ResourceInfo(id, createdAt, mimeType, url);
    }

    /**
     * The "users" array and the "video_active" flag must be present; each user entry is decoded
     * with deserializeUser, so each one needs an avatar map.
     */
    public static GaldrSession deserializeSession(Map<String, Object> map) {

        Object[] userObjects = (Object[]) map.get("users");

        User[] users = new User[userObjects.length];
        for (int i = 0; i < userObjects.length; ++i) {
            users[i] = deserializeUser((Map<String, Object>) userObjects[i]);
        }

        return new GaldrSession(
                (String) map.get("id"),
                (String) map.get("token"),
                users,
                (String) map.get("pin"),
                (Date) map.get("updated_at"),
                (boolean) map.get("video_active")
        );
    }

    public static SessionAuth deserializeSessionAuth(Map<String, Object> map) {
        // Passes the whole map, so "gss_info" and "session_info" must sit side by side at the top
        // level, the same shape deserializeGetHelpResponse407 reads from "session_auth".
        GssSessionAuth gssSessionAuth = deserializeGssSessionAuth(map);
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session_info"));
        return new SessionAuth(gssSessionAuth, session);
    }

    public static SessionChat deserializeSessionChat(Map<String, Object> map) {
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session"));
        // Both message maps are required, because deserializeSessionMessage reads from its
        // argument directly; "unread_count" must be present as an Integer.
        SessionMessage topMessage = deserializeSessionMessage((Map<String, Object>) map.get("most_recent_read_message"));
        SessionMessage newestMessage = deserializeSessionMessage((Map<String, Object>) map.get("latest_message"));
        int unread_count = (int) map.get("unread_count");
        return new SessionChat(session, topMessage, newestMessage, unread_count);
    }

    public static SessionMessage deserializeSessionMessage(Map<String, Object> map) {
        String id = (String) map.get("id");
        String replyToId = (String) map.get("reply_to_id");
        String sessionId = (String) map.get("session_id");
        Double timestamp = (Double) map.get("timestamp");
        // String.valueOf turns a missing owner id or name into the text "null" instead of an empty
        // string, unlike the other fields.
        String ownerId = String.valueOf(map.get("owner_id"));
        String ownerName = String.valueOf(map.get("owner_name"));
        Boolean readFlag = (Boolean) map.get("read_flag");
        String body = (String) map.get("body");
        // Missing id, reply, session and body fields become "", a missing timestamp becomes 0 and
        // a missing read flag becomes false.
        SessionMessage sessionMessage = new SessionMessage(
                id != null ? id : "",
                replyToId != null ? replyToId : "",
                sessionId != null ? sessionId : "",
                timestamp != null ? timestamp : 0,
                ownerId,
                ownerName,
                readFlag != null ? readFlag : false,
                body != null ? body : "");
        return sessionMessage;

    }

    /**
     * Builds the short user form; the avatar map is required.
     */
    public static User deserializeUser(Map<String, Object> map) {
        return new User(
                (Serializable) map.get("id"),
                (String) map.get("name"),
                (String) map.get("username"),
                deserializeAvatar((Map<String, Object>) map.get("avatar"))
        );
    }

    /**
     * Passes id and name through unchanged, and either may be null when the key is absent.
     */
    public static Workspace deserializeWorkspace(Map<String, Object> map) {
        return new Workspace(
                (Integer) map.get("id"),
                (String) map.get("name")
        );
    }
}
