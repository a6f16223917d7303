// Stands in for the head-mounted display service's command codes (com.six15.hudservice, not served).
package com.six15.hudservice;

public enum HUD_CommandBYTE {
    HC_DEV_INFO,
    HC_DEV_SETTINGS,
    HC_VERSIONS_EXTRA,
    HC_IMU_DATA,
    HC_DEV_DEBUG_TERMINAL,
    HC_IMU_STATUS,
    HC_IMU_GET_CAL,
    HC_DISP_AGGRESSIVE_SLEEP,
    HC_DISP_BRT
}
