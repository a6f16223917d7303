package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.lime.hlsdk.di.SdkComponentHolder;

import java.util.Set;

import javax.inject.Inject;

/**
 * Holds the three telestration models of a call: 2D strokes, AR strokes and knowledge overlays,
 * and runs their life cycle together with the renderer's.
 */
public class TelestrationManager {
    private static TelestrationManager instance;

    @Inject
    DrawableKnowledgeFactory drawableKnowledgeFactory;

    private final TelestrationModel telestrationModel = new TelestrationModel();
    private final TelestrationModelAR telestrationModelAR = new TelestrationModelAR();
    private TelestrationModelQKO telestrationModelQKO;

    public static synchronized TelestrationManager getInstance() {
        if (instance == null) {
            TelestrationManager manager = new TelestrationManager();
            SdkComponentHolder.INSTANCE.getSdkComponent().inject(manager);
            manager.telestrationModelQKO = new TelestrationModelQKO(manager.drawableKnowledgeFactory);
            instance = manager;
        }
        return instance;
    }

    public TelestrationModel getTelestrationModel() {
        return telestrationModel;
    }

    public TelestrationModelAR getTelestrationModelAR() {
        return telestrationModelAR;
    }

    public TelestrationModelQKO getTelestrationModelQKO() {
        return telestrationModelQKO;
    }

    public void setup() {
        telestrationModel.setup();
        telestrationModelAR.setup();
        telestrationModelQKO.setup();
    }

    public void tearDown() {
        telestrationModel.tearDown();
        telestrationModelAR.tearDown();
        telestrationModelQKO.tearDown();
    }

    public void pause() {
        telestrationModel.pause();
        telestrationModelAR.pause();
        telestrationModelQKO.pause();
    }

    public void resume() {
        telestrationModel.resume();
        telestrationModelAR.resume();
        telestrationModelQKO.resume();
    }

    /**
     * Draws the 2D strokes; overlays are drawn by the frame composer and AR strokes by the role
     * cooperation.
     */
    public void render(Rect rect) {
        telestrationModel.render(rect);
    }

    public void triggerUpdate() {
        telestrationModel.triggerUpdate();
        telestrationModelAR.triggerUpdate();
        telestrationModelQKO.triggerUpdate();
    }

    public void clearTelestrationModels() {
        telestrationModel.clear();
        telestrationModelAR.clear();
        telestrationModelQKO.clear();
    }

    public void reset() {
        clearTelestrationModels();
    }

    /**
     * Drops the named drawables, so that the next state from the session draws them again as the
     * server has them.
     */
    public void reset(Set<String> drawableIds) {
        for (String id : drawableIds) {
            removeDrawable(id);
        }
        triggerUpdate();
    }

    /**
     * Removes the drawable from whichever model holds it; null when none does.
     */
    public Object removeDrawable(String drawableId) {
        TelestrationDrawable removed = telestrationModel.removeTelestrationDrawableById(drawableId);
        if (removed == null) {
            removed = telestrationModelAR.removeTelestrationDrawableById(drawableId);
        }
        if (removed == null) {
            removed = telestrationModelQKO.removeTelestrationDrawableById(drawableId);
        }
        return removed;
    }

    public boolean has2dOrArTelestration() {
        return telestrationModel.hasTelestration() || telestrationModelAR.hasTelestration();
    }
}
