/*
 * Feeds Deserializer plain maps, Object arrays, numbers and dates shaped like decoded replies, and
 * checks the models it builds. These are an account and sorted workspaces, a page of contacts or
 * of groups, a help reply with its session, a chat, and a session state under two schema versions.
 * map and avatar build those inputs.
 */
package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeserializerTest {

    /**
     * Takes keys and values in turn, so map("a", 1, "b", 2) gives {a=1, b=2}. A repeated key keeps
     * its last value, an odd count throws ArrayIndexOutOfBoundsException at the last key, and a
     * key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> avatar(String url) {
        return map("url", url, "timestamp", new Date(0), "is_default", false);
    }

    @Test
    public void userInfoWithWorkspaces() {
        Account account = Deserializer.deserializeAccount(map("id", 7, "name", "Ann Lee", "username", "ann",
                "email", "ann@example.com", "avatar", avatar("https://a/1.png"), "auth_type", "password",
                "license", "team", "expert_on_call", true, "oauth2", map("logout_url", "https://id/out", "provider", "idp", "account_url", "https://id/me")));
        assertEquals(7, account.getId());
        assertEquals("Ann Lee", account.getName());
        assertEquals("ann@example.com", account.getEmail());
        assertEquals(Account.AuthType.PASSWORD, account.getAuthType());
        // The input has no key about availability, yet the account counts as available.
        assertTrue(account.isAvailable());
        assertTrue(account.isExpertOnCall());
        assertEquals("https://a/1.png", account.getAvatar().getUrl());

        List<Workspace> workspaces = Arrays.asList(
                Deserializer.deserializeWorkspace(map("id", 2, "name", "zeta")),
                Deserializer.deserializeWorkspace(map("id", 1, "name", "Alpha")));
        // Sorting puts "Alpha" (id 1) before "zeta" (id 2). The ids, the raw characters (A is 65,
        // z is 122) and a case-blind comparison all give that order, so this check cannot tell
        // which of them Workspace's ordering uses.
        java.util.Collections.sort(workspaces);
        assertEquals("Alpha", workspaces.get(0).getName());
        assertEquals(Integer.valueOf(1), workspaces.get(0).getId());
    }

    @Test
    public void contactListIsAPageOfCallables() {
        Map<String, Object> contact = map("id", "u1", "name", "Bob", "username", "bob", "favorite", true,
                "avatar", avatar("https://a/b.png"), "title", "Tech", "license", "expert");
        // Entries come as an Object array. false here yields contacts and true below yields
        // on-call groups, as the CallableType checks show.
        PaginatedResult<Callable<Serializable>> page = Deserializer.deserializePaginatedCallableResult(
                map("entries", new Object[] {contact}, "page", 1, "total_pages", 4, "total_entries", 31, "page_size", 8),
                false);
        // total_entries is kept as given, 31, and is not counted from the one entry.
        assertEquals(31, page.getTotalEntries());
        BriefContact bob = (BriefContact) page.getEntries().get(0);
        assertEquals("u1", bob.getId());
        assertEquals("bob", bob.getUsername());
        assertEquals("Tech", bob.getTitle());
        assertEquals("https://a/b.png", bob.getAvatarUrl());
        // As with the account, no availability key is given, and the contact still counts as
        // available.
        assertTrue(bob.isAvailable());
        assertEquals(Callable.CallableType.CONTACT, bob.getCallableType());

        Map<String, Object> group = map("id", 5, "enterprise_id", 9, "name", "On call", "favorite", false,
                "avatar", avatar(""), "description", "Night shift");
        Group onCall = (Group) Deserializer.deserializePaginatedCallableResult(
                map("entries", new Object[] {group}, "page", 1, "total_pages", 1, "total_entries", 1, "page_size", 8),
                true).getEntries().get(0);
        assertEquals("Night shift", onCall.getDescription());
        assertEquals(Callable.CallableType.ON_CALL_GROUP, onCall.getCallableType());
    }

    @Test
    public void sessionAuthOfAHelpRequest() {
        Map<String, Object> user = map("id", "u2", "name", "Cy", "username", "cy", "avatar", avatar("https://a/c.png"));
        Map<String, Object> session = map("id", "s1", "token", "st", "pin", "1234", "users", new Object[] {user},
                "updated_at", new Date(1000), "video_active", true);
        // session_auth holds two parts. gss_info becomes gssSessionAuth with its server string
        // kept whole, and session_info becomes galdrSession with its users and video flag.
        GetHelpResponse407 reply = Deserializer.deserializeGetHelpResponse407(map("request_id", "r1",
                "session_auth", map("gss_info", map("token", "gt", "server", "gss://127.0.0.1:9000"),
                        "session_info", session)));
        assertEquals("gt", reply.gssSessionAuth.getToken());
        assertEquals("gss://127.0.0.1:9000", reply.gssSessionAuth.getGssServer());
        assertEquals("s1", reply.galdrSession.getId());
        assertEquals("Cy", reply.galdrSession.getUsers()[0].getName());
        assertTrue(reply.galdrSession.isVideoActive());
    }

    @Test
    public void chatMessagesAreSortedByTime() {
        Map<String, Object> from = map("id", "p1", "name", "Ann");
        // The messages are given latest first, at 20.0 then 10.0, and come out ordered by
        // timestamp, so "first" sits at index 0.
        Chat chat = Deserializer.deserializeChat(map("id", "c1", "user_ids", new Object[] {"p1"},
                "messages", new Object[] {
                        map("from", from, "body", "second", "timestamp", 20.0),
                        map("from", from, "body", "first", "timestamp", 10.0)}));
        assertEquals("first", chat.getMessages().get(0).getBody());
        assertEquals("second", chat.getMessages().get(1).getBody());
    }

    private static Map<String, Object> gssState(int version) {
        // p1 lists the requested version among its supported_schemas and gives view_window as an
        // int and a double. p2 has no camera_on key but sets mic_on.
        Map<String, Object> participants = map(
                "p1", map("id", "p1", "name", "Ann", "camera_on", false, "supported_schemas", new Object[] {1, version},
                        "view_window", new Object[] {640, 480.0}),
                "p2", map("id", "p2", "name", "Bob", "mic_on", true, "camera_type", "front"));
        // Only version, and p1's supported_schemas with it, depend on the argument, so any
        // difference between the two results comes from the schema version.
        return map("version", version,
                "participants", participants,
                "features", new Object[] {},
                "telestration", map("uuid", "t1", "arrows", map("a1", map(
                        "start", new Object[] {0.1, 0.2}, "end", new Object[] {0.3, 0.4},
                        "zindex", 2, "color", "#ff0000", "owner", "p1"))),
                "role", map("name", "cooperation", "params", map("helper", "p1", "receiver", "p2",
                        "photo_resource", map("use_photo", 1, "use_mode", 2, "photo_uri", "hl://resource/r1"))),
                "doc_sharing", map("uuid", "d1", "mode", 2, "presenter", "p1", "current_page", 1,
                        "total_pages", 3, "pages", map(), "showing", map()),
                "call_quality", map("status", 1, "updated_by", "p2"),
                "screen_sharing", map("status", 1, "presenter", "p2"),
                "last_shared_video", map("helper", "p1"));
    }

    @Test
    public void gssStateOfAnEarlyAndALateSchema() {
        GssSessionState early = Deserializer.deserializeGssSessionState(gssState(1));
        assertEquals(1, early.getVersion());
        assertEquals(RoleType.HELPER, early.getLocalRoleType("p1"));
        assertEquals("p2", early.getReceiverId());
        assertFalse(early.getInPhotoMode());
        assertEquals("#ff0000", early.getTelestration().getArrow("a1").getColor());
        // The arrow's end [0.3, 0.4] becomes a point whose x must equal 0.3f with zero tolerance,
        // so the double is narrowed to a float.
        assertEquals(0.3f, early.getTelestration().getArrow("a1").getEnd().x, 0f);

        GssSessionState late = Deserializer.deserializeGssSessionState(gssState(13));
        assertEquals(13, late.getVersion());
        assertEquals(RoleType.RECEIVER, late.getLocalRoleType("p2"));
        assertTrue(late.getInPhotoMode());
        assertEquals("r1", late.getUsePhotoResourceId());
        // doc_sharing mode 2 comes out as MARKUP_MODE, and call_quality status 1 comes out as
        // R480P.
        assertEquals(DocSharingMode.MARKUP_MODE, late.getDocSharingMode());
        assertEquals(HLCallQuality.Status.R480P, late.getCallQuality().getStatus());
        assertEquals("p2", late.getScreenSharing().getPresenter());
        // The Integer 640 of view_window comes back as the float 640. p1's camera_on false and
        // p2's mic_on true carry through.
        assertEquals(640f, late.getStateParticipants().get("p1").getViewWindow()[0], 0f);
        assertFalse(late.getStateParticipants().get("p1").isCameraOn());
        assertTrue(late.getStateParticipants().get("p2").isMicOn());
    }
}
