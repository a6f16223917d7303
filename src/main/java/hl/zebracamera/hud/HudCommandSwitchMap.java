/*
 * Gives nine HUD_CommandBYTE constants fixed case numbers 1 to 9, indexed by their ordinals at run
 * time, so code can switch on these numbers whatever the enum order; every other constant reads 0.
 */
package hl.zebracamera.hud;

import com.six15.hudservice.HUD_CommandBYTE;

public abstract class HudCommandSwitchMap {

    // Maps HUD command ordinals to switch case labels; constants missing at runtime are skipped.
    public static final int[] $SwitchMap$com$six15$hudservice$HUD_CommandBYTE = new int[HUD_CommandBYTE.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves the
        // others set; the array is sized from values(), so every ordinal is in range.
        try {
            // For example, if HC_DEV_INFO had ordinal 5, entry 5 would hold 1.
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_DEV_INFO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_DEV_SETTINGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_VERSIONS_EXTRA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_IMU_DATA.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_DEV_DEBUG_TERMINAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_IMU_STATUS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_IMU_GET_CAL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_DISP_AGGRESSIVE_SLEEP.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            // HC_DISP_BRT takes the highest number, 9; the array has no entry above it.
            $SwitchMap$com$six15$hudservice$HUD_CommandBYTE[HUD_CommandBYTE.HC_DISP_BRT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
