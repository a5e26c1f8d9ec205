/*
 * Opens the invite screen from the More tab through the MoreTest helpers and checks each sharing
 * channel. With two messaging apps installed, each channel's shared text must end with the
 * signed-up user's profile link. With none installed, the app-specific buttons start nothing, and
 * the Facebook button shows an error alert that closes the screen.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import net.norderio.androidapps.ui.activities.InviteFriendsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inviting friends from the More tab, channel by channel.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    private static String text(Intent intent) {
        // Share intents wrapped in a chooser carry the real intent in EXTRA_INTENT, so that inner
        // intent is unwrapped before its text is read.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getExtras().get(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void everyChannelSharesTheUsersLink() throws Exception {
        Stub.install("com.twitter.android", "com.whatsapp");
        // signUp returns the new user's nick, which becomes the last part of the expected profile
        // link.
        String link = "https://localhost/user/" + Stub.signUp(Stub.nick("m"));
        InviteFriendsActivity invite = MoreTest.open(R.id.more_invite, InviteFriendsActivity.class);
        for (int channel : new int[]{R.id.invite_twitter, R.id.invite_whatsapp, R.id.invite_email, R.id.invite_others})
            assertTrue(text(MoreTest.click(invite, channel)).endsWith(link));
    }

    @Test
    public void missingAppsLeaveTheirButtonsInertAndFacebookInvitesAreGone() throws Exception {
        Stub.signUp(Stub.nick("m"));
        InviteFriendsActivity invite = MoreTest.open(R.id.more_invite, InviteFriendsActivity.class);
        // A null from MoreTest.click is expected for each of these channels, since their apps were
        // not installed in this test.
        for (int channel : new int[]{R.id.invite_messenger, R.id.invite_twitter, R.id.invite_whatsapp})
            assertNull(MoreTest.click(invite, channel));

        // The served Facebook SDK no longer shows app invites: the screen says so and closes.
        invite.findViewById(R.id.invite_facebook).performClick();
        assertEquals("Something went wrong. Please try again.", Stub.alertText());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(invite.isFinishing());
    }
}
