package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;

import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * This class helps in handling the theme-related part of a session:
 * the theme, main color and in call color.
 */
public class ThemeManager {
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist
     * alongside this one.
     */
    public static ThemeManager instance;

    // Theme supplying colors and images
    public HLTheme theme;

    // key: drawable resource id, value: theme image name
    public Map<Integer, String> imageNames = new HashMap<>();


    /**
     * A null value in these three fields means "not set". mainColor being non-null is what
     * isMainColorChanged reports.
     */
    public Integer mainColor = null;
    public Integer inCallColor = null;
    public String appName = null;


    public ThemeManager()
    {
        initImageNames();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ThemeManager getInstance()
    {
        if (null == instance) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Returns the app name set via `setAppName`. If none is set, the product name stored in the
     * shared settings is returned, and if that is missing too, the application's label.
     * @param context
     * @return App's name
     */
    public String getAppName(Context context) {
        if (appName != null) {
            return appName;
        }
        // Same key that setAppName writes. It keeps the name after a process restart, when the
        // appName field starts out null again.
        final String appNameFromPrefs = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_product_name", null);
        if (appNameFromPrefs != null) {
            return appNameFromPrefs;
        }
        return context.getResources().getString(context.getApplicationInfo().labelRes);
    }


    /**
     * Maps a drawable resource id to the image the theme provides for it.
     * If there is no theme or it has no image for that drawable, the given id is returned.
     * @param drawableInt drawable resource id (defined in R.drawable)
     * @return the themed drawable resource id, or drawableInt
     */
    public int getDrawableResourceId(int drawableInt) {
        if (theme != null) {
            // Drawables missing from imageNames give a null name here. Only an Integer result
            // replaces the id; any other type leaves drawableInt unchanged.
            final Object obj = theme.getImage(imageNames.get(drawableInt));
            if (obj != null && obj instanceof Integer) {
                Timber.d("andrsdk-259 DOING IT");
                drawableInt = (Integer) obj;
            }
        }
        return drawableInt;
    }

    /**
     * Get the main color for the app.
     * @return The color(int) that was set by the `setMainColor` method. If it is not set, it will return null.
     */
    public Integer getMainColor() {
        return mainColor;
    }

    /**
     * Get the style information according to the color that client set via `setMainColor` method.
     * If the color is not set, the theme's main color is used, then the stored enterprise color.
     * @param context
     * @return the style resource id, or 0 if no color is available.
     */
    public int getMainStyleResourceId(Context context)
    {
        // Resolution order is: this color, then the theme's "main_color", then the stored
        // enterprise color.
        final int resourceId = resolveStyleResourceId(context, getMainColor());
        return resourceId;
    }

    /**
     * Get the incall color for the app.
     * The difference between the inCallColor and the mainColor is that the inCallColor shouldn't be changed when the app isn't in the call(such as Login screen),
     * but the inCallColor could be changed when it is in the call.
     * @return The color(int) that was set by `setInCallColor` or `setMainColor`. If it is not set, it will return null.
     */
    public Integer getInCallColor() {
        return inCallColor;
    }

    /**
     * Get the style information according to the in call color.
     * If the color is not set, the theme's main color is used, then the stored enterprise color.
     * @param context
     * @return the style resource id, or 0 if no color is available.
     */
    public int getInCallStyleResourceId(Context context)
    {
        final int resourceId = resolveStyleResourceId(context, getInCallColor());
        return resourceId;
    }

    /**
     * This method is to set the theme for the app.
     * @param aTheme
     */
    public void setHLTheme(HLTheme aTheme) {
        theme = aTheme;
    }

    /**
     * This method is to set the app name which you want to show to users.
     * Passing null removes the stored name.
     * @param theName The App name you want it to show to your users.
     */
    public void setAppName(Context context, String theName) {
        if (theName != null) {
            // Passing null wipes the stored name, so getAppName falls back to the application
            // label.
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_product_name", theName);
        } else {
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_product_name");
        }
        appName = theName;
    }

    /**
     * This method is to set the theme color. It also sets the in call color and stores
     * the color as the enterprise color (or removes it when null is passed).
     * @param context
     * @param aColor The color for the app.
     * @param broadcastIsAllowed If true, a MainColorChangedEvent is posted when the color changed.
     */
    public void setMainColor(final Context context, final Integer aColor, final boolean broadcastIsAllowed) {
        // A stored non-zero enterprise color replaces this as the "old" color for the change
        // check. For example, if 0xFF3366 is stored after a restart and the same color is set
        // again, no event is posted even though mainColor was null.
        Integer oldMainColor = mainColor;
        mainColor = aColor;

        //Update the enterprise color to be consistent with this.
        if (mainColor != null) {
            // A cached color counts as the previous color when checking for a change
            final int currentColor = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color", 0);
            // 0 is the read default, so a stored color of 0 is treated as absent.
            if (currentColor != 0) {
                oldMainColor = currentColor;
            }
            // The full int is stored, alpha included. resolveStyleResourceId reads this key as its
            // last fallback.
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_enterprise_color", mainColor.intValue());
        } else {
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_enterprise_color");
        }

        // This overwrites any color given earlier to setInCallColor. Call setInCallColor after
        // this method for an in-call color that differs.
        setInCallColor(mainColor);

        // Objects.equals handles null on either side. Clearing an already-null color posts
        // nothing.
        if (broadcastIsAllowed && !Objects.equals(oldMainColor, mainColor)) {
            // Posted only after the prefs and the in-call color are updated, so subscribers read
            // the new values.
            EventBus.getDefault().post(new MainColorChangedEvent());
        }
    }

    /**
     * This method is to set the theme color of the in call screen.
     * @param aColor The color for the in call screen.
     */
    public void setInCallColor(Integer aColor) {
        inCallColor = aColor;
    }

    /**
     * True whenever a main color is set, even if it equals the previous one.
     */
    public boolean isMainColorChanged()
    {
        return (mainColor != null);
    }


    //---------------------- internal stuffs ----------------
    public final int resolveStyleResourceId(final Context context, final Integer color)
    {
        // Style names are "T_" plus the rounded hex in lowercase, e.g. 0xFF3366 -> "T_ff2d69".
        // getIdentifier returns 0 when no such style exists, so an unmatched color gives the same
        // result as no color.
        final String stylePrefix = "T_";
        int colorValue = 0;

        // "light mode" color
        final int enterpriseColor = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color", 0);

        // When the passed in Integer is null, it means the using app team doesn't set the main color by themselves(by setMainColor)
        String hex;
        // An explicit color wins even if its style is missing. The later fallbacks are not tried
        // in that case.
        if (color != null) {
            hex = toRoundedHex(color);
            colorValue = context.getResources().getIdentifier(stylePrefix + hex.toLowerCase(), "style", context.getPackageName());
        } else if (theme != null && theme.getColor("main_color") != null) {
            // The theme's "main_color" must be an Integer for this cast.
            hex = toRoundedHex( (Integer)theme.getColor("main_color"));
            colorValue = context.getResources().getIdentifier(stylePrefix + hex.toLowerCase(), "style", context.getPackageName());
        } else if (enterpriseColor != 0) {
            hex = toRoundedHex(enterpriseColor);
            colorValue = context.getResources().getIdentifier(stylePrefix + hex.toLowerCase(), "style", context.getPackageName());
        }
        return colorValue;
    }

    // Rounds each RGB component to the nearest multiple of 15 and returns it as a hex string
    public final String toRoundedHex(Integer color)
    {
        String hex;
        final int MAX = 255;
        // The mask drops alpha, and %06X pads to six digits. Both keep the substring offsets below
        // valid.
        hex = String.format("%06X", 0xFFFFFF & color);
        int red = Integer.valueOf(hex.substring(0, 2), 16);
        int green = Integer.valueOf(hex.substring(2, 4), 16);
        int blue = Integer.valueOf(hex.substring(4, 6), 16);
        // Rounds to the nearest multiple of 15, with a remainder above 7 rounding up. Green 0x33 =
        // 51 gives 3 r6 -> 45 (0x2D). Blue 0x66 = 102 gives 6 r12 -> 105 (0x69). 248 gives 16 r8
        // -> 255.
        red = ((red % 15) > 7) ? (red / 15) + 1 : (red / 15);
        // The largest result is 17 * 15 = 255, so the mask never alters a value. Each channel has
        // 18 levels, so there are 5832 possible style names.
        red = (red * 15) & MAX;
        green = ((green % 15) > 7) ? (green / 15) + 1 : (green / 15);
        green = (green * 15) & MAX;
        blue = ((blue % 15) > 7) ? (blue / 15) + 1 : (blue / 15);
        blue = (blue * 15) & MAX;
        // The result is uppercase with no prefix, e.g. "FF2D69". Callers lowercase it.
        hex = String.format("%02X", red) + String.format("%02X", green) + String.format("%02X", blue);
        return hex;
    }

    /**
     * Keys are R.drawable ids and values are the names passed to HLTheme.getImage. A drawable not
     * listed here is never themed. Clearing first makes repeated calls rebuild the same map.
     */
    public final void initImageNames()
    {
        imageNames.clear();

        imageNames.put(R.drawable.hltheme_ic_camera_back_off, "image_camera_menu_back_camera_off");
        imageNames.put(R.drawable.hltheme_ic_camera_back_on, "image_camera_menu_back_camera_on");
        imageNames.put(R.drawable.hltheme_ic_camera_frontback_toggle, "image_camera_menu_switch_camera");

        imageNames.put(R.drawable.hltheme_ic_freeze_off, "image_camera_menu_freeze_off");
        imageNames.put(R.drawable.hltheme_ic_freeze_on, "image_camera_menu_freeze_on");

        imageNames.put(R.drawable.hltheme_ic_camera_front_off, "IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF");
        imageNames.put(R.drawable.hltheme_ic_camera_front_on, "image_camera_menu_front_camera_on");

        imageNames.put(R.drawable.hltheme_ic_ghop_on, "image_camera_menu_photo_on");
        imageNames.put(R.drawable.hltheme_ic_ghop_off, "image_camera_menu_photo_off");
        imageNames.put(R.drawable.hltheme_ic_doc_share_off, "image_main_menu_document_off");
        imageNames.put(R.drawable.hltheme_ic_doc_share_on, "image_main_menu_document_on");
        imageNames.put(R.drawable.hltheme_ic_live_video_off, "image_camera_menu_live_video_off");
        imageNames.put(R.drawable.hltheme_ic_live_video_on, "image_camera_menu_live_video_on");
        imageNames.put(R.drawable.hltheme_ic_torch_off, "image_main_menu_torch_off");
        imageNames.put(R.drawable.hltheme_ic_torch_on, "image_main_menu_torch_on");

        imageNames.put(R.drawable.hltheme_ic_invite, "image_main_menu_invite");


        // image
        imageNames.put(R.drawable.hltheme_ic_menu_white_48dp, "image_main_menu");
        imageNames.put(R.drawable.hltheme_ic_f2f_on, "image_mode_menu_face_to_face_on");
        imageNames.put(R.drawable.hltheme_ic_f2f_off, "image_mode_menu_face_to_face_off");
        imageNames.put(R.drawable.hltheme_ic_receive_help_on, "image_mode_menu_receiver_on");
        imageNames.put(R.drawable.hltheme_ic_receive_help_off, "image_mode_menu_receiver_off");
        imageNames.put(R.drawable.hltheme_ic_switch_roles, "image_mode_menu_switch_roles");
        imageNames.put(R.drawable.hltheme_ic_give_help_on, "image_mode_menu_giver_on");
        imageNames.put(R.drawable.hltheme_ic_give_help_off, "image_mode_menu_giver_off");
        imageNames.put(R.drawable.hltheme_ic_observer_on, "image_mode_menu_observer_on");
        imageNames.put(R.drawable.hltheme_ic_observer_off, "image_mode_menu_observer_off");


        //  color
        imageNames.put(R.drawable.hltheme_ic_color_donut, "image_telestration_menu_color_unselected");
        imageNames.put(R.drawable.hltheme_ic_color_donut_filled, "image_telestration_menu_color_selected");
        imageNames.put(R.drawable.hltheme_ic_participant_menu, "image_participant_menu");


        // telestration
        imageNames.put(R.drawable.hltheme_ic_telestration_arrow_on_solid, "image_telestration_menu_arrow_on_solid");
        imageNames.put(R.drawable.hltheme_ic_telestration_arrow_on_border, "image_telestration_menu_arrow_on_border");
        imageNames.put(R.drawable.hltheme_ic_telestration_arrow_off, "image_telestration_menu_arrow_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_arrow_blank, "image_telestration_menu_arrow_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_pen_on_solid, "image_telestration_menu_pen_on_solid");
        imageNames.put(R.drawable.hltheme_ic_telestration_pen_on_border, "image_telestration_menu_pen_on_border");
        imageNames.put(R.drawable.hltheme_ic_telestration_pen_off, "image_telestration_menu_pen_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_pen_blank, "image_telestration_menu_pen_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_2d_pin_off, "image_telestration_menu_2d_pin_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_2d_pin_on_solid, "image_telestration_menu_2d_pin_on_solid");
        imageNames.put(R.drawable.hltheme_ic_telestration_2d_pin_on_border, "image_telestration_menu_2d_pin_on_border");
        imageNames.put(R.drawable.hltheme_ic_telestration_2d_pin_blank, "image_telestration_menu_2d_pin_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_arrow_off, "image_telestration_menu_3d_arrow_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_arrow_blank, "image_telestration_menu_3d_arrow_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_pen_off, "image_telestration_menu_3d_pen_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_pen_blank, "image_telestration_menu_3d_pen_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_pin_off, "image_telestration_menu_3d_pin_off");
        imageNames.put(R.drawable.hltheme_ic_telestration_3d_pin_blank, "image_telestration_menu_3d_pin_blank");
        imageNames.put(R.drawable.hltheme_ic_telestration_undo, "image_telestration_undo");
        imageNames.put(R.drawable.hltheme_ic_telestration_trash_can, "image_telestration_clear_all");

        imageNames.put(R.drawable.hltheme_ic_phone_end, "image_end_call");
        imageNames.put(R.drawable.hltheme_ic_mic_on, "image_mic_on");
        imageNames.put(R.drawable.hltheme_ic_mic_off, "image_mic_off");
        imageNames.put(R.drawable.hltheme_ic_capture_unpressed, "image_screen_capture_unpressed");
        imageNames.put(R.drawable.hltheme_ic_capture_transition, "image_screen_capture_transition");
        imageNames.put(R.drawable.hltheme_ic_capture_pressed, "image_screen_capture_pressed");
        imageNames.put(R.drawable.hltheme_ic_user_avatar, "image_default_profile_icon");
        imageNames.put(R.drawable.hltheme_ic_debug_stats_off, "image_debug_stats_off");
        imageNames.put(R.drawable.hltheme_ic_debug_stats_on, "image_debug_stats_on");
        imageNames.put(R.drawable.hltheme_ic_chat, "image_message_chat");
        imageNames.put(R.drawable.hltheme_ic_chat_send, "image_message_send_button");
        imageNames.put(R.drawable.hltheme_ic_chat_attachment, "image_message_paperclip");
        imageNames.put(R.drawable.hltheme_ic_add_photo, "image_message_photo_film");
        imageNames.put(R.drawable.hltheme_ic_add_document, "image_message_folder_open");
        imageNames.put(R.drawable.hltheme_ic_take_picture, "image_message_camera");
        imageNames.put(R.drawable.hltheme_ic_icon_group, "image_message_group");
        imageNames.put(R.drawable.hltheme_ic_x_mark, "image_message_xmark");
        imageNames.put(R.drawable.hltheme_ic_file_solid, "image_message_file");
        imageNames.put(R.drawable.hltheme_ic_videocam, "image_message_video");
        imageNames.put(R.drawable.hltheme_ic_file_pdf_solid, "image_message_pdf");

        imageNames.put(R.drawable.hltheme_ic_call_quality_hd, "image_call_quality_hd");
        imageNames.put(R.drawable.hltheme_ic_call_quality_sd, "image_call_quality_sd");
        imageNames.put(R.drawable.hltheme_ic_call_quality_audio_plus, "image_call_quality_audio_plus");

        imageNames.put(R.drawable.hltheme_ic_camera_disabled, "image_camera_disabled");
        imageNames.put(R.drawable.hltheme_ic_merge, "image_merge_menu");
        imageNames.put(R.drawable.hltheme_ic_share, "image_share_menu");
        imageNames.put(R.drawable.hltheme_ic_knowledge, "image_quick_knowledge_menu");
        imageNames.put(R.drawable.hltheme_ic_video_switch, "image_video_switch");
    }
}
