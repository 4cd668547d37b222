/*
 * Robolectric tests that drive the custom forms screens as a user would: sign in, open the forms
 * home in the drawer, start a Custom_Form, fill each field through its widget or the activity it
 * starts for a result, then Send or Save. Sent forms are checked against the server's stored
 * submissions and attachments. Saved forms are checked against the "custom_form_list" shared
 * preferences, whose entries the pending lists show and the Send, Edit and Remove menu acts on.
 * The drawer and form controllers live in fields: newForm and opened pause the drawer while a form
 * shows, and close destroys the form and resumes the drawer, so tests call them in that order.
 */
package com.galnovo.custom_forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.barcodescan.LiveBarcodeScanningActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

public class FormsTest extends AppTest {

    /**
     * Set by openForms; home() and the form helpers use it, and newForm, opened and close pause
     * and resume it.
     */
    private ActivityController<DrawerActivity> drawer;
    /**
     * Replaced each time newForm or opened starts a form; close drives this controller through
     * pause, stop and destroy.
     */
    private ActivityController<Custom_Form> form;

    /** A device with a camera whose user has allowed the app to use it. */
    @Before
    public void cameraAllowed() {
        // The camera feature and permission are set before appOnCreate runs, so the app starts
        // with them available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        appOnCreate();
    }

    @Test
    public void aNewFormWithEveryFieldTypeIsSentWithItsPictureAndSignature() throws Exception {
        openForms();
        Custom_Form form = newForm("Vehicle inspection");
        // The child count covers titles, labels and inputs, and the offline test expects the same
        // count from the stored definitions.
        assertEquals(38, layout(form).getChildCount());

        ((EditText) input(form, "Inspector")).setText("Bob Smith");
        ((EditText) input(form, "Odometer")).setText("45210");
        ((EditText) input(form, "Repair cost")).setText("120.5");
        input(form, "Inspection date").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The DatePicker month is zero-based, so (2025, 2, 7) is 7 March 2025, sent as "03/07/25".
        date.updateDate(2025, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
        input(form, "Start time").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 on the 24-hour picker is sent as "02:05 PM".
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
        ((CheckBox) input(form, "Lights work")).setChecked(true);
        // Choice indexes map to the answers asserted below: 1 gives "Fair", 2 gives "Half", and 0
        // plus 2 give "Brakes,Tires", joined by a comma.
        choose(form, "Tire condition", 1);
        choose(form, "Fuel level", 2);
        choose(form, "Problems found", 0, 2);
        scan(form, "Asset tag", "A100");
        takePicture(form, "Damage photo");
        sign(form, "Driver signature", "Bob Smith");

        Device.tapToolbarItem(form, "Send");
        Device.waitFor("the sent message", () -> dialogSays("Form sent sucessfully!"));

        // The last submission of the first company is the one this test just sent.
        State.Submission sent = last(server.state().companies.get(0).submissions);
        Map<String, String> answers = answers(sent);
        assertEquals(3, sent.formID);
        // No job was chosen, so the job id is sent as "-1".
        assertEquals("-1", sent.jobID);
        assertEquals("Bob Smith", answers.get("Inspector"));
        assertEquals("45210", answers.get("Odometer"));
        assertEquals("120.5", answers.get("Repair cost"));
        assertEquals("03/07/25", answers.get("Inspection date"));
        assertEquals("02:05 PM", answers.get("Start time"));
        assertEquals("Checked", answers.get("Lights work"));
        assertEquals("Fair", answers.get("Tire condition"));
        assertEquals("Half", answers.get("Fuel level"));
        assertEquals("Brakes,Tires", answers.get("Problems found"));
        assertEquals("A100", answers.get("Asset tag"));
        // The reminder field was never touched, yet its fixed text is sent as an answer.
        assertEquals("Check every item before leaving the yard", answers.get("Reminder"));
        // Picture and signature answers hold an attachment reference such as Picture(n);
        // attachment() resolves it and checks the stored type.
        State.Attachment photo = attachment(answers.get("Damage photo"), "Picture");
        assertEquals("damage", photo.signatureName);
        State.Attachment signature = attachment(answers.get("Driver signature"), "Signature");
        assertEquals("Bob Smith", signature.signatureName);
    }

    @Test
    public void theFormsHomeListsSentFormsAndFormsSavedOnTheDevice() {
        // Seeds one saved form before the app opens, in the key and value layout that the
        // key-format test spells out.
        RuntimeEnvironment.getApplication().getSharedPreferences("custom_form_list", 0).edit().putString(
                "Delivery receipt±03/07/2025 02:05:09 PM",
                "7|Receiver name¿Ann Lee|Packages¿2±-1±0.0±0.0±03/07/2025 02:05:09 PM±-1").apply();
        FormHistoryFragment home = openForms();

        String[] sent = row(home.sentFormListView, 0);
        // The sent row's first line is the submit time; the second gives the form name, the job id
        // and each answer, with the signature as an attachment reference.
        assertEquals("3/6/2025 3:40 PM", sent[0]);
        assertEquals("Form Name: Delivery receipt\nJob ID: J-1001\nReceiver name: Ann Lee\n"
                + "Receiver signature: Signature(501)\nPackages: 2", sent[1]);
        // Only the one submission the server holds is listed as sent.
        assertEquals(1, home.sentFormListView.getCount());

        home.pendingBtnTab.performClick();
        assertEquals(View.VISIBLE, home.pendingContainerLayout.getVisibility());
        String[] pending = row(home.pendingFormListView, 0);
        assertEquals("Delivery receipt\n03/07/2025 02:05:09 PM", pending[0]);
        // The pending row gives the name and save time, then each answer on its own line, ending
        // with an empty line.
        assertEquals("Receiver name: Ann Lee\nPackages: 2\n\n", pending[1]);
    }

    @Test
    public void aFormSavedForLaterIsListedThenEditedAndSent() {
        openForms();
        Custom_Form form = newForm("Delivery receipt");
        ((EditText) input(form, "Receiver name")).setText("Ann Le");
        ((EditText) input(form, "Packages")).setText("2");
        Device.tapToolbarItem(form, "Save");
        // The form is saved without a signature; saved() accepts the message and returns to the
        // forms home.
        saved(form);

        home().pendingBtnTab.performClick();
        assertTrue(row(home().pendingFormListView, 0)[0].startsWith("Delivery receipt\n"));
        assertEquals("Receiver name: Ann Le\nPackages: 2\n\n", row(home().pendingFormListView, 0)[1]);
        // Edit reopens the form with its saved answers; saving again replaces the entry, so one
        // pending form remains, not two.
        pending(0, "Edit");
        Custom_Form edit = opened();
        EditText name = (EditText) input(edit, "Receiver name");
        assertEquals("Ann Le", name.getText().toString());
        assertEquals("2", ((EditText) input(edit, "Packages")).getText().toString());
        name.setText("Ann Lee");
        sign(edit, "Receiver signature", "Ann Lee");
        Device.tapToolbarItem(edit, "Save");
        saved(edit);

        assertEquals(1, home().pendingFormListView.getCount());
        // Sending from the pending menu reports success with a toast, not a dialog, and then both
        // the list and the preferences are empty.
        pending(0, "Send");
        assertEquals("Form sent sucessfully!", ShadowToast.getTextOfLatestToast());
        Map<String, String> answers = answers(last(server.state().companies.get(0).submissions));
        assertEquals("Ann Lee", answers.get("Receiver name"));
        assertEquals("2", answers.get("Packages"));
        assertEquals("Ann Lee", attachment(answers.get("Receiver signature"), "Signature").signatureName);
        assertEquals(View.VISIBLE, home().txtNoPendingForm.getVisibility());
        assertTrue(savedForms().isEmpty());
    }

    @Test
    public void offlineTheStoredFormDefinitionsBuildTheForm() {
        openForms();
        // used once online: the form list and the field definitions are kept on the device
        Custom_Form online = newForm("Vehicle inspection");
        // The titles are captured while online so the offline build can be compared with them in
        // order.
        List<String> order = titles(online);
        // Back press finishes the form, which close() asserts before destroying it.
        online.onBackPressed();
        close(online);

        offline();
        Custom_Form form = newForm("Vehicle inspection");
        assertEquals(38, layout(form).getChildCount());
        // the fields come back from the device's store in the order the server gave them
        assertEquals(order, titles(form));
        Device.tapToolbarItem(form, "Send");
        // the required marks came back from the device's store, and the first one is asked for first
        assertEquals("Please complete field Inspector before saving form", ShadowToast.getTextOfLatestToast());
    }

    /** Offline, a form saved for later opens with Edit, built from the stored definitions (#22). */
    @Test
    public void offlineASavedFormIsOpenedForEditingWithItsAnswers() {
        openForms();
        // Opening the form once online is what stores its definitions for the offline Edit below.
        Custom_Form form = newForm("Delivery receipt");   // used online: the definitions are kept
        ((EditText) input(form, "Receiver name")).setText("Ann Lee");
        Device.tapToolbarItem(form, "Save");
        saved(form);

        offline();
        home().pendingBtnTab.performClick();
        pending(0, "Edit");
        assertEquals("Ann Lee", ((EditText) input(opened(), "Receiver name")).getText().toString());
    }

    // ------------------------------------------------------------------ rules

    /**
     * Each saved form is listed, two saved in the same minute too, and sending one from the forms
     * home or the pending screen keeps the others' keys and titles as saved (#22).
     */
    @Test
    public void sendingASavedFormKeepsTheOthersAsTheyWereSaved() {
        // Two entries saved 32 seconds apart in the same minute must stay distinct keys; a third
        // is saved on the next day.
        String first = "Delivery receipt±03/07/2025 02:05:09 PM", second = "Delivery receipt±03/07/2025 02:05:41 PM";
        RuntimeEnvironment.getApplication().getSharedPreferences("custom_form_list", 0).edit()
                .putString(first, "7|Receiver name¿Ann Lee|Packages¿2±-1±0.0±0.0±03/07/2025 02:05:09 PM±-1")
                .putString(second, "7|Receiver name¿Bo Chen|Packages¿1±-1±0.0±0.0±03/07/2025 02:05:41 PM±-1")
                .putString("Delivery receipt±03/08/2025 09:15:00 AM", "7|Receiver name¿Cy Diaz|Packages¿4±-1±0.0±0.0±03/08/2025 09:15:00 AM±-1")
                .apply();
        openForms().pendingBtnTab.performClick();
        // The list shows the newest first, so position 0 is the 8 March entry.
        pending(home().pendingFormListView, 0, "Send");   // the newest, Cy Diaz
        assertEquals("Cy Diaz", answers(last(server.state().companies.get(0).submissions)).get("Receiver name"));
        // Sending one entry leaves the other two keys exactly as they were saved.
        assertEquals(Set.of(first, second), savedForms().keySet());

        // The Form_Fragment screen's pending button opens Form_Pending, a second path to the same
        // saved entries.
        Form_Fragment forms = Form_Fragment.newInstance();
        drawer.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, forms).commitNow();
        forms.getView().findViewById(R.id.btnPending).performClick();
        ListView list = Device.launched(Form_Pending.class).findViewById(R.id.lvPending);
        Device.quiet();
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 here is the 02:05:41 entry, the newer of the two left.
        pending(list, 0, "Send");   // Bo Chen
        assertEquals(Set.of(first), savedForms().keySet());
        // The remaining row still shows its original name and save time.
        assertEquals("Delivery receipt\n03/07/2025 02:05:09 PM", row(list, 0)[0]);
    }

    @Test
    public void sendWaitsForEveryRequiredFieldAndUntouchedFieldsSendTheirDefaults() {
        openForms();
        Custom_Form form = newForm("Vehicle inspection");
        // Required fields are asked for in form order: the inspector name first, then the tire
        // condition, then the driver signature, with no request sent before all are filled.
        Device.tapToolbarItem(form, "Send");
        assertEquals("Please complete field Inspector before saving form", ShadowToast.getTextOfLatestToast());
        ((EditText) input(form, "Inspector")).setText("Bob Smith");
        ((EditText) input(form, "Odometer")).setText("45210");
        Device.tapToolbarItem(form, "Send");
        assertEquals("Please complete field Tire condition before saving form", ShadowToast.getTextOfLatestToast());
        choose(form, "Tire condition", 0);
        Device.tapToolbarItem(form, "Send");
        assertEquals("Please complete field Driver signature before saving form", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("saveCustomForm"));
        // a currency keeps two decimals as it is typed
        type((EditText) input(form, "Repair cost"), "12.505");
        sign(form, "Driver signature", "Bob Smith");
        Device.tapToolbarItem(form, "Send");
        Device.waitFor("the sent message", () -> dialogSays("Form sent sucessfully!"));

        Map<String, String> answers = answers(last(server.state().companies.get(0).submissions));
        assertEquals("12.50", answers.get("Repair cost"));
        // a date not picked is today's with four-digit year (a picked one has two, see the first test)
        assertTrue(answers.get("Inspection date"), answers.get("Inspection date").matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(answers.get("Start time"), answers.get("Start time").matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Not Checked", answers.get("Lights work"));
        // An untouched choice field with a required mark sends the option chosen here at index 0,
        // "Good", while untouched optional choices send "".
        assertEquals("Good", answers.get("Tire condition"));
        assertEquals("", answers.get("Fuel level"));
        assertEquals("", answers.get("Problems found"));
        assertEquals("", answers.get("Asset tag"));
        // nothing attached: the picture is left out
        assertTrue(answers.containsKey("Driver signature") && !answers.containsKey("Damage photo"));
        // Every field but the unattached picture is counted here.
        assertEquals(12, answers.size());
    }

    @Test
    public void aSavedFormKeepsItsKeyAndCannotBeSentWhileARequiredFieldIsEmptyButCanBeRemoved() {
        openForms();
        Custom_Form form = newForm("Delivery receipt");
        ((EditText) input(form, "Packages")).setText("3");
        // Saved with the name empty and 3 packages, to test the stored layout and the blocked
        // send.
        Device.tapToolbarItem(form, "Save");
        saved(form);

        // key: form name ± save time; value: formID|answers ± jobID ± lat ± lon ± save time ± state
        Map<String, ?> stored = savedForms();
        assertEquals(1, stored.size());
        String key = stored.keySet().iterator().next();
        String[] value = stored.get(key).toString().split("±");
        // Index 4 of the value is the save time, and the key is the form name and that time joined
        // by "±".
        assertEquals("Delivery receipt±" + value[4], key);
        assertTrue(value[4], value[4].matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        // The empty receiver name is kept as an empty answer after its separator.
        assertEquals("7|Receiver name¿|Packages¿3", value[0]);
        assertEquals("-1", value[1]);
        // The last value part is set to something other than "-1" for this entry.
        assertNotEquals("-1", value[5]);

        home().pendingBtnTab.performClick();
        // Send from the pending menu is refused while a required answer is empty, and no
        // saveSavedCustomForm request is made.
        pending(0, "Send");
        assertEquals("This form contains required fields that have not been entered. Please edit the form to continue.",
                ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("saveSavedCustomForm"));
        // Remove asks for confirmation; the positive button deletes the entry, and the "no pending
        // forms" text shows.
        pending(0, "Remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
        assertEquals(View.VISIBLE, home().txtNoPendingForm.getVisibility());
        assertTrue(savedForms().isEmpty());
    }

    // ------------------------------------------------------------------ the user's steps

    /** Signs bob in through the real screens and opens the forms home (drawer position 2). */
    private FormHistoryFragment openForms() {
        drawer = signIn("northside", "north-2025", "bob", "bob123");
        // Drawer position 2 opens the forms home.
        openSection(drawer.get(), 2, FormHistoryFragment.class);
        // The wait ends on either an adapter or the "no history" text, so it works whether the
        // server has sent forms or not.
        Device.waitFor("the sent forms", () -> home() != null
                && (home().sentFormListView.getAdapter() != null || home().txtNoFormHistory.getVisibility() == View.VISIBLE));
        return home();
    }

    /** The forms home when it is on screen, else null. */
    private FormHistoryFragment home() {
        // Returns null while another fragment fills the content frame, so waitFor can poll through
        // screen changes.
        Object shown = drawer.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown instanceof FormHistoryFragment ? (FormHistoryFragment) shown : null;
    }

    /** Opens a new form from the forms home and picks the named form from the list. */
    private Custom_Form newForm(String name) {
        home().floatingActionButton.performClick();
        // The drawer is paused by hand because the test drives the activity lifecycle itself while
        // the form is shown.
        drawer.pause();
        form = Device.started(Custom_Form.class);
        Custom_Form shown = form.get();
        ListView forms = shown.findViewById(R.id.formSpinner);
        // Form names, field definitions and the toolbar menu all load in the background; the wait
        // needs all three before a form is picked.
        Device.waitFor("the form list", () -> forms.getCount() > 0 && !shown.myFields.isEmpty()
                && ((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().size() > 0);
        // indexOf gives -1 for a name that is not in the list.
        int position = shown.myForms.indexOf(name);
        forms.performItemClick(null, position, position);
        Device.step();
        return shown;
    }

    /** The form the app opened, once its rows are built. */
    private Custom_Form opened() {
        drawer.pause();
        form = Device.started(Custom_Form.class);
        Toolbar bar = form.get().findViewById(R.id.toolbar);
        Device.waitFor("the form", () -> layout(form.get()).getChildCount() > 0
                && bar.getMenu().size() > 0 && bar.getMenu().getItem(1).isVisible());
        return form.get();
    }

    /** Answers OK to "saved for later" and goes back to the forms home. */
    private void saved(Custom_Form done) {
        Device.waitFor("the saved message", () -> dialogSays("Custom form saved for later!"));
        // The positive button on "saved for later" finishes the form, which close() then asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
        close(done);
    }

    /** The form screen has finished: it goes away and the forms home comes back. */
    private void close(Custom_Form done) {
        assertTrue(done.isFinishing());
        // Once the form has finished, its controller is taken through pause, stop and destroy
        // before the drawer resumes.
        form.pause().stop().destroy();
        drawer.resume();
        Device.waitFor("the forms home", () -> home() != null && home().isResumed());
        Device.quiet(); // the home reloads its lists in the background
    }

    /** Taps a pending form on the forms home and picks Send, Edit or Remove. */
    private void pending(int position, String action) {
        pending(home().pendingFormListView, position, action);
    }

    /** Taps a pending form in this list and picks Send, Edit or Remove. */
    private static void pending(ListView list, int position, String action) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu items are Send, Edit, Remove and Cancel in that order; any other action name gives
        // index -1.
        shadowOf(menu).clickOnItem(java.util.Arrays.asList("Send", "Edit", "Remove", "Cancel").indexOf(action));
        Device.step();
    }

    /** The two lines a list row shows. */
    private static String[] row(ListView list, int position) {
        // A fresh row view is built from the adapter, and its text1 and text2 lines are read.
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString()};
    }

    /** The device loses its network and the app goes offline. */
    private static void offline() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast switches the app to offline mode, and
        // the wait holds until it does.
        shadowOf(network).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor("offline mode", () -> GlobalScope.offlineMode);
    }

    private static Map<String, ?> savedForms() {
        // Every entry in "custom_form_list" is a form saved for later, keyed by name and save
        // time.
        return RuntimeEnvironment.getApplication().getSharedPreferences("custom_form_list", 0).getAll();
    }

    /** Types the text a key at a time, as a keyboard does. */
    private static void type(EditText box, String text) {
        // Appending to the existing Editable, rather than calling setText, passes each character
        // through the field's input handling.
        for (char c : text.toCharArray())
            box.getText().append(c);
    }

    /** The field titles and labels, in the order the form shows them. */
    private static List<String> titles(Custom_Form form) {
        LinearLayout rows = layout(form);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getClass() == TextView.class)
                shown.add(((TextView) rows.getChildAt(i)).getText().toString());
        return shown;
    }

    private static LinearLayout layout(Custom_Form form) {
        return form.findViewById(R.id.customLayout);
    }

    /** The input under the row titled with the field name. */
    private static View input(Custom_Form form, String field) {
        LinearLayout rows = layout(form);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof TextView && field.equals(((TextView) rows.getChildAt(i)).getText().toString()))
                return rows.getChildAt(i + 1);
        throw new AssertionError("no field " + field);
    }

    /** Taps the row and ticks the choices in its dialog, then Done. */
    private static void choose(Custom_Form form, String field, int... items) {
        input(form, field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items)
            shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
    }

    /** Taps the scan row and types the code into the scanner stand-in. */
    private static void scan(Custom_Form form, String field, String code) {
        input(form, field).performClick();
        ShadowActivity.IntentForResult asked = asked(form, LiveBarcodeScanningActivity.class.getName());
        LiveBarcodeScanningActivity scanner = Robolectric.buildActivity(LiveBarcodeScanningActivity.class, asked.intent).setup().get();
        answer(form, asked, scanner, () -> {
            // The scanner screen's content holds a LinearLayout with the code box at index 0 and
            // the submit button at index 1.
            LinearLayout box = (LinearLayout) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) box.getChildAt(0)).setText(code);
            box.getChildAt(1).performClick();
        });
    }

    /** Taps the picture row, picks Camera, and answers as the camera would: a JPEG in the given file. */
    private static void takePicture(Custom_Form form, String field) throws Exception {
        input(form, field).performClick();
        // In the picture dialog, the negative button is the Camera choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.step();
        ShadowActivity.IntentForResult asked = asked(form, MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera writes to the file behind the Uri it was given
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent has to point at the app's temp picture file, which Device.takePicture
        // then fills.
        assertEquals(GlobalScope.myTempPath.getName(), out.getLastPathSegment());
        Device.takePicture(form, asked.intent);
        Device.waitFor("the picture", () -> "Image attached".contentEquals(((Button) input(form, field)).getText()));
    }

    /** Taps the signature row, signs on the pad, types the name and saves. */
    private static void sign(Custom_Form form, String field, String name) {
        input(form, field).performClick();
        ShadowActivity.IntentForResult asked = asked(form, CaptureSignature.class.getName());
        CaptureSignature pad = Robolectric.buildActivity(CaptureSignature.class, asked.intent).setup().get();
        answer(form, asked, pad, () -> sign(pad, name));
        // The signature row's button shows the signer's name once the result is handled.
        Device.waitFor("the signature", () -> name.contentEquals(((Button) input(form, field)).getText()));
    }

    /** The last screen the form started for a result: an activity class name or an action. */
    private static ShadowActivity.IntentForResult asked(Custom_Form form, String what) {
        ShadowActivity.IntentForResult asked, found = null;
        // Drains every activity started for a result and keeps the last match, by action or by
        // component class name; with none, the assertion fails.
        while ((asked = shadowOf(form).getNextStartedActivityForResult()) != null)
            if (what.equals(asked.intent.getAction()) || asked.intent.getComponent() != null
                    && what.equals(asked.intent.getComponent().getClassName()))
                found = asked;
        assertNotNull("the form did not start " + what, found);
        return found;
    }

    /** Lets the user act on the started screen, then hands its result back to the form. */
    private static void answer(Custom_Form form, ShadowActivity.IntentForResult asked, Activity screen, Runnable user) {
        user.run();
        // The started screen must have finished itself, and its result code and data are handed
        // back to the form as the system would.
        assertTrue(screen.isFinishing());
        shadowOf(form).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.step();
    }

    private static boolean dialogSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so an earlier dismissed dialog cannot satisfy the
        // wait.
        return dialog != null && dialog.isShowing() && text.contentEquals(shadowOf(dialog).getMessage());
    }

    // ------------------------------------------------------------------ what the server stored

    private static <T> T last(java.util.List<T> list) {
        // Throws on an empty list, which fails the test when nothing was stored.
        return list.get(list.size() - 1);
    }

    private static Map<String, String> answers(State.Submission s) {
        // A LinkedHashMap keeps the submitted order; a repeated answer name keeps its last value.
        Map<String, String> m = new LinkedHashMap<>();
        for (State.Answer a : s.answers)
            m.put(a.name, a.value);
        return m;
    }

    /** The attachment an answer such as Picture(512) points at. */
    private State.Attachment attachment(String answer, String type) {
        assertNotNull(answer);
        assertTrue(answer, answer.matches(type + "\\(\\d+\\)"));
        // For "Picture(512)" and type "Picture", the substring from 8 to length minus 1 is "512".
        long id = Long.parseLong(answer.substring(type.length() + 1, answer.length() - 1));
        for (State.Attachment a : server.state().companies.get(0).attachments)
            if (a.attachmentID == id) {
                assertEquals(type, a.dataType);
                // More than 20 characters of data shows real content was uploaded, not an empty
                // placeholder.
                assertTrue(a.data.length() > 20);
                return a;
            }
        throw new AssertionError("no attachment " + answer);
    }
}
