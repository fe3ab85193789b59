/*
 * Checks the rate prompt through the running game. The helpers count significant events, cycle the
 * activity through stop and restart, and backdate dates in the rater's SharedPreferences to stand
 * in for elapsed days. The tests then find the shown MaterialDialog, select an item in code, and
 * check the started intent and qRaterInterface.mAreYouReadyToShowAlert(). The rater state in
 * qRaterInterface is static and shared by every call here, so each test sets its dates and flags
 * before asking.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meltetra.qlibrater.R;
import com.meltetra.qlibrater.qmAlert.qmAlert;
import com.meltetra.qlibrater.qmAlert.qmAlertMaterial;
import com.meltetra.qlibrater.qmRater.raterInterface.qRaterInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rate prompt as MainActivity sets it up: 5 days, 3 uses, 5 significant events. */
public class RaterTest extends GameTestCase {

    @Test
    public void newGameShowsThePromptOnlyOnceUsesDaysAndEventsAreMet() throws Exception {
        useTheGame(3);
        finishGame();
        newGameFromEndScreen();
        // No MaterialDialog yet, because the first-use date is still today and under the 5 days.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        // Backdating the first use by 6 days passes the 5-day limit, so the next new game started
        // from the end screen shows the prompt.
        moveFirstUseBack(6);
        finishGame();
        newGameFromEndScreen();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.QMCR_title), prompt.getTitleView().getText().toString());

        // This selects item 1 as a tap would. It must start the store intent for this package and
        // leave the rater not ready, so the prompt stays away.
        prompt.onItemSelected(prompt, new android.view.View(activity), 1, prompt.getItems().get(1), false);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.meltetra.crosswords", rate.getDataString());
        assertFalse(qRaterInterface.mAreYouReadyToShowAlert());
    }

    @Test
    public void laterAndNoThanksKeepThePromptAwayAndMailOpensAChooser() throws Exception {
        installMailApp();
        // After four events and a first use 6 days back, the rater is ready here without finishing
        // a game.
        useTheGame(4);
        moveFirstUseBack(6);
        assertTrue(qRaterInterface.mAreYouReadyToShowAlert());
        // This gives the prompt time to appear before it is read as the latest dialog.
        run(300);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 3 turns readiness off only until its reminder date ages, as the backdating below
        // shows.
        prompt.onItemSelected(prompt, new android.view.View(activity), 3, prompt.getItems().get(3), false);
        assertFalse(qRaterInterface.mAreYouReadyToShowAlert());

        // A reminder request 6 days old counts as due, so the rater is ready again.
        raterPrefs().edit().putLong("kReminderRequestDatekqmRaterIdentifier", System.currentTimeMillis() - 6L * 86400000L).commit();
        assertTrue(qRaterInterface.mAreYouReadyToShowAlert());
        run(300);
        prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 2 starts a chooser rather than one mail app, and readiness goes off again.
        prompt.onItemSelected(prompt, new android.view.View(activity), 2, prompt.getItems().get(2), false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(qRaterInterface.mAreYouReadyToShowAlert());

        // Clearing the used-current-version flag makes the rater ready once more. After item 0 it
        // stays not ready.
        raterPrefs().edit().putBoolean("KUsedCurrentVersionkqmRaterIdentifier", false).commit();
        assertTrue(qRaterInterface.mAreYouReadyToShowAlert());
        run(300);
        prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.onItemSelected(prompt, new android.view.View(activity), 0, prompt.getItems().get(0), false);
        assertFalse(qRaterInterface.mAreYouReadyToShowAlert());
    }

    @Test
    public void alertsShowTheirButtonsAndAPressReachesItsCallback() throws Exception {
        startGame();
        final List<String> pressed = new ArrayList<>();
        qmAlert alert = qmAlert.alertWithTitle(activity, "Título", "Mensagem");
        alert.addButtonWithTitle("Um", sender -> pressed.add("Um"));
        alert.addButtonWithTitle("Dois", sender -> pressed.add("Dois"));
        alert.setButtonTextColor(android.R.color.primary_text_light);
        alert.show();
        assertTrue(alert.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = dialog.findViewById(R.id.layout_buttons_place);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Título", ((android.widget.TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
        assertNotEquals(Color.WHITE, ((Button) buttons.getChildAt(0)).getCurrentTextColor());
        ((Button) buttons.getChildAt(1)).performClick();
        run(100);
        assertEquals("[Dois]", pressed.toString());
        assertFalse(dialog.isShowing());
        assertFalse(alert.isShowing());

        // The material alert shows its buttons as list items. Selecting item 0 runs the "Sim"
        // callback, which appends to the same list after "Dois".
        qmAlertMaterial material = qmAlertMaterial.alertWithTitle(activity, "Título", "Mensagem");
        material.addButtonWithTitle("Sim", sender -> pressed.add("Sim"));
        material.show();
        run(300);
        MaterialDialog shown = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sim", shown.getItems().get(0).toString());
        shown.onItemSelected(shown, new android.view.View(activity), 0, shown.getItems().get(0), false);
        assertEquals("[Dois, Sim]", pressed.toString());
    }

    @Test
    public void withNoStoreAndNoMailAppRateAndMailLeaveTheGameRunning() throws Exception {
        useTheGame(4);
        moveFirstUseBack(6);
        // With checkActivities(true), Robolectric throws from startActivity when no activity
        // resolves the intent. Here the store and mail intents find none.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Mail (2), then rate (1). Clearing the flag after each makes the prompt ready for the
        // next pass.
        for (int item : new int[]{2, 1}) {
            assertTrue(qRaterInterface.mAreYouReadyToShowAlert());
            run(300);
            MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
            prompt.onItemSelected(prompt, new android.view.View(activity), item, prompt.getItems().get(item), false);
            raterPrefs().edit().putBoolean("KUsedCurrentVersionkqmRaterIdentifier", false).commit();
        }
        // A non-empty clue shows that the game still runs after both failed starts.
        assertTrue(clue().length() > 0);
    }

    /** Starts the game, then counts these significant events and two more uses. */
    private void useTheGame(int events) throws Exception {
        startGame();
        closeHelp();
        for (int i = 0; i < events; i++)
            qRaterInterface.mUserDidSignificantEvent();
        // Each pass takes the activity through pause and stop, then restart, start and resume.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop();
            controller.restart().start().resume();
        }
    }

    private SharedPreferences raterPrefs() {
        // The rater's own preference file. The tests write its keys directly to fake elapsed time.
        return activity.getSharedPreferences("qmRaterSto_kqmRaterIdentifier", Context.MODE_PRIVATE);
    }

    private void moveFirstUseBack(int days) {
        // 86400000 ms is one day, so 6 days is 518,400,000 ms before now. The L makes the product
        // a long, which prevents int overflow.
        raterPrefs().edit().putLong("kFirstUseDatekqmRaterIdentifier", System.currentTimeMillis() - days * 86400000L).commit();
    }

    private void newGameFromEndScreen() throws Exception {
        // The finished game's first word lets waitForNewGame tell when a different game has
        // loaded.
        String finished = descriptor().words[0].word;
        activity.findViewById(com.meltetra.crosswords.R.id.endgame_newGameBtn).performClick();
        waitForNewGame(finished);
    }
}
