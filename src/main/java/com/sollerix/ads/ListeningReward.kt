/*
 * Gives a screen a reward action that plays a rewarded video ad through the StartApp SDK, or plays
 * the cached promo file through PromoPlayer when no ad is ready or an ad fails to show. Three
 * parts share remembered state: a loop that refreshes the promo cache, a loader that retries until
 * one ad is ready, and the click handler with its ad callbacks. The loader restarts whenever
 * generation is bumped. Each loaded ad is shown at most once, and showingAd and promoShown block a
 * second show while one is running. The active flag makes callbacks a no-op once the activity's
 * effect is disposed.
 */
package com.sollerix.ads

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import java.io.File
import kotlin.coroutines.resume
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Result for the UI, where available tells whether onClick would start an ad or a promo right now.
 */
data class ListeningReward(
    val available: Boolean,
    val onClick: () -> Unit,
)

// SDK инициализируется один раз на процесс.
private var initialized = false

@Composable
fun rememberListeningReward(
    pro: Boolean,
    onReward: () -> Unit,
): ListeningReward {
    val activity = LocalActivity.current
    // Pro users, and compositions without an activity, get a reward that is never available and
    // whose click does nothing.
    if (pro || activity == null) return ListeningReward(false) {}

    // Lets listeners created long ago call the latest onReward instead of the one captured at the
    // first composition.
    val currentOnReward = rememberUpdatedState(onReward)
    val context = activity.applicationContext
    val promo = remember(context) { PromoCache.file(context) }
    val cached = remember { mutableStateOf(promo.isFile) }
    val readyAd = remember { mutableStateOf<StartAppAd?>(null) }
    val showingAd = remember { mutableStateOf<StartAppAd?>(null) }
    val promoShown = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(true) }
    // Key of the loader effect, so incrementing it cancels any running load and starts a fresh
    // one.
    val generation = remember { mutableIntStateOf(0) }

    DisposableEffect(activity) {
        active.value = true
        onDispose {
            // Cleared first so that ad callbacks arriving during or after close are ignored.
            active.value = false
            showingAd.value?.close()
        }
    }

    // Обновляет кэш промо: раз в 15 минут, если файл уже есть, иначе каждые 30 секунд.
    LaunchedEffect(context) {
        while (isActive) {
            PromoCache.refresh(context)
            cached.value = promo.isFile
            // With the file present the next refresh comes after 900000 ms; without it, after
            // 30000 ms so a missing promo is fetched sooner.
            delay(if (cached.value) 15L * 60_000 else 30_000)
        }
    }

    // Загружает rewarded-видео, повторяя с растущей задержкой; перезапускается при смене generation.
    LaunchedEffect(activity, generation.value) {
        // The flag lives at file level, so the SDK is set up only once even when the activity is
        // recreated.
        if (!initialized) {
            StartAppAd.disableAutoInterstitial()
            StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", false)
            initialized = true
        }
        var backoff = 5_000L
        while (isActive) {
            val loadedAd = StartAppAd(activity)
            // Suspends until the SDK reports success or failure; the isActive checks stop a late
            // second callback from resuming twice.
            val loaded = suspendCancellableCoroutine<Boolean> { cont ->
                loadedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, object : AdEventListener {
                    override fun onReceiveAd(ad: Ad) {
                        if (cont.isActive) cont.resume(true)
                    }
                    override fun onFailedToReceiveAd(ad: Ad?) {
                        if (cont.isActive) cont.resume(false)
                    }
                })
            }
            // The effect ends once an ad is stored and runs again only when generation changes.
            if (loaded && loadedAd.isReady) {
                readyAd.value = loadedAd
                return@LaunchedEffect
            }
            delay(backoff)
            // Waits run 5, 10, 20, 40, 80 s, then 120 s on every later try.
            backoff = (backoff * 2).coerceAtMost(120_000L)  // не больше 120 с
        }
    }

    // The player stays composed while promoShown is true, and completed decides whether finishing
    // earns the reward.
    if (promoShown.value) {
        PromoPlayer(
            file = promo,
            onFinished = { completed ->
                if (active.value && promoShown.value) {
                    promoShown.value = false
                    if (completed) currentOnReward.value()
                }
            },
        )
    }

    val available = (readyAd.value != null || cached.value) &&
        showingAd.value == null && !promoShown.value

    return ListeningReward(available) {
        if (!active.value || showingAd.value != null || promoShown.value) return@ListeningReward
        val ad = readyAd.value
        readyAd.value = null   // одно объявление — один показ

        // Рекламы нет — вместо неё показывается промо.
        if (ad == null) {
            showPromo(promo, activity, cached, active, promoShown)
            return@ListeningReward
        }
        val current = ad
        // Реклама устарела: загрузить новую и показать промо.
        if (!current.isReady) {
            // readyAd was just cleared, so this restarts the loader to replace the stale ad.
            generation.value += 1
            showPromo(promo, activity, cached, active, promoShown)
            return@ListeningReward
        }

        showingAd.value = current
        // A one-slot array lets the video listener and adFinished share one flag, so a single show
        // rewards at most once.
        val rewarded = booleanArrayOf(false)
        current.setVideoListener {
            // The identity check drops rewards from an ad that is no longer the one on screen.
            if (active.value && showingAd.value === current && !rewarded[0]) {
                rewarded[0] = true
                currentOnReward.value()
            }
        }
        val displayListener = object : AdDisplayListener {
            override fun adHidden(ad: Ad) = adFinished(current, rewarded, active, showingAd, generation, promo, activity, cached, promoShown, dismissed = false)
            override fun adNotDisplayed(ad: Ad) = adFinished(current, rewarded, active, showingAd, generation, promo, activity, cached, promoShown, dismissed = true)
            override fun adClicked(ad: Ad) {}
            override fun adDisplayed(ad: Ad) {}
        }
        if (!current.showAd(displayListener)) {
            // A refused show is handled like adNotDisplayed, so the promo can take its place.
            adFinished(current, rewarded, active, showingAd, generation, promo, activity, cached, promoShown, dismissed = true)
        }
    }
}

private fun showPromo(
    file: File,
    activity: Activity,
    cached: androidx.compose.runtime.MutableState<Boolean>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    promoShown: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Rechecks the file, so a promo deleted since the last refresh turns availability off.
    cached.value = file.isFile
    if (!active.value || !cached.value) return
    // Промо показывается только на экране в состоянии RESUMED.
    if (activity is androidx.lifecycle.LifecycleOwner &&
        activity.lifecycle.currentState == Lifecycle.State.RESUMED
    ) {
        promoShown.value = true
    }
}

private fun adFinished(
    ad: StartAppAd,
    rewarded: BooleanArray,
    active: androidx.compose.runtime.MutableState<Boolean>,
    showing: androidx.compose.runtime.MutableState<StartAppAd?>,
    generation: androidx.compose.runtime.MutableIntState,
    promo: File,
    activity: Activity,
    cached: androidx.compose.runtime.MutableState<Boolean>,
    promoShown: androidx.compose.runtime.MutableState<Boolean>,
    dismissed: Boolean,
) {
    // Only the first finishing signal for the ad on screen acts, and later ones return here.
    if (!active.value || showing.value !== ad) return
    showing.value = null
    generation.value += 1                  // объявление израсходовано — загрузить следующее
    // Если показ не удался и награды не было — показать промо.
    if (dismissed && !rewarded[0]) {
        showPromo(promo, activity, cached, active, promoShown)
    }
}
