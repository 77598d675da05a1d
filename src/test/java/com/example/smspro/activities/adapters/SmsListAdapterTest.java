/*
 * Checks how the main screen's history list draws its rows and reacts to taps, under Robolectric.
 * setUp seeds four history rows through Device before the activity starts. It then waits until the
 * list holds a header plus those rows. The helpers read views from the bound view holders by
 * adapter position: position 0 is the header, and positions 1 to 4 hold the rows newest first, so
 * position 1 is the last row seeded and position 4 the first.
 */
package com.example.smspro.activities.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.Device;
import com.example.smspro.R;
import com.example.smspro.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmsListAdapterTest {
    public MainActivity main;
    public RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.ready(null);
        Device.history(Device.row("0900000001", 0, 1, 1, null), Device.row("0900000002", 5, 0, 0, null),
                Device.row("0900000003", 7, 2, -1, "SentCode: 1"), Device.row("0900000004", 1, -1, 2, "ReceivedCode: 1"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.recyclerview);
        // Five children means the header and all four seeded rows are laid out, so
        // findViewHolderForAdapterPosition can return each of them to the helpers.
        Device.waitFor("the history", () -> main.adapter.list != null && list.getChildCount() == 5);
    }

    public View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public int icon(int position, int id) {
        ImageButton button = row(position).findViewById(id);
        // Yields 0 for a button with no drawable, which is what the zero entries in the expected
        // icon table stand for; otherwise it yields the drawable resource the image was created
        // from.
        return button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    public String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void historyRowsShowNewestFirstWithTheirIconsAndTaps() {
        assertEquals(main.getString(R.string.headermessage), text(0, R.id.tvMessageItemHeader));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tvPhoneItemHeader).getVisibility());
        assertEquals("0900000004", text(1, R.id.tvPhoneItem));
        assertEquals("Tin 0900000004", text(1, R.id.tvMessageItem));
        assertEquals("0900000001", text(4, R.id.tvPhoneItem));

        row(4).findViewById(R.id.tvPhoneItem).performClick();
        shadowOf(main.getMainLooper()).idle();
        // The oldest row's phone tap shows a snackbar with a time formatted by the default
        // SimpleDateFormat pattern, so the expected text follows the test's locale instead of
        // being a fixed string.
        assertEquals(new SimpleDateFormat().format(1700000000000L), Device.snackbar(main));
        row(4).findViewById(R.id.tvMessageItem).performClick();
        assertEquals("Tin 0900000001", ShadowToast.getTextOfLatestToast());
        row(2).findViewById(R.id.imgSentStatusItem).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("SentCode: 1", Device.snackbar(main));
        row(1).findViewById(R.id.imgReceiveStatusItem).performClick();
        // Advances the looper clock by one second, not just running pending work, before reading
        // the received-status snackbar.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ReceivedCode: 1", Device.snackbar(main));
    }

    @Test
    public void simAndStatusIconsFollowTheirCodes() throws Exception {
        // Row index is position minus one; the columns are the SIM, sent and received icons. Read
        // against setUp's rows, the second number 0, 1, 5 and 7 gives ic_sim1, ic_sim2, ic_sim6
        // and ic_simmulti. The status codes 1, 0, 2 and -1 give ok, sending, failed and no icon.
        int[][] expected = {
                {R.drawable.ic_sim2, 0, R.drawable.ic_status_failed},
                {R.drawable.ic_simmulti, R.drawable.ic_status_failed, 0},
                {R.drawable.ic_sim6, R.drawable.ic_status_sending, R.drawable.ic_status_sending},
                {R.drawable.ic_sim1, R.drawable.ic_status_ok, R.drawable.ic_status_ok}};
        for (int position = 1; position <= 4; position++) {
            assertEquals(expected[position - 1][0], icon(position, R.id.imgSimItem));
            assertEquals(expected[position - 1][1], icon(position, R.id.imgSentStatusItem));
            assertEquals(expected[position - 1][2], icon(position, R.id.imgReceiveStatusItem));
        }
        // This tap on an ok sent icon is also covered by the final assertNull, so it must not
        // bring up a snackbar.
        row(4).findViewById(R.id.imgSentStatusItem).performClick();

        // The rows that showed the failures are bound again to messages without one.
        main.adapter.updateList(Collections.nCopies(4, Device.row("0900000009", 0, 1, 1, null)));
        // Positions 1 and 2 showed the failure icons before, so seeing the new number there means
        // those holders were bound again.
        Device.waitFor("the rebound rows", () -> list.findViewHolderForAdapterPosition(1) != null
                && text(1, R.id.tvPhoneItem).equals("0900000009") && text(2, R.id.tvPhoneItem).equals("0900000009"));
        for (int position = 1; position <= 4; position++) {
            row(position).findViewById(R.id.imgSentStatusItem).performClick();
            row(position).findViewById(R.id.imgReceiveStatusItem).performClick();
        }
        shadowOf(main.getMainLooper()).idle();
        // None of these taps, nor the earlier tap on an ok icon, may show a snackbar, so no error
        // text from the old bindings survives the rebind.
        assertNull(Device.snackbar(main));
    }
}
