/*
 * Robolectric tests that use the app's reusable parts the way a caller would. Dialogs are shown
 * from Host, a FragmentActivity built fresh for each test because JUnit creates a new test
 * instance per test method. Host implements the odometer listener and keeps the last value handed
 * to it, so the odometer tests read the result there. Other tests drive the quarter-hour time
 * picker, the searchable multi-select dialog, the file-list adapter that shares a file through a
 * content provider, and the legal notices screen.
 */
package insight.streeteagle.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import testsupport.Device;

/** Section I: the parts the app holds for callers, used as a caller would use them. */
public class CallerPartsTest extends AppTest {

    /** A caller's screen that takes the odometer value. */
    public static class Host extends FragmentActivity implements OdometerFragment.OdometerDialogListener {
        /**
         * Stays null until the odometer dialog reports a value; the cancel test relies on that.
         */
        String typed;

        @Override
        public void onFinishEditDialog(String inputText) {
            typed = inputText;
        }
    }

    /**
     * setup() takes Host to resumed so dialog fragments can be shown on it.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private Dialog show(DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // show() only queues a fragment transaction; the step lets it commit so that getDialog()
        // returns the dialog.
        Device.step();
        return dialog.getDialog();
    }

    @Test
    public void theOdometerDialogHandsTheTypedValueToItsCaller() {
        OdometerFragment odometer = new OdometerFragment();
        // The type picks the label; "Odometer" gives the miles label checked below.
        odometer.setType("Odometer");
        Dialog dialog = show(odometer);
        assertEquals("Your odometer (miles)", ((TextView) dialog.findViewById(R.id.lbl_your_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txt_odometer)).setText("48210");
        dialog.findViewById(R.id.btnDone).performClick();
        Device.step();
        // Done hands the typed text to the Host unchanged, as a string.
        assertEquals("48210", host.typed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingTheOdometerDialogHandsNothingOn() {
        OdometerFragment odometer = new OdometerFragment();
        odometer.setType("Odometer");
        Dialog dialog = show(odometer);
        ((EditText) dialog.findViewById(R.id.txt_odometer)).setText("48210");
        // Cancel closes the dialog without calling the listener, so the typed text is dropped.
        dialog.findViewById(R.id.btnCancel).performClick();
        Device.step();
        assertNull(host.typed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theMultiSelectDialogListsAndSearchesTheOptionsAndCloses() {
        MultiSelectDialog select = new MultiSelectDialog();
        Bundle args = new Bundle();
        // The dialog reads its options, preselection and title from arguments, so they must be set
        // before it is shown.
        args.putStringArray("optionList", new String[]{"Truck 12", "Van 15", "Crane 3"});
        args.putStringArray("selectedList", new String[]{"Van 15"});
        args.putString("title", "Vehicles");
        select.setArguments(args);
        Dialog dialog = show(select);
        ListView list = dialog.findViewById(R.id.listView1);
        assertEquals(3, list.getAdapter().getCount());
        ((SearchView) dialog.findViewById(R.id.searchView1)).setQuery("van", false);
        // Setting the query without submitting filters the list, and the filter runs as posted
        // work, hence the wait. The match ignores case: "van" finds "Van 15".
        Device.waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Van 15", list.getAdapter().getItem(0));
        // The assign button closes the dialog.
        dialog.findViewById(R.id.btnAssign).performClick();
        Device.step();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTimePickerReturnsTimesInQuarterHours() {
        int[] set = new int[2];
        // The listener copies the chosen hour and minute into the array for checking.
        MyTimePicker picker = new MyTimePicker(host, (TimePicker view, int hour, int minute) -> {
            set[0] = hour;
            set[1] = minute;
        }, 9, 37, true);
        picker.show();
        Device.step();
        NumberPicker minutes = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // The minute wheel shows only quarter-hour labels.
        assertArrayEquals(new String[]{"00", "15", "30", "45"}, minutes.getDisplayedValues());
        // Its value is an index into those labels, and 37 starts on "30", the quarter at or below
        // it.
        assertEquals("30", minutes.getDisplayedValues()[minutes.getValue()]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
        assertEquals(9, set[0]);
        // The callback gets real minutes, 30, not the label index 2.
        assertEquals(30, set[1]);
    }

    @Test
    public void theFileListShowsTheFilesAndMailsThePickedOne() throws Exception {
        File log = write("trace-1.txt", "first");
        File picked = write("trace-2.txt", "second");
        RecyclerView files = new RecyclerView(host);
        files.setLayoutManager(new LinearLayoutManager(host));
        files.setAdapter(new EmailFileListAdapter(host, List.of(log, picked)));
        // The list must be attached and laid out before its child views exist.
        host.setContentView(files);
        Device.step();
        // Each row is a single TextView showing the file name.
        assertEquals("trace-1.txt", ((TextView) files.getChildAt(0)).getText().toString());
        files.getChildAt(1).performClick();

        // Clicking a row starts a chooser wrapping an ACTION_SEND that has the file's name as
        // subject and a content URI for the file.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("trace-2.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("insight.streeteagle.utility.provider", stream.getAuthority());
        // Querying the URI through the host's resolver returns the file's display name and size,
        // as a receiving app would see them.
        try (Cursor c = host.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("trace-2.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(picked.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private File write(String name, String text) throws Exception {
        // Creates or overwrites the named file in the host's files directory and returns it.
        File f = new File(host.getFilesDir(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Test
    public void theLegalNoticesScreenNamesTheLibrariesAndTheirLicence() {
        LegalNoticesActivity legal = Robolectric.buildActivity(LegalNoticesActivity.class).setup().get();
        TextView notices = legal.findViewById(R.id.legal);
        // isShown also requires every ancestor to be visible, so the notices are really on screen.
        assertTrue(notices.isShown());
        String shown = notices.getText().toString();
        // Each library name must appear in the displayed text; on failure the message shows the
        // whole text.
        for (String named : new String[]{"Apache License, Version 2.0", "AndroidX AppCompat", "Material Components", "Butter Knife", "Material Dialogs", "Gson"})
            assertTrue(shown, shown.contains(named));
    }

    @Test
    public void cancellingTheTimePickerSetsNoTime() {
        int[] set = {-1};
        // The listener records only the hour, and the array starts at -1 so that an unchanged
        // value shows no call.
        MyTimePicker picker = new MyTimePicker(host, (TimePicker view, int hour, int minute) -> set[0] = hour, 9, 30, true);
        picker.show();
        Device.step();
        // The negative button closes the picker without calling the listener.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.step();
        assertEquals(-1, set[0]);
        assertFalse(picker.isShowing());
    }
}
