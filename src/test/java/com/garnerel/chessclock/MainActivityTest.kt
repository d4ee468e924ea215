package com.garnerel.chessclock

import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun sheetState() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet)).state

    @Test
    fun launchShowsSavedLengthWithSheetHidden() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals("05:00", text(R.id.txt_white))
        assertEquals("05:00", text(R.id.txt_black))
        assertEquals("Move 0", text(R.id.txt_move_white))
        assertEquals("Move 0", text(R.id.txt_move_black))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.transparent_layout).visibility)
    }
}
