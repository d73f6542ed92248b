/*
 * Builds MediaSource objects tied to one Uri. onStartNewSession gives a fresh MediaPlayer marked
 * as speech content. setDataSource later points a given player at the Uri through the application
 * context, and turns IO and permission failures into StartPlayException.
 */
package ru.weldalix.chat.chatsdk.audioplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.IOException
import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException

class MediaSourceFactory(context: Context) {

    /**
     * The application context is kept so that returned sources do not hold on to the caller's
     * context, such as an Activity.
     */
    private val applicationContext: Context = context.applicationContext

    fun create(uri: Uri): MediaSource {
        return object : MediaSource {

            override fun onStartNewSession(): MediaPlayer {
                val mediaPlayer = MediaPlayer()
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                mediaPlayer.setAudioAttributes(audioAttributes)
                return mediaPlayer
            }

            override fun setDataSource(mediaPlayer: MediaPlayer) {
                // Player's PlaySessionCreator calls this inside a try block, so a thrown
                // StartPlayException releases the new player before it propagates.
                try {
                    mediaPlayer.setDataSource(applicationContext, uri)
                } catch (ex: IOException) {
                    throw StartPlayException(ex)
                } catch (ex: SecurityException) {
                    throw StartPlayException(ex)
                }
            }
        }
    }
}
