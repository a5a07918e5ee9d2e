/*
 * Counts calls in stored preferences and, when the counter equals siteLaunchesBeforeReview, starts
 * the Play in-app review flow, resetting the counter once that flow completes.
 */
package uk.co.valbeto.paxtonconnect.presenter

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor

object ReviewPresenter {
    const val siteLaunchesBeforeReview = 25
    const val siteLaunchesBeforeFirstReview = 6

    fun requestReview(ctx: Context) {
        val currentCounter = PreferencesInteractor.retrieveReviewCounter(ctx)
        // Only ask for a review once the launch counter reaches the threshold
        if (currentCounter != siteLaunchesBeforeReview) {
            PreferencesInteractor.incrementReviewCounter(ctx)
            return
        }
        // ctx must be an Activity, or this cast throws.
        val manager = ReviewManagerFactory.create(ctx as Activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(ctx, reviewInfo)
                flow.addOnCompleteListener {
                    PreferencesInteractor.resetReviewCounter(ctx)
                }
            }
        }
    }
}
