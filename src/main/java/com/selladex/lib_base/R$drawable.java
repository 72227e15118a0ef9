/*
 * Maps each drawable name to a fixed int identifier through public static final constants, so
 * other code can refer to a drawable by field name instead of a raw number. The class holds no
 * state and no methods, and each field is a compile-time constant that Java copies into any code
 * that reads it. The values are distinct and increase down the list but skip numbers in places, so
 * no identifier may be computed from another.
 */
package com.selladex.lib_base;

/**
 * Declared final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * default one, but every member is static and is read without an instance.
 */
public final class R$drawable {
    /**
     * Each initializer is a constant expression, so a class compiled against this field stores the
     * literal 2131165190 rather than a reference to the field. If a value here changes, every
     * class that reads it must be recompiled, or it keeps using the old number.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    /**
     * These frame-like entries are separate constants with consecutive values, 2131165195 and
     * 2131165196. The numbering is only an identifier, so code must still name each field rather
     * than step from one value to the next by adding one.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_voice_search_api_material = 2131165223;
    public static final int abc_item_background_holo_dark = 2131165224;
    public static final int abc_item_background_holo_light = 2131165225;
    public static final int abc_list_divider_material = 2131165226;
    public static final int abc_list_divider_mtrl_alpha = 2131165227;
    public static final int abc_list_focused_holo = 2131165228;
    public static final int abc_list_longpressed_holo = 2131165229;
    public static final int abc_list_pressed_holo_dark = 2131165230;
    public static final int abc_list_pressed_holo_light = 2131165231;
    /**
     * Because these fields are constant expressions, they can serve as case labels in a switch
     * over an int. No two fields share a value, so two labels taken from this class never collide.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131165232;
    public static final int abc_list_selector_background_transition_holo_light = 2131165233;
    public static final int abc_list_selector_disabled_holo_dark = 2131165234;
    public static final int abc_list_selector_disabled_holo_light = 2131165235;
    public static final int abc_list_selector_holo_dark = 2131165236;
    public static final int abc_list_selector_holo_light = 2131165237;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;
    public static final int abc_popup_background_mtrl_mult = 2131165239;
    public static final int abc_ratingbar_indicator_material = 2131165240;
    public static final int abc_ratingbar_material = 2131165241;
    public static final int abc_ratingbar_small_material = 2131165242;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165247;
    public static final int abc_seekbar_thumb_material = 2131165248;
    public static final int abc_seekbar_tick_mark_material = 2131165249;
    public static final int abc_seekbar_track_material = 2131165250;
    public static final int abc_spinner_mtrl_am_alpha = 2131165251;
    public static final int abc_spinner_textfield_background_material = 2131165252;
    public static final int abc_star_black_48dp = 2131165253;
    public static final int abc_star_half_black_48dp = 2131165254;
    public static final int abc_switch_thumb_material = 2131165255;
    public static final int abc_switch_track_mtrl_alpha = 2131165256;
    public static final int abc_tab_indicator_material = 2131165257;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165258;
    public static final int abc_text_cursor_material = 2131165259;
    public static final int abc_text_select_handle_left_mtrl = 2131165260;
    public static final int abc_text_select_handle_middle_mtrl = 2131165261;
    public static final int abc_text_select_handle_right_mtrl = 2131165262;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165263;
    public static final int abc_textfield_default_mtrl_alpha = 2131165264;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165265;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165266;
    public static final int abc_textfield_search_material = 2131165267;
    public static final int abc_vector_test = 2131165268;
    /**
     * The value sequence runs from 2131165268 here to 2131165269 and keeps rising. This increasing
     * order holds for every field down to the last one.
     */
    public static final int avd_hide_password = 2131165269;
    public static final int avd_show_password = 2131165270;
    public static final int bar_arrows_left_black = 2131165271;
    public static final int bar_arrows_left_white = 2131165272;
    public static final int bar_drawable_placeholder = 2131165273;
    /**
     * After 2131165275 the next value, on bg_version_btn, is 2131165306, which skips 30 numbers.
     * Arithmetic such as base_ic_delete_input + 1 therefore does not produce the following field's
     * value.
     */
    public static final int base_ic_close_black = 2131165274;
    public static final int base_ic_delete_input = 2131165275;
    public static final int bg_version_btn = 2131165306;
    public static final int bg_version_dialog = 2131165307;
    /**
     * A second gap occurs here: bg_version_dialog ends at 2131165307 and this field starts at
     * 2131165315. Range checks that assume a run of values with no holes would wrongly treat the
     * skipped numbers as members of the list.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165315;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165316;
    public static final int btn_checkbox_unchecked_mtrl = 2131165317;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165318;
    public static final int btn_radio_off_mtrl = 2131165319;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165320;
    public static final int btn_radio_on_mtrl = 2131165321;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165322;
    /**
     * The names in this pair differ only by their light and night suffixes, and their values
     * differ by one, 2131165323 and 2131165324. Swapping the two fields still compiles, because
     * both are plain ints.
     */
    public static final int button_dialogx_material_light = 2131165323;
    public static final int button_dialogx_material_night = 2131165324;
    public static final int custom_toast_bg = 2131165336;
    public static final int design_bottom_navigation_item_background = 2131165337;
    public static final int design_fab_background = 2131165338;
    public static final int design_ic_visibility = 2131165339;
    public static final int design_ic_visibility_off = 2131165340;
    public static final int design_password_eye = 2131165341;
    public static final int design_snackbar_background = 2131165342;
    /**
     * The largest jump in the list falls here, from 2131165342 on design_snackbar_background to
     * 2131165625. Within this ic_ group the values are not consecutive either, for example
     * 2131165628 followed by 2131165633.
     */
    public static final int ic_back_black = 2131165625;
    public static final int ic_clock_black_24dp = 2131165628;
    public static final int ic_keyboard_black_24dp = 2131165633;
    public static final int ic_mtrl_checked_circle = 2131165636;
    public static final int ic_mtrl_chip_checked_black = 2131165637;
    public static final int ic_mtrl_chip_checked_circle = 2131165638;
    public static final int ic_mtrl_chip_close_circle = 2131165639;
    public static final int ic_right_white_open = 2131165641;
    public static final int ic_white_back = 2131165643;
    public static final int material_cursor_drawable = 2131165680;
    public static final int material_ic_calendar_black_24dp = 2131165681;
    public static final int material_ic_clear_black_24dp = 2131165682;
    public static final int material_ic_edit_black_24dp = 2131165683;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165684;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165685;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165686;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165687;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131165688;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131165689;
    /**
     * The values step from 2131165689 on the previous field to 2131165691 here, skipping one
     * number. The mtrl_ entries that follow then run without a break up to 2131165699.
     */
    public static final int mtrl_dialog_background = 2131165691;
    public static final int mtrl_dropdown_arrow = 2131165692;
    public static final int mtrl_ic_arrow_drop_down = 2131165693;
    public static final int mtrl_ic_arrow_drop_up = 2131165694;
    public static final int mtrl_ic_cancel = 2131165695;
    public static final int mtrl_ic_error = 2131165696;
    public static final int mtrl_popupmenu_background = 2131165697;
    public static final int mtrl_popupmenu_background_dark = 2131165698;
    public static final int mtrl_tabs_default_indicator = 2131165699;
    public static final int navigation_empty_icon = 2131165700;
    /**
     * The notification entries run from 2131165701 to 2131165712 with no missing numbers, twelve
     * consecutive values. Even so, each one should be referenced by name and not by its position
     * in the run.
     */
    public static final int notification_action_background = 2131165701;
    public static final int notification_bg = 2131165702;
    public static final int notification_bg_low = 2131165703;
    public static final int notification_bg_low_normal = 2131165704;
    public static final int notification_bg_low_pressed = 2131165705;
    public static final int notification_bg_normal = 2131165706;
    public static final int notification_bg_normal_pressed = 2131165707;
    public static final int notification_icon_background = 2131165708;
    public static final int notification_template_icon_bg = 2131165709;
    public static final int notification_template_icon_low_bg = 2131165710;
    public static final int notification_tile_bg = 2131165711;
    public static final int notify_panel_notification_icon_bg = 2131165712;
    /**
     * The rect_dialogx entries run from 2131165715 to 2131165731 without a gap. Most of them come
     * in pairs where one name adds a night suffix and the value of that name is one higher.
     */
    public static final int rect_dialogx_defalut_edittxt_cursor = 2131165715;
    public static final int rect_dialogx_low_api_material_button_press = 2131165716;
    public static final int rect_dialogx_low_api_material_button_press_night = 2131165717;
    public static final int rect_dialogx_material_bkg_light = 2131165718;
    public static final int rect_dialogx_material_bkg_night = 2131165719;
    public static final int rect_dialogx_material_bottom_bkg_light = 2131165720;
    public static final int rect_dialogx_material_bottom_bkg_night = 2131165721;
    public static final int rect_dialogx_material_button_light_forword = 2131165722;
    public static final int rect_dialogx_material_button_night_forword = 2131165723;
    public static final int rect_dialogx_material_dialogtap = 2131165724;
    public static final int rect_dialogx_material_dialogtap_night = 2131165725;
    public static final int rect_dialogx_material_menu_split_divider = 2131165726;
    public static final int rect_dialogx_material_menu_split_divider_night = 2131165727;
    public static final int rect_dialogx_material_popnotification_bkg = 2131165728;
    public static final int rect_dialogx_material_popnotification_bkg_night = 2131165729;
    public static final int rect_dialogx_material_poptip_bkg = 2131165730;
    public static final int rect_dialogx_material_poptip_bkg_night = 2131165731;
    /**
     * The gap from 2131165731 to 2131165751 comes before this field. As everywhere else in the
     * class, the field is a public static final int, and it is referenced like any other entry.
     */
    public static final int test_custom_background = 2131165751;
    public static final int tooltip_frame_dark = 2131165752;
    public static final int tooltip_frame_light = 2131165753;
    /**
     * This is the highest value in the class, 2131165754. A maximum that code derives by scanning
     * these fields will land on this field, but the fields do not cover every number between the
     * lowest and the highest.
     */
    public static final int utils_toast_bg = 2131165754;
}
