/*
 * Drives ContactFragment, opened from the drawer of a synced app, and checks its form against the
 * server. The first test submits with one more field filled each time. It expects the error on the
 * first empty or invalid field, in the order name, email, subject, body. It then checks that the
 * sent text reaches MESSAGES intact and the form clears. The other tests cover a blank subject and
 * the offline dialog. The last checks that the result toast still shows after the form is left
 * before the reply.
 */
package com.drarera.cuckoo;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.fragments.ContactFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactTest extends AppTestCase {

    @Test
    public void checksEachFieldInOrderThenSendsTheMessage() throws Exception {
        Fragment contact = openContact();
        submit(contact);
        assertEquals(Host.app().getString(R.string.Name_can_not_be_empty), field(contact, R.id.etName).getError());
        field(contact, R.id.etName).setText("علی رضایی");
        submit(contact);
        assertEquals(Host.app().getString(R.string.Email_can_not_be_empty), field(contact, R.id.etEmail).getError());
        // The domain has no dot, which the form must reject as invalid rather than empty.
        field(contact, R.id.etEmail).setText("ali@example");
        submit(contact);
        assertEquals(Host.app().getString(R.string.Enter_a_valid_email), field(contact, R.id.etEmail).getError());
        field(contact, R.id.etEmail).setText("ali@example.com");
        submit(contact);
        assertEquals(Host.app().getString(R.string.Subject_can_not_be_empty), field(contact, R.id.etSubject).getError());
        field(contact, R.id.etSubject).setText("پرسش \"کوتاه\"");
        submit(contact);
        assertEquals(Host.app().getString(R.string.Message_can_not_be_empty), field(contact, R.id.etBody).getError());
        // The quote above and the braces and ampersand here check that the text arrives unchanged,
        // as asserted below.
        field(contact, R.id.etBody).setText("سلام {و} درود & خداحافظ");
        submit(contact);
        // Lets the background send and its toast finish before anything is read.
        Host.settle();

        assertEquals(Host.app().getString(R.string.messageSent), ShadowToast.getTextOfLatestToast());
        String received = new String(Files.readAllBytes(MESSAGES.toPath()), StandardCharsets.UTF_8);
        assertTrue(received, received.contains("علی رضایی") && received.contains("سلام {و} درود & خداحافظ"));
        // The cleared name field shows the form resets after a successful send.
        assertEquals("", field(contact, R.id.etName).getText().toString());
    }

    @Test
    public void refusedOrOfflineMessageIsNotSent() throws Exception {
        Fragment contact = openContact();
        field(contact, R.id.etName).setText("علی");
        field(contact, R.id.etEmail).setText("ali@example.com");
        // Whitespace only: no field error is asserted, yet the send must end in messageNotSent.
        field(contact, R.id.etSubject).setText("   ");
        field(contact, R.id.etBody).setText("متن");
        submit(contact);
        Host.settle();
        assertEquals(Host.app().getString(R.string.messageNotSent), ShadowToast.getTextOfLatestToast());
        // MESSAGES was deleted before the test, so its absence means nothing reached the server.
        assertFalse(MESSAGES.exists());

        // Offline, a submit must show a dialog instead of sending.
        setOnline(false);
        submit(contact);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheFormBeforeTheReplyStillTellsWhetherItWasSent() {
        Fragment contact = openContact();
        field(contact, R.id.etName).setText("علی");
        field(contact, R.id.etEmail).setText("ali@example.com");
        field(contact, R.id.etSubject).setText("پرسش");
        field(contact, R.id.etBody).setText("متن");
        // Holds the serial AsyncTask executor, so that the reply comes after the form is left.
        CountDownLatch left = new CountDownLatch(1);
        // The latch is released in finally, so the executor is freed even if an assertion fails.
        // Otherwise later AsyncTasks would wait forever.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            submit(contact);
            // Pops the form while its send is still blocked behind the latch.
            contact.getFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A null activity proves the fragment was detached before any reply.
            assertNull(contact.getActivity());
        } finally {
            left.countDown();
        }
        // Once released, the send runs, and its toast must appear even though the fragment is
        // gone.
        Host.settle();
        assertEquals(Host.app().getString(R.string.messageSent), ShadowToast.getTextOfLatestToast());
    }

    private static Fragment openContact() {
        // Finds the entry by its label, so it only works while the contact entry is listed.
        Fragment contact = ScreensTest.openDrawerEntry(syncedApp(), Host.app().getString(R.string.drawer_contact));
        assertTrue(contact instanceof ContactFragment);
        return contact;
    }

    private static void submit(Fragment contact) {
        contact.getView().findViewById(R.id.btnSubmit).performClick();
    }

    private static EditText field(Fragment contact, int id) {
        return (EditText) contact.getView().findViewById(id);
    }
}
