/*
 * Builds a raw session-state map stamped with a given version and checks which schema class the
 * factory builds from it. Versions 1, 5 and 9 get their own schema classes, and version 15 is read
 * by the version-14 schema, which reports 14. Version 16 is refused with a message naming it.
 */
package com.renvevex.libballyhooj.gss.models.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GssSessionStateFactoryTest {

    /**
     * Pairs alternate key and value. An odd count fails at the last key, and a repeated key keeps
     * its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /**
     * The same map shape is used for every version, with the version also listed among the first
     * participant's supported schemas.
     */
    private static Map<String, Object> state(int version) {
        Map<String, Object> participants = map(
                "p1", map("id", "p1", "name", "Ann", "camera_on", false, "supported_schemas", new Object[] {1, version}),
                "p2", map("id", "p2", "name", "Bob", "mic_on", true));
        return map("version", version,
                "participants", participants,
                "features", new Object[] {},
                "telestration", map("uuid", "t1", "arrows", map("a1", map(
                        "start", new Object[] {0.1, 0.2}, "end", new Object[] {0.3, 0.4},
                        "zindex", 2, "color", "#ff0000", "owner", "p1"))),
                "role", map("name", "cooperation", "params", map("helper", "p1", "receiver", "p2",
                        "photo_resource", map("use_photo", 1, "use_mode", 2, "photo_uri", "hl://resource/r1"),
                        "photo_locks", map("p2", "pan_zoom"), "photo_mode", "Whiteboard")),
                "doc_sharing", map("uuid", "d1", "mode", 2, "presenter", "p1", "current_page", 1,
                        "total_pages", 3, "pages", map(), "showing", map()),
                "call_quality", map("status", 1, "updated_by", "p2"),
                "screen_sharing", map("status", 1, "presenter", "p2"),
                "last_shared_video", map("helper", "p1"));
    }

    @Test
    public void schemaIsPickedByVersion() {
        GssSessionStateFactory factory = GssSessionStateFactory.getInstance();
        assertTrue(factory.getStateFromMap(state(1)) instanceof GssSessionStateSchema1);
        assertTrue(factory.getStateFromMap(state(5)) instanceof GssSessionStateSchema5);
        assertTrue(factory.getStateFromMap(state(9)) instanceof GssSessionStateSchema9);
        GssSessionState late = factory.getStateFromMap(state(15));
        // The exact class is compared, so a subclass of the version-14 schema would fail this
        // check.
        assertEquals(GssSessionStateSchema14.class, late.getClass());
        assertEquals(14, late.getVersion());
        assertEquals(PhotoMode.PHOTO_MODE_GHOP, late.getPhotoMode());
        assertEquals(ShareMode.Whiteboard, late.getShareMode());
        // The photo_locks string pan_zoom is read as the matching lock type for that participant.
        assertEquals(PhotoLockType.PAN_ZOOM, late.getPhotoLocks().get("p2"));
    }

    @Test
    public void unknownVersionIsRefused() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> GssSessionStateFactory.getInstance().getStateFromMap(state(16)));
        assertEquals("Unknown GSS schema version: 16", e.getMessage());
    }
}
