/*
 * Holds a flat table of named int constants and nothing else: there are no methods, no instance
 * state, and callers only read the fields. Each field is a static final int initialized with a
 * literal, so javac copies the number into every class that reads it. A changed value therefore
 * reaches a caller only after that caller is recompiled, while a renamed or removed field breaks
 * callers at compile time. The values rise by one in declaration order, with a few jumps where
 * numbers are skipped, so every value is distinct within the class.
 */
package app.resources;

/**
 * The annotation only affects build-time warnings; it has no effect on the field values or on
 * runtime behavior.
 */
@SuppressWarnings("ALL")
public final class DrawableRes {
    /**
     * Start of the first consecutive run. Each following field is one more than the one above it,
     * for example abc_btn_borderless_material is 2131099680 + 2 = 2131099682.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131099680;
    public static final int abc_action_bar_item_background_material = 2131099681;
    public static final int abc_btn_borderless_material = 2131099682;
    public static final int abc_btn_check_material = 2131099683;
    public static final int abc_btn_check_material_anim = 2131099684;
    /**
     * The _000 and _015 suffixes sit on two separate fields with adjacent values, 2131099685 and
     * 2131099686. Adding the suffix difference of 15 to one does not give the other, so code must
     * name each field rather than compute it.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131099685;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131099686;
    public static final int abc_btn_colored_material = 2131099687;
    public static final int abc_btn_default_mtrl_shape = 2131099688;
    public static final int abc_btn_radio_material = 2131099689;
    public static final int abc_btn_radio_material_anim = 2131099690;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131099691;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131099692;
    /**
     * The same holds here: _00001 and _00012 are 2131099693 and 2131099694, one apart, not eleven.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131099693;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131099694;
    public static final int abc_cab_background_internal_bg = 2131099695;
    public static final int abc_cab_background_top_material = 2131099696;
    public static final int abc_cab_background_top_mtrl_alpha = 2131099697;
    public static final int abc_control_background_material = 2131099698;
    public static final int abc_dialog_material_background = 2131099699;
    public static final int abc_edit_text_material = 2131099700;
    public static final int abc_ic_ab_back_material = 2131099701;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131099702;
    public static final int abc_ic_clear_material = 2131099703;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131099704;
    public static final int abc_ic_go_search_api_material = 2131099705;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131099706;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131099707;
    public static final int abc_ic_menu_overflow_material = 2131099708;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131099709;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131099710;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131099711;
    public static final int abc_ic_search_api_material = 2131099712;
    public static final int abc_ic_star_black_16dp = 2131099713;
    public static final int abc_ic_star_black_36dp = 2131099714;
    public static final int abc_ic_star_black_48dp = 2131099715;
    public static final int abc_ic_star_half_black_16dp = 2131099716;
    public static final int abc_ic_star_half_black_36dp = 2131099717;
    public static final int abc_ic_star_half_black_48dp = 2131099718;
    public static final int abc_ic_voice_search_api_material = 2131099719;
    public static final int abc_item_background_holo_dark = 2131099720;
    public static final int abc_item_background_holo_light = 2131099721;
    public static final int abc_list_divider_material = 2131099722;
    public static final int abc_list_divider_mtrl_alpha = 2131099723;
    public static final int abc_list_focused_holo = 2131099724;
    public static final int abc_list_longpressed_holo = 2131099725;
    public static final int abc_list_pressed_holo_dark = 2131099726;
    public static final int abc_list_pressed_holo_light = 2131099727;
    public static final int abc_list_selector_background_transition_holo_dark = 2131099728;
    public static final int abc_list_selector_background_transition_holo_light = 2131099729;
    public static final int abc_list_selector_disabled_holo_dark = 2131099730;
    public static final int abc_list_selector_disabled_holo_light = 2131099731;
    public static final int abc_list_selector_holo_dark = 2131099732;
    public static final int abc_list_selector_holo_light = 2131099733;
    /**
     * Fields keep increasing strictly in declaration order throughout the run. Inserting a new
     * name in the middle with a reused number would make two names equal and let one stand for the
     * other in any comparison.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131099734;
    public static final int abc_popup_background_mtrl_mult = 2131099735;
    public static final int abc_ratingbar_indicator_material = 2131099736;
    public static final int abc_ratingbar_material = 2131099737;
    public static final int abc_ratingbar_small_material = 2131099738;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131099739;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131099740;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131099741;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131099742;
    public static final int abc_scrubber_track_mtrl_alpha = 2131099743;
    public static final int abc_seekbar_thumb_material = 2131099744;
    public static final int abc_seekbar_tick_mark_material = 2131099745;
    public static final int abc_seekbar_track_material = 2131099746;
    public static final int abc_spinner_mtrl_am_alpha = 2131099747;
    public static final int abc_spinner_textfield_background_material = 2131099748;
    public static final int abc_switch_thumb_material = 2131099749;
    public static final int abc_switch_track_mtrl_alpha = 2131099750;
    public static final int abc_tab_indicator_material = 2131099751;
    public static final int abc_tab_indicator_mtrl_alpha = 2131099752;
    public static final int abc_text_cursor_material = 2131099753;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131099754;
    public static final int abc_text_select_handle_left_mtrl_light = 2131099755;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131099756;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131099757;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131099758;
    public static final int abc_text_select_handle_right_mtrl_light = 2131099759;
    public static final int abc_textfield_activated_mtrl_alpha = 2131099760;
    public static final int abc_textfield_default_mtrl_alpha = 2131099761;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131099762;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131099763;
    public static final int abc_textfield_search_material = 2131099764;
    /**
     * Last field of the first run, which holds 86 values from 2131099680 to 2131099765. The next
     * field is 2131099775, so no name here holds 2131099766 through 2131099774.
     */
    public static final int abc_vector_test = 2131099765;
    /**
     * Second run: eight consecutive values, 2131099775 to 2131099782. It is followed by another
     * jump, leaving 2131099783 through 2131099790 unassigned.
     */
    public static final int btn_checkbox_checked_mtrl = 2131099775;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131099776;
    public static final int btn_checkbox_unchecked_mtrl = 2131099777;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131099778;
    public static final int btn_radio_off_mtrl = 2131099779;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131099780;
    public static final int btn_radio_on_mtrl = 2131099781;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131099782;
    /**
     * Third run: twelve consecutive values, 2131099791 to 2131099802.
     */
    public static final int notification_action_background = 2131099791;
    public static final int notification_bg = 2131099792;
    public static final int notification_bg_low = 2131099793;
    public static final int notification_bg_low_normal = 2131099794;
    public static final int notification_bg_low_pressed = 2131099795;
    public static final int notification_bg_normal = 2131099796;
    public static final int notification_bg_normal_pressed = 2131099797;
    public static final int notification_icon_background = 2131099798;
    public static final int notification_template_icon_bg = 2131099799;
    public static final int notification_template_icon_low_bg = 2131099800;
    public static final int notification_tile_bg = 2131099801;
    public static final int notify_panel_notification_icon_bg = 2131099802;
    /**
     * The final two values, 2131099807 and 2131099808, follow a gap of four unused numbers and are
     * the largest in this class. This class spans 2131099680 to 2131099808 and LayoutRes starts at
     * 2131361792, so the ranges never overlap. An int taken from one table therefore never equals
     * one taken from the other.
     */
    public static final int tooltip_frame_dark = 2131099807;
    public static final int tooltip_frame_light = 2131099808;
}
