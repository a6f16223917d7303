/*
 * Keeps the drawn items of one telestration in eight maps, one per item kind, each keyed by the
 * item's own id. Adding puts the item under item.getId(), so an item whose id is already present
 * replaces the earlier one. The get and remove methods look up by id and return null when the id
 * is absent. The clear methods split the maps into 2D kinds and AR kinds, and clear runs both.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The telestration of a session state: every drawn item, by kind and id.
 */
public class Telestration {

    /**
     * Identifies the telestration itself, separately from item ids. It is null until setId is
     * called.
     */
    private String id;
    /**
     * ConcurrentHashMap allows reads and writes from different threads without external locking.
     * It rejects null keys and values, so adding an item whose getId returns null throws
     * NullPointerException.
     */
    private final Map<String, Pointer> pointers = new ConcurrentHashMap<>();
    private final Map<String, Arrow> arrows = new ConcurrentHashMap<>();
    private final Map<String, Curve> curves = new ConcurrentHashMap<>();
    private final Map<String, PushPin> pushPins = new ConcurrentHashMap<>();
    private final Map<String, OverlayImage> overlayImages = new ConcurrentHashMap<>();
    private final Map<String, ARArrow> arArrows = new ConcurrentHashMap<>();
    private final Map<String, ARCurve> arCurves = new ConcurrentHashMap<>();
    private final Map<String, ARPushPin> arPushPins = new ConcurrentHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Example: adding two pointers that both have id p1 leaves one entry, holding the second
     * pointer.
     */
    public void addPointer(Pointer item) {
        pointers.put(item.getId(), item);
    }

    public Pointer getPointer(String id) {
        return pointers.get(id);
    }

    public Pointer removePointer(String id) {
        return pointers.remove(id);
    }

    public void addArrow(Arrow item) {
        arrows.put(item.getId(), item);
    }

    public Arrow getArrow(String id) {
        return arrows.get(id);
    }

    public Arrow removeArrow(String id) {
        return arrows.remove(id);
    }

    public void addCurve(Curve item) {
        curves.put(item.getId(), item);
    }

    public Curve getCurve(String id) {
        return curves.get(id);
    }

    public Curve removeCurve(String id) {
        return curves.remove(id);
    }

    public void addPushPin(PushPin item) {
        pushPins.put(item.getId(), item);
    }

    public PushPin getPushPin(String id) {
        return pushPins.get(id);
    }

    public PushPin removePushPin(String id) {
        return pushPins.remove(id);
    }

    public void addOverlayImage(OverlayImage item) {
        overlayImages.put(item.getId(), item);
    }

    public OverlayImage getOverlayImage(String id) {
        return overlayImages.get(id);
    }

    public OverlayImage removeOverlayImage(String id) {
        return overlayImages.remove(id);
    }

    public void addARArrow(ARArrow item) {
        arArrows.put(item.getId(), item);
    }

    public ARArrow getARArrow(String id) {
        return arArrows.get(id);
    }

    public ARArrow removeARArrow(String id) {
        return arArrows.remove(id);
    }

    public void addARCurve(ARCurve item) {
        arCurves.put(item.getId(), item);
    }

    public ARCurve getARCurve(String id) {
        return arCurves.get(id);
    }

    public ARCurve removeARCurve(String id) {
        return arCurves.remove(id);
    }

    public void addARPushPin(ARPushPin item) {
        arPushPins.put(item.getId(), item);
    }

    public ARPushPin getARPushPin(String id) {
        return arPushPins.get(id);
    }

    public ARPushPin removeARPushPin(String id) {
        return arPushPins.remove(id);
    }

    /**
     * Returns the live values view, not a copy, so later adds and removes show through, and
     * iterating it while the map changes does not throw ConcurrentModificationException.
     */
    public Collection<Arrow> getArrows() {
        return arrows.values();
    }

    public Collection<Curve> getCurves() {
        return curves.values();
    }

    public Collection<PushPin> getPushPins() {
        return pushPins.values();
    }

    public Collection<OverlayImage> getOverlayImages() {
        return overlayImages.values();
    }

    public void clear() {
        clear2d();
        clear3d();
    }

    /**
     * Pointers count as 2D and are cleared here. Each map is cleared separately, so a concurrent
     * reader may briefly see some kinds emptied and others not yet.
     */
    public void clear2d() {
        pointers.clear();
        arrows.clear();
        curves.clear();
        pushPins.clear();
        overlayImages.clear();
    }

    public void clear3d() {
        arArrows.clear();
        arCurves.clear();
        arPushPins.clear();
    }
}
