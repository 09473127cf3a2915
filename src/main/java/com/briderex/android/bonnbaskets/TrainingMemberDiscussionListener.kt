package com.briderex.android.bonnbaskets

import com.briderex.android.rest.RestHelper
import com.briderex.android.socket.SocketHelper
import com.briderex.android.util.User

internal class TrainingMemberDiscussionListener(val activity: TrainingActivity) : SocketHelper.OnMemberDiscussionListener {

    override fun onChallengeAcceptedReceived(memberID: String, fullName: String, image: String) {
        // Do nothing
    }

    override fun onMemberInfoReceived(memberID: String, fullName: String, image: String, reason: Int) {

        // Build the opponent
        activity.opponent = User(memberID, fullName)
        activity.opponent.setImage(image)

        // Store its first and last names
        val fullNameLength = activity.opponent.fullName.length
        // Only the first space splits: "Ann Lee" gives index 3, fName "Ann" and lName " Lee" with
        // its leading space.
        val spaceIndex = activity.opponent.fullName.indexOf(" ")
        // A name without a space has no last name
        val middleIndex = if (spaceIndex < 0) fullNameLength else spaceIndex
        // An empty name gives index -1, so middleIndex is 0 and both parts are empty.
        activity.opponent.fName = activity.opponent.fullName.substring(0, middleIndex)
        activity.opponent.lName = activity.opponent.fullName.substring(middleIndex, fullNameLength)

        // If player 2, send that we started
        if (!activity.isPlayerOne) {
            // Only the second player announces the start, and does so before its own startGame.
            activity.socketHelper.sendShootoutStarted(memberID)
        }

        // Start game
        activity.startGame()

    }

    override fun onShootoutStarted(memberID: String) {
        // Do nothing
    }

    override fun onGoQuiz(memberID: String) {
        // Do nothing
    }

    override fun onNewQuestionReceived(memberID: String, fullName: String, image: String, q: RestHelper.Question) {
        // Do nothing
    }

    override fun onNewAnswerReceived(memberID: String, fullName: String, answer: Int) {
        // Do nothing
    }

    override fun onGoSwap(memberID: String) {
        // Do nothing
    }

    override fun onSwapOfferReceived(memberID: String, fullName: String, image: String, offeredCardID: String, neededCardsIDs: List<String>) {
        // Do nothing
    }

    override fun onAcceptSwap(memberID: String, fullName: String, image: String, offeredCardID: String) {
        // Do nothing
    }

    override fun onPlayerScored(memberID: String) {
        // The increment and label update touch views, so they are posted to the UI thread instead
        // of running here.
        activity.runOnUiThread(TrainingMemberDiscussionPlayerScoredRunnable(this))
    }

}
