/*
 * Shows a non-cancelable full-screen prompt that reuses the privacy dialog layout, with new text
 * offering an update. Both callback properties must be assigned before a button is tapped. Each
 * button plays the shared animation and runs its callback only when the animation ends. The close
 * button dismisses the dialog itself, while the update button leaves that to its callback.
 */
package com.norvavex.bronline.launcher.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.LauncherDialogPrivacyBinding
import com.norvavex.bronline.game.common.DialogNoNavBarFullScreen
import com.norvavex.bronline.game.core.extension.setActionOnAnimationEnd
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.scanForActivity

class LauncherMarketUpdateAvailableDialog(
    private val _context: Context
) : DialogNoNavBarFullScreen(_context) {

    private val binding = LauncherDialogPrivacyBinding.inflate(_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
    /**
     * If either callback is unassigned, UninitializedPropertyAccessException is thrown when that
     * button's animation finishes.
     */
    lateinit var onOkButtonClickListener: () -> Unit
    lateinit var onCancelButtonClickListener: () -> Unit

    override fun getContentView(): View {
        return binding.root
    }

    override fun initListeners() {
        crashlyticsLog("LauncherMarketUpdateAvailableDialog initListeners")

        // The owner activity is set only when the context resolves to an activity; otherwise it
        // stays unset.
        _context.scanForActivity()?.let {
            setOwnerActivity(it)
        }

        // The back key and outside taps cannot close the dialog, so the user must choose a button.
        this.setCancelable(false)
        binding.textViewPrivacyPolicyTitle.text = context.getText(R.string.dialog_redirect_to_play_market_title)
        binding.textViewPrivacyPolicyLink.text = context.getText(R.string.dialog_redirect_to_play_market_message)
        binding.textViewPrivacyPolicyLink.background = null
        binding.buttonOk.text = context.getText(R.string.common_update)
        binding.buttonNo.text = context.getText(R.string.common_close)

        binding.buttonOk.setOnClickListener { v ->
            if (timeChecker.ifAccess(500L)) {
                anim.setActionOnAnimationEnd {
                    onOkButtonClickListener()
                }
                v.startAnimation(anim)
            }
        }

        binding.buttonNo.setOnClickListener { v ->
            if (timeChecker.ifAccess(500L)) {
                anim.setActionOnAnimationEnd {
                    // The dialog is dismissed before the callback, so the callback runs with the
                    // dialog already closed.
                    dismiss()
                    onCancelButtonClickListener()
                }
                v.startAnimation(anim)
            }
        }
    }
}
