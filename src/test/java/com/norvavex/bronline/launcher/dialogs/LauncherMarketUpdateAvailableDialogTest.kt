package com.norvavex.bronline.launcher.dialogs

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.norvavex.bronline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.alvonex.launcher.finishAnimation

@RunWith(RobolectricTestRunner::class)
class LauncherMarketUpdateAvailableDialogTest {
    @Test
    fun updateRunsOnceAfterThePressAndCloseDismisses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var updates = 0
        var closes = 0
        val dialog = LauncherMarketUpdateAvailableDialog(activity)
        dialog.onOkButtonClickListener = { updates++ }
        dialog.onCancelButtonClickListener = { closes++ }
        dialog.show()
        val ok = dialog.findViewById<Button>(R.id.buttonOk)!!
        val close = dialog.findViewById<Button>(R.id.buttonNo)!!
        assertEquals("Доступно обновление", dialog.findViewById<TextView>(R.id.textViewPrivacyPolicyTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.dialog_redirect_to_play_market_message), dialog.findViewById<TextView>(R.id.textViewPrivacyPolicyLink)!!.text.toString())
        assertEquals("Обновить", ok.text.toString())
        assertEquals("Закрыть", close.text.toString())
        assertEquals(activity, dialog.ownerActivity)

        ok.performClick()
        close.performClick() // within 500 ms: ignored
        assertEquals(0, updates) // runs only when the press animation ends
        ok.finishAnimation()
        assertEquals(1, updates)
        assertEquals(0, closes)
        assertTrue(dialog.isShowing)

        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(500))
        close.performClick()
        close.finishAnimation()
        assertEquals(1, closes)
        assertFalse(dialog.isShowing)
        assertEquals(1, updates)
    }
}
