/*
 * Checks the app's resources under Robolectric: every layout in R.layout inflates, each LOOKUPS
 * row's layouts together hold every id listed for them, every shown image button in every layout
 * has some text over or beside it and receives a tap at its centre, and the English asset pages
 * open with at least one byte. The layout tests gather failures into a list and assert once at the
 * end, so one run names every broken layout instead of stopping at the first. collect and bounds
 * serve the image-button test: collect picks the buttons and non-empty texts, and bounds puts
 * their boxes into the root's coordinates so boxes under different parents can be compared.
 */
package com.cyrobex.tdlink.bp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout inflates with the app's own views and holds the ids its code looks up; the assets open. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Per class: the layouts it inflates, and the ids it looks up in them. */
    static final String[][] LOOKUPS = {
        // DeviceListDialog
        {"activity_device_list content_device_list", "close_button connect_button device_list device_name"},
        // AnalysisFragment
        {"fragment_analysis", "dia_unit_text dia_value_text ib_scale iv_chart keyboard_root morning_indicator period_icon pulse_value_text record_help_button record_scroll share_button status_marker swipe_tip_layout symbol_button sys_unit_text sys_value_text tv_count_high tv_count_low tv_count_mid tv_count_total tv_date tv_title"},
        // AnalysisSymbolFragment
        {"fragment_analysis_symbol", "ib_back ib_tip iv_chart iv_classification keyboard_root morning_indicator period_icon share_button symbol_chart tv_count_high tv_count_low tv_count_mid tv_count_total tv_date tv_dia_axis_unit tv_sys_axis_unit tv_title tv_x_tick_1 tv_x_tick_2 tv_x_tick_3 tv_x_tick_4 tv_y_tick_1 tv_y_tick_2 tv_y_tick_3 tv_y_tick_4 tv_y_tick_5"},
        // AnalysisTrendFragment
        {"fragment_analysis_trend", "chartScroll ib_help ib_refresh ib_scale iv_chart iv_first_value iv_second_value iv_toggle_morning iv_toggle_toggle iv_toggle_total pulseRangeChart rl_categroy rl_info rl_root sb_share tb_primary_value tb_pulse_range_value tb_secondary_value tb_third_value trendChart tv_category tv_date tv_diastolic_value tv_empty_hint tv_first_value tv_note tv_pulse tv_pulse_range_value tv_pulse_value tv_scaleday tv_second_value tv_systolic_value"},
        // AnalysisViewPagerFragment
        {"fragment_analysis_view_pager", "vp_analysis"},
        // EulaDialogFragment
        {"dialog_fragment_eula", "fragment_eula_checkbox fragment_eula_comfirmbutton fragment_eula_webview"},
        // FAQContentFragmentBase
        {"fragment_faq_content fragment_faq_tips", "FAQ_head_imageivew fragment_faq_expandableListView fragment_faq_webview head_text header header_backbutton header_closebutton header_helpbutton outer_input_layout search_edittext toolbar"},
        // FAQDialogFragmet
        {"dialog_fragment_indicator", "fragment_faq_webview"},
        // FAQFragmentBase
        {"fragment_progressbar", "progressbar"},
        // FAQGeneralFragment
        {"faq_list_child faq_list_group", "faq_child_text faq_group_indicator faq_group_title"},
        // FAQGetStartAnimFragmet
        {"dialog_faq_anim", "faq_anim_close faq_anim_webview"},
        // FAQGettingStartedFragment
        {"faq_howto_text frag_faq_scrn01_gettingstarted_set", "button_back button_help img_body_gettingStart img_button_1 img_button_2 img_button_3 img_button_4 img_button_5 tv_headline tv_item1 tv_item2 tv_item3 tv_item4 tv_item5"},
        // FAQHomeFragment
        {"frag_faq_scrn00_home_set", "layout_gerenalView layout_gettingStarted layout_links layout_medications layout_tutorial layout_website txtview_gerenalView txtview_gettingStarted txtview_medications txtview_tutorial txtview_website"},
        // FAQLinksFragment
        {"frag_faq_scrn04_links", "button_back"},
        // FAQMedicationContentFragmentBase
        {"faq_medications_howto_text frag_faq_scrn_08_medication_search", "button_back button_help edittext_search first_layout image_view keyboard_layout medication_listview search_button second_layout tv_headline webView"},
        // FAQMedicationFragment
        {"faq_item", "answer_text header_divider header_row icon question_divider question_row question_text text_header"},
        // FAQTutorialPdfFragment
        {"faq_tutorial_pdf_fragment", "tutorial_webview"},
        // HomeFragment
        {"home_fragment", "dash_side_mode measure_date_txt start_measure_btn"},
        // ImportRecordDialogFragment
        {"import_record_fragment", "ir_progress_status ir_root ir_text_status_message"},
        // MeasurementDialogFragment
        {"fragment_measurement_dialog", "date_text measure_view measurement_fragment_layout measurement_result_layout measuring_seconds_status_text measuring_text result_text seconds_text stop_button"},
        // MeasurementStartDialogFragment
        {"fragment_measurement_start_dialog", "close_button date_text listen_switch"},
        // NewAccountFragment
        {"register_account_layout", "birthday_edit_text cancel_button email_edit_text gender_radio_group next_button password_edit_text user_edit_text"},
        // NoDataFragment
        {"no_data_date_fragment", "date_text_view"},
        // RecordAFDialog
        {"dialog_record_af", "btn_close btn_page_switch layout_content scroll_pp scroll_wave segment_page txt_diastolic txt_pulse txt_systolic view_pp view_wave"},
        // RecordDetailDialog
        {"dialog_record_detail", "btn_back btn_detail_close icon_help_1 icon_help_2 icon_help_3 icon_help_4 icon_status layout_help_1 layout_help_2 layout_help_3 layout_help_4 layout_help_5 txt_result"},
        // RecordFragment
        {"fragment_record", "dia_unit_text dia_value_text keyboard_root level_row_stage2 morning_indicator morning_toggle_button note_edit_icon note_editor note_text period_icon pulse_value_text record_af_label record_content record_date_text record_help_button record_scroll record_time_text share_button status_marker swipe_tip_layout symbol_button sys_unit_text sys_value_text warning_icon"},
        // RecordListFragment
        {"fragment_record_list listview_item_record", "bp_status bp_value listView_record list_item_record mark_icon pressure_status pulse_text pulse_value record_container record_date record_list_container record_memo trend_icon web_item_divider"},
        // RecordNoteFragment
        {"fragment_custom_dialog", "close_icon frag_custom_dialog hint_text"},
        // RecordSymbolFragment
        {"fragment_record_symbol", "date_text diastolic_label diastolic_value fifth_range_value first_range_value first_top_value fourth_range_value fourth_top_value hidden_label main_layout no_hand_image pulse_label second_range_value second_top_value share_btn symbol_chart_view systolic_label systolic_value text_main_close third_range_value third_top_value time_text tip_button yes_hand_image"},
        // RecordTipFragment
        {"fragment_record_tip", "main_layout tip_layout"},
        // RecordViewPagerFragment
        {"fragment_record_view_pager", "view_pager"},
        // RecordWaveDetailDialog
        {"dialog_record_wave_detail", "close_button container level0 level1 level2 level3 level4 level5 level6 level7 level8 measure_view scroll_view summary_text wave_view xLabel1 xLabel10 xLabel2 xLabel3 xLabel4 xLabel5 xLabel6 xLabel7 xLabel8 xLabel9 yLabel1 yLabel10 yLabel11 yLabel2 yLabel3 yLabel4 yLabel5 yLabel6 yLabel7 yLabel8 yLabel9"},
        // RegisterFragment
        {"setting_register", "buttonSave editTextMeter editTextPassword editTextUsername extensionWheelButton imageButtonBack textViewNewAccount"},
        // SettingFragment
        {"fragment_setting", "about_container auto_delete_switch auto_upload_switch bluetooth_button bluetooth_row button_import_extension button_url_picker button_your_age demo_mode_switch demo_reset_button details_container export_button helpLink kpa_icon last_upload_label log_out_button meter_picker_button mmhg_icon morning_end_time morning_start_time press_title2 register_button register_hint text_kpa text_mmhg tip_mode_switch upload_button url_picker uuid_text"},
        // StartDialogFragment
        {"start_layout_dialog", "linearLayoutBackground"},
        // UploadRecordDialogFragment
        {"upload_record_progress_dialog", "loading_progress_bar status_text upload_record_root"},
        // ListViewDialog
        {"dialog_paired_meter_list item_paired_meter", "paired_meter_cancel paired_meter_list paired_meter_name"},
        // Loading
        {"dialog_loading", "loading_message loading_progress overlay_root"},
        // RecordSymbolTip
        {"record_symbol_tip", "overlay_root"},
    };

    /**
     * Two passes. The first inflates every field of R.layout on its own, so a layout that no
     * LOOKUPS row names is still checked. The second inflates each row's layouts and looks for
     * each of its ids in any of them.
     */
    @Test
    public void everyLayoutInflatesWithTheIdsItsCodeFinds() throws Exception {
        // A started Activity supplies the themed context that the inflater reads attributes and
        // resources from.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<>();
        // Reflection over R.layout's public static int fields lists every layout, and getInt(null)
        // reads a static field's value.
        for (Field layout : R.layout.class.getFields()) {
            try {
                // A throwaway FrameLayout parent with attachToRoot false lets the root's layout_
                // attributes resolve without adding the view to anything.
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions, such as an inflate error, are recorded with the layout's
                // name, and the loop goes on to the next layout.
                failures.add(layout.getName() + ": " + e);
            }
        }
        // row[0] holds one or more layout names and row[1] the ids, both split on single spaces.
        // An id passes if any layout of the row holds it, so RecordListFragment's ids are found
        // across fragment_record_list and listview_item_record together.
        for (String[] row : LOOKUPS) {
            List<View> roots = new ArrayList<>();
            for (String name : row[0].split(" ")) {
                // A name missing from R.layout makes getField throw NoSuchFieldException, which
                // fails the whole test at once rather than adding to failures.
                roots.add(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            }
            for (String id : row[1].split(" ")) {
                // An id missing from R.id likewise throws here instead of being listed.
                int value = R.id.class.getField(id).getInt(null);
                boolean found = false;
                for (View root : roots) {
                    // findViewById searches the root and all its descendants, and |= keeps found
                    // true once any root has the id.
                    found |= root.findViewById(value) != null;
                }
                if (!found) failures.add(row[0] + " lacks " + id);
            }
        }
        // The failure list itself is the assertion message.
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /**
     * For each layout with at least one shown image button, the root is laid out at 1080 by 4000
     * pixels. Some non-empty text must overlap each button's box, and a down and up touch at the
     * box centre must fire the click listener put on it.
     */
    @Test
    public void everyImageButtonShowsAWordAndATapOnItReachesTheButton() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> failures = new ArrayList<>();
        for (Field layout : R.layout.class.getFields()) {
            // Unlike the first test, an inflate error here is not caught and fails the test
            // directly.
            View root = LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), false);
            List<View> buttons = new ArrayList<>();
            List<View> words = new ArrayList<>();
            collect(root, buttons, words);
            // RecordDetailDialog always hides its back button
            buttons.remove(root.findViewById(R.id.btn_back));
            // Layouts without a shown image button are neither attached nor measured.
            if (buttons.isEmpty()) continue;
            // Each qualifying layout in turn replaces the previous one as the activity's content
            // before it is measured.
            activity.setContentView(root);
            // EXACTLY specs fix the root at 1080 by 4000 whatever its own sizes ask, and layout
            // then gives every descendant a position inside that box.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
            for (View button : buttons) {
                // getResourceEntryName throws for a button without an id, so every shown image
                // button needs one for this name to be built.
                String name = layout.getName() + "/" + activity.getResources().getResourceEntryName(button.getId());
                // The box is in root coordinates, so it can be compared with any text's box and
                // used as touch coordinates on the root.
                Rect box = bounds(root, button);
                // a word over the button, or beside it in its row
                box.inset(-10, 0);
                boolean worded = false;
                // Rect.intersects needs a real overlap, so a text that only touches the widened
                // box's edge does not count.
                for (View word : words) worded |= Rect.intersects(box, bounds(root, word));
                if (!worded) failures.add(name + " shows no word");
                boolean[] clicked = {false};
                // The listener replaces any that the layout set, and the one-element array lets
                // the lambda write the flag.
                button.setOnClickListener(v -> clicked[0] = true);
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // The widening is symmetric, so the centre is still the button's centre. The
                    // tap reaches the button only if no view over it takes the touch first.
                    root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, box.exactCenterX(), box.exactCenterY(), 0));
                }
                // A click is posted when the UP arrives, so the main looper is drained before the
                // flag is read.
                ShadowLooper.idleMainLooper();
                if (!clicked[0]) failures.add(name + " takes no tap");
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** The shown image buttons and texts under a view; those laid out invisible are shown as their code shows them later. */
    static void collect(View view, List<View> buttons, List<View> words) {
        // Only INVISIBLE buttons and texts are forced visible; GONE views and everything under
        // them stay out. The change is made on the inflated view itself, so it also holds for the
        // later layout and taps.
        if ((view instanceof ImageButton || view instanceof TextView) && view.getVisibility() == View.INVISIBLE) view.setVisibility(View.VISIBLE);
        // Returning here skips the children of a group that is not shown.
        if (view.getVisibility() != View.VISIBLE) return;
        // ImageButton is an ImageView and not a TextView, so a view is never both a button and a
        // word. A Button with text does count as a word.
        if (view instanceof ImageButton) buttons.add(view);
        // A TextView with empty text is left out, since it shows no word.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) words.add(view);
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so lists keep the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), buttons, words);
        }
    }

    /**
     * Starts from the view's own box at 0,0 and lets offsetDescendantRectToMyCoords add each
     * ancestor's position, minus its scroll, up to the root. For example, a button at left 40
     * inside a child at left 100 gets left 140. The root must be a ViewGroup that contains the
     * view, or the cast or the call throws.
     */
    static Rect bounds(View root, View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) root).offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    @Test
    public void assetsTheCodeOpensForEnglishExist() throws Exception {
        AssetManager assets = Robolectric.setupActivity(Activity.class).getAssets();
        String[] paths = {"EULA/en/eula.html", "FAQ/medicine/en/r01.html", "FAQ/medicine/en/r02.html",
                "FAQ/medicine/en/r03.html", "FAQ/medicine/en/r04.html", "pdfjs/web/viewer.html"};
        // The fixed paths are copied into an ArrayList because List.of gives an immutable list
        // that cannot take the added pages.
        List<String> all = new ArrayList<>(List.of(paths));
        // the five getting-started pages: <name>/<name>.html
        for (String entry : assets.list("")) {
            String dir = entry.split("/")[0];
            // The pattern matches any name with "_bp_", one digit and "_", and the contains check
            // keeps a directory from being added twice.
            if (dir.matches(".*_bp_\\d_.*") && !all.contains(dir + "/" + dir + ".html")) all.add(dir + "/" + dir + ".html");
        }
        // Exactly five such directories must exist, so a missing or a sixth one fails here.
        assertTrue(all.size() == paths.length + 5);
        for (String path : all) {
            // open throws for a missing path, which fails the test, and try-with-resources closes
            // each stream.
            try (InputStream in = assets.open(path)) {
                assertNotNull(path, in);
                // read returns -1 at end of stream, so an empty file fails.
                assertTrue(path, in.read() >= 0);
            }
        }
    }
}
