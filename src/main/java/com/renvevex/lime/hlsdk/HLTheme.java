/*
 * Collects a host app's color and image overrides under string keys so they can be handed over as
 * one theme. Chained setters fill two maps. getThemeResources then groups both maps under the keys
 * RESOURCE_COLORS and RESOURCE_IMAGES. The GetColors and GetImages methods return snapshots, while
 * getColor and getImage read single entries. The named constants only supply keys; nothing here
 * checks that a key passed to a setter is one of them.
 */
package com.renvevex.lime.hlsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Colors and images for customizing the appearance.
 */
public class HLTheme {
    /**
     * This is the outer key under which getThemeResources files the colors map. It is not itself a
     * color key.
     */
    public static final String RESOURCE_COLORS = "colors";
    /**
     * Pass this to setColor as its first argument. The lookup is by exact string, so callers
     * should use the constant rather than retyping the text.
     */
    public static final String COLOR_MAIN = "main_color";

    /**
     * This is the outer key under which getThemeResources files the images map, alongside
     * RESOURCE_COLORS.
     */
    public static final String RESOURCE_IMAGES = "images";
    /**
     * The image keys from here down are looked up by exact string match in the images map. A key
     * that is never set makes getImage return null.
     */
    public static final String IMAGE_END_CALL = "image_end_call";

    public static final String IMAGE_MAIN_MENU_INVITE = "image_main_menu_invite";
    public static final String IMAGE_MAIN_MENU = "image_main_menu";
    public static final String IMAGE_MAIN_MENU_TORCH_OFF = "image_main_menu_torch_off";
    public static final String IMAGE_MAIN_MENU_TORCH_ON = "image_main_menu_torch_on";
    public static final String IMAGE_MAIN_MENU_DOCUMENT_OFF = "image_main_menu_document_off";
    public static final String IMAGE_MAIN_MENU_DOCUMENT_ON = "image_main_menu_document_on";

    public static final String IMAGE_CAMERA_DISABLED = "image_camera_disabled";
    public static final String IMAGE_CAMERA_MENU_FRONT_CAMERA_ON = "image_camera_menu_front_camera_on";
    public static final String IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF = "IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF";
    public static final String IMAGE_CAMERA_MENU_BACK_CAMERA_ON = "image_camera_menu_back_camera_on";
    public static final String IMAGE_CAMERA_MENU_BACK_CAMERA_OFF = "image_camera_menu_back_camera_off";
    public static final String IMAGE_CAMERA_MENU_FREEZE_ON = "image_camera_menu_freeze_on";
    public static final String IMAGE_CAMERA_MENU_FREEZE_OFF = "image_camera_menu_freeze_off";
    public static final String IMAGE_SCREEN_CAPTURE_UNPRESSED = "image_screen_capture_unpressed";
    public static final String IMAGE_SCREEN_CAPTURE_PRESSED = "image_screen_capture_pressed";
    public static final String IMAGE_SCREEN_CAPTURE_TRANSITION = "image_screen_capture_transition";

    public static final String IMAGE_CAMERA_MENU_LIVE_VIDEO_ON = "image_camera_menu_live_video_on";
    public static final String IMAGE_CAMERA_MENU_LIVE_VIDEO_OFF = "image_camera_menu_live_video_off";
    public static final String IMAGE_CAMERA_MENU_PHOTO_ON = "image_camera_menu_photo_on";
    public static final String IMAGE_CAMERA_MENU_PHOTO_OFF = "image_camera_menu_photo_off";
    public static final String IMAGE_CAMERA_MENU_SWITCH_CAMERA = "image_camera_menu_switch_camera";

    public static final String IMAGE_QUICK_KNOWLEDGE_MENU = "image_quick_knowledge_menu";
    public static final String IMAGE_MESSAGE_CHAT = "image_message_chat";
    public static final String IMAGE_MESSAGE_GROUP = "image_message_group";
    public static final String IMAGE_MESSAGE_PAPERCLIP = "image_message_paperclip";
    public static final String IMAGE_MESSAGE_XMARK = "image_message_xmark";
    public static final String IMAGE_MESSAGE_FILE = "image_message_file";
    public static final String IMAGE_MESSAGE_VIDEO = "image_message_video";
    public static final String IMAGE_MESSAGE_PDF = "image_message_pdf";
    public static final String IMAGE_MESSAGE_FOLDER_OPEN = "image_message_folder_open";
    public static final String IMAGE_MESSAGE_CAMERA = "image_message_camera";
    public static final String IMAGE_MESSAGE_PHOTO_FILM = "image_message_photo_film";
    public static final String IMAGE_MESSAGE_SEND_BUTTON = "image_message_send_button";

    public static final String IMAGE_SHARE_MENU = "image_share_menu";
    public static final String IMAGE_MERGE_MENU = "image_merge_menu";

    public static final String IMAGE_DEBUG_STATS_ON = "image_debug_stats_on";
    public static final String IMAGE_DEBUG_STATS_OFF = "image_debug_stats_off";

    public static final String IMAGE_TELESTRATION_CLEAR_ALL = "image_telestration_clear_all";
    public static final String IMAGE_TELESTRATION_UNDO = "image_telestration_undo";
    public static final String IMAGE_TELESTRATION_MENU_COLOR_SELECTED = "image_telestration_menu_color_selected";
    public static final String IMAGE_TELESTRATION_MENU_COLOR_UNSELECTED = "image_telestration_menu_color_unselected";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_ON = "image_telestration_menu_arrow_blank";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_OFF = "image_telestration_menu_arrow_off";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_BORDER = "image_telestration_menu_arrow_on_border";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_SOLID = "image_telestration_menu_arrow_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_PEN_ON = "image_telestration_menu_pen_blank";
    public static final String IMAGE_TELESTRATION_MENU_PEN_OFF = "image_telestration_menu_pen_off";
    public static final String IMAGE_TELESTRATION_MENU_PEN_BORDER = "image_telestration_menu_pen_on_border";
    public static final String IMAGE_TELESTRATION_MENU_PEN_SOLID = "image_telestration_menu_pen_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_OFF = "image_telestration_menu_2d_pin_off";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_BLANK = "image_telestration_menu_2d_pin_blank";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_BORDER = "image_telestration_menu_2d_pin_on_border";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_SOLID = "image_telestration_menu_2d_pin_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_3D_PIN_OFF = "image_telestration_menu_3d_pin_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_PIN_BLANK = "image_telestration_menu_3d_pin_blank";
    public static final String IMAGE_TELESTRATION_MENU_3D_PEN_OFF = "image_telestration_menu_3d_pen_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_PEN_ON = "image_telestration_menu_3d_pen_blank";
    public static final String IMAGE_TELESTRATION_MENU_3D_ARROW_OFF = "image_telestration_menu_3d_arrow_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_ARROW_ON = "image_telestration_menu_3d_arrow_blank";

    public static final String IMAGE_PARTICIPANT_MENU = "image_participant_menu";
    public static final String IMAGE_MIC_ON = "image_mic_on";
    public static final String IMAGE_MIC_OFF = "image_mic_off";

    public static final String IMAGE_CALL_QUALITY_HD = "image_call_quality_hd";
    public static final String IMAGE_CALL_QUALITY_SD = "image_call_quality_sd";
    public static final String IMAGE_CALL_QUALITY_AUDIO_PLUS = "image_call_quality_audio_plus";

    public static final String IMAGE_MODE_MENU_GIVER_ON = "image_mode_menu_giver_on";
    public static final String IMAGE_MODE_MENU_GIVER_OFF = "image_mode_menu_giver_off";
    public static final String IMAGE_MODE_MENU_FACE_TO_FACE_ON = "image_mode_menu_face_to_face_on";
    public static final String IMAGE_MODE_MENU_FACE_TO_FACE_OFF = "image_mode_menu_face_to_face_off";
    public static final String IMAGE_MODE_MENU_RECEIVER_ON = "image_mode_menu_receiver_on";
    public static final String IMAGE_MODE_MENU_RECEIVER_OFF = "image_mode_menu_receiver_off";
    public static final String IMAGE_MODE_MENU_OBSERVER_ON = "image_mode_menu_observer_on";
    public static final String IMAGE_MODE_MENU_OBSERVER_OFF = "image_mode_menu_observer_off";
    public static final String IMAGE_MODE_MENU_SWITCH_ROLES = "image_mode_menu_switch_roles";

    public static final String IMAGE_VIDEO_SWITCH = "image_video_switch";

    public static final String IMAGE_DEFAULT_PROFILE_ICON = "image_default_profile_icon";

    /**
     * Both maps are public and mutable, so code can write to them directly as well as through the
     * setters. setColor only ever stores Integer values, but a direct put can store any Object
     * under any key.
     */
    public Map<String, Object> colors = new HashMap<>();
    public Map<String, Object> images = new HashMap<>();

    /**
     * @param color key of the color
     * @param value color value
     * @return this theme
     */
    public HLTheme setColor(String color, Integer value) {
        // A second call with the same key replaces the earlier value. Since HashMap accepts null,
        // a null key or value is stored as given. Returning this lets calls chain, as in
        // setColor(COLOR_MAIN, c).setImage(...).
        colors.put(color, value);
        return this;
    }

    /**
     * @param image key of the image
     * @param value image value
     * @return this theme
     */
    public HLTheme setImage(String image, Object value) {
        // The value type is left open as Object, so whatever form of image the caller passes is
        // stored unchanged. Repeating a key overwrites the earlier value.
        images.put(image, value);
        return this;
    }


    /**
     * The outer map is new on each call, but the two inner maps are the theme's own fields.
     * Changes made through the result therefore alter this theme, and later setter calls show up
     * in earlier results.
     */
    public Map<String, Map<String, Object>> getThemeResources() {
        Map<String, Map<String, Object>> resources = new HashMap<>();
        resources.put(RESOURCE_COLORS, colors);
        resources.put(RESOURCE_IMAGES, images);
        return resources;
    }

    public Map<String, Object> GetColors() {
        // The HashMap copy constructor makes a shallow snapshot. Adding or removing keys in it
        // leaves the theme untouched, but the stored value objects themselves are shared.
        return new HashMap<>(colors);
    }

    public Map<String, Object> GetImages() {
        return new HashMap<>(images);
    }

    public Object getColor(String color) {
        // This returns null both when the key was never set and when it was set to null.
        return colors.get(color);
    }

    public Object getImage(String image) {
        return images.get(image);
    }
}
