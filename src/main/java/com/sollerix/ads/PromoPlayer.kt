/*
 * Plays a local video file full screen inside a dialog, using an ExoPlayer that is remembered per
 * file and per software-decoding flag. A DisposableEffect keyed on that player sets up the window
 * and the listeners, prepares the media and hooks into the lifecycle, then undoes all of it on
 * dispose. A first decoding error flips the flag, so remember builds a new player and the effect
 * restarts around it. Any later error, or the close button, reports false to the caller.
 */
package com.sollerix.ads

import android.net.Uri
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import com.sollerix.R
import java.io.File

/**
 * 全屏弹窗视频播放器：
 *  - 随生命周期 RESUME 播放、PAUSE 暂停；播放结束时回调 onFinished(true)；
 *  - 点击关闭按钮 / 系统返回键可提前结束，回调 onFinished(false)；
 *  - 播放期间保持屏幕常亮并隐藏系统栏；
 *  - 解码出错时改用软件解码器重试一次，仍失败则提示并回调 onFinished(false)。
 */
@OptIn(UnstableApi::class)
@Composable
fun PromoPlayer(file: File, onFinished: (Boolean) -> Unit) {
    // Lets the long-lived listener and the click handlers always call the caller's latest
    // onFinished, without restarting the effect when a new lambda is passed.
    val onFinishedState = rememberUpdatedState(onFinished)
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // With decorFitsSystemWindows false, the content draws behind the system bars, so hiding them
    // later gives a true full screen. Taps outside never dismiss the dialog.
    Dialog(
        onDismissRequest = { onFinishedState.value(false) },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val context = LocalContext.current

        // 解码失败回退：硬解码出错时，把选择器替换为「只挑 software-only 解码器」，
        // 并重新创建播放器。
        var softwareDecoderForced by remember(file) { mutableStateOf(false) }

        // Changing softwareDecoderForced changes the key, so a fresh player is built. The old one
        // is released by the effect's onDispose, because that effect is keyed on player.
        val player = remember(file, softwareDecoderForced) {
            val factory = DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .apply {
                    if (softwareDecoderForced) {
                        setMediaCodecSelector { mime, secureRequired, tunnelingRequired ->
                            val all = MediaCodecSelector.DEFAULT.getDecoderInfos(
                                mime, secureRequired, tunnelingRequired
                            )
                            // 视频轨只允许 software-only 解码器；音频等其它轨走默认
                            if (mime.startsWith("video/")) {
                                // Keeps only the decoder entries whose softwareOnly flag is set,
                                // in the default selector's order.
                                all.filter { it.softwareOnly }
                            } else {
                                all
                            }
                        }
                    }
                }
            ExoPlayer.Builder(context, factory).build()
        }
        val view = LocalView.current
        // The cast works only because this content is hosted by the Dialog, which yields the
        // dialog's own window. The keep-screen-on flag and the hidden bars therefore apply to that
        // window, not the activity's.
        val window = (view.parent as DialogWindowProvider).window

        DisposableEffect(player, lifecycle) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())

            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Completion is reported only while the host is resumed.
                    if (state == Player.STATE_ENDED &&
                        lifecycle.currentState == Lifecycle.State.RESUMED
                    ) {
                        onFinishedState.value(true)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    val isDecodingFailure =
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    // For example, the first ERROR_CODE_DECODING_FAILED with the flag false sets
                    // it true and returns without a toast, and recomposition then rebuilds the
                    // player with software-only video decoders. A second decoding failure, or any
                    // other error code, falls through to the toast and false.
                    if (!softwareDecoderForced && isDecodingFailure) {
                        softwareDecoderForced = true
                        return
                    }
                    Toast.makeText(context, R.string.promo_playback_failed, Toast.LENGTH_LONG).show()
                    onFinishedState.value(false)
                }
            }

            val lifecycleObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    // Nothing else calls play. Adding the observer after prepare() to a lifecycle
                    // that is already resumed delivers ON_RESUME at once, so playback starts on a
                    // prepared player.
                    Lifecycle.Event.ON_RESUME -> player.play()
                    Lifecycle.Event.ON_PAUSE -> player.pause()
                    else -> Unit
                }
            }

            // handleAudioFocus=true：由播放器自行申请和处理音频焦点
            player.addListener(listener)
            player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true)
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            player.prepare()

            lifecycle.addObserver(lifecycleObserver)

            // The observer is removed before release so a later lifecycle event cannot reach the
            // released player. This runs when the player or lifecycle changes or the dialog leaves
            // composition.
            onDispose {
                lifecycle.removeObserver(lifecycleObserver)
                player.removeListener(listener)
                player.release()
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // update reassigns the player on each recomposition, so the view follows the rebuilt
            // player after a fallback. The built-in controls are off, which leaves the close
            // button as the only control.
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false } },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player }
            )
            IconButton(
                onClick = { onFinishedState.value(false) },
                modifier = Modifier.align(Alignment.TopEnd).displayCutoutPadding()
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(id = R.string.common_dismiss),
                    tint = Color.White
                )
            }
        }
    }
}
