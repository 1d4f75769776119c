/*
 * Checks under Robolectric that each layout resource listed in LAYOUTS inflates and holds every
 * listed view id, each an instance of the class named for it. Each entry pairs a layout name with
 * a whitespace-separated spec of "id:Class" tokens. DRAWER is prefixed to the screens that carry
 * the navigation drawer, and SWATCHES is expanded into colour-swatch ids by a regex. The single
 * test gives each layout a new activity, finds each id by name, and resolves the class through
 * viewClass. The loop stops at the first layout that fails.
 */
package com.cyrara.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each screen and row layout of the services holds the views that its code looks up, of the classes it casts them to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

    /**
     * Starts with a space so it can be concatenated in front of other tokens; the trim before
     * splitting removes that space when DRAWER is the whole spec, as for service_taxi. Without the
     * trim, split would yield an empty first token, and substring(0, -1) would throw.
     */
    private static final String DRAWER = " drawer_layout:android.support.v4.widget.DrawerLayout nav_view_menu_items:ListView"
            + " nav_drawer_header_account:LinearLayout nav_drawer_version_number_tv:TextView header_text_1:TextView"
            + " header_text_2:com.lb.auto_fit_textview.AutoResizeTextView header_text_3:TextView app_bar_bubbles:RelativeLayout"
            + " app_bar_bubbles_menu:View app_bar_bubbles_button:View app_bar_bubbles_logo:ImageView";
    /**
     * Bare swatch suffixes, with no id prefix and no class; the replaceAll in the default-period
     * entry turns each one into a token, for example "2_red" into "scb_2_red:View".
     */
    private static final String SWATCHES = "0_off 1_white 2_red 3_orange_dark 4_orange 5_yellow_tangerine 6_yellow 7_lime_electric"
            + " 8_lime_spring 9_green_apple 10_green 11_green_spring 12_green_spring_medium 13_turquoise 14_aqua 15_cyan 16_blue_deep_sky"
            + " 17_blue 18_purple_electric 19_purple_psychedelic 20_magenta 21_pink 22_red_torch";

    /**
     * Each row is {layout resource name, spec}. A token with nothing before the colon, as in
     * spinner_text_view_item's ":TextView", checks the layout's root view instead of an id.
     */
    private static final String[][] LAYOUTS = {
            {"service_splash", "service_activity_transition_parent_layout:View service_logo:ImageView"},
            {"nav_view_menu_items_adapter", "image:ImageView text:TextView nav_view_menu_items_adapter_parent_layout:View"},
            {"activity_discover_screen", DRAWER + " background_rl:View"},
            {"activity_bubble_selection_screen", DRAWER + " list_view:ListView"},
            {"activity_bubble_selection_screen_adapter", "name_txt:TextView owner_txt:TextView"},
            {"activity_bubble_type_confirmation_screen", DRAWER + " scroll_view_usage:ScrollView scroll_view_usage_public:ScrollView"
                    + " scroll_view_usage_private:ScrollView progress_bar:RelativeLayout"},
            {"activity_pin_screen", DRAWER + " progress_bar:RelativeLayout bubble_name:TextView pin_validation_text:TextView pin_tv_1:TextView"
                    + " pin_tv_2:TextView pin_tv_3:TextView pin_tv_4:TextView pin_edit:EditText"},
            {"activity_pin_screen_owner_name_dialog", "owner_1_ll:LinearLayout owner_2_ll:LinearLayout owner1:TextView owner2:TextView"},
            {"activity_caracs_screen", DRAWER + " progress_bar:RelativeLayout header_text:TextView carac_image:ImageView content_rl_2:View"
                    + " content_rl_3:View content_rl_4:View content_rl_5:View carac_header_text_1:TextView carac_content_text_1:TextView"
                    + " carac_header_text_5:TextView carac_content_text_5:TextView green_button:ImageView anim_dots:ImageView"},
            {"activity_default_period_screen", DRAWER + " scroll_view:android.support.v4.widget.NestedScrollView scl_pastille:ImageView"
                    + " period_mode_txt:TextView picto_mode:ImageView progress_bar:RelativeLayout int_max_np_txt:TextView int_min_rl:RelativeLayout"
                    + " int_min_np_txt:TextView glowing_seek_bar:SeekBar glowing_seek_bar_0:View glowing_seek_bar_3:View hour_start:TextView"
                    + " hour_end:TextView hour_start_rl:RelativeLayout hour_end_rl:RelativeLayout " + SWATCHES.replaceAll("(\\S+)", "scb_$1:View")},
            {"service_color_number_picker", "number_picker:NumberPicker button:View"},
            {"activity_check_user_is_logged_screen", DRAWER + " email_edit:EditText pass_edit:EditText progress_bar:RelativeLayout anim_dots:ImageView"},
            {"activity_shop_registration_screen_1", DRAWER + " country_spinner:Spinner region_spinner:Spinner region_tv:TextView shop_name_et:EditText"
                    + " address_1_et:EditText address_2_et:EditText address_complement_et:EditText zip_code_et:EditText city_et:EditText anim_dots:ImageView"},
            {"spinner_text_view_item", ":TextView"},
            {"activity_shop_registration_screen_2", DRAWER + " map_picto:ImageView pictos_pager:android.support.v4.view.ViewPager"
                    + " indicator:com.viewpagerindicator.CirclePageIndicator anim_dots:ImageView"},
            {"view_pager_shops_pictos_adapter", "img_1:ImageView img_12:ImageView"},
            {"activity_shop_registration_screen_3", DRAWER + " picto:ImageView opening_hours_list:ListView add_schedule:View anim_dots:ImageView"},
            {"activity_shop_registration_screen_3_adapter", "hour_start:TextView hour_end:TextView check_box_monday:CheckBox check_box_sunday:CheckBox cross_rl:View"},
            {"activity_shop_registration_screen_4", DRAWER + " progress_bar:RelativeLayout facebook_et:EditText description:EditText anim_dots:ImageView"},
            {"activity_shop_registration_screen_5", DRAWER + " progress_bar:RelativeLayout shop_photo:ImageView"},
            {"charge_create_step_4_list_dialog", "list:ListView"},
            {"charge_create_step_4_list_adapter", "image:ImageView name_txt:TextView address_txt:TextView"},
            {"map_shops", DRAWER + " list_view_button_rl:RelativeLayout my_location_button:View"},
            {"list_shops", DRAWER + " map_view_button_rl:RelativeLayout list_view:ListView"},
            {"list_shops_adapter", "recharge_service_list_shops_adapter_parent_layout:RelativeLayout shop_logo:ImageView picto_marche_rl:RelativeLayout"
                    + " picto_marche_txt:TextView shop_name:TextView image:ImageView"},
            {"custom_marker_layout", "image_view:ImageView"},
            {"custom_cluster_layout", "text_view:TextView"},
            {"shop_page", DRAWER + " shop_image:ImageView shop_name:com.lb.auto_fit_textview.AutoResizeTextView picto_marche_rl:RelativeLayout"
                    + " picto_marche_txt:TextView shop_show_content_1:ImageView shop_status:TextView shop_content_1:RelativeLayout shop_address:TextView"
                    + " shop_opening_hours:TextView shop_description:TextView button_go_there_rl:RelativeLayout button_go_there_txt:TextView"
                    + " shop_avis_like:TextView tripadvisor_img:ImageView tripadvisor_txt:TextView map_view_on_click:View"
                    + " facebook:com.facebook.share.widget.LikeView facebook_txt:TextView"},
            {"map_go_there", DRAWER + " my_location_button:View"},
            {"service_hybrid", DRAWER + " service_activity_transition_parent_layout:View service_logo:ImageView service_content:View web_view:android.webkit.WebView"},
            {"service_psg", DRAWER + " web_view:android.webkit.WebView"},
            {"service_taxi", DRAWER},
    };

    /**
     * Fully qualified names are loaded as given. "View" maps to android.view.View, and any other
     * short name to android.widget, so "ListView" becomes android.widget.ListView. An unknown name
     * throws ClassNotFoundException and fails the test.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.contains("."))
            return Class.forName(name);
        return Class.forName((name.equals("View") ? "android.view." : "android.widget.") + name);
    }

    /**
     * All layouts share one test method, so a failure reports only the first bad layout, named in
     * the assertion message.
     */
    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        for (String[] layout : LAYOUTS) {
            // A new activity per layout means nothing from the previous layout's content view
            // carries over into the lookups.
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
            // The theme is set before setContentView so that theme attributes used by the layout
            // resolve while it inflates.
            activity.setTheme(com.cyrara.service.config.R.style.AppTheme);
            // Resolves the layout by name in the com.cyrara.app package; getIdentifier returns 0
            // when no resource has that name.
            int layoutId = activity.getResources().getIdentifier(layout[0], "layout", "com.cyrara.app");
            activity.setContentView(layoutId);
            // android.R.id.content is the frame that setContentView fills, and its first child is
            // the inflated layout's root, which is used for tokens with an empty id.
            View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // trim drops DRAWER's leading space, and splitting on runs of whitespace tolerates the
            // double spaces left where fragments are joined.
            for (String view : layout[1].trim().split("\\s+")) {
                // The id is everything before the first colon: "image:ImageView" gives "image",
                // and ":TextView" gives "".
                String id = view.substring(0, view.indexOf(':'));
                // findViewById searches the whole content view, not only the root.
                View found = id.isEmpty() ? root : activity.findViewById(activity.getResources().getIdentifier(id, "id", "com.cyrara.app"));
                // The message names both the layout and the missing id, for example
                // "activity_pin_screen has no pin_edit".
                assertNotNull(layout[0] + " has no " + id, found);
                // isInstance accepts subclasses, so a widget that extends the listed class still
                // passes. On failure, the message gives the class actually found.
                assertTrue(layout[0] + ": " + id + " is a " + found.getClass().getName(), viewClass(view.substring(view.indexOf(':') + 1)).isInstance(found));
            }
        }
    }
}
