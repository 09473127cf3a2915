/*
 * Runs one question of a two-player quiz duel. It shows a question with four answers, loads any
 * answer images, exchanges go, question and answer messages with the opponent through the socket
 * helper, keeps score, and then either asks the parent activity for the next question or shows the
 * duel result. onCreate reads the arguments and registers the socket listener, and onViewCreated
 * builds the views and prepares the question. The question appears only when both the enter
 * transition has ended and every answer image has arrived. Whichever of the two events comes
 * second starts it. goToNextQuestion is guarded by hasFinished, so it acts at most once per
 * fragment instance.
 */
package com.briderex.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briderex.android.Stats;
import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.MainActivity;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.socket.SocketHelper;
import com.briderex.android.util.User;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.grantland.widget.AutofitHelper;

/**
 * Holds one question of the duel. Scores and the question index come in through the fragment
 * arguments, and goToNextQuestion hands the updated values to the parent for the following
 * question. The fragment is also the click listener of the four answer buttons.
 */
public class ChallengeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = "ChallengeFragment";
    public static final double PLAYER_CARD_RATIO = 0.668;
    MainActivity parent;

    private User opponent;
    private boolean isChallenger = false;
    private RestHelper.Question currentQuestion;
    /**
     * Zero-based position of this question in the duel. It is compared against
     * CHALLENGE_NUM_QUESTIONS when deciding whether the duel is over.
     */
    private int questionIndex;
    /**
     * Running scores carried over from earlier questions. They are read from the arguments only
     * when questionIndex is above zero.
     */
    private int myScore = 0;
    private int opponentScore = 0;
    private TextView myName;
    private TextView opponentName;
    private TextView myFirstName;
    private TextView opponentFirstName;
    private ImageView myPic;
    private ImageView opponentPic;
    Picasso mPicasso;

    Locale locale;
    /**
     * Confetti colours read in onCreate. userWon makes one star bitmap per entry of colors.
     */
    protected int blue, lightBlue, darkBlue, white;
    protected int[] colors;

    static final int CONFETTI_DEFAULT_SIZE = 65;
    static final int CONFETTI_VEL_SLOW = 150;
    static final int CONFETTI_VEL_NORMAL = 350;
    /**
     * Number of questions in a full duel. goToNextQuestion also ends the duel early when the score
     * reaches 2:0 for either side.
     */
    static final int CHALLENGE_NUM_QUESTIONS = 3;
    static final int MOVE_DEFAULT_TIME = 700;
    static final int FADE_DEFAULT_TIME = 500;
    static final int DISCONNECTION_TIMEOUT_MILLIS = 20000;
    /**
     * Delay after which timeoutCheck shows the disconnection dialog if no result has been reached.
     */
    static final int CHALLENGE_TIMEOUT_MILLIS = 20000;
    private TextView question;
    private TextView score;
    Button duelResultBtn;
    ImageView opponentBack;
    ImageView userBack;

    private Handler mHandler;

    /**
     * One image target per answer, at the same index as answerButtons. An entry stays null when
     * its answer has no image, and startChallenge checks for that before reading img.
     */
    MyTarget[] targets = new MyTarget[4];

    /**
     * The four id arrays are parallel, so index i of each refers to the same answer slot.
     * getButtonIndex uses buttonIDs to turn a tapped view back into that index.
     */
    int[] buttonIDs = {R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3, R.id.btn_answer4};

    int[] buttonImgIDs = {R.id.btn_answer1_bck,R.id.btn_answer2_bck,
            R.id.btn_answer3_bck,R.id.btn_answer4_bck};
    int[] imageIDs = {R.id.img_answer1, R.id.img_answer2, R.id.img_answer3, R.id.img_answer4};
    int[] textIDs = {R.id.txt_answer1, R.id.txt_answer2, R.id.txt_answer3, R.id.txt_answer4};
    AnswerButton answerButtons[] = new AnswerButton[4];

    /**
     * numImages is the number of answers with an image, counted in setupChallenge.
     * numImagesFetched counts finished loads, whether they succeeded or failed, so a failed image
     * still lets the question start.
     */
    int numImages = 0;
    int numImagesFetched = 0;
    /**
     * Treats an error like a success for counting, so one bad image cannot hold the question back
     * forever.
     */
    Callback imageCallback = new Callback() {
        @Override
        public void onSuccess() {
            imageReceived();
        }

        @Override
        public void onError(Exception e) {
            imageReceived();
            Log.e(TAG, e.getLocalizedMessage());

        }
    };
    /**
     * Called once per finished image load. Only the call that makes the two counts equal marks the
     * images as ready; with three images, the third call does it. If the enter transition has
     * already ended, that call also starts the question: the non-challenger shows it, and the
     * challenger sends it to the opponent. It is synchronized because image callbacks may arrive
     * from more than one load.
     */
    synchronized void imageReceived() {
        numImagesFetched++;
        if (numImagesFetched == numImages) {
            allImagesReceived = true;
            if (transitionComplete) {
                if (!isChallenger)
                    startChallenge();
                else
                    socketHelper.sendNewQuestion(opponent.memberID,currentQuestion);
            }
        }
    }

    /**
     * The two readiness flags of the start gate. The image path and the transition path each set
     * their own flag and check the other's, so the question starts exactly when the later of the
     * two events happens.
     */
    boolean allImagesReceived = false;
    boolean transitionComplete = false;

    ViewGroup confettiContainer;

    SocketHelper socketHelper = null;
    /**
     * Socket events for this duel. Only go-quiz, new-question and new-answer events act here; the
     * other callbacks are left empty.
     */
    SocketHelper.OnMemberDiscussionListener listener = new SocketHelper.OnMemberDiscussionListener() {
        @Override
        public void onSwapOfferReceived(String memberId, String fullName, String imageURL, String swapState, List<String> swapStrings) {

        }

        @Override
        public void onAcceptSwap(String memberId, String fullName, String imageURL, String swapState) {

        }

        @Override
        public void onGoSwap(String memberId) {

        }

        @Override
        public void onGoQuiz(String opponentId) {
            // On the challenger side this arrives after the opponent has shown the question and
            // called sendGoQuiz, so both players start the clock at about the same time.
            startChallenge();
        }

        @Override
        public void onPlayerScored(String opponentId) {

        }

        @Override
        public void onShootoutStarted(String opponentId) {

        }

        @Override
        public void onChallengeAcceptedReceived(String opponentId, String fullName, String imageURL){

        }

        @Override
        public void onNewQuestionReceived(String memberId, String fullName, String imageURL,
                                          RestHelper.Question newQuestion) {
            // Appends the received question to the stored list and saves the list again before
            // preparing it, so the stored questions keep pace with the duel.
            List<RestHelper.Question> lastQs = AppSettings.getInstance().getLastQuestions();
            lastQs.add(newQuestion);
            AppSettings.getInstance().setQuestions(lastQs);
            currentQuestion = newQuestion;
            setupChallenge();
        }

        @Override
        public void onNewAnswerReceived(String memberId, String fullName, int answerIndex)
        {
            // An answer that arrives before any question is known is dropped.
            if (currentQuestion == null)
                return;
            // Correctness is judged locally against the question's correctAnswer; the message
            // carries only the answer index.
            if (answerIndex == currentQuestion.correctAnswer)
            {
                opponentAnswered(answerIndex,true);
            }
            else
            {
                opponentAnswered(answerIndex,false);
            }
        }

        @Override
        public void onMemberInfoReceived(String memberId, String fullName, String imageURL,
                                         int reason) {

        }
    };
    boolean userHasAnswered = false;
    boolean opponentHasAnswered = false;
    private Handler challengeHandler;
    /**
     * Counts the answers that have a non-empty image URL, then starts loading each one into its
     * own target; counting first keeps an image that Picasso delivers at once from completing a
     * partial count. The targets are kept in the array because Picasso holds a Target only weakly.
     * Assumes the question has at least four answers.
     */
    private void setupChallenge() {
        for(int i = 0; i < answerButtons.length; i++)
            if (!currentQuestion.answers.get(i).image.equals(""))
                numImages++;
        for(int i = 0; i < answerButtons.length; i++)
        {
            if (!currentQuestion.answers.get(i).image.equals(""))
            {
                targets[i] = new MyTarget();
                mPicasso.load(currentQuestion.answers.get(i).image)
                        .priority(Picasso.Priority.HIGH).into(targets[i]);
            }
        }
        // With no images there is nothing to wait for. This branch does the same work as the final
        // call of imageReceived.
        if (numImages == 0) {
            allImagesReceived = true;
            if (transitionComplete) {
                if (!isChallenger)
                    startChallenge();
                else
                    socketHelper.sendNewQuestion(opponent.memberID,currentQuestion);
            }
        }
        // Removing before posting leaves exactly one pending timeout, also where onViewCreated
        // posted one while waiting for the question. It is reposted for each question and
        // cancelled only in showResult or onDestroyView.
        challengeHandler.removeCallbacks(timeoutCheck);
        challengeHandler.postDelayed(timeoutCheck,CHALLENGE_TIMEOUT_MILLIS);

    }
    /**
     * Reads the role and the question index from the arguments, so the arguments must be present.
     * It also registers this fragment's listener on the shared socket helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        blue = res.getColor(R.color.confetti_blue);
        lightBlue = res.getColor(R.color.confetti_light_blue);
        darkBlue = res.getColor(R.color.confetti_dark_blue);
        white = res.getColor(R.color.confetti_white);
        colors = new int[] { blue, lightBlue, darkBlue, white};

        isChallenger = getArguments().getBoolean("is_challenger");
        questionIndex = getArguments().getInt("question_index");

        // Handler on the main looper, so the delayed runnables posted later run on the UI thread
        // and may touch views.
        mHandler = new Handler(getActivity().getMainLooper());


        parent = AppSettings.getInstance().getActivity();
        socketHelper = AppSettings.getInstance().getSocketHelper();
        opponent = AppSettings.getInstance().getOpponent();
        socketHelper.setOnMemberInfoReceivedListener(listener);
        locale = AppSettings.getInstance().getLocale();
        // Resets the once-only guard of goToNextQuestion for this question.
        hasFinished = false;

        // The challenger takes its question from the stored list at questionIndex. When no
        // questions are stored, the error is logged and the lookup runs on an empty list.
        if (isChallenger)
        {
            AppSettings app = AppSettings.getInstance();
            List<RestHelper.Question> questions = new ArrayList<RestHelper.Question>();
            if (app.hasQuestions())
                questions = app.getLastQuestions();
            else
                Log.e(TAG,"Question never obtained!");
            currentQuestion = questions.get(questionIndex);
        }
        if (questionIndex > 0)
        {
            myScore = getArguments().getInt("my_score");
            opponentScore = getArguments().getInt("opponent_score");
        }

        // Casts and uses the enter transition. The code that adds this fragment must set one
        // before onCreate runs.
        Transition transition = (Transition) getEnterTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The transition half of the start gate. It mirrors the check made in
                // imageReceived and setupChallenge.
                transitionComplete = true;
                if (allImagesReceived) {
                    if (!isChallenger)
                        startChallenge();
                    else
                        socketHelper.sendNewQuestion(opponent.memberID,currentQuestion);
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });

    }
    /**
     * Stops the countdown animation when the fragment pauses. clockAnimator is created in
     * onViewCreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG,"Activity Life Cycle : onPause : Activity Paused");
        clockAnimator.cancel();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_challenge,container,false);
    }
    /**
     * Binds all views, resets the image counters, and prepares the first steps of the question
     * flow. The answer buttons are built here because their constructor calls getView, which
     * returns a view only after onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Stats.StartGameEvent(MainActivity.GameType.MARKER_TYPE_DUEL);
        challengeHandler = new Handler();
        getArguments();

        // A Picasso instance built on the parent activity for this fragment's image loads.
        mPicasso = new Picasso.Builder(parent).build();
        numImages = 0;
        numImagesFetched = 0;
        TextView headerText = (TextView)getView().findViewById(R.id.text_header);
        headerText.setTypeface(AppSettings.getBonnFontRegular());

        question = (TextView)getView().findViewById(R.id.text_question);
        question.setTypeface(AppSettings.getBonnFontRegular());
        score = (TextView)getView().findViewById(R.id.text_opponent_user_score);
        score.setTypeface(AppSettings.getBonnFontBold());

        // Let the question text grow over up to four lines
        question.setMaxLines(4);
        AutofitHelper.create(question);

        opponentBack = (ImageView)getView().findViewById(R.id.challenge_profile_left_back);
        userBack = (ImageView)getView().findViewById(R.id.challenge_profile_right_back);

        duelResultBtn = (Button)getView().findViewById(R.id.btn_challenge_result);
        duelResultBtn.setTypeface(AppSettings.getBonnFontRegular());
        duelResultBtn.setSingleLine(); // Keep the duel result on a single line
        AutofitHelper.create(duelResultBtn);

        confettiContainer = (ViewGroup)getView().findViewById(R.id.container_confetti);
        clockProgress = (ImageView)getView().findViewById(R.id.img_time);
        // The clock image slides out over challenge_question_duration_millis with linear timing,
        // as a visual countdown. Moving on when time runs out is done by questionExpire, which
        // startChallenge posts separately.
        clockAnimator = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out);
        int timerDuration = getResources().getInteger(R.integer.challenge_question_duration_millis);
        clockAnimator.setDuration(timerDuration);
        clockAnimator.setInterpolator(new LinearInterpolator());
        clockAnimator.setAnimationListener(clockListener);

        // The fallback expiry, armed by startChallenge when the question shows. After 11000 ms, if
        // the question has not ended yet, it moves on 800 ms later. If goToNextQuestion already
        // ran, animationOnce is false and nothing happens. The getContext check skips the move
        // when the fragment is no longer attached.
        animationOnce = true;
        // Moves on to the next question once the time for this one has run out
        questionExpire = new Runnable() {
            @Override
            public void run() {
                if (!animationOnce) return;
                if (getContext() != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextQuestion();
                        }
                    }, 800);
                }
                animationOnce = false;


            }
        };

        for(int i = 0; i < answerButtons.length; i++)
        {
            answerButtons[i] = new AnswerButton(buttonIDs[i], textIDs[i], imageIDs[i], buttonImgIDs[i]);
            answerButtons[i].text.setTypeface(AppSettings.getBonnFontRegular());
            answerButtons[i].text.setText("");
        }
        Button btnQuit = (Button)getView().findViewById(R.id.btn_quit_challenge);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        question.setText("Setting Challenge...");


        myName = (TextView)getView().findViewById(R.id.challenge_my_last_name);
        myFirstName = (TextView)getView().findViewById(R.id.challenge_my_first_name);
        opponentName = (TextView)getView().findViewById(R.id.challenge_opponent_last_name);
        opponentFirstName = (TextView)getView().findViewById(R.id.challenge_opponent_first_name);

        myName.setTypeface(AppSettings.getBonnFontMedium());
        String myCurrentName = AppSettings.getInstance().getMyUser().lName;
        myName.setText(myCurrentName);
        opponentName.setTypeface(AppSettings.getBonnFontMedium());
        String opponentLastName = AppSettings.getInstance().getOpponent().lName;
        opponentName.setText(opponentLastName);

        myFirstName.setTypeface(AppSettings.getBonnFontRegular());
        String myNameCurrentFirst = AppSettings.getInstance().getMyUser().fName;
        myFirstName.setText(myNameCurrentFirst);
        opponentFirstName.setTypeface(AppSettings.getBonnFontRegular());
        String opponentFirstNew = AppSettings.getInstance().getOpponent().fName;
        opponentFirstName.setText(opponentFirstNew);

        if (isChallenger)
        {
            myName.setText(myName.getText() + "");
        }
        else
        {
            opponentName.setText(opponentName.getText() + "");
        }

        myPic = (ImageView)getView().findViewById(R.id.challenge_profile_right);
        AppSettings.getInstance().getMyUser().assignProfilePicture(myPic);
        opponentPic = (ImageView)getView().findViewById(R.id.challenge_profile_left);
        opponent.assignProfilePicture(opponentPic);
        // updateScore takes the opponent's score first, matching the order of the score text.
        updateScore(opponentScore, myScore);

        // The challenger prepares immediately. The other side prepares here only for question 0;
        // later questions arrive through onNewQuestionReceived, and the timeout runs while it waits.
        if (isChallenger)
        {
            setupChallenge();
        }
        else
        {
            // This is the first question, so take it from the questions list, which should be populated
            // by this point. If it's not, we've got a problem.
            if (questionIndex == 0)
            {
                currentQuestion = AppSettings.getInstance().getLastQuestions().get(0);
                setupChallenge();
            }
            else
                challengeHandler.postDelayed(timeoutCheck,CHALLENGE_TIMEOUT_MILLIS);
        }

    }
    /**
     * Linear search of buttonIDs for the view's id. It returns -1 when the view is not one of the
     * four answer buttons.
     */
    int getButtonIndex(View view)
    {
        int index = -1;
        for (int i = 0; i< answerButtons.length; i++)
        {
            if (view.getId() == buttonIDs[i])
            {
                index = i;
                break;
            }
        }
        return index;
    }
    /**
     * Removes everything pending on challengeHandler. In this code that handler only carries
     * timeoutCheck, so the disconnection dialog cannot fire for a view that has been destroyed.
     */
    @Override
    public void onDestroyView()
    {
        challengeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    /**
     * Shows the selected background on a button-press action and forwards a button-release action
     * to performClick, which leads to onClick. Any other action returns false so default touch
     * handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int tappedIndex = getButtonIndex(v);
        switch (event.getAction()) {
            case MotionEvent.ACTION_BUTTON_PRESS:
                answerButtons[tappedIndex].button.setBackground(getContext()
                        .getDrawable(R.drawable.answer_btn_select));
                return  true;
            case MotionEvent.ACTION_BUTTON_RELEASE:
                v.performClick();
                return true;
        }
        return false;

    }
    /**
     * Disables all four buttons first, so the player can give only one answer per question. It
     * then colours the tapped button green or red and passes the index on to userAnswered.
     */
    @Override
    public void onClick(View view)
    {
        int tappedIndex = getButtonIndex(view);
        boolean wasCorrect = false;
        for(int i = 0; i< answerButtons.length; i++)
        {
            answerButtons[i].button.setClickable(false);
        }
        if (tappedIndex == currentQuestion.correctAnswer)
        {
            answerButtons[tappedIndex].button.setBackground(getContext()
                    .getDrawable(R.drawable.answer_bck_correct));
            tappedIndex = currentQuestion.correctAnswer;
            wasCorrect = true;
        }
        else
        {
            answerButtons[tappedIndex].button.setBackground(getContext()
                    .getDrawable(R.drawable.answer_bck_wrong));
        }
        userAnswered(tappedIndex,wasCorrect);
    }
    /**
     * Always sends the chosen index to the opponent. A correct answer ends the question for this
     * player: the clock stops, the score rises and goToNextQuestion is posted 800 ms later. A
     * wrong answer moves on only if the opponent has already answered. Otherwise this side waits
     * for the opponent's answer or for questionExpire.
     */
    private void userAnswered(int answerIndex, boolean wasCorrect){
        userHasAnswered = true;
        socketHelper.sendNewAnswer(opponent.memberID,answerIndex);

        if (wasCorrect)
        {
            userBack.setImageDrawable(getResources().getDrawable(R.drawable.duel_correct_right));
            clockAnimator.cancel();
            clockProgress.clearAnimation();
            myScore++;
            updateScore(opponentScore,myScore);

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    goToNextQuestion();
                }
            }, 800);
        }
        else  {
            userBack.setImageDrawable(getResources().getDrawable(R.drawable.duel_wrong_right));
            if (opponentHasAnswered) {
                answerButtons[currentQuestion.correctAnswer].button.setBackground(getContext()
                        .getDrawable(R.drawable.answer_bck_correct));
                // Both players have answered, so stop the clock and move on to the next question.

                clockAnimator.cancel();
                clockProgress.clearAnimation();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        goToNextQuestion();

                    }
                }, 800);
            }

        }
    }
    /**
     * Mirrors userAnswered for the opponent's answer. The flag is set before the range check, so
     * an index outside 0 to numAnswers-1 still counts as answered, but it only shows a toast. A
     * correct opponent answer scores, disables every button and moves on. A wrong one disables
     * just that button, so the player cannot pick it too. If the player has also answered, the
     * correct button is revealed and the question moves on; for example, when both answer wrongly,
     * whichever answer arrives second triggers the move.
     */
    private void opponentAnswered(int answerIndex, boolean wasCorrect){
        opponentHasAnswered = true;

        if (answerIndex < 0 || answerIndex >= currentQuestion.numAnswers)
        {
            Toast.makeText(getActivity(),"Answer out of range received",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Animation scale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up_ring);

        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);
        if (wasCorrect)
        {
            opponentBack.setImageDrawable(getResources().getDrawable(R.drawable.duel_correct_left));
            answerButtons[answerIndex].button.setBackground(getContext()
                    .getDrawable(R.drawable.answer_bck_correct));
            clockAnimator.cancel();

            opponentScore++;
            updateScore(opponentScore,myScore);
            for (int i = 0; i < answerButtons.length; i++)
            {
                answerButtons[i].button.setClickable(false);
            }
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    goToNextQuestion();

                }
            }, 800);
        } else {
            opponentBack.setImageDrawable(getResources().getDrawable(R.drawable.duel_wrong_left));
            answerButtons[answerIndex].button.setBackground(getContext()
                    .getDrawable(R.drawable.answer_bck_wrong));
            answerButtons[answerIndex].button.setClickable(false);
            if (userHasAnswered) {
                answerButtons[currentQuestion.correctAnswer].button.setBackground(getContext()
                        .getDrawable(R.drawable.answer_bck_correct));
                clockAnimator.cancel();

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        goToNextQuestion();

                    }
                }, 800);

            }
        }
    }
    /**
     * hasFinished makes goToNextQuestion act once, even though both answer handlers and
     * questionExpire may post it. animationOnce lets questionExpire fire at most once and is
     * cleared when the question ends.
     */
    private boolean hasFinished = false;
    private boolean animationOnce = false;

    /**
     * Decides the outcome after a question. A 2:0 lead for either side ends the duel at once.
     * After the last question, with questionIndex 2 so that the next index is 3, the higher score
     * wins and equal scores draw; for example 2:1 gives userWon. In every other case the parent
     * shows the next question with the updated scores.
     */
    private void goToNextQuestion()
    {
        if (hasFinished) return;

        hasFinished = true;
        animationOnce = false;

        int questionNextIndex = questionIndex + 1;

        clockAnimator.cancel();

        if (myScore == 2 && opponentScore == 0)
        {
            userWon();
        }
        else if (opponentScore == 2 && myScore == 0)
        {
            opponentWon();
        }
        else if (questionNextIndex == CHALLENGE_NUM_QUESTIONS)
        {
            if (myScore > opponentScore)
                userWon();
            else if (myScore == opponentScore)
                duelDraw();
            else
                opponentWon();
        }
        else
        {
            parent.nextChallengeQuestion(getView(),isChallenger,questionNextIndex,myScore,opponentScore);
        }
        updateScore(opponentScore,myScore);
    }
    /**
     * Formats the score as opponent:user, so "1:2" means the opponent has 1 point and this player
     * has 2.
     */
    private void updateScore(int oppScore, int curScore)
    {
        String scoreText = String.valueOf(oppScore) + ":" + String.valueOf(curScore);
        score.setText(scoreText);
    }
    ImageView clockProgress;
    Animation clockAnimator;
    Runnable questionExpire;
    private void timerTimCount(){

    }
    Animation.AnimationListener clockListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (!animation.hasEnded()) return;
            if (!animationOnce) return;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    };
    /**
     * Blue draw banner. showResult leaves the banner waiting for a tap before leaving.
     */
    private void duelDraw()
    {
        userWonChallenge = false;
        duelResultBtn.setBackground(getResources().getDrawable(R.drawable.challenge_alert_blue));
        duelResultBtn.setText(R.string.challenge_result_draw);
        showResult();
        duelResultBtn.setVisibility(View.VISIBLE);
    }
    /**
     * Red loss banner, which also waits for a tap in showResult.
     */
    private void opponentWon()
    {
        userWonChallenge = false;
        duelResultBtn.setBackground(getResources().getDrawable(R.drawable.challenge_alert_red));
        duelResultBtn.setText(R.string.challenge_result_loss);
        showResult();
        duelResultBtn.setVisibility(View.VISIBLE);
    }
    /**
     * White winning banner with magenta text. It also starts confetti and a sound; showResult
     * leaves automatically after 4000 ms.
     */
    private void userWon()
    {
        userWonChallenge = true;
        duelResultBtn.setBackground(getResources().getDrawable(R.drawable.challenge_alert_white));
        duelResultBtn.setText(R.string.challenge_result_win);
        duelResultBtn.setTextColor(getResources().getColor(R.color.text_magenta));
        showResult();
        duelResultBtn.setVisibility(View.VISIBLE);
        // One star bitmap per confetti colour. The generator picks one of them at random for each
        // confetto.
        final List<Bitmap> bitmaps = new ArrayList<>();
        for (int color: colors) {
            bitmaps.add(createStarBitmap(color, CONFETTI_DEFAULT_SIZE));
        }
        final int numBitmaps = bitmaps.size();


        final ConfettiSource confettiSource = new ConfettiSource(0, -5,
                confettiContainer.getWidth(), -5);
        Context mContext = confettiContainer.getContext();
        ConfettoGenerator generator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(bitmaps.get(
                        random.nextInt(numBitmaps)));
            }
        };
        ConfettiManager confettiManager =
                new ConfettiManager(mContext, generator, confettiSource, confettiContainer);
        // An initial count of 0 with a Long.MAX_VALUE emission duration means confetti keeps being
        // emitted at 50 per second with no set end, instead of as one burst.
        confettiManager
                .setVelocityX(0, CONFETTI_VEL_SLOW)
                .setVelocityY(CONFETTI_VEL_NORMAL, CONFETTI_VEL_SLOW)
                .setInitialRotation(180, 180)
                .setRotationalAcceleration(360, 180)
                .setTargetRotationalVelocity(360)
                .setNumInitialCount(0)
                .setEmissionDuration(Long.MAX_VALUE)
                .setEmissionRate(50)
                .animate();

        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.ole_sound);
        mp.start();



    }
    /**
     * Shows the disconnection dialog only while the fragment is visible. It is removed in
     * showResult and onDestroyView, and reposted by setupChallenge.
     */
    Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (!isVisible())
                return;
            parent.showDisconnectedDialog();

        }
    };
    /**
     * Detaches the socket listener so that late messages no longer affect this duel, and removes
     * timeoutCheck from both the parent's handler and challengeHandler. It then animates the
     * result banner in. A win leaves automatically after 4000 ms; a loss or draw leaves when the
     * banner is tapped.
     */
    private void showResult()
    {
        socketHelper.setOnMemberInfoReceivedListener(null);
        parent.handler.removeCallbacks(timeoutCheck);
        challengeHandler.removeCallbacks(timeoutCheck);
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.scale_fade_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                duelResultBtn.setVisibility(View.VISIBLE);
                AutofitHelper.create(duelResultBtn);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        duelResultBtn.startAnimation(animation);
        if (userWonChallenge)
        {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    exitChallenge();

                }
            }, 4000);
        }
        else
        {
            duelResultBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitChallenge();
                }
            });

        }

    }
    private boolean userWonChallenge = false;
    /**
     * Plays the exit animation and, only when it ends, reports the result to the parent and hides
     * the banner.
     */
    private void exitChallenge()
    {
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.scale_fade_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.finishChallenge(userWonChallenge);
                duelResultBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        duelResultBtn.startAnimation(animation);
    }
    /**
     * The non-challenger first tells the challenger to start through sendGoQuiz, which reaches
     * onGoQuiz on the other side. A locale whose country is DE gets the German question and answer
     * fields; any other locale gets the default fields. It reads all four answers, so each
     * question must have at least four.
     */
    public void startChallenge() {
        if (!isChallenger)
            socketHelper.sendGoQuiz(opponent.memberID);

        if (locale.getCountry().equals("DE"))
            question.setText(currentQuestion.question_de);
        else
            question.setText(currentQuestion.question);
        for(int i = 0; i < answerButtons.length; i++)
        {
            if (locale.getCountry().equals("DE"))
                answerButtons[i].text.setText(currentQuestion.answers.get(i).text_de);
            else
                answerButtons[i].text.setText(currentQuestion.answers.get(i).text);
        }
        // When images are present, the TOP constraint of each answer text is cleared. The layout
        // change is animated so the texts move to make room for the pictures. Answers without an
        // image have no target and keep an empty image view.
        if(numImages != 0) {
            ConstraintLayout layout = (ConstraintLayout) getView().findViewById(R.id.challenge_root);
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            for(int i = 0; i < answerButtons.length; i++)
            {
                if (targets[i] != null)
                    answerButtons[i].image.setImageBitmap(targets[i].img);
                set.clear(answerButtons[i].text.getId(), ConstraintSet.TOP);
            }
            TransitionManager.beginDelayedTransition(layout, new AutoTransition().setDuration(300));
            set.applyTo(layout);
        }

        // Starts the visual countdown and arms questionExpire for 11000 ms. That runnable, not the
        // animation, is what moves an unanswered question on.
        clockProgress.startAnimation(clockAnimator);
        mHandler.postDelayed(questionExpire, 11000);

    }
    /**
     * Draws a filled star in a square ARGB_4444 bitmap whose side is size pixels. Because size/2
     * uses integer division, left is -0.5 for odd sizes and 0 for even ones.
     */
    public static Bitmap createStarBitmap(int colorFillId, final int size) {

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorFillId);

        Path path = new Path();

        // top is half the size, left is the offset of the left edge


        float top = size / 2.0f;
        float left = size / 2 - top;

        float center = left + 0.5f * top;


        float starHeight = 0.84f*top;

        // For size 65: top 32.5, left -0.5, center 15.75, starHeight 27.3. The path runs from
        // (15.75,27.3) to (48.25,27.3), then (21.6,47.1), then (32.0,16.25), then (42.4,47.1), and
        // back, drawing the five tips of a star in one stroke.
        path.moveTo(center, starHeight);
        path.lineTo(left + 1.5f*top, starHeight);

        path.lineTo(left+0.68f*top, 1.45f*top);
        path.lineTo(left + 1.0f*top, 0.5f*top);
        path.lineTo(left + 1.32f*top, 1.45f*top);
        path.lineTo(center, starHeight);


        path.close();

        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Picasso target for one answer image. It keeps the loaded bitmap for startChallenge, and both
     * success and failure count toward the start gate. After a failure img stays null, and
     * startChallenge sets that null on the image view.
     */
    class MyTarget implements Target
    {
        public Bitmap img;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            img = bitmap;
            imageReceived();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            imageReceived();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Looks up the four views of one answer slot in the fragment's view. Only the button gets the
     * click listener; the text and the two image views are set non-clickable.
     */
    class AnswerButton
    {
        public Button button;
        public TextView text;
        public ImageView image;
        public ImageView buttonImg;
        public AnswerButton(int buttonID, int textID, int imageID,int buttonImgId)
        {
            button = (Button)getView().findViewById(buttonID);
            button.setOnClickListener(ChallengeFragment.this);
            text = (TextView)getView().findViewById(textID);
            text.setClickable(false);
            text.setTypeface(AppSettings.getBonnFontRegular());
            image = (ImageView)getView().findViewById(imageID);
            image.setClickable(false);
            buttonImg = (ImageView)getView().findViewById(buttonImgId);
            buttonImg.setClickable(false);
        }
    }
}
