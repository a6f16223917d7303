/*
 * Turns the loosely typed maps and Object arrays of a session state into model objects through
 * static parse methods that cast each field to its expected type. parseTelestration walks the
 * keyed sub-maps of a telestration and calls the per-element parsers, while parseRole and
 * parseDocSharing choose their result by schema version. Participant maps are handed to
 * GssSessionStateFactory, whose getParticipantMap in turn calls parseParticipantArray here, so the
 * two classes call each other. Fields read without a default must be present and of the cast type,
 * or the cast or unboxing throws.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.util.SparseArray;

import com.renvevex.libballyhooj.comm.MapValues;
import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.OverlayImage;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Converts a map representing a gss session state to it's various pieces.
 */
final class GssSessionStateDeserializer
{
    public GssSessionStateDeserializer()
    {}

    //region Statics
    static public ARArrow parseArArrow(String id, Map<String, Object> participantMaps)
    {
        ARArrow arrow = new ARArrow();
        arrow.setId(id);
        // surface_vertices arrives as flat xyz triples and is widened to xyzw by parseFloatArray,
        // whereas correction_matrix goes to Utils.getFloatArrayFromObjectArray without that step.
        float[] vertices = parseFloatArray((Object[]) participantMaps.get("surface_vertices"));
        arrow.setVertices(vertices);
        arrow.setColor((String) participantMaps.get("color"));
        arrow.setOwner((String) participantMaps.get("owner"));
        float[] correctionMatrix = Utils.getFloatArrayFromObjectArray((Object[]) participantMaps.get("correction_matrix"));
        arrow.setCorrectionMatrix(correctionMatrix);
        return arrow;
    }

    static public ARCurve parseArCurve(String id, Map<String, Object> curveMap)
    {
        ARCurve curve = new ARCurve();
        curve.setId(id);
        // world_points is stored as the raw Object array, unlike parseCurve, which converts its
        // points to PointF.
        curve.setPoints((Object[]) curveMap.get("world_points"));
        curve.setColor((String) curveMap.get("color"));
        curve.setOwner((String) curveMap.get("owner"));
        float[] correctionMatrix = Utils.getFloatArrayFromObjectArray((Object[]) curveMap.get("correction_matrix"));
        curve.setCorrectionMatrix(correctionMatrix);
        return curve;
    }

    static public ARPushPin parseArPushPin(String id, Map<String, Object> pushPinMap)
    {
        ARPushPin pushPin = new ARPushPin();
        pushPin.setId(id);
        pushPin.setOwner((String) pushPinMap.get("owner"));
        pushPin.setColor((String) pushPinMap.get("color"));
        pushPin.setzIndex((Integer) pushPinMap.get("zindex"));
        // pose and correction_matrix are each converted from Object arrays by the same Utils
        // helper.
        float[] pose = Utils.getFloatArrayFromObjectArray((Object[]) pushPinMap.get("pose"));
        pushPin.setPose(pose);
        float[] correctionMatrix = Utils.getFloatArrayFromObjectArray((Object[]) pushPinMap.get("correction_matrix"));
        pushPin.setCorrectionMatrix(correctionMatrix);
        return pushPin;
    }

    static public Arrow parseArrow(String id, Map<String, Object> arrowMaps)
    {
        Arrow arrow = new Arrow();
        arrow.setId(id);

        // start and end are [x, y] arrays whose first two elements must be Double; an Integer
        // element would throw ClassCastException at the casts below.
        Object[] start = (Object[]) arrowMaps.get("start");
        Object[] end = (Object[]) arrowMaps.get("end");

        arrow.setStart(new PointF(((Double) start[0]).floatValue(), ((Double) start[1]).floatValue()));
        arrow.setEnd(new PointF(((Double) end[0]).floatValue(), ((Double) end[1]).floatValue()));
        arrow.setZIndex((Integer) arrowMaps.get("zindex"));
        arrow.setColor((String) arrowMaps.get("color"));
        arrow.setOwner((String) arrowMaps.get("owner"));

        return arrow;
    }

    static public Curve parseCurve(String uuid, Map<String, Object> curveMaps)
    {
        Curve curve = new Curve();
        curve.setId(uuid);

        // points is an array of [x, y] pairs, each converted in order to a PointF; an empty array
        // yields an empty list, and [[0.5, 0.25]] becomes one PointF(0.5f, 0.25f).
        Object[] points = (Object[]) curveMaps.get("points");
        ArrayList<PointF> finalPoints = new ArrayList<>();
        for(Object pointA : points)
        {
            Object[] point = (Object[]) pointA;
            Double x = (Double) point[0];
            Double y = (Double) point[1];
            finalPoints.add(new PointF(x.floatValue(), y.floatValue()));
        }
        curve.setPoints(finalPoints);
        curve.setZIndex((Integer) curveMaps.get("zindex"));
        curve.setColor((String) curveMaps.get("color"));
        curve.setOwner((String) curveMaps.get("owner"));

        return curve;
    }

    static public OverlayImage parseOverlayImage(String id, Map<String, Object> overlayImageMap)
    {
        // The map key, not anything inside the map, becomes the image id, overwriting whatever
        // fromMap set; parseTelestration repeats these two steps inline.
        OverlayImage image = OverlayImage.Companion.fromMap(overlayImageMap);
        image.setId(id);
        return image;
    }

    static public Pointer parsePointer(String id, Map<String, Object> pointerMap)
    {
        Pointer result = new Pointer();
        result.setId(id);
        // location follows the same [x, y] Double layout as the arrow endpoints.
        Object[] location = (Object[])pointerMap.get("location");
        result.setLocation(new PointF(((Double) location[0]).floatValue(), ((Double) location[1]).floatValue()));
        result.setColor((String) pointerMap.get("color"));
        result.setOwner((String) pointerMap.get("owner"));
        return result;
    }

    static public PushPin parsePushPin(String id, Map<String, Object> pushPinMap)
    {
        PushPin pushPin = new PushPin();
        pushPin.setId(id);
        // position uses the same [x, y] Double layout.
        Object[] pos = (Object[])pushPinMap.get("position");
        pushPin.setPosition(new PointF(((Double) pos[0]).floatValue(), ((Double) pos[1]).floatValue()));
        pushPin.setZIndex((Integer) pushPinMap.get("zindex"));
        pushPin.setColor((String) pushPinMap.get("color"));
        pushPin.setOwner((String) pushPinMap.get("owner"));
        return pushPin;
    }

    static public HLCallQuality parseCallQuality(Map<String, Object> callQualityMap) {
        // A missing status defaults to 2 and a missing updated_by to the empty string.
        int status = Optional.ofNullable((Integer)callQualityMap.get("status")).orElse(2);
        String updatedBy = (String) MapValues.getOrDefault(callQualityMap, "updated_by", "");
        return new HLCallQuality(status, updatedBy);
    }

    static public LastSharedVideo parseLastSharedVideo(Map<String, Object> lastSharedVideoMap) {
        // Each field is null when its key is absent, so callers must handle a null helper or
        // receiver.
        String helper = Optional.ofNullable((String)lastSharedVideoMap.get("helper")).orElse(null);
        String receiver = Optional.ofNullable((String)lastSharedVideoMap.get("receiver")).orElse(null);
        return new LastSharedVideo(helper, receiver);
    }

    static public ScreenSharing parseScreenSharing(Map<String, Object> screenSharingMap) {
        // Only a status of exactly 1 marks sharing active; a missing status becomes 0 and, like 2
        // or any other value, means inactive.
        boolean active = (Integer)Optional.ofNullable(screenSharingMap.get("status")).orElse(0) == 1;
        String presenter = (String) MapValues.getOrDefault(screenSharingMap, "presenter", "");
        return new ScreenSharing(active, presenter);
    }

    static public StateParticipant parseStateParticipant(Map<String, Object> participantMaps)
    {
        // Delegates to the factory singleton, which fills defaults for absent participant fields.
        return GssSessionStateFactory.getInstance().getStateParticipantFromMap(participantMaps);
    }

    static public Map<String, StateParticipant> parseParticipants(Map<String, Map<String, Object>> participants)
    {
        // A null map gives an empty result; the outer keys are ignored and each participant is
        // re-keyed by its own id, so two participants with the same id, including two that both
        // default to the empty id, make Collectors.toMap throw IllegalStateException.
        return Optional.ofNullable(participants)
                .map(parts -> StreamSupport.stream(parts.values()))
                .orElse(RefStreams.empty())
                .map(GssSessionStateDeserializer::parseStateParticipant)
                .collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
    }
    //endregion

    //region Telestration
    static public Telestration parseTelestration(Map<String, Object> telestrationMap)
    {
        // The telestration map itself must not be null; its uuid becomes the telestration id.
        Telestration telestration = new Telestration();
        telestration.setId((String) telestrationMap.get("uuid"));

        // Each of the eight element sections is optional and skipped when absent; within a section
        // the map key becomes the element id and the value is parsed by the matching method above.
        Map<String, Map> pointers = (Map<String, Map>) telestrationMap.get("pointers");
        if(pointers != null)
        {
            for (Map.Entry<String, Map> p : pointers.entrySet()) {
                Map<String, Object> pointer = p.getValue();
                telestration.addPointer(parsePointer(p.getKey(), pointer));
            }
        }

        Map<String, Map> arrows = (Map<String, Map>)telestrationMap.get("arrows");
        if(arrows != null)
        {
            for(Map.Entry<String, Map> e : arrows.entrySet())
            {
                Map<String, Object> arrow = e.getValue();
                telestration.addArrow(parseArrow(e.getKey(), arrow));
            }
        }

        Map<String, Map> curves = (Map<String, Map>)telestrationMap.get("curves");
        if(curves != null)
        {
            for(Map.Entry<String, Map> e : curves.entrySet())
            {
                Map<String, Object> curve = e.getValue();
                telestration.addCurve(parseCurve(e.getKey(), curve));
            }
        }

        Map<String, Map> pushPins = (Map<String, Map>)telestrationMap.get("push_pins");
        if(pushPins != null)
        {
            for(Map.Entry<String, Map> e : pushPins.entrySet())
            {
                Map<String, Object> pushPin = e.getValue();
                telestration.addPushPin(parsePushPin(e.getKey(), pushPin));
            }
        }

        // Overlay images are built inline with the same steps as parseOverlayImage.
        Map<String, Map> overlayImages = (Map<String, Map>)telestrationMap.get("overlay_images");
        if(overlayImages != null)
        {
            for (Map.Entry<String, Map> e : overlayImages.entrySet()) {
                String key = e.getKey();
                Map overlayImageMap = e.getValue();
                OverlayImage overlayImage = OverlayImage.Companion.fromMap(overlayImageMap);
                overlayImage.setId(key);
                telestration.addOverlayImage(overlayImage);
            }
        }

        Map<String, Map> arCurves = (Map<String, Map>)telestrationMap.get("ar_curves");
        if(arCurves != null)
        {
            for(Map.Entry<String, Map> e : arCurves.entrySet())
            {
                Map<String, Object> arCurve = e.getValue();
                telestration.addARCurve(parseArCurve(e.getKey(), arCurve));
            }
        }

        Map<String, Map> arArrows = (Map<String, Map>)telestrationMap.get("ar_arrows");
        if(arArrows != null)
        {
            for(Map.Entry<String, Map> e : arArrows.entrySet())
            {
                Map<String, Object> arArrow = e.getValue();
                telestration.addARArrow(parseArArrow(e.getKey(), arArrow));
            }
        }

        Map<String, Map> arPushPins = (Map<String, Map>)telestrationMap.get("ar_push_pins");
        if(arPushPins != null)
        {
            for(Map.Entry<String, Map> e : arPushPins.entrySet())
            {
                Map<String, Object> arPushPin = e.getValue();
                telestration.addARPushPin(parseArPushPin(e.getKey(), arPushPin));
            }
        }

        return telestration;
    }
    //endregion

    //region Role
    static public Role parseRole(int schemaVersion, Map<String, Object> roleMap)
    {
        // Several versions share one role class: 5 to 7 use RoleSchema5, 8 to 12 use RoleSchema8,
        // and 13 to 15 use RoleSchema13, each built from name and params; any other version, e.g.
        // 0 or 16, throws.
        switch (schemaVersion)
        {
            case 1:
                return new RoleSchema1((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 2:
                return new RoleSchema2((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 3:
                return new RoleSchema3((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 4:
                return new RoleSchema4((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 5:
                return new RoleSchema5((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 6:
                return new RoleSchema5((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 7:
                return new RoleSchema5((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 8:
                return new RoleSchema8((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 9:
                return new RoleSchema8((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 10:
                return new RoleSchema8((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 11:
                return new RoleSchema8((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 12:
                return new RoleSchema8((String) roleMap.get("name"), (Map) roleMap.get("params"));
            case 13:
            case 14:
            case 15:
                return new RoleSchema13((String) roleMap.get("name"), (Map) roleMap.get("params"));
            default:
                throw new IllegalStateException("Unknown GSS schema version: " + schemaVersion);
        }
    }
    //endregion

    static public Map<String, StateParticipant> parseParticipantArray(Object[] participants)
    {
        // Each array element must be a participant map; the result is keyed by participant id, and
        // duplicate ids make Collectors.toMap throw IllegalStateException.
        return RefStreams.of(participants)
                .map(participant -> (Map<String, Object>)participant)
                .map(GssSessionStateDeserializer::parseStateParticipant)
                .collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
    }

    //region Schema6Specific
    static public DocSharing parseDocSharing(int schemaVersion, Map<String, Object> docSharingMap)
    {
        // Only versions 6 to 15 carry document sharing; any other version logs an error and
        // throws.
        switch (schemaVersion)
        {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                String uuid = (String) docSharingMap.get("uuid");
                DocSharingMode mode = DocSharingMode.DOC_SHARING_OFF;
                // mode must be present, since the switch unboxes it; 1 selects navigation, 2
                // markup, and any other value, e.g. 0 or 3, leaves sharing off.
                switch ((Integer) docSharingMap.get("mode"))
                {
                    case 1:
                        mode = DocSharingMode.NAVIGATION_MODE;
                        break;
                    case 2:
                        mode = DocSharingMode.MARKUP_MODE;
                        break;
                }

                String presenterId = (String) docSharingMap.get("presenter");
                Integer currentPage = (Integer) docSharingMap.get("current_page");
                Integer totalPages = (Integer) docSharingMap.get("total_pages");
                SparseArray<String> docIds = new SparseArray<>();

                // pages must be present; its keys are page numbers as decimal strings, parsed to
                // int for the SparseArray, so key "3" stores page 3, and a non-numeric key throws
                // NumberFormatException. String.valueOf turns resource_id into text, giving "null"
                // when it is missing.
                Map<String, Map> pages = (Map<String, Map>) docSharingMap.get("pages");
                for(String key : pages.keySet())
                {
                    Map image = pages.get(key);
                    docIds.put(Integer.parseInt(key), String.valueOf(image.get("resource_id")));
                }

                // showing is passed on with an unchecked cast, so its values are not verified to
                // be Integer here.
                Map<String, Integer> zoom = (Map<String, Integer>) docSharingMap.get("showing");
                return new DocSharing(uuid, mode, presenterId, currentPage, totalPages, docIds, zoom);
            default:
                Timber.e("doc_sharing is not supported in this version!");
                throw new IllegalStateException("Doc Sharing not supported in this version!");
        }
    }
    //endregion

    // Expands xyz triples into xyzw quadruples with w = 1.
    static public float[] parseFloatArray(Object[] array)
    {
        // A null or empty input returns an empty array before result[length - 1] could index -1.
        if(array == null || array.length <= 0)
        {
            return new float[] { };
        }
        int length = array.length;
        // Input should be a whole number of triples; each triple adds one slot, so 6 values give
        // length 8.
        length += array.length / 3;
        float[] result = new float[length];
        int cnt = 0;

        for (int i = 0; i < array.length; i++)
        {
            // cnt counts the w slots written so far; whenever the next slot is the fourth of a
            // group, a 1 is placed there and later values shift right. Tracing 6 values: i = 3
            // sees (3 + 0) % 4 = 3, writes result[3] = 1, and stores the value at result[4],
            // producing x0 y0 z0 1 x1 y1 z1 and one open slot.
            if ((i + cnt) % 4 > 2)
            {
                result[i + cnt] = 1.0f;
                ++cnt;
            }

            result[i + cnt] = (float) ((Double) array[i]).doubleValue();
        }
        // The loop only writes w ahead of the next triple, so the final group's w is filled here,
        // completing the trace to x0 y0 z0 1 x1 y1 z1 1.
        result[length - 1] = 1.0f;
        return result;
    }
}
