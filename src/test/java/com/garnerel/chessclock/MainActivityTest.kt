/*
 * Drives MainActivity under Robolectric by clicking its views and advancing the paused main
 * looper. The tests check the clock texts, move counters, play icon, button offsets, bottom sheet,
 * saved preferences and back handling. Every helper reads from the current `activity`, which some
 * tests replace with a fresh launch to check what outlives a restart. Simulated time moves only
 * through idle(), so each assertion reads the clocks after a known number of milliseconds.
 */
package com.garnerel.chessclock

import android.content.Context
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts from a freshly launched
     * activity.
     */
    private var activity = launch()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Moves the looper clock forward by ms and runs every posted task that falls due in that span;
     * without it no tick ever happens.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun picker(id: Int) = activity.findViewById<NumberPicker>(id)

    private fun sheetState() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet)).state

    private fun dimming() = activity.findViewById<View>(R.id.transparent_layout).visibility

    private fun icon() = shadowOf(activity.findViewById<ImageView>(R.id.iv_play).drawable).createdFromResId

    /**
     * Opens the sheet, sets both pickers and taps set, then idles 500 ms so work the tap posts has
     * run before the caller goes on.
     */
    private fun set(minutes: Int, delay: Int) {
        click(R.id.iv_menu)
        picker(R.id.timepicker).value = minutes
        picker(R.id.delaypicker).value = delay
        click(R.id.btn_set)
        idle(500)
    }

    private fun assertFreshGame(clock: String) {
        assertEquals(clock, text(R.id.txt_white))
        assertEquals(clock, text(R.id.txt_black))
        assertEquals("Move 0", text(R.id.txt_move_white))
        assertEquals("Move 0", text(R.id.txt_move_black))
    }

    @Test
    fun launchShowsSavedLengthWithSheetHidden() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertFreshGame("05:00")
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())
        assertEquals(View.GONE, dimming())
    }

    @Test
    fun playStartsWhiteAndPressingAgainPauses() {
        // 80 dp in pixels; while running, the menu button must shift right and replay left by this
        // amount, and both return to zero on pause.
        val px = 80 * activity.resources.displayMetrics.density
        click(R.id.iv_play)
        // 2100 ms covers two whole-second ticks with a margin, so 05:00 becomes 04:58.
        idle(2100)
        assertEquals("04:58", text(R.id.txt_white))
        assertEquals("Move 1", text(R.id.txt_move_white))
        assertEquals(R.drawable.pause, icon())
        assertEquals(px, activity.findViewById<View>(R.id.iv_menu).translationX)
        assertEquals(-px, activity.findViewById<View>(R.id.iv_replay).translationX)
        click(R.id.iv_play)
        idle(3000)
        assertEquals("04:58", text(R.id.txt_white))
        assertEquals(R.drawable.play, icon())
        assertEquals(0f, activity.findViewById<View>(R.id.iv_menu).translationX)
        assertEquals(0f, activity.findViewById<View>(R.id.iv_replay).translationX)
        click(R.id.iv_play)
        assertEquals("Move 1", text(R.id.txt_move_white))
        // A second activity is started and then destroyed; its clock still reads 05:00 after 2100
        // ms, so destroying it must stop its ticking.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        click(R.id.iv_play)
        controller.pause().stop().destroy()
        idle(2100)
        assertEquals("05:00", text(R.id.txt_white))
    }

    @Test
    fun tappingTheSideToMoveSwitchesClocks() {
        click(R.id.iv_play)
        // Black is not to move, so this tap is ignored and white keeps running.
        click(R.id.cv_black)
        idle(1100)
        assertEquals("04:59", text(R.id.txt_white))
        // The first tap hands the move to black and counts it; the second tap is ignored because
        // white is no longer to move.
        click(R.id.cv_white)
        click(R.id.cv_white)
        idle(1100)
        assertEquals("04:59", text(R.id.txt_white))
        assertEquals("04:59", text(R.id.txt_black))
        assertEquals("Move 1", text(R.id.txt_move_black))
        click(R.id.cv_black)
        idle(1100)
        assertEquals("04:58", text(R.id.txt_white))
        assertEquals("Move 2", text(R.id.txt_move_white))
        // Once paused, a tap on white neither switches sides nor lets any clock tick.
        click(R.id.iv_play)
        click(R.id.cv_white)
        idle(1100)
        assertEquals("04:58", text(R.id.txt_white))
        assertEquals("04:59", text(R.id.txt_black))
        assertEquals("Move 1", text(R.id.txt_move_black))
    }

    @Test
    fun delayPostponesTheFirstTickOfATurn() {
        set(5, 3)
        click(R.id.iv_play)
        idle(3500)
        assertEquals("05:00", text(R.id.txt_white))
        idle(600)
        assertEquals("04:59", text(R.id.txt_white))
        idle(1050)
        assertEquals("04:58", text(R.id.txt_white))
    }

    @Test
    fun clockLosesAfterOneSecondShowsAndReplayEnablesPlay() {
        set(1, 0)
        for (side in listOf(R.id.txt_white, R.id.txt_black)) {
            click(R.id.iv_play)
            // On the pass for black, white's tap hands the move to black.
            if (side == R.id.txt_black) click(R.id.cv_white)
            // Polls in 100 ms steps, up to 70 s in total, until the side shows 00:01, so one more
            // second must turn it into LOST.
            repeat(700) { if (text(side) != "00:01") idle(100) }
            assertEquals("00:01", text(side))
            idle(1100)
            assertEquals("LOST", text(side))
            assertEquals(R.drawable.play, icon())
            assertFalse(activity.findViewById<View>(R.id.iv_play).isEnabled)
            // 3000 more ms leave LOST in place, so ticking stops once a side loses.
            idle(3000)
            assertEquals("LOST", text(side))
            click(R.id.iv_replay)
            assertEquals("01:00", text(side))
            assertTrue(activity.findViewById<View>(R.id.iv_play).isEnabled)
        }
    }

    @Test
    fun replayResetsToTheSavedLengthWithWhiteToMove() {
        click(R.id.iv_play)
        click(R.id.cv_white)
        idle(2100)
        // The picker changes without set being pressed, so replay must still use the saved 05:00.
        picker(R.id.timepicker).value = 10
        click(R.id.iv_replay)
        assertFreshGame("05:00")
        assertEquals(R.drawable.play, icon())
        click(R.id.iv_play)
        idle(1100)
        assertEquals("04:59", text(R.id.txt_white))
        assertEquals("05:00", text(R.id.txt_black))
    }

    @Test
    fun settingsPauseSaveAndOutliveARestart() {
        click(R.id.iv_play)
        click(R.id.iv_menu)
        // Opening the menu pauses play, so 1100 ms later the clock is unchanged.
        idle(1100)
        assertEquals("05:00", text(R.id.txt_white))
        assertEquals(R.drawable.play, icon())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState())
        assertEquals(View.VISIBLE, dimming())
        assertEquals(5, picker(R.id.timepicker).value)
        assertEquals(0, picker(R.id.delaypicker).value)
        picker(R.id.timepicker).value = 60
        picker(R.id.delaypicker).value = 1
        click(R.id.btn_set)
        idle(500)
        // Reads the same preference file and keys the activity writes.
        val pref = activity.getSharedPreferences("ChessClockPref", Context.MODE_PRIVATE)
        assertEquals(60, pref.getInt("timePref", 0))
        assertEquals(1, pref.getInt("delayPref", 0))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())
        assertEquals(View.GONE, dimming())
        assertEquals("60:00", text(R.id.txt_white))
        assertEquals("60:00", text(R.id.txt_black))
        click(R.id.iv_play)
        idle(2100)
        assertEquals("59:59", text(R.id.txt_white))
        // A relaunch must read back 60 minutes and a 1-second delay from the saved preferences.
        activity = launch()
        assertEquals("60:00", text(R.id.txt_white))
        assertEquals(60, picker(R.id.timepicker).value)
        assertEquals(1, picker(R.id.delaypicker).value)
    }

    @Test
    fun backWhileRunningNeedsASecondPress() {
        click(R.id.iv_play)
        // While the clock runs, the first back press only shows a toast.
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // After 2100 ms the first press no longer counts, so the next press only warns again and
        // an immediate second press finishes.
        idle(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // On a fresh launch nothing is running, so a single press finishes.
        activity = launch()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
