/*
 * Runs one multiple-choice quiz question with four answer slots, reading the question and the host
 * activity from the AppSettings singleton once the view exists. Setup binds four AnswerButton
 * holders to the layout, fills their texts in German or the default language, and starts Picasso
 * image loads for answers that have an image URL. A tapped answer locks the screen, colours the
 * slots and, after half a second, reports the outcome through parent.onBoxQuizFinished. The exit
 * and skip dialogs share one layout and the quizAlertDialog field; the exit dialog reports
 * failure, and a paid skip reports success.
 */
package com.briderex.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.MainActivity;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.rest.RestHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

import me.grantland.widget.AutofitHelper;

/**
 * Acts as the click listener for all four answer buttons and holds the touch handler that forwards
 * mouse-button releases as clicks.
 */
public class BoxQuizFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = "BoxQuizFragment";

    TextView questionText;
    MainActivity parent;
    /**
     * Set in onViewCreated; its answers list must hold at least four entries, and correctAnswer is
     * a zero-based slot index in the buttonIDs order.
     */
    RestHelper.Question question;
    /**
     * Shared by both dialogs: each dialog's button listeners read this field when tapped, so they
     * act on whichever dialog was created most recently.
     */
    AlertDialog quizAlertDialog;
    static final int MOVE_DEFAULT_TIME = 700;
    static final int FADE_DEFAULT_TIME = 500;

    /**
     * Coins a skip costs; canSkipQuestion compares it against the user's points.
     */
    public static final int SKIP_QUESTION_COST = 3000;

    TransitionSet enterTransitionSet;

    public ImageView box;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_box_quiz, container, false);
        return v;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getArguments();
        // The question and parent are fetched here rather than in onCreate, so they are null until
        // the view has been created.
        question = AppSettings.getInstance().getSingleQuestion();
        parent = AppSettings.getInstance().getActivity();

        Locale currentLocale = AppSettings.getInstance().getLocale();

        questionText = (TextView)getView().findViewById(R.id.text_question);
        questionText.setTypeface(AppSettings.getBonnFontRegular());
        questionText.setMaxLines(4);
        // Only the country code decides the language: a locale such as de_AT has country AT, so it
        // gets the default question text, not question_de.
        if (currentLocale.getCountry().equals("DE"))
            questionText.setText(question.question_de);
        else
            questionText.setText(question.question);

        // Attaches autofit sizing so a long question can shrink its text within the four-line
        // limit set above.
        AutofitHelper.create(questionText);

        // AnswerButton looks views up through getView(), so the holders can only be built here,
        // after the view exists.
        for (int i=0;i<answerButtons.length;i++) {

            answerButtons[i] = new AnswerButton(buttonIDs[i], textIDs[i], imageIDs[i], buttonImgIDs[i]);
        }

        int images_available = 0;
        for (int i=0;i<answerButtons.length;i++) {

            // An empty image string means the answer has no picture and no load is started; the
            // count then decides whether the layout is changed.
            if (!question.answers.get(i).image.equals("")) {

                images_available ++;
                // Each slot has its own Target, so a bitmap that finishes downloading lands on the
                // matching answer slot regardless of the order loads complete in.
                Picasso.get().load(question.answers.get(i).image).priority(Picasso.Priority.HIGH).into(targets[i]);
            }

            //Set text
            answerButtons[i].text.setTypeface(AppSettings.getBonnFontRegular());
            if (currentLocale.getCountry().equals("DE"))
                answerButtons[i].text.setText(question.answers.get(i).text_de);
            else
                answerButtons[i].text.setText(question.answers.get(i).text);
        }

        // When at least one answer has an image, the TOP constraint of every answer text is
        // removed, so each text is placed by its remaining constraints.
        if (images_available != 0) {

            ConstraintLayout rootBoxQuiz = (ConstraintLayout)getView().findViewById(R.id.box_quiz_root);

            ConstraintSet set = new ConstraintSet();
            set.clone(rootBoxQuiz);

            for (int i=0;i<answerButtons.length;i++) {

                set.clear(answerButtons[i].text.getId(), ConstraintSet.TOP);
            }

            // Must come before applyTo, so the constraint change is animated over 300 ms instead
            // of snapping.
            TransitionManager.beginDelayedTransition(rootBoxQuiz, new AutoTransition().setDuration(300));
            set.applyTo(rootBoxQuiz);
        }

        Button exitButton = (Button)getView().findViewById(R.id.btn_quit_box_quiz);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showQuizExitDialog();
            }
        });

        Button skipButton = (Button)getView().findViewById(R.id.btn_skip_box_quiz);
        // The button's look is set once, from the balance at setup time; it stays tappable either
        // way, and the dialog handles the not-enough-coins case.
        if (!canSkipQuestion())
            skipButton.setBackground(getContext().getDrawable(R.drawable.btn_close_sx));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showQuizSkipDialog();
            }
        });

        TextView boxTitle = (TextView)getView().findViewById(R.id.txt_header);
        TextView boxPrize = (TextView)getView().findViewById(R.id.text_reward);
        boxTitle.setTypeface(AppSettings.getBonnFontBold());
        boxPrize.setTypeface(AppSettings.getBonnFontMedium());
    }

    int numImages = 0;
    int numImagesFetched = 0;

    void imageReceived() {

    }

    /**
     * Each target sets its slot's image background to the downloaded bitmap; on failure the slot
     * keeps its existing background. Both paths call imageReceived. Targets are kept as fields so
     * they stay referenced while Picasso is loading.
     */
    Target target1 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            BitmapDrawable bd=new BitmapDrawable(getResources(), bitmap);

            answerButtons[0].image.setBackground(bd);
            imageReceived();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            imageReceived();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    Target target2 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            BitmapDrawable bd=new BitmapDrawable(getResources(), bitmap);

            answerButtons[1].image.setBackground(bd);
            imageReceived();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            imageReceived();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    Target target3 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            BitmapDrawable bd=new BitmapDrawable(getResources(), bitmap);

            answerButtons[2].image.setBackground(bd);
            imageReceived();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            imageReceived();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    Target target4 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            BitmapDrawable bd=new BitmapDrawable(getResources(), bitmap);

            answerButtons[3].image.setBackground(bd);
            imageReceived();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            imageReceived();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Field initialisers run top to bottom, so target1 to target4 already exist when this array is
     * built, and index i matches answer slot i.
     */
    Target targets[] = {target1, target2, target3, target4};

    AnswerButton ans1;
    AnswerButton ans2;
    AnswerButton ans3;
    AnswerButton ans4;

    /**
     * These four ID arrays are parallel: index i of each names the button, background, image and
     * text views of answer slot i.
     */
    int buttonIDs[] = {R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3, R.id.btn_answer4};
    int buttonImgIDs[] = {R.id.btn_answer1_bck, R.id.btn_answer2_bck, R.id.btn_answer3_bck, R.id.btn_answer4_bck};
    int imageIDs[] = {R.id.img_answer1, R.id.img_answer2, R.id.img_answer3, R.id.img_answer4};
    int textIDs[] = {R.id.txt_answer1, R.id.txt_answer2, R.id.txt_answer3, R.id.txt_answer4};
    /**
     * ans1 to ans4 are still null when this runs, so the array starts with four null slots that
     * onViewCreated replaces with real holders.
     */
    AnswerButton answerButtons[] = { ans1, ans2, ans3, ans4 };

    /**
     * Maps a view to its answer slot by comparing its ID with buttonIDs; for example, btn_answer3
     * gives 2, and a view that is not an answer button gives -1.
     */
    int getButtonIndex(View v) {

        for (int i=0;i<answerButtons.length;i++)

            if (v.getId() == buttonIDs[i])

                return i;

        return -1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int index = getButtonIndex(view);

        // Only mouse or stylus button press and release actions are handled: a press shows the
        // selected background, and a release forwards to performClick, which runs onClick.
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_BUTTON_PRESS:
                answerButtons[index].button.setBackground(getContext().getDrawable(R.drawable.answer_btn_select));

                return true;

            case MotionEvent.ACTION_BUTTON_RELEASE:

                view.performClick();
                return true;
        }

        // Every other action returns false, so the view's default touch handling still runs.
        return false;
    }

    @Override
    public void onClick(View view) {

        // Locks every answer, skip and exit first so a second tap cannot report the question
        // twice.
        for (int i=0;i<answerButtons.length;i++)
            answerButtons[i].button.setClickable(false);
        getView().findViewById(R.id.btn_skip_box_quiz).setClickable(false);
        getView().findViewById(R.id.btn_quit_box_quiz).setClickable(false);

        // The clicked index and correctAnswer use the same zero-based order, so a direct
        // comparison decides the result.
        int clickedIndex = getButtonIndex(view);
        boolean answerCorrect = false;

        if (clickedIndex == question.correctAnswer) {

            answerButtons[clickedIndex].button.setBackground(getContext().getDrawable(R.drawable.answer_bck_correct));
            clickedIndex = question.correctAnswer;
            answerCorrect = true;
        }
        else {

            // A wrong tap colours only the tapped slot here; userAnswered then also marks the
            // correct slot.
            answerButtons[clickedIndex].button.setBackground(getContext().getDrawable(R.drawable.answer_bck_wrong));
        }

        userAnswered(clickedIndex, answerCorrect);
    }

    /**
     * Delays the report by 500 ms so the coloured answers stay visible first. For example, tapping
     * slot 1 when correctAnswer is 3 turns slot 1 wrong and slot 3 correct, then calls
     * onBoxQuizFinished(this, false).
     */
    private void userAnswered(int index, boolean correct) {

        if (correct) {

            // A Handler built with no arguments posts to the current thread's looper, here the UI
            // thread, so the callback can touch the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    parent.onBoxQuizFinished(BoxQuizFragment.this, true);
                }
            }, 500);
        }
        else {

            answerButtons[question.correctAnswer].button.setBackground(getContext().getDrawable(R.drawable.answer_bck_correct));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    parent.onBoxQuizFinished(BoxQuizFragment.this, false);
                }
            }, 500);
        }
    }

    /**
     * The close and stay buttons only dismiss the dialog; the exit button ends the quiz as failed.
     */
    public void showQuizExitDialog() {

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_quiz_alert, null);
        dialogBuilder.setView(dialogView);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(AppSettings.getBonnFontRegular());

        TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());

        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_exit_dialog);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check keeps a repeated tap from dismissing an already closed
                // dialog.
                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }
            }
        });

        Button stayButton = (Button) dialogView.findViewById(R.id.btn_stay_quiz);
        stayButton.setTypeface(AppSettings.getBonnFontRegular());
        stayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }
            }
        });

        Button exitButton = (Button) dialogView.findViewById(R.id.btn_exit_quiz);
        exitButton.setTypeface(AppSettings.getBonnFontRegular());
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The failed result is reported before the dialog is dismissed.
                parent.onBoxQuizFinished(BoxQuizFragment.this, false);

                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }
            }
        });

        // Stored in the shared field before any listener can fire, because the listeners above
        // read it when tapped.
        quizAlertDialog = dialogBuilder.create();
        quizAlertDialog.show();
        // Applied after show() so the dialog window spans the full width and its height fits the
        // content.
        quizAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reuses the exit dialog's layout: the stay button becomes the paid skip action, and the exit
     * button becomes a plain cancel.
     */
    private void showQuizSkipDialog() {

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_quiz_alert, null);
        dialogBuilder.setView(dialogView);

        TextView dialogTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(AppSettings.getBonnFontRegular());

        TextView dialogText = (TextView)dialogView.findViewById(R.id.dialog_text);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());

        Button dialogButton = (Button)dialogView.findViewById(R.id.btn_exit_dialog);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }
            }
        });

        Button stayButton = (Button)dialogView.findViewById(R.id.btn_stay_quiz);
        stayButton.setTypeface(AppSettings.getBonnFontRegular());
        // The stay slot becomes the skip action, so a confirmed skip charges coins and counts the
        // question as answered correctly.
        stayButton.setText(R.string.skip);
        stayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Coins are removed before the result is reported, and the dialog closes in
                // between.
                AppSettings.getInstance().removeUserCoins(SKIP_QUESTION_COST);
                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }

                parent.onBoxQuizFinished(BoxQuizFragment.this, true);
            }
        });

        Button exitButton = (Button)dialogView.findViewById(R.id.btn_exit_quiz);
        exitButton.setTypeface(AppSettings.getBonnFontRegular());
        // The cancel label is taken from the Mapbox services resource package, not from this app's
        // own strings.
        exitButton.setText(com.mapbox.services.android.R.string.cancel);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (quizAlertDialog.isShowing()) {
                    quizAlertDialog.dismiss();
                }
            }
        });

        // Both branches use the same title and image; only the message and whether the skip button
        // works differ.
        if (canSkipQuestion()) {
            dialogView.findViewById(R.id.image_box_type).setBackground(getContext().getDrawable(R.drawable.btn_close_sx));
            dialogTitle.setText(R.string.skip_question_title);
            dialogText.setText(R.string.skip_question);
        }
        else {

            dialogTitle.setText(R.string.skip_question_title);
            dialogText.setText(R.string.no_money_skip_question);
            // With too few points, the skip action is disabled, so only close and cancel remain.
            stayButton.setEnabled(false);

            dialogView.findViewById(R.id.image_box_type).setBackground(getContext().getDrawable(R.drawable.btn_close_sx));
        }

        quizAlertDialog = dialogBuilder.create();
        quizAlertDialog.show();
        quizAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The check is inclusive: 3000 points allows a skip, and 2999 does not.
     */
    boolean canSkipQuestion() {

        return AppSettings.getInstance().getUserPoints() >= SKIP_QUESTION_COST;
    }

    /**
     * Groups the four views of one answer slot, found by ID in the fragment's view, so it must be
     * built after onCreateView.
     */
    class AnswerButton {

        public Button button;
        public TextView text;
        public ImageView image;
        public ImageView buttonImg;

        public AnswerButton(int button, int text, int image, int buttonImg) {

            this.button = (Button)getView().findViewById(button);
            // Every answer button routes to the fragment's onClick, which uses getButtonIndex to
            // tell the slots apart.
            this.button.setOnClickListener(BoxQuizFragment.this);

            this.text = (TextView)getView().findViewById(text);
            // The text and image views are set non-clickable so they do not consume taps meant for
            // the answer button.
            this.text.setClickable(false);
            this.text.setTypeface(AppSettings.getBonnFontRegular());

            this.image = (ImageView)getView().findViewById(image);
            this.image.setClickable(false);

            this.buttonImg = (ImageView)getView().findViewById(buttonImg);
            this.buttonImg.setClickable(false);
        }
    }
}
