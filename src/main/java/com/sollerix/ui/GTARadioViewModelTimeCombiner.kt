/*
 * Works out remaining daily minutes and a time-up flag; unlocked users get Int.MAX_VALUE and never
 * time out.
 */
package com.sollerix.ui

internal class GTARadioViewModelTimeCombiner(private val model: GTARadioViewModel) {
    suspend operator fun invoke(listenTime: Int, extraTime: Int, isUnlocked: Boolean, isReward: Boolean): Pair<Int, Boolean> {
        return if (isUnlocked) Pair(Int.MAX_VALUE, false) else {
            val maxTime = model.FREE_DAILY_MINUTES + extraTime
            // With an allowance of 30 and listenTime 45, remaining clamps to 0 instead of -15.
            val remaining = (maxTime - listenTime).coerceAtLeast(0)
            val timeUp = (remaining <= 0 && isReward)
            Pair(remaining, timeUp)
        }
    }
}
