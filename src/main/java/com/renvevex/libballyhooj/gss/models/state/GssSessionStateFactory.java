/*
 * Builds the schema-specific session state object from a decoded map: getStateFromMap reads the
 * version, parses the parts every schema shares, then picks the state class for that version and
 * adds the parts later versions introduce. Participant maps are turned into StateParticipant
 * objects by getStateParticipantFromMap, which supplies a default for each absent field; the
 * deserializer calls back into it through the shared singleton. The singleton holds no fields, so
 * it carries no state between calls.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.comm.MapValues;
import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

/**
 * Converts a map representing a gss session state to it's various pieces.
 */
public final class GssSessionStateFactory {
    /**
     * Created eagerly when the class loads; the public field and getInstance return the same
     * object.
     */
    public static final GssSessionStateFactory instance = new GssSessionStateFactory();

    public static GssSessionStateFactory getInstance()
    {
        return instance;
    }

    public GssSessionState getDummyState()
    {
        // Returns a version 1 state made with its no-argument constructor, without reading any
        // map.
        return new GssSessionStateSchema1();
    }

    public StateParticipant getStateParticipantFromMap(Map<String, Object> participantMap) {
        StateParticipant.Builder builder = new StateParticipant.Builder();
        // supported_schemas is optional and becomes an empty list when absent; the double cast
        // through Stream<?> lets the Object stream be collected as Integer, so each element must
        // actually be an Integer.
        builder.setSupportedSchemas(
                ((Stream<Integer>) (Stream<?>) Optional.ofNullable((Object[])participantMap.get("supported_schemas"))
                .map(RefStreams::of)
                .orElse(RefStreams.empty()))
                .map(v -> (Integer) v)
                .collect(Collectors.<Integer>toList())
        );
        Object[] viewWindowObjs = (Object[])participantMap.get("view_window");
        // A missing view_window becomes {0, 0}; otherwise it is copied element by element as any
        // Number, so [1280, 720.5] becomes {1280f, 720.5f} and a three-element array stays three
        // long.
        float[] viewWindow = viewWindowObjs == null ? new float[]{0f,0f} : new float[viewWindowObjs.length];
        if(viewWindowObjs != null) {
            for (int i = 0; i < viewWindowObjs.length; i++) {
                viewWindow[i] = ((Number) viewWindowObjs[i]).floatValue();
            }
        }

        builder.setViewWindow(viewWindow);
        // camera_type may be null here when the key is absent; it is handed to
        // CameraType.fromString as is.
        builder.setCameraType(CameraType.fromString((String) participantMap.get("camera_type")));
        // ar_channel follows the same absent-means-empty rule, with String elements. The remaining
        // fields take fixed defaults when absent: false for ar_capable, mic_on, co_host, mirror_x
        // and mirror_y, true for camera_on, 0.0 for join_at, 0 for video_established_time and
        // video_effect, null for video_profile, and the empty string for the text fields passed
        // through MapValues.getOrDefault, including the participant id the deserializer uses as a
        // map key.
        builder.setSupportedArChannels(
                ((Stream<String>) (Stream<?>) Optional.ofNullable((Object[])participantMap.get("ar_channel"))
                .map(RefStreams::of)
                .orElse(RefStreams.empty()))
                .map(value -> (String) value)
                .collect(Collectors.<String>toList())
        )
                .setArCapable((Boolean) Optional.ofNullable(participantMap.get("ar_capable")).orElse(Boolean.FALSE))
                .setMicOn((Boolean) Optional.ofNullable(participantMap.get("mic_on")).orElse(Boolean.FALSE))
                .setCoHost((Boolean) Optional.ofNullable(participantMap.get("co_host")).orElse(Boolean.FALSE))
                .setJoinedAt((Double) Optional.ofNullable(participantMap.get("join_at")).orElse(0d))
                .setAvatarUrl((String) MapValues.getOrDefault(participantMap, "avatar_url", ""))
                .setTitle((String) MapValues.getOrDefault(participantMap, "title", ""))
                .setLocation((String) MapValues.getOrDefault(participantMap, "location", ""))
                .setUserInitials((String) MapValues.getOrDefault(participantMap, "user_initials", ""))
                .setAvatarColor((String) MapValues.getOrDefault(participantMap, "avatar_color", ""))
                .setParticipantId((String) MapValues.getOrDefault(participantMap, "id", ""))
                .setUserId((String) MapValues.getOrDefault(participantMap, "user_id", ""))
                .setName((String) MapValues.getOrDefault(participantMap, "name", ""))
                .setDeviceId((String) MapValues.getOrDefault(participantMap, "device_id", ""))
                .setStatus((String) MapValues.getOrDefault(participantMap, "status", ""))
                .setVideoProfile(Optional.ofNullable((Integer) participantMap.get("video_profile")).orElse(null))
                .setCameraOn((Boolean) Optional.ofNullable(participantMap.get("camera_on")).orElse(Boolean.TRUE))
                .setOpenTokStreamId((String) MapValues.getOrDefault(participantMap, "stream_id", ""))
                .setMirrorX((Boolean) Optional.ofNullable(participantMap.get("mirror_x")).orElse(Boolean.FALSE))
                .setMirrorY((Boolean) Optional.ofNullable(participantMap.get("mirror_y")).orElse(Boolean.FALSE))
                .setVideoEstablishedTime(Optional.ofNullable((Integer) participantMap.get("video_established_time")).orElse(0))
                .setVideoEffect(Optional.ofNullable((Integer) participantMap.get("video_effect")).orElse(0));
        return builder.build();
    }

    public Map<String, StateParticipant> getParticipantMap(Object[] participantArray)
    {
        // Delegates to the deserializer, which calls getStateParticipantFromMap for each element.
        return GssSessionStateDeserializer.parseParticipantArray(participantArray);
    }

    public GssSessionState getStateFromMap(Map<String, Object> sessionState)
    {
        // version must be present: the cast unboxes it, so a missing key throws
        // NullPointerException.
        int schemaVersion = (int) sessionState.get("version");
        // An absent participants map gives an empty participant map.
        Map<String, StateParticipant> participantMap = GssSessionStateDeserializer.parseParticipants((Map<String, Map<String, Object>>) sessionState.get("participants"));
        // features and disabled_features are optional; each element is converted with toString, so
        // non-string entries become their text form, and the names stay as strings here rather
        // than Feature values.
        List<String> features = ((Stream<Object>)Optional.ofNullable((Object[])sessionState.get("features"))
                .map(RefStreams::of)
                .orElse(RefStreams.empty()))
                .map(Object::toString)
                .collect(Collectors.<String>toList());
        List<String> disabledFeatures = ((Stream<Object>)Optional.ofNullable((Object[])sessionState.get("disabled_features"))
                .map(RefStreams::of)
                .orElse(RefStreams.empty()))
                .map(Object::toString)
                .collect(Collectors.<String>toList());
        // Telestration and role are parsed for every version before the switch, so the
        // telestration map must be present and an unknown version is reported by parseRole.
        Telestration telestration = GssSessionStateDeserializer.parseTelestration((Map<String, Object>) sessionState.get("telestration"));
        Role role = GssSessionStateDeserializer.parseRole(schemaVersion, (Map<String, Object>) sessionState.get("role"));
        // Used for versions 9 and later when max_participant_number is absent.
        final Integer defaultMaxParticipantNumber = 3;
        // Each version adds to the previous one's arguments: doc_sharing from 6, the participant
        // limit from 9, call_quality from 10, screen_sharing from 12 and last_shared_video from
        // 13.
        switch (schemaVersion) {
            case 1:
                // Versions 1 to 5 differ only in the state class; all take the same five parts.
                return new GssSessionStateSchema1(participantMap, role, telestration, features, disabledFeatures);
            case 2:
                return new GssSessionStateSchema2(participantMap, role, telestration, features, disabledFeatures);
            case 3:
                return new GssSessionStateSchema3(participantMap, role, telestration, features, disabledFeatures);
            case 4:
                return new GssSessionStateSchema4(participantMap, role, telestration, features, disabledFeatures);
            case 5:
                return new GssSessionStateSchema5(participantMap, role, telestration, features, disabledFeatures);
            // From here on doc_sharing must be present, since parseDocSharing reads its fields
            // without a null check.
            case 6:
                DocSharing docSharing1 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema6(docSharing1, participantMap, role, telestration, features, disabledFeatures);
            case 7:
                DocSharing docSharing2 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema7(docSharing2, participantMap, role, telestration, features, disabledFeatures);
            case 8:
                DocSharing docSharing3 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema8(docSharing3, participantMap, role, telestration, features, disabledFeatures);
            case 9:
                DocSharing docSharing4 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema9(docSharing4,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer) sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber));
            // call_quality must be present as a map; only its inner fields have defaults.
            case 10:
                DocSharing docSharing5 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema10(docSharing5,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer)sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber),
                        GssSessionStateDeserializer.parseCallQuality((Map<String, Object>) sessionState.get("call_quality")));
            case 11:
                // Version 11 takes the same arguments as 10 but builds GssSessionStateSchema11.
                DocSharing docSharing6 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema11(docSharing6,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer)sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber),
                        GssSessionStateDeserializer.parseCallQuality((Map<String, Object>) sessionState.get("call_quality")));
            // screen_sharing must likewise be present; a missing status inside it means inactive.
            case 12:
                DocSharing docSharing7 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema12(docSharing7,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer)sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber),
                        GssSessionStateDeserializer.parseCallQuality((Map<String, Object>) sessionState.get("call_quality")),
                        GssSessionStateDeserializer.parseScreenSharing((Map<String, Object>) sessionState.get("screen_sharing")));
            // last_shared_video must be present, though its helper and receiver may be missing.
            case 13:
                DocSharing docSharing8 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema13(docSharing8,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer)sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber),
                        GssSessionStateDeserializer.parseCallQuality((Map<String, Object>) sessionState.get("call_quality")),
                        GssSessionStateDeserializer.parseScreenSharing((Map<String, Object>) sessionState.get("screen_sharing")),
                        GssSessionStateDeserializer.parseLastSharedVideo((Map<String, Object>) sessionState.get("last_shared_video")));
            // Versions 14 and 15 build the same GssSessionStateSchema14 from the same keys.
            case 14:
            case 15:
                DocSharing docSharing9 = GssSessionStateDeserializer.parseDocSharing(schemaVersion, (Map<String, Object>) sessionState.get("doc_sharing"));
                return new GssSessionStateSchema14(docSharing9,
                        participantMap, role, telestration, features, disabledFeatures,
                        Optional.ofNullable((Integer)sessionState.get("max_participant_number")).orElse(defaultMaxParticipantNumber),
                        GssSessionStateDeserializer.parseCallQuality((Map<String, Object>) sessionState.get("call_quality")),
                        GssSessionStateDeserializer.parseScreenSharing((Map<String, Object>) sessionState.get("screen_sharing")),
                        GssSessionStateDeserializer.parseLastSharedVideo((Map<String, Object>) sessionState.get("last_shared_video")));
            default:
                throw new IllegalStateException("Unknown GSS schema version: " + schemaVersion);
        }
    }
}
