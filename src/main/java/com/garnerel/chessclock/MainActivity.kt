/*
 * A two-player countdown chess clock: one Handler-driven Runnable takes a second off whichever
 * side's Calendar is active and redraws that side's mm:ss label, while taps on each player's panel
 * pass the turn and restart the countdown. initialize wires up the bottom-sheet settings panel.
 * The minutes and delay chosen there are stored in SharedPreferences and read back by
 * startCountDown and the reset paths. isCounting is the shared flag: startCountDown sets it,
 * stopCountDown clears it and drops pending callbacks, and the runnable reposts itself only while
 * it is still true.
 */
package com.garnerel.chessclock

import android.animation.ObjectAnimator
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Each side's remaining time lives in the hour, minute and second fields of a Calendar;
     * nothing else in it is read.
     */
    private lateinit var blackCal: Calendar
    private lateinit var whiteCal: Calendar
    private lateinit var mHandler: Handler
    private lateinit var mRunnable: Runnable
    private lateinit var sdf: SimpleDateFormat
    private lateinit var pref: SharedPreferences

    private var whiteMoveCount = 0
    private var isWhiteTurn = true;
    private var blackMoveCount = 0
    private var isCounting = false
    /**
     * Set by the first back press during a running game and cleared again 2000 ms later.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_main)
        initialize()
    }

    fun initialize() {
        mHandler = Handler()
        // The minutes field of "mm:ss" wraps at 60, so a full hour cannot be shown through this
        // format; initializeTimers handles that case separately.
        sdf = SimpleDateFormat("mm:ss")

        //calendar
        whiteCal = Calendar.getInstance()
        blackCal = Calendar.getInstance()

        // 80 dp converted to pixels; this is how far the menu and replay icons slide apart when
        // play starts.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 80F,
            resources.displayMetrics
        )

        // Each run takes one second off the active side. The loss branch fires once the time is at
        // or below 0:01 rather than at 0:00. For example, at 00:02 the clock decrements and shows
        // 00:01, and the next tick declares LOST.
        mRunnable = object : Runnable {
            override fun run() {
                if (isWhiteTurn) {
                    // The nested checks reach the loss test only when hours and minutes are both
                    // zero. A 60-minute clock, held as hour 1, minute 0, therefore just
                    // decrements.
                    if (whiteCal.time.hours < 1) {
                        if (whiteCal.time.minutes < 1) {
                            if (whiteCal.time.seconds < 2) {
                                // stopCountDown clears isCounting, so the repost at the end of run
                                // is skipped. Disabling play means a new game needs replay or the
                                // settings button, since both call initializeTimers, which
                                // re-enables it.
                                stopCountDown()
                                findViewById<TextView>(R.id.txt_white).text = "LOST"
                                animateOut()
                                findViewById<ImageView>(R.id.iv_play).isEnabled = false
                            } else {
                                whiteCal.add(Calendar.SECOND, -1)
                                findViewById<TextView>(R.id.txt_white).text = sdf.format(whiteCal.time)
                            }
                        } else {
                            whiteCal.add(Calendar.SECOND, -1)
                            findViewById<TextView>(R.id.txt_white).text = sdf.format(whiteCal.time)
                        }
                    } else {
                        whiteCal.add(Calendar.SECOND, -1)
                        findViewById<TextView>(R.id.txt_white).text = sdf.format(whiteCal.time)
                    }
                } else {
                    if (blackCal.time.hours < 1) {
                        if (blackCal.time.minutes < 1) {
                            if (blackCal.time.seconds < 2) {
                                stopCountDown()
                                findViewById<TextView>(R.id.txt_black).text = "LOST"
                                animateOut()
                                findViewById<ImageView>(R.id.iv_play).isEnabled = false
                            } else {
                                blackCal.add(Calendar.SECOND, -1)
                                findViewById<TextView>(R.id.txt_black).text = sdf.format(blackCal.time)
                            }
                        } else {
                            blackCal.add(Calendar.SECOND, -1)
                            findViewById<TextView>(R.id.txt_black).text = sdf.format(blackCal.time)
                        }
                    } else {
                        blackCal.add(Calendar.SECOND, -1)
                        findViewById<TextView>(R.id.txt_black).text = sdf.format(blackCal.time)
                    }
                }
                // Later ticks are spaced exactly 1000 ms apart; the configured delay applies only
                // to the first tick after startCountDown.
                if (isCounting)
                    mHandler.postDelayed(mRunnable, 1000)
            }
        }

        // init the bottom sheet behavior
        var behavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        // The transparent overlay is shown whenever the sheet is not hidden.
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    findViewById<LinearLayout>(R.id.transparent_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.transparent_layout).visibility = View.VISIBLE
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        //init shared preference
        pref = getApplicationContext().getSharedPreferences("ChessClockPref", Context.MODE_PRIVATE);
        // This editor is created once and reused by the settings button's listener.
        val editor = pref.edit()

        behavior.state = BottomSheetBehavior.STATE_HIDDEN

        // The time picker allows 1 to 60 minutes and defaults to the stored value or 5; the delay
        // picker allows 0 to 60 seconds.
        findViewById<NumberPicker>(R.id.timepicker).minValue = 1
        findViewById<NumberPicker>(R.id.timepicker).maxValue = 60
        findViewById<NumberPicker>(R.id.timepicker).value = pref.getInt("timePref", 5)
        findViewById<NumberPicker>(R.id.delaypicker).minValue = 0
        findViewById<NumberPicker>(R.id.delaypicker).maxValue = 60
        findViewById<NumberPicker>(R.id.delaypicker).value = pref.getInt("delayPref", 0)

        // A tap on white's panel ends white's move. It acts only while counting and on white's
        // turn; it hands the turn to black, restarts the countdown with the delay and advances
        // black's move number.
        findViewById<RelativeLayout>(R.id.cv_white).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCounting)
                    if (isWhiteTurn) {
                        isWhiteTurn = false
                        startCountDown()
                        findViewById<TextView>(R.id.txt_move_black).text = "Move " + ++blackMoveCount
                    }
            }
        })

        // Mirror of white's panel: it acts only on black's turn, gives the turn back to white and
        // advances white's move number.
        findViewById<RelativeLayout>(R.id.cv_black).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v:View?){
                if (isCounting){
                    if (!isWhiteTurn){
                        isWhiteTurn = true
                        startCountDown()
                        findViewById<TextView>(R.id.txt_move_white).text = "Move " + ++whiteMoveCount
                    }
                }
            }
        })

        // Opening the settings sheet pauses the clock first, so no side loses time while settings
        // are edited.
        findViewById<ImageView>(R.id.iv_menu).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                stopCountDown()
                animateOut()
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

        })

        findViewById<ImageView>(R.id.iv_play).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Play toggles between pausing and resuming; resuming continues whichever side
                // isTurn points at, with the remaining times kept in the Calendars.
                if (isCounting) {
                    stopCountDown()
                    animateOut()
                } else {
                    findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.pause)
                    startCountDown()


                    val translateMenu = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_menu), "translationX", px)
                    translateMenu.duration = 200
                    val translateReplay = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_replay), "translationX", -px)
                    translateReplay.duration = 200

                    translateMenu.start()
                    translateReplay.start()

                    // After a reset both counts are zero, so the first press of play shows "Move
                    // 1" for white; later resumes leave the count alone.
                    if (whiteMoveCount == 0)
                        findViewById<TextView>(R.id.txt_move_white).text = "Move " + ++whiteMoveCount

                }
            }

        })

        // Replay stops the clock, gives the turn to white and restores the stored minute setting.
        findViewById<ImageView>(R.id.iv_replay).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                stopCountDown()
                animateOut()
                isWhiteTurn = true
                initializeTimers(pref.getInt("timePref", 5))
            }

        })
        // The picker values are saved before the timers are reset, because startCountDown reads
        // delayPref from the preferences rather than from the picker.
        findViewById<Button>(R.id.btn_set).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                behavior.state = BottomSheetBehavior.STATE_HIDDEN
                isWhiteTurn = true
                //init preference

                editor.putInt("timePref",findViewById<NumberPicker>(R.id.timepicker).value)
                editor.putInt("delayPref",findViewById<NumberPicker>(R.id.delaypicker).value)
                editor.commit()
                initializeTimers(findViewById<NumberPicker>(R.id.timepicker).value)
            }

        })

        initializeTimers(pref.getInt("timePref", 5))
    }

    fun initializeTimers(minute: Int) {
        // The arguments are year, month, day, hour, minute and second. A lenient Calendar turns
        // minute 60 into hour 1, minute 0, which "mm:ss" would render as 00:00. That is why the
        // else branch writes "60:00" directly.
        whiteCal.set(0, 0, 0, 0, minute, 0)
        blackCal.set(0, 0, 0, 0, minute, 0)
        if (minute < 60) {
            findViewById<TextView>(R.id.txt_white).text = sdf.format(whiteCal.time)
            findViewById<TextView>(R.id.txt_black).text = sdf.format(blackCal.time)
        } else {
            findViewById<TextView>(R.id.txt_white).text = "60:00"
            findViewById<TextView>(R.id.txt_black).text = "60:00"
        }

        // Resetting the counts and re-enabling play undoes the state left by a loss.
        whiteMoveCount = 0
        blackMoveCount = 0
        findViewById<TextView>(R.id.txt_move_white).text = "Move 0"
        findViewById<TextView>(R.id.txt_move_black).text = "Move 0"
        findViewById<ImageView>(R.id.iv_play).isEnabled = true
    }

    fun startCountDown() {
        isCounting = true
        mHandler.removeCallbacks(mRunnable)
        // Removing callbacks first keeps a second tap from starting a second tick chain. The first
        // tick waits one second plus the delay; for example, a delay of 3 gives 1000 + 3·1000 =
        // 4000 ms.
        mHandler.postDelayed(mRunnable, (1000 + pref.getInt("delayPref", 0)*1000).toLong())
    }

    fun stopCountDown() {
        isCounting = false
        mHandler.removeCallbacks(mRunnable)
    }

    /**
     * Restores the play icon and slides the menu and replay icons back to translationX 0,
     * reversing the slide made when play starts.
     */
    fun animateOut(){
        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.play)

        val translateMenu = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_menu), "translationX", 0F)
        translateMenu.duration = 200
        val translateReplay = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_replay), "translationX", 0F)
        translateReplay.duration = 200

        translateMenu.start()
        translateReplay.start()
    }

    override fun onBackPressed() {
        // Back is guarded only while the clock runs: the first press shows a toast, and a second
        // press within 2 s exits.
        if (isCounting && !doubleBackToExitPressedOnce) {
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }else
            super.onBackPressed()
    }

    override fun onDestroy() {
        // Stopping here keeps the runnable from reposting itself after the activity is gone.
        stopCountDown()
        super.onDestroy()
    }
}
