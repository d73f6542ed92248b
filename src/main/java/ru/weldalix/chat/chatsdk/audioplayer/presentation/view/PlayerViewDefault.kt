/*
 * Adds two things to the base player view: a ViewFlipper that switches between start and stop
 * buttons, and a text view showing elapsed and total time, refreshed when progress, the maximum or
 * a user drag changes.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper

import java.util.Locale

import ru.weldalix.chat.chatsdk.ui.UiUtils

class PlayerViewDefault(
    private val controlButtonsContainer: ViewFlipper,
    progressView: SeekBar,
    private val playTimeView: TextView
) : PlayerViewBase(controlButtonsContainer, progressView) {

    override fun getMaxProgress(): Int {
        return super.getMaxProgress()
    }

    override fun setMaxProgress(maxProgress: Int) {
        // Super first, because displayPlayTime reads the new maximum back from the SeekBar.
        super.setMaxProgress(maxProgress)
        displayPlayTime(0)
    }

    override fun getProgress(): Int {
        return super.getProgress()
    }

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        displayPlayTime(progress)
    }

    override fun isInPlayStartedMode(): Boolean {
        return super.isInPlayStartedMode()
    }

    override fun setInPlayStartedMode(playStartedMode: Boolean) {
        super.setInPlayStartedMode(playStartedMode)
        // Child order in the flipper must match the constants: child 1 while playing, child 0
        // otherwise.
        controlButtonsContainer.displayedChild = when {
            playStartedMode -> VIEW_INDEX_STOP_PLAY
            else -> VIEW_INDEX_START_PLAY
        }
    }

    override fun onProgressChangeByUser(progress: Int) {
        // Keeps the time text following the thumb during a drag, which setProgress does not see.
        displayPlayTime(progress)
    }

    private fun displayPlayTime(progressMillis: Int) {
        if (playTimeView.visibility != View.VISIBLE) {
            playTimeView.visibility = View.VISIBLE
        }
        // Example: progress 30000 of max 120000 shows the getElapsedTime text of each, joined as
        // "x / y"; Locale.US keeps the formatting independent of the device locale.
        playTimeView.text = String.format(Locale.US, "%s / %s",
            UiUtils.getElapsedTime(progressMillis),
            UiUtils.getElapsedTime(maxProgress))
    }

    companion object {
        private const val VIEW_INDEX_START_PLAY = 0
        private const val VIEW_INDEX_STOP_PLAY = 1
    }
}
