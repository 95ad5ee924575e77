/*
 * Presents a server-defined survey as a dialog anchored to the bottom of the screen, one question
 * at a time, by swapping the content view of a single Dialog and rebinding its views for each
 * question type. show stores the survey, trigger, theme colors and question list in static fields
 * and renders the first question. Each question's tap or submit handler builds a parameter map and
 * passes it to SdkManagerImpl.submitSurveyResponse, together with a rule-type code and a target
 * question order. updateDialog takes such a code and order, moves the shared position pos, and
 * renders the next question, the targeted question or the thanks step. Because all state is
 * static, show must run before any other method, and a new show replaces the previous survey.
 */
package com.ixlatro.androidSDK.viewCrawler.surveyForms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatro.androidSDK.IxlaTroSDK;
import com.ixlatro.androidSDK.R;
import com.ixlatro.androidSDK.common.CompositionRoot;
import com.ixlatro.androidSDK.common.OnSurveyCompletionListener;
import com.ixlatro.androidSDK.common.SdkManagerImpl;
import com.ixlatro.androidSDK.networking.models.survey.Datum;
import com.ixlatro.androidSDK.networking.models.survey.GetSurveyQuestions;
import com.ixlatro.androidSDK.networking.models.survey.Labels;
import com.ixlatro.androidSDK.networking.models.survey.RuleSet;
import com.ixlatro.androidSDK.networking.models.survey.SurveyTheme;
import com.ixlatro.androidSDK.networking.models.survey.Validation;
import com.ixlatro.androidSDK.viewCrawler.RatingBar;
import com.ixlatro.androidSDK.webView.WebViewActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field is static and the class has no instance state, so only one survey dialog and one
 * question list exist at a time.
 */
public final class SurveyFormDialog {

    /**
     * Question type strings matched case-sensitively by the switch in setDialogUI against
     * Datum.getQuestionType; the value "intro_prompt" maps to the feedback layout without an input
     * box.
     */
    public static final String TYPE_TEXT_FEEDBACK = "intro_prompt";
    public static final String TYPE_NPS_FEEDBACK = "nps_feedback";
    public static final String TYPE_STAR_FEEDBACK = "star_feedback";
    public static final String TYPE_SCALE_FEEDBACK = "scale_feedback";
    public static final String TYPE_INPUT_FEEDBACK = "input_feedback";
    public static final String TYPE_EMOJI_FEEDBACK = "emoji_feedback";
    public static final String TYPE_SINGLE_SELECT_FEEDBACK = "single_select_feedback";
    public static final String TYPE_MULTI_SELECT_FEEDBACK = "multi_select_feedback";
    public static final String TYPE_DATA_COLLECTION = "data_collection";

    /**
     * Rule set types for text and multi-select answers, compared with equalsIgnoreCase against
     * RuleSet.getRuleType; "submit" is also honoured by the rating and no-input paths.
     */
    public static final String RULE_SET_TYPE_IN_LIST_ONCE = "in_list_once";
    public static final String RULE_SET_TYPE_IN_LIST_EXACT = "in_list_exact";
    public static final String RULE_SET_TYPE_SUBMIT = "submit";

    /**
     * Codes passed to submitSurveyResponse and switched on in updateDialog. NORMAL moves to the
     * next position in list, while SUBMIT and OTHER jump to the question whose order equals the
     * given skipTo, or end the survey when it is -1.
     */
    public static final int RULE_TYPE_NORMAL = 0;
    public static final int RULE_TYPE_SUBMIT = 1;
    public static final int RULE_TYPE_OTHER = 2;

    /**
     * Comparison operators for rating answers, used only by submitRating, which compares the
     * integer rating with RuleSet.getOption.
     */
    public static final String SCALE_RULE_SET_EQ = "eq";
    public static final String SCALE_RULE_SET_NEQ = "neq";
    public static final String SCALE_RULE_SET_GT = "gt";
    public static final String SCALE_RULE_SET_GTE = "gte";
    public static final String SCALE_RULE_SET_LT = "lt";
    public static final String SCALE_RULE_SET_LTE = "lte";

    /**
     * The one live dialog; show creates it anew, and setDialogUI and setUIforThanksForm replace
     * its content view. checkMultiselectConditions reads this field rather than a parameter, so it
     * always acts on the current dialog.
     */
    private static Dialog dialog;

    /**
     * Questions from the survey response in server order; pos indexes into it and updateDialog
     * searches it by question order.
     */
    private static ArrayList<Datum> list;

    /**
     * Index in list of the question on screen; show resets it to 0 and setProgress derives the bar
     * value from it.
     */
    private static int pos = 0;

    private static GetSurveyQuestions surveyQuestions;

    /**
     * Whether the input submit button may send. The initial mandatory check, the text watcher and
     * the validation result set it, and a tap while it is false builds the parameters but sends
     * nothing.
     */
    private static boolean allowClick = true;

    private static String mTrigger;
    private static OnSurveyCompletionListener surveyCompletionListener;
    /**
     * Theme colors as strings for Color.parseColor, filled by setColorFromTheme. A UI method run
     * before they are set passes null to parseColor. Some carry an added alpha byte, as set there.
     */
    private static String backgroundColor;
    private static String headerColor;
    private static String subHeaderColor;
    private static String buttonColor;
    private static String buttontextColor;
    private static String poweredByColor;
    private static String selectedBackgroundColor;
    private static String selectedStrokeColor;
    private static String unSelectedBackgroundColor;
    private static String unSelectedStrokeColor;
    private static String textColor;
    private static String selectedTextColor;
    private static String selectedBorderColor;
    private static String selectedOptionBgColor;
    private static String selectedRadioButtonColor;
    private static String radioButtonColor;
    private static String rangeBorderColor;
    private static String rangeBackgroundColor;
    private static String selectedRangeHighlightColor;
    private static String inputBorderColor;
    private static String inputBackgroundColor;
    private static String secondaryTextColor;

    /**
     * Set once the user taps submit on a multi-select question, so the mandatory timer shows the
     * error only after a first attempt; reset when such a question is set up.
     */
    private static boolean isButtonClicked;

    /**
     * Time in milliseconds when the current question appeared. It is reset in show and in each
     * setDialogUI call that renders a question, and it is sent with every response.
     */
    private static long questionLaunchTime;

    /**
     * Exposed so code outside this class can reuse the themed sub-header and text colors.
     */
    public static String getSubHeaderColor() {
        return subHeaderColor;
    }

    public static String getTextColor() {
        return textColor;
    }

    /**
     * Returns false both when no dialog was ever created and when one exists but is hidden.
     */
    public static boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }


    /**
     * Returns early, showing nothing, for a null activity, a finishing activity or shouldSkip.
     * Otherwise it replaces any earlier dialog, applies the theme, renders the first question,
     * wires the close button, reports the survey as shown and then displays the window.
     */
    public static void show(Activity mActivity, String trigger, GetSurveyQuestions surveyQuestionsData, boolean shouldSkip, OnSurveyCompletionListener completionListener) {

        if (mActivity == null) {
            return;
        }

        // Showing on a finishing activity is skipped; instead "t" is saved through
        // saveCanShowSurvey, and any exception from that save is swallowed.
        if (mActivity.isFinishing()){
            try{
                new CompositionRoot(mActivity).saveCanShowSurvey("t");
            }catch (Exception ignored){}

            return;
        }

        // Checked after the finishing test, so the flag is saved only for a finishing activity and
        // never for a skip.
        if(shouldSkip){
            return;
        }


        // Stored first because every parameter map built later reads mTrigger.
        SurveyFormDialog.mTrigger = trigger;

        // The dialog field is overwritten just below, so the earlier dialog must be dismissed now,
        // or it would stay on screen with no reference left to close it.
        try {
            dismissDialog(mActivity);
        } catch (Exception ignored) {
        }

        // The layout set here is the default; setDialogUI sets its own layout for each question
        // type and replaces this one.
        dialog = new Dialog(mActivity, R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_survey);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        pos = 0;
        // Resizes the window when the soft keyboard opens, so the input box and the submit button
        // are laid out above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        surveyQuestions = surveyQuestionsData;
        // The theme must be applied before setDialogUI, because the first question's setup parses
        // the color fields.
        if (surveyQuestions != null) {

            if (surveyQuestions.getData() != null && surveyQuestions.getData().getSurvey() != null) {
                if (surveyQuestions.getData().getSurvey().getSurveyTheme() != null) {
                    setColorFromTheme(surveyQuestions.getData().getSurvey().getSurveyTheme());
                }
            }


            // list is taken straight from the response, and updateDialog later reads the same list
            // when moving between questions.
            if (surveyQuestions.getData() != null && surveyQuestions.getData().getQuestions() != null) {
                list = surveyQuestions.getData().getQuestions();

                // With an empty list nothing is rendered, and the default dialog_survey layout set
                // above stays in place.
                if (list != null && !list.isEmpty() && pos < list.size()) {
                    setDialogUI(list.get(pos), dialog, mActivity);
                }
            }


        }

        // Restamped after the first question is built, so the launch time is taken just before the
        // window is shown.
        questionLaunchTime = System.currentTimeMillis();

        // Wired on the layout that setDialogUI just installed. Each per-type setup method repeats
        // this binding because setContentView replaces the close view.
        if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
            dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                if (surveyQuestions.getData() != null && surveyQuestions.getData().getSurvey() != null) {
                    String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                    String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                    new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
                }
            });
        } else {
            dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
        }


        // The shown event is reported before dialog.show, so it is sent even if show then throws
        // and the exception is ignored.
        String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
        String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
        new SdkManagerImpl(dialog.getContext()).userShownSurvey(surveyId, groupId);


        // The completion listener stored here is later passed to completeSurvey from the thanks
        // step.
        try {
            SurveyFormDialog.surveyCompletionListener = completionListener;
            dialog.show();

        } catch (Exception ignored) {

        }
    }

    /**
     * Dismisses only a showing dialog whose activity is still alive; any exception is ignored, so
     * callers need no guard.
     */
    public static void dismissDialog(Activity mActivity) {
        try {
            if (dialog != null && dialog.isShowing() && mActivity != null && !mActivity.isFinishing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * Picks the layout and setup method from the question type. A null question does nothing, and
     * a type that matches no case leaves the current content and listeners in place. Each case
     * returns after its setup.
     */
    private static void setDialogUI(Datum datum, Dialog dialog, Activity mActivity) {
        if (datum == null) {
            return;
        }

        // Restarting the timer here gives each question its own launch time for the response that
        // follows.
        questionLaunchTime = System.currentTimeMillis();

        // Set for every question because the same window persists across content swaps. The
        // transparent window background leaves the drawable that setBackgroundColor puts on the
        // root view as the only visible background.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.25f);
        switch (datum.getQuestionType()) {
            case TYPE_TEXT_FEEDBACK:
                // Intro prompts share the feedback layout with input questions; false hides the
                // text box and turns the button into a plain continue or link action.
                dialog.setContentView(R.layout.dialog_survey);
                setUIforFeedbackForm(datum, dialog, false);
                return;
            case TYPE_INPUT_FEEDBACK:
            case TYPE_DATA_COLLECTION:
                dialog.setContentView(R.layout.dialog_survey);
                setUIforFeedbackForm(datum, dialog, true);
                return;
            // NPS and scale questions share one layout; the flag picks the 0 to 10 row or the 1 to
            // 5 row.
            case TYPE_NPS_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_rating);
                setUIforRatingForm(datum, dialog, true);
                return;
            case TYPE_SCALE_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_rating);
                setUIforRatingForm(datum, dialog, false);
                return;
            // Star and emoji questions each have their own layout and submit through
            // submitRatingOnce rather than on a button tap.
            case TYPE_STAR_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_star_rating);
                setUIforStarRating(datum, dialog);
                return;
            case TYPE_EMOJI_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_emoji);
                setUIforEmojiFeedback(datum, dialog);
                return;
            // Single- and multi-select questions share the list layout; the activity is passed on
            // for the multi-select timer.
            case TYPE_SINGLE_SELECT_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_list);
                setUIforListForm(datum, dialog, true, mActivity);
                return;
            case TYPE_MULTI_SELECT_FEEDBACK:
                dialog.setContentView(R.layout.dialog_survey_list);
                setUIforListForm(datum, dialog, false, mActivity);

        }
    }

    /**
     * Ends the survey. completeSurvey is called only when IxlaTroSDK reports a valid response.
     * The thanks card, if enabled, dismisses itself after 3000 ms, and otherwise the survey is
     * dismissed immediately.
     */
    private static void setUIforThanksForm(Dialog dialog) {
        // Colors the root of the layout currently installed, before the thanks layout may replace
        // it.
        setBackgroundColor(dialog);

        String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
        String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
        if (IxlaTroSDK.getValidResponse()) {
            new SdkManagerImpl(dialog.getContext()).completeSurvey(surveyId, groupId, surveyCompletionListener, mTrigger);
        }

        // Builds the thanks card on a fresh layout, so the theme colors, powered-by row and close
        // button are applied again to its new views.
        if (surveyQuestions.getData().getSurvey().isShowThanksCard()) {
            dialog.setContentView(R.layout.dialog_survey_thanks);
            TextView tvHeading = dialog.findViewById(R.id.tvHeading);

            tvHeading.setText(surveyQuestions.getData().getSurvey().getThanksCardTitle());
            TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
            tvHeading.setTextColor(Color.parseColor(headerColor));
            tvSubHeading.setTextColor(Color.parseColor(subHeaderColor));
            LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
            TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
            TextView tvCompany = dialog.findViewById(R.id.tvCompany);
            setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);

            tvSubHeading.setText(surveyQuestions.getData().getSurvey().getThanksCardDesc());

            if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
                dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.ivClose).setOnClickListener(v -> new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog));
            } else {
                dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
            }


            // Handler() binds to the calling thread's Looper. The close button stays usable during
            // the 3000 ms wait.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
            }, 3000);

        } else {
            new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
        }
    }

    /**
     * Renders a five-emoji question. A tap enlarges the chosen emoji, dims the other four and
     * submits its index, "1" to "5", as the rating through submitRatingOnce.
     */
    private static void setUIforEmojiFeedback(Datum datum, Dialog dialog) {
        LinearLayout layoutQuestion = dialog.findViewById(R.id.llQuestion);
        TextView tvHeading = dialog.findViewById(R.id.tvHeading);
        TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
        ImageView ivQuestionImg = dialog.findViewById(R.id.ivQuestionImg);
        setBackgroundColor(dialog);
        setTextColor(layoutQuestion, tvHeading, tvSubHeading, datum, dialog);
        setQuestionImg(ivQuestionImg, datum, dialog);
        // The progress bar reflects the position before this question, as computed by setProgress.
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        setProgress(progressBar);
        LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
        TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
        TextView tvCompany = dialog.findViewById(R.id.tvCompany);
        setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);

        if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
            dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
            });
        } else {
            dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
        }

        // Reset for each question, so the first emoji tap on this question can submit even if a
        // previous star or emoji question set the flag.
        isApiInProgress = false;


        ImageView emoji_1 = dialog.findViewById(R.id.ivEmoji1);
        ImageView emoji_2 = dialog.findViewById(R.id.ivEmoji2);
        ImageView emoji_3 = dialog.findViewById(R.id.ivEmoji3);
        ImageView emoji_4 = dialog.findViewById(R.id.ivEmoji4);
        ImageView emoji_5 = dialog.findViewById(R.id.ivEmoji5);
        // Each emoji click shrinks the others to alpha 30 out of 255, about 12%, and submits after
        // 500 ms so the selection is visible. As with the star rating, isApiInProgress lets only
        // the first of repeated taps within that window submit.
        emoji_1.setOnClickListener(view -> {
            // getDimension returns pixels as a float, and the cast truncates it; only the tapped
            // emoji grows to 52dp, while the others keep their size.
            emoji_1.getLayoutParams().height = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);
            emoji_1.getLayoutParams().width = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);

            emoji_2.setAlpha(30);
            emoji_3.setAlpha(30);
            emoji_4.setAlpha(30);
            emoji_5.setAlpha(30);
            new Handler().postDelayed(() -> submitRatingOnce(dialog, "1", datum), 500);
        });
        emoji_2.setOnClickListener(view -> {
            emoji_2.getLayoutParams().height = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);
            emoji_2.getLayoutParams().width = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);

            emoji_1.setAlpha(30);
            emoji_3.setAlpha(30);
            emoji_4.setAlpha(30);
            emoji_5.setAlpha(30);
            new Handler().postDelayed(() -> submitRatingOnce(dialog, "2", datum), 500);
        });
        emoji_3.setOnClickListener(view -> {
            emoji_3.getLayoutParams().height = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);
            emoji_3.getLayoutParams().width = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);

            emoji_1.setAlpha(30);
            emoji_2.setAlpha(30);
            emoji_4.setAlpha(30);
            emoji_5.setAlpha(30);
            new Handler().postDelayed(() -> submitRatingOnce(dialog, "3", datum), 500);
        });
        emoji_4.setOnClickListener(view -> {
            emoji_4.getLayoutParams().height = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);
            emoji_4.getLayoutParams().width = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);

            emoji_1.setAlpha(30);
            emoji_2.setAlpha(30);
            emoji_3.setAlpha(30);
            emoji_5.setAlpha(30);
            new Handler().postDelayed(() -> submitRatingOnce(dialog, "4", datum), 500);
        });
        emoji_5.setOnClickListener(view -> {
            emoji_5.getLayoutParams().height = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);
            emoji_5.getLayoutParams().width = (int) dialog.getContext().getResources().getDimension(R.dimen.dimen_52dp);

            emoji_1.setAlpha(30);
            emoji_2.setAlpha(30);
            emoji_3.setAlpha(30);
            emoji_4.setAlpha(30);
            new Handler().postDelayed(() -> submitRatingOnce(dialog, "5", datum), 500);
        });

    }


    /**
     * Returns an error message for a data_collection answer that breaks its validation, or "" when
     * the answer passes or no rule applies. Number fields check the format, then minLength, then
     * maxLength; email fields check the address pattern; both then run the generic length checks.
     * Example: number, min 6, max 10, "12345" gives "Please enter a 6 digit number".
     */
    private static String checkDataValidations(Datum datum, Validation validation, String data) {

        // Other question types are never validated here, even when they carry a Validation object.
        if (!Objects.equals(datum.getQuestionType(), TYPE_DATA_COLLECTION)) {
            return "";
        }

        if (validation == null || validation.getFieldType() == null) {
            return "";
        }

        // Lengths count the trimmed text, while the regex and the email pattern test the raw text,
        // so "123 " fails a number field on format, not on length.
        int textLength = data.trim().length();

        if (Objects.equals(validation.getFieldType(), "number")) {
            // Accepts an optional minus sign and an optional decimal part: "-12.5" passes, while
            // "1." and "1e3" fail. The sign and the point count toward the length, so "-12.5" has
            // length 5.
            if (!data.matches("-?\\d+(\\.\\d+)?")) {
                return "Please enter a " + validation.getMinLength() + " digit number";
            }

            // A bound of zero or less disables that side of the check.
            if (validation.getMinLength() > 0 && validation.getMinLength() > textLength) {
                return "Please enter a " + validation.getMinLength() + " digit number";
            }

            if (validation.getMaxLength() > 0 && validation.getMaxLength() < textLength) {
                return "Please enter a number with " + validation.getMinLength() + "-" + validation.getMaxLength() + " digits";
            }
        }

        if (Objects.equals(validation.getFieldType(), "email")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
                return "Please enter a valid Email Id";
            }
        }

        // Runs for any fieldType. For a number that passed the checks above, these conditions
        // already hold.
        if (validation.getMinLength() > 0 && validation.getMinLength() > textLength) {
            return "Please enter a " + validation.getMinLength() + "-character text.";
        }

        if (validation.getMaxLength() > 0 && validation.getMaxLength() < textLength) {
            return "Please enter a text with " + validation.getMinLength() + "-" + validation.getMaxLength() + " characters.";
        }

        return "";
    }


    /**
     * Builds the feedback layout. With showInput it shows a themed text box, keeps allowClick in
     * step with the mandatory and validation rules, and on submit routes the typed text through
     * the rule sets. Without input it hides the box, and the button sends a response with no text
     * and opens any CTA link.
     */
    private static void setUIforFeedbackForm(Datum datum, Dialog dialog, boolean showInput) {
        setBackgroundColor(dialog);
        LinearLayout layoutQuestion = dialog.findViewById(R.id.llQuestion);
        TextView tvHeading = dialog.findViewById(R.id.tvHeading);
        TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
        ImageView ivQuestionImg = dialog.findViewById(R.id.ivQuestionImg);
        setTextColor(layoutQuestion, tvHeading, tvSubHeading, datum, dialog);
        setQuestionImg(ivQuestionImg, datum, dialog);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        setProgress(progressBar);
        LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
        TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
        TextView tvCompany = dialog.findViewById(R.id.tvCompany);
        TextView tvError = dialog.findViewById(R.id.tvError);
        setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);

        if (showInput) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            EditText etReason = dialog.findViewById(R.id.etReason);
            etReason.setTextColor(Color.parseColor(textColor));
            // The question's own placeholder wins when it is non-empty. Example: a question
            // placeholder of "" and a survey placeholder of "Type here" give "Type here".
            // datum.getPlaceholder must not return null here.
            String placeHolder = surveyQuestions.getData().getSurvey().getPlaceholder();
            String questionPlaceholder = datum.getPlaceholder();
            etReason.setHint((questionPlaceholder.length() > 0) ? datum.getPlaceholder() : placeHolder);

            etReason.setHintTextColor(Color.parseColor(subHeaderColor));
            setEditTextBackground(etReason);
            TextView tvSubmit = dialog.findViewById(R.id.btnSubmitFeedback);
            // The box starts empty, so a mandatory question opens with a dimmed button and
            // allowClick false, while optional ones start enabled.
            if (datum.getIs_mandatory()) {
                if (etReason.getText().toString().trim().isEmpty()) {
                    setButtonText(tvSubmit, datum, true);
                    allowClick = false;
                } else {
                    setButtonText(tvSubmit, datum, false);
                    allowClick = true;
                }
            } else {
                setButtonText(tvSubmit, datum, false);
                allowClick = true;
            }

            if (surveyQuestions.getData().getSurvey().isRtlLanguage()) {
                etReason.setGravity(Gravity.RIGHT);
            }

            // Layout params take pixels, so data_collection gets a fixed box height of 150 pixels
            // regardless of screen density.
            if (Objects.equals(datum.getQuestionType(), TYPE_DATA_COLLECTION)) {
                etReason.getLayoutParams().height = 150;
            }

            // Recomputes the button state on every keystroke; for data_collection the validation
            // branch runs last, so its result wins.
            etReason.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // For data_collection, the validation check below runs after the mandatory
                    // check; valid input re-enables the button unless a mandatory answer is empty.
                    if (datum.getIs_mandatory()) {
                        if (etReason.getText().toString().trim().isEmpty()) {
                            setButtonText(tvSubmit, datum, true);
                            allowClick = false;
                        } else {
                            setButtonText(tvSubmit, datum, false);
                            allowClick = true;
                        }
                    }

                    if (Objects.equals(datum.getQuestionType(), TYPE_DATA_COLLECTION)) {
                        String errorMessage = checkDataValidations(datum, datum.getValidation(), etReason.getText().toString());
                        if (errorMessage.length() == 0 && (allowClick || !datum.getIs_mandatory())) {
                            setButtonText(tvSubmit, datum, false);
                            allowClick = true;
                        } else {
                            setButtonText(tvSubmit, datum, true);
                            allowClick = false;
                        }
                    }


                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Validation runs before allowClick is consulted, so a tap on a dimmed button still
            // reveals the error message.
            dialog.findViewById(R.id.btnSubmitFeedback).setOnClickListener(view -> {

                if (datum.getValidation() != null && datum.getValidation().getFieldType() != null) {
                    String errorMessage = checkDataValidations(datum, datum.getValidation(), etReason.getText().toString());
                    if (!errorMessage.isEmpty()) {
                        tvError.setText(errorMessage);
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        tvError.setVisibility(View.GONE);
                    }
                }


                // Keys shared with the other response paths; question_order is sent as a decimal
                // string.
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("survey_id", surveyQuestions.getData().getSurvey().getSurvey_id());
                params.put("group_id", surveyQuestions.getData().getSurvey().getGroup_id());
                params.put("trigger", mTrigger);
                params.put("survey_input", etReason.getText().toString());
                params.put("question_type", datum.getQuestionType());
                params.put("question_order", datum.getQuestionOrder() + "");
                params.put("question_id", datum.getQuestionId());
                // Restyles the box on each tap, including taps that send nothing.
                setEditTextBackground(etReason);
                if (allowClick) {
                    // Rules are read in order. An in_list_once rule whose options contain the
                    // trimmed text jumps to its skipTo; a miss moves on, and a miss on the last
                    // rule sends a NORMAL response with -1.
                    ArrayList<RuleSet> ruleSets = datum.getRuleSets();
                    if (ruleSets != null && !ruleSets.isEmpty()) {
                        for (int i = 0; i < ruleSets.size(); i++) {
                            RuleSet ruleSet = ruleSets.get(i);
                            int skipTo = ruleSet.getSkipTo();

                            String ruleType = ruleSet.getRuleType();

                            if (ruleType.equalsIgnoreCase(RULE_SET_TYPE_IN_LIST_ONCE)) {
                                ArrayList<String> options = ruleSet.getOptions();
                                String input = etReason.getText().toString();
                                // Matching is exact and case-sensitive after trimming: options
                                // ["yes"] match " yes " but not "Yes". The emptiness test uses the
                                // untrimmed text.
                                if (!input.isEmpty() && options != null && !options.isEmpty()) {
                                    if (options.contains(input.trim())) {
                                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                                        return;
                                    }
                                }

                                // Example: rules [in_list_once, in_list_once] with no match: the
                                // first miss continues, and the second, being last, sends NORMAL
                                // with -1.
                                if (i == ruleSets.size() - 1) {
                                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                                    return;
                                }

                            }
                            else if (ruleType.equalsIgnoreCase(RULE_SET_TYPE_SUBMIT)) {
                                // A submit rule sends its skipTo with RULE_TYPE_SUBMIT and ends
                                // the loop, even when it follows unmatched in_list_once rules.
                                new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_SUBMIT, skipTo, questionLaunchTime);
                                break;
                            }
                            else {
                                // As in the multi-select path, the submit and default branches
                                // send the one response for the input and stop.
                                new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, skipTo, questionLaunchTime);
                                break;
                            }

                        }
                    } else {
                        // With no rule sets a NORMAL response is sent, so updateDialog moves to
                        // the next position.
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                        return;
                    }

                }

            });
        } else {
            TextView tvSubmit = dialog.findViewById(R.id.btnSubmitFeedback);
            setButtonText(tvSubmit, datum, false);
            // The box is hidden and no survey_input key is sent; the button is painted enabled and
            // allowClick is not consulted on this path.
            dialog.findViewById(R.id.etReason).setVisibility(View.GONE);
            dialog.findViewById(R.id.btnSubmitFeedback).setOnClickListener(view -> {
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("survey_id", surveyQuestions.getData().getSurvey().getSurvey_id());
                params.put("group_id", surveyQuestions.getData().getSurvey().getGroup_id());
                params.put("trigger", mTrigger);
                params.put("question_type", datum.getQuestionType());
                params.put("question_order", datum.getQuestionOrder() + "");
                params.put("question_id", datum.getQuestionId());
                ArrayList<RuleSet> ruleSets = datum.getRuleSets();
                if (ruleSets != null && !ruleSets.isEmpty()) {
                    // An intro or CTA question sends one response, decided by its first rule set.
                    // Only "submit" rules carry their skipTo.
                    for (int i = 0; i < ruleSets.size(); i++) {
                        RuleSet ruleSet = ruleSets.get(i);
                        int skipTo = ruleSet.getSkipTo();
                        if (ruleSet.getRuleType().equalsIgnoreCase(RULE_SET_TYPE_SUBMIT)) {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_SUBMIT, skipTo, questionLaunchTime);
                        } else {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                        }
                        break;
                    }
                } else {
                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                }

                // The link opens after the response call has been made for this question.
                if (datum.getCtaLink() != null && !datum.getCtaLink().isEmpty()) {
                    WebViewActivity.openWebPage(dialog.getContext(), datum.getCtaLink());
                }

            });
        }

        // Rebound here because this question's layout replaced the earlier close button.
        if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
            dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
            });
        } else {
            dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
        }


    }

    /**
     * Guard shared by star and emoji questions. It is set true on the first submit and reset when
     * either kind of question is set up; NPS and scale taps do not use it.
     */
    private static boolean isApiInProgress;

    /**
     * Builds an NPS or scale question. Every cell of both rows is styled and bound, and the flag
     * only hides one row. A tap disables that cell, restyles it as selected and submits its label
     * text as the rating.
     */
    private static void setUIforRatingForm(Datum datum, Dialog dialog, boolean isNPS) {
        setBackgroundColor(dialog);
        LinearLayout layoutQuestion = dialog.findViewById(R.id.llQuestion);
        TextView tvHeading = dialog.findViewById(R.id.tvHeading);
        TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
        ImageView ivQuestionImg = dialog.findViewById(R.id.ivQuestionImg);
        setTextColor(layoutQuestion, tvHeading, tvSubHeading, datum, dialog);
        setQuestionImg(ivQuestionImg, datum, dialog);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        setProgress(progressBar);
        LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
        TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
        TextView tvCompany = dialog.findViewById(R.id.tvCompany);
        setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);
        View layoutRatingTen = dialog.findViewById(R.id.layoutRatingTen);

        if (isNPS) {
            layoutRatingTen.setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.layoutRatingFive).setVisibility(View.GONE);
        } else {
            layoutRatingTen.setVisibility(View.GONE);
            dialog.findViewById(R.id.layoutRatingFive).setVisibility(View.VISIBLE);
        }


        // The left and right labels are set only when the question has properties with labels;
        // otherwise the layout's own text stays.
        if (datum.getProperties() != null && datum.getProperties().getLabels() != null) {
            Labels labels = datum.getProperties().getLabels();
            ((TextView) dialog.findViewById(R.id.tvLabel1)).setText(labels.getLeft());
            ((TextView) dialog.findViewById(R.id.tvLabel1)).setTextColor(Color.parseColor(subHeaderColor));
            ((TextView) dialog.findViewById(R.id.tvLabel2)).setText(labels.getRight());
            ((TextView) dialog.findViewById(R.id.tvLabel2)).setTextColor(Color.parseColor(subHeaderColor));
        }

        if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
            dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
            });
        } else {
            dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
        }

        // Cells start enabled, so the style helpers give them range colors; the first and last
        // cell of each row use the start and end drawables.
        TextView tvRate1 = dialog.findViewById(R.id.tvRate1);
        tvRate1.setTextColor(Color.parseColor(textColor));
        setSelectedStartEndBackgroundColor(tvRate1, false);
        TextView tvRate2 = dialog.findViewById(R.id.tvRate2);
        tvRate2.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRate2);
        TextView tvRate3 = dialog.findViewById(R.id.tvRate3);
        tvRate3.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRate3);
        TextView tvRate4 = dialog.findViewById(R.id.tvRate4);
        tvRate4.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRate4);
        TextView tvRate5 = dialog.findViewById(R.id.tvRate5);
        tvRate5.setTextColor(Color.parseColor(textColor));
        setSelectedStartEndBackgroundColor(tvRate5, true);


        TextView tvRating0 = dialog.findViewById(R.id.tvRating0);
        tvRating0.setTextColor(Color.parseColor(textColor));
        setSelectedStartEndBackgroundColor(tvRating0, false);
        TextView tvRating1 = dialog.findViewById(R.id.tvRating1);
        tvRating1.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating1);
        TextView tvRating2 = dialog.findViewById(R.id.tvRating2);
        tvRating2.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating2);
        TextView tvRating3 = dialog.findViewById(R.id.tvRating3);
        tvRating3.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating3);
        TextView tvRating4 = dialog.findViewById(R.id.tvRating4);
        tvRating4.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating4);
        TextView tvRating5 = dialog.findViewById(R.id.tvRating5);
        tvRating5.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating5);
        TextView tvRating6 = dialog.findViewById(R.id.tvRating6);
        tvRating6.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating6);
        TextView tvRating7 = dialog.findViewById(R.id.tvRating7);
        tvRating7.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating7);
        TextView tvRating8 = dialog.findViewById(R.id.tvRating8);
        tvRating8.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating8);
        TextView tvRating9 = dialog.findViewById(R.id.tvRating9);
        tvRating9.setTextColor(Color.parseColor(textColor));
        setSelectedBackgroundColor(tvRating9);
        TextView tvRating10 = dialog.findViewById(R.id.tvRating10);
        tvRating10.setTextColor(Color.parseColor(textColor));
        setSelectedStartEndBackgroundColor(tvRating10, true);

        tvRate1.setOnClickListener(view -> {
            // Disabling comes before restyling because the helpers pick selected colors for a
            // disabled view. The label text is passed as is, so submitRating parses it as an
            // integer.
            tvRate1.setEnabled(false);
            setSelectedStartEndBackgroundColor(tvRate1, false);
            submitRating(dialog, tvRate1.getText().toString(), datum);
        });
        tvRate2.setOnClickListener(view -> {
            tvRate2.setEnabled(false);
            setSelectedBackgroundColor(tvRate2);
            submitRating(dialog, tvRate2.getText().toString(), datum);
        });
        tvRate3.setOnClickListener(view -> {
            tvRate3.setEnabled(false);
            setSelectedBackgroundColor(tvRate3);
            submitRating(dialog, tvRate3.getText().toString(), datum);
        });
        tvRate4.setOnClickListener(view -> {
            tvRate4.setEnabled(false);
            setSelectedBackgroundColor(tvRate4);
            submitRating(dialog, tvRate4.getText().toString(), datum);
        });
        tvRate5.setOnClickListener(view -> {
            tvRate5.setEnabled(false);
            setSelectedStartEndBackgroundColor(tvRate5, true);
            submitRating(dialog, tvRate5.getText().toString(), datum);
        });

        // The 0 to 10 row follows the same pattern, with tvRating0 and tvRating10 using the start
        // and end drawables.
        tvRating0.setOnClickListener(view -> {
            tvRating0.setEnabled(false);
            setSelectedStartEndBackgroundColor(tvRating0, false);
            submitRating(dialog, tvRating0.getText().toString(), datum);
        });
        tvRating1.setOnClickListener(view -> {
            tvRating1.setEnabled(false);
            setSelectedBackgroundColor(tvRating1);
            submitRating(dialog, tvRating1.getText().toString(), datum);
        });
        tvRating2.setOnClickListener(view -> {
            tvRating2.setEnabled(false);
            setSelectedBackgroundColor(tvRating2);
            submitRating(dialog, tvRating2.getText().toString(), datum);
        });
        tvRating3.setOnClickListener(view -> {
            tvRating3.setEnabled(false);
            setSelectedBackgroundColor(tvRating3);
            submitRating(dialog, tvRating3.getText().toString(), datum);
        });
        tvRating4.setOnClickListener(view -> {
            tvRating4.setEnabled(false);
            setSelectedBackgroundColor(tvRating4);
            submitRating(dialog, tvRating4.getText().toString(), datum);
        });

        tvRating5.setOnClickListener((view) -> {
            tvRating5.setEnabled(false);
            setSelectedBackgroundColor(tvRating5);
            submitRating(dialog, tvRating5.getText().toString(), datum);
        });
        tvRating6.setOnClickListener((view) -> {
            tvRating6.setEnabled(false);
            setSelectedBackgroundColor(tvRating6);
            submitRating(dialog, tvRating6.getText().toString(), datum);
        });
        tvRating7.setOnClickListener((view) -> {
            tvRating7.setEnabled(false);
            setSelectedBackgroundColor(tvRating7);
            submitRating(dialog, tvRating7.getText().toString(), datum);
        });
        tvRating8.setOnClickListener((view) -> {
            tvRating8.setEnabled(false);
            setSelectedBackgroundColor(tvRating8);
            submitRating(dialog, tvRating8.getText().toString(), datum);
        });
        tvRating9.setOnClickListener((view) -> {
            tvRating9.setEnabled(false);
            setSelectedBackgroundColor(tvRating9);
            submitRating(dialog, tvRating9.getText().toString(), datum);
        });
        tvRating10.setOnClickListener((view) -> {
            tvRating10.setEnabled(false);
            setSelectedStartEndBackgroundColor(tvRating10, true);
            submitRating(dialog, tvRating10.getText().toString(), datum);
        });
    }

    /**
     * Builds a star question; a change to the rating submits the rounded value once, through
     * submitRatingOnce, after 500 ms.
     */
    private static void setUIforStarRating(Datum datum, Dialog dialog) {
        LinearLayout layoutQuestion = dialog.findViewById(R.id.llQuestion);
        TextView tvHeading = dialog.findViewById(R.id.tvHeading);
        TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
        ImageView ivQuestionImg = dialog.findViewById(R.id.ivQuestionImg);
        setBackgroundColor(dialog);
        setTextColor(layoutQuestion, tvHeading, tvSubHeading, datum, dialog);
        setQuestionImg(ivQuestionImg, datum, dialog);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        setProgress(progressBar);
        LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
        TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
        TextView tvCompany = dialog.findViewById(R.id.tvCompany);
        setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);

        if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
            dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
            });
        } else {
            dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
        }

        isApiInProgress = false;

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

        // Fires on every rating change. Example: 3.5 rounds to 4 and submits "4", while 0.4 rounds
        // to 0 and sends nothing. Each change schedules its own delayed call, and only the first
        // to reach submitRatingOnce sends.
        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
            new Handler().postDelayed(() -> {
                int value = Math.round(rating);
                if (value > 0) {
                    submitRatingOnce(dialog, String.valueOf(value), datum);
                }
            }, 500);
        });
    }


    /**
     * Builds a single- or multi-select question. Single select hands the answer to the adapter and
     * hides the submit button. Multi select keeps the button, checks the other-text and mandatory
     * rules, and sends the chosen options through checkMultiselectConditions.
     */
    private static void setUIforListForm(Datum mDatum, Dialog dialog, boolean isSingleSelect, Activity mActivity) {
        setBackgroundColor(dialog);
        LinearLayout layoutQuestion = dialog.findViewById(R.id.llQuestion);
        TextView tvHeading = dialog.findViewById(R.id.tvHeading);
        TextView tvSubHeading = dialog.findViewById(R.id.tvSubHeading);
        ImageView ivQuestionImg = dialog.findViewById(R.id.ivQuestionImg);
        setTextColor(layoutQuestion, tvHeading, tvSubHeading, mDatum, dialog);
        setQuestionImg(ivQuestionImg, mDatum, dialog);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        setProgress(progressBar);
        LinearLayout layoutPoweredBy = dialog.findViewById(R.id.layoutPoweredBy);
        TextView tvPoweredBy = dialog.findViewById(R.id.tvPoweredBy);
        TextView tvCompany = dialog.findViewById(R.id.tvCompany);
        setPoweredByTextColor(tvPoweredBy, tvCompany, layoutPoweredBy);


        if (isSingleSelect) {
            if (mDatum.getProperties() != null && mDatum.getProperties().getOptions() != null && !mDatum.getProperties().getOptions().isEmpty()) {
                // The adapter receives everything a response needs: the SDK manager, this
                // parameter map, the dialog and the launch time. With no options, no adapter is
                // attached on this path.
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("survey_id", surveyQuestions.getData().getSurvey().getSurvey_id());
                params.put("group_id", surveyQuestions.getData().getSurvey().getGroup_id());
                params.put("trigger", mTrigger);
                params.put("question_type", mDatum.getQuestionType());
                params.put("question_order", mDatum.getQuestionOrder() + "");
                params.put("question_id", mDatum.getQuestionId());
                RecyclerView rvOptions = dialog.findViewById(R.id.rvOptions);
                rvOptions.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
                SurveyQuestionsSingleSelectListAdapter adapter = new SurveyQuestionsSingleSelectListAdapter(new SdkManagerImpl(dialog.getContext()), params, dialog, questionLaunchTime);
                adapter.setOptionsList(mDatum.getProperties().getOptions());
                adapter.setDatum(mDatum);
                adapter.setSelectedColors(Color.parseColor(selectedOptionBgColor), Color.parseColor(selectedBorderColor), Color.parseColor(selectedTextColor), Color.parseColor(radioButtonColor));
                adapter.setUnSelectedColors(Color.parseColor(unSelectedBackgroundColor), Color.parseColor(unSelectedStrokeColor), Color.parseColor(headerColor), Color.parseColor(selectedRadioButtonColor));
                rvOptions.setAdapter(adapter);
                dialog.findViewById(R.id.btnSubmitAnswer).setVisibility(View.GONE);
                TextView btnSubmit = dialog.findViewById(R.id.btnSubmitAnswer);
                setButtonText(btnSubmit, mDatum, false);
            }

            if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
                dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                    String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                    String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                    new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
                });
            } else {
                dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
            }

        } else {

            // Reset so that an error state from a previous multi-select question does not show
            // before the first tap here.
            isButtonClicked = false;
            SurveyQuestionsListAdapter adapter = new SurveyQuestionsListAdapter(dialog);
            TextView btnSubmit = dialog.findViewById(R.id.btnSubmitAnswer);
            setButtonText(btnSubmit, mDatum, false);
            RecyclerView rvOptions = dialog.findViewById(R.id.rvOptions);
            rvOptions.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
            adapter.setSelectedColors(
                    Color.parseColor(selectedOptionBgColor),
                    Color.parseColor(selectedBorderColor),
                    Color.parseColor(selectedTextColor),
                    Color.parseColor(radioButtonColor)
            );
            adapter.setUnSelectedColors(
                    Color.parseColor(unSelectedBackgroundColor),
                    Color.parseColor(unSelectedStrokeColor),
                    Color.parseColor(headerColor),
                    Color.parseColor(selectedRadioButtonColor)
            );

            if (mDatum.getProperties() != null && mDatum.getProperties().getOptions() != null && !mDatum.getProperties().getOptions().isEmpty()) {
                adapter.setOptionsList(mDatum.getProperties().getOptions());
                rvOptions.setAdapter(adapter);

            }

            if (surveyQuestions.getData().getSurvey().isIs_dismissible()) {
                dialog.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.ivClose).setOnClickListener(v -> {
                    String surveyId = surveyQuestions.getData().getSurvey().getSurvey_id();
                    String groupId = surveyQuestions.getData().getSurvey().getGroup_id();
                    new SdkManagerImpl(dialog.getContext()).dismissSurvey(surveyId, groupId, dialog);
                });
            } else {
                dialog.findViewById(R.id.ivClose).setVisibility(View.GONE);
            }

            // For mandatory multi-select, the error label is refreshed every 500 ms on the UI
            // thread. The timer is cancelled after a successful mandatory submit, or when the
            // dialog is dismissed; an optional question starts none.
            Timer timer = mDatum.getIs_mandatory() ? new Timer() : null;
            if (mDatum.getIs_mandatory()) {
                dialog.setOnDismissListener(d -> timer.cancel());
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(() -> {
                                if (adapter.getSelectedOptionList() != null && !adapter.getSelectedOptionList().isEmpty()) {
                                    dialog.findViewById(R.id.tvError).setVisibility(View.GONE);
                                } else {
                                    if (isButtonClicked) {
                                        dialog.findViewById(R.id.tvError).setVisibility(View.VISIBLE);
                                    }

                                }
                            });
                        }
                    }
                }, 0, 500L);
            }

            // The other-text check runs before isButtonClicked is set. A nonzero isOtherActive
            // with empty text shows the error and sends nothing.
            dialog.findViewById(R.id.btnSubmitAnswer).setOnClickListener(view -> {
                if (adapter.isOtherActive != 0 && adapter.getTextInput().isEmpty()) {
                    dialog.findViewById(R.id.tvError).setVisibility(View.VISIBLE);
                    return;
                }
                // This flag is static; it is set back to false when the next multi-select
                // question is set up.
                isButtonClicked = true;
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("survey_id", surveyQuestions.getData().getSurvey().getSurvey_id());
                params.put("group_id", surveyQuestions.getData().getSurvey().getGroup_id());
                params.put("trigger", mTrigger);
                params.put("question_type", mDatum.getQuestionType());
                params.put("question_order", mDatum.getQuestionOrder() + "");
                params.put("question_id", mDatum.getQuestionId());
                // The selection is sent as the string form of the adapter's answer array, and the
                // other-option text is sent alongside it.
                params.put("responses", adapter.selectedAnswerArray().toString());
                params.put("survey_input", adapter.getTextInput());

                if (mDatum.getIs_mandatory()) {
                    if (adapter.getSelectedOptionList() == null || adapter.getSelectedOptionList().isEmpty()) {
                        dialog.findViewById(R.id.tvError).setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // Cancelling the timer once a mandatory answer is accepted stops later
                        // ticks from changing the error label; purge removes cancelled tasks from
                        // the timer's queue.
                        timer.cancel();
                        timer.purge();
                        dialog.findViewById(R.id.tvError).setVisibility(View.GONE);
                    }
                }

                adapter.setOptionsList(mDatum.getProperties().getOptions());
                rvOptions.setAdapter(adapter);


                // The rule walk decides which submitSurveyResponse call is made and with which
                // code.
                checkMultiselectConditions(adapter, params, mDatum);


            });
        }


    }

    /**
     * Walks the rule sets in order and makes one submitSurveyResponse call. in_list_once needs any
     * overlap between the rule options and the selection, in_list_exact needs the same set with
     * the same size, and submit or any other type decides at once. With no rule sets, or when the
     * last in-list rule misses, NORMAL with -1 is sent. Example: options [A, B] and selection [B,
     * C]: in_list_once matches, in_list_exact does not.
     */
    private static void checkMultiselectConditions(SurveyQuestionsListAdapter adapter, HashMap<String, String> params, Datum datum) {
        ArrayList<RuleSet> ruleSets = datum.getRuleSets();
        if (ruleSets != null && !ruleSets.isEmpty()) {


            for (int i = 0; i < ruleSets.size(); i++) {
                RuleSet ruleSet = ruleSets.get(i);
                String ruleType = ruleSet.getRuleType();

                if (ruleType.equalsIgnoreCase(RULE_SET_TYPE_IN_LIST_ONCE)) {
                    ArrayList<String> options = ruleSet.getOptions();
                    int nextQuestion = ruleSet.getSkipTo();
                    // With nothing selected no in-list rule can match, so the walk moves on; on
                    // the last rule it sends NORMAL with -1.
                    if (adapter.getSelectedOptionList() == null || adapter.getSelectedOptionList().isEmpty()) {

                        if (i == ruleSets.size() - 1) {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);

                        }
                        continue;
                    }
                    ArrayList<String> optionMatchList = adapter.getSelectedOptionList();
                    if (options != null && !options.isEmpty() && !optionMatchList.isEmpty()) {
                        // The intersection is taken on a copy, so the rule set keeps its own
                        // options for a later answer to the same question.
                        ArrayList<String> matched = new ArrayList<>(options);
                        matched.retainAll(optionMatchList);

                        if (!matched.isEmpty()) {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, nextQuestion, questionLaunchTime);
                            return;
                        }
                    }



                    if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                        return;
                    }

                }
                else if (ruleType.equalsIgnoreCase(RULE_SET_TYPE_IN_LIST_EXACT)) {
                    ArrayList<String> options = ruleSet.getOptions();
                    int skipTo = ruleSet.getSkipTo();
                    if (adapter.getSelectedOptionList() == null || adapter.getSelectedOptionList().isEmpty()) {

                        if (i == ruleSets.size() - 1) {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);

                        }
                        continue;
                    }
                    ArrayList<String> optionMatchList = adapter.getSelectedOptionList();
                    if (options != null && !options.isEmpty() && !optionMatchList.isEmpty()) {
                        // Example: options [A, B] and selection [B, A] match; [A, B, C] fails on
                        // size, and [A] fails containsAll.
                        boolean ifOptionsPresent = optionMatchList.containsAll(options) && (optionMatchList.size() == options.size());

                        if (ifOptionsPresent) {
                            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                            return;
                        }
                    }

                    if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                        return;
                    }

                }

                else if (ruleType.equalsIgnoreCase(RULE_SET_TYPE_SUBMIT)) {
                    // A submit rule fires as soon as it is reached, even when earlier in-list
                    // rules did not match.
                    int skipTo = ruleSet.getSkipTo();
                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_SUBMIT, skipTo, questionLaunchTime);
                    break;
                }

                else {
                    // Any unrecognised rule type sends NORMAL with -1 at once and ends the walk.
                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    break;
                }
            }
        } else {
            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
        }
    }

    /**
     * A non-empty image reference is loaded into the view by Glide; otherwise the view is set to
     * GONE and takes no space.
     */
    private static void setQuestionImg(ImageView ivQuestionImg, Datum datum, Dialog dialog) {
        if (datum.getQuestionImg() != null && !datum.getQuestionImg().isEmpty()) {
            Glide.with(dialog.getContext()).load(datum.getQuestionImg()).into(ivQuestionImg);
        } else {
            ivQuestionImg.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the CTA text and recolors the button's fill. The background must be a StateListDrawable
     * whose first child is a GradientDrawable, or the casts throw ClassCastException. The disabled
     * branch changes only the fill, so the text keeps whatever color it last had.
     */
    private static void setButtonText(TextView tvSubmitAnswer, Datum datum, boolean isDisable) {
        tvSubmitAnswer.setText(datum.getCtaText());
        StateListDrawable buttonStateDrawable = (StateListDrawable) tvSubmitAnswer.getBackground();
        DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) buttonStateDrawable.getConstantState();
        Drawable[] drawableItems = containerState.getChildren();
        GradientDrawable inputBox = (GradientDrawable) drawableItems[0];

        if (isDisable) {
            // "#4D" prefix gives the disabled button about 30% alpha
            inputBox.setColor(Color.parseColor(buttonColor.replace("#", "#4D")));

        } else {
            inputBox.setColor(Color.parseColor(buttonColor));
            tvSubmitAnswer.setTextColor(Color.parseColor(buttontextColor));
        }

    }

    /**
     * Loads the rounded box drawable, outlines it 1dp wide with inputBorderColor given a "1A"
     * alpha byte, and fills it with inputBackgroundColor. Example: "#112233" becomes "#1A112233".
     */
    private static void setEditTextBackground(EditText etDescription) {
        LayerDrawable buttonDrawable = (LayerDrawable) etDescription.getContext().getResources().getDrawable(R.drawable.edit_text_white_background_rounded);
        GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
        inputBox.setStroke((int) etDescription.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(inputBorderColor.replace("#", "#1A")));// border color and width here
        inputBox.setColor(Color.parseColor(inputBackgroundColor));
        etDescription.setBackground(buttonDrawable);
    }

    /**
     * Shows the questions before the current one as a share of 100, using integer division.
     * Example: with 3 questions at pos 2, (100 / 3) * 2 = 66; the first question shows 0. list
     * must hold at least one question.
     */
    private static void setProgress(ProgressBar progressBar) {
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(buttonColor)));
        // The track uses a fixed literal color rather than a theme field.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1A624DC2")));
        progressBar.setMax(100);
        progressBar.setProgress((100 / list.size()) * pos);
    }

    /**
     * Hides the whole powered-by row when the survey turns it off; otherwise both texts take
     * poweredByColor.
     */
    private static void setPoweredByTextColor(TextView tvPoweredBy, TextView tvCompany, LinearLayout layoutPoweredBy) {
        boolean showPoweredByLogo = surveyQuestions.getData().getSurvey().isShow_blitz_logo();
        if (showPoweredByLogo) {
            layoutPoweredBy.setVisibility(View.VISIBLE);
            tvPoweredBy.setTextColor(Color.parseColor(poweredByColor));
            tvCompany.setTextColor(Color.parseColor(poweredByColor));
        } else {
            layoutPoweredBy.setVisibility(View.GONE);
        }
    }

    /**
     * mutate() gives this view a drawable whose stroke and fill can change without affecting other
     * views loaded from the same resource. A disabled view, which is how a rating tap marks its
     * choice, gets the selected stroke and highlight; an enabled one gets the range colors.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private static void setSelectedBackgroundColor(TextView textView) {
        LayerDrawable buttonDrawable = (LayerDrawable) textView.getContext().getResources().getDrawable(R.drawable.background_circular_white_rating).mutate();
        GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
        if (!textView.isEnabled()) {
            inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(selectedStrokeColor));// border color and width here
            inputBox.setColor(Color.parseColor(selectedRangeHighlightColor));
        } else {
            inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(rangeBorderColor));// border color and width here
            inputBox.setColor(Color.parseColor(rangeBackgroundColor));
        }

        textView.setBackground(buttonDrawable);
    }

    /**
     * Works like setSelectedBackgroundColor but uses the rounded start or end drawable for the
     * first or last cell of a row; isEnd picks the end shape.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private static void setSelectedStartEndBackgroundColor(TextView textView, boolean isEnd) {
        LayerDrawable buttonDrawable;
        if (isEnd) {
            buttonDrawable = (LayerDrawable) textView.getContext().getResources().getDrawable(R.drawable.background_circular_white_rating_end).mutate();
            if (!textView.isEnabled()) {
                GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
                inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(selectedStrokeColor));// border color and width here
                inputBox.setColor(Color.parseColor(selectedRangeHighlightColor));
            } else {
                GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
                inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(rangeBorderColor));// border color and width here
                inputBox.setColor(Color.parseColor(rangeBackgroundColor));
            }
        } else {
            buttonDrawable = (LayerDrawable) textView.getContext().getResources().getDrawable(R.drawable.background_circular_white_rating_start).mutate();
            if (!textView.isEnabled()) {
                GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
                inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(selectedStrokeColor));// border color and width here
                inputBox.setColor(Color.parseColor(selectedRangeHighlightColor));
            } else {
                GradientDrawable inputBox = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
                inputBox.setStroke((int) textView.getContext().getResources().getDimension(R.dimen.dimen_1dp), Color.parseColor(rangeBorderColor));// border color and width here
                inputBox.setColor(Color.parseColor(rangeBackgroundColor));
            }
        }


        textView.setBackground(buttonDrawable);
    }


    /**
     * Each question layout and the thanks layout need a root with id rvParent, which receives this
     * drawable filled with the theme background color.
     */
    private static void setBackgroundColor(Dialog dialog) {
        RelativeLayout rootLayout = dialog.findViewById(R.id.rvParent);
        LayerDrawable buttonDrawable = (LayerDrawable) dialog.getContext().getResources().getDrawable(R.drawable.background_circular_white);
        GradientDrawable backgroundCard = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.gradientDrawble);
        backgroundCard.setColor(Color.parseColor(backgroundColor));
        rootLayout.setBackground(buttonDrawable);
    }

    /**
     * Copies the theme colors into the static fields; the header, powered-by and text colors all
     * take the theme text color. Several fields gain an alpha byte by replacing "#" with a
     * two-digit hex prefix, so those theme values must be six-digit "#RRGGBB" strings: a text
     * color of "#112233" gives a subHeaderColor of "#80112233". A null from a getter followed by
     * replace throws NullPointerException.
     */
    private static void setColorFromTheme(SurveyTheme surveyTheme) {
        backgroundColor = surveyTheme.getBgColor();
        headerColor = surveyTheme.getTextColor();
        subHeaderColor = surveyTheme.getTextColor().replace("#", "#80");
        buttonColor = surveyTheme.getHighlightColor();
        buttontextColor = surveyTheme.getCta_text_color();
        poweredByColor = surveyTheme.getTextColor();
        selectedBackgroundColor = surveyTheme.getHighlightColor().replace("#", "#1A");
        selectedStrokeColor = surveyTheme.getHighlightColor();
        unSelectedBackgroundColor = surveyTheme.getOptionBgColor().replace("#", "#CC");
        unSelectedStrokeColor = surveyTheme.getBorderColor();
        textColor = surveyTheme.getTextColor();
        selectedTextColor = surveyTheme.selectedTextColor();
        selectedBorderColor = surveyTheme.selectedBorderColor();
        selectedOptionBgColor = surveyTheme.selectedOptionBgColor().replace("#", "#1A");
        selectedRadioButtonColor = surveyTheme.selectedRadioButtonColor();
        radioButtonColor = surveyTheme.radioButtonColor();
        rangeBorderColor = surveyTheme.rangeBorderColor().replace("#", "#CC");
        rangeBackgroundColor = surveyTheme.rangeBgColor();
        selectedRangeHighlightColor = surveyTheme.selectedRangeHiglightColor().replace("#", "#1A");
        inputBorderColor = surveyTheme.inputBorderColor();
        inputBackgroundColor = surveyTheme.inputBgColor();
        secondaryTextColor = surveyTheme.secondaryTextColor();
    }

    /**
     * Applies the heading colors, the mandatory marker and the texts. An empty question text
     * leaves the layout's heading text, and an empty description hides the sub-heading.
     */
    private static void setTextColor(LinearLayout layoutQuestion, TextView tvHeading, TextView tvSubHeading, Datum datum, Dialog dialog) {
        tvHeading.setTextColor(Color.parseColor(headerColor));
        tvSubHeading.setTextColor(Color.parseColor(subHeaderColor));
        if (datum.getIs_mandatory()) {
            dialog.findViewById(R.id.tvMandatory).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.tvMandatory).setVisibility(View.GONE);
        }
        if (datum.getQuestionText() != null && !datum.getQuestionText().isEmpty()) {
            tvHeading.setText(datum.getQuestionText());
        }
        if (datum.getQuestionDesc() != null && !datum.getQuestionDesc().isEmpty()) {
            tvSubHeading.setVisibility(View.VISIBLE);
            tvSubHeading.setText(datum.getQuestionDesc());
        } else {
            tvSubHeading.setVisibility(View.GONE);
        }

        // Right-to-left surveys right-align the question block; otherwise the layout's own gravity
        // stays.
        if (surveyQuestions.getData().getSurvey().isRtlLanguage()) {
            layoutQuestion.setGravity(Gravity.RIGHT);
            tvHeading.setGravity(Gravity.RIGHT);
            tvSubHeading.setGravity(Gravity.RIGHT);
        }
    }


    /**
     * Sends the first rating of a star or emoji question; isApiInProgress, reset when the question
     * is set up, drops any later one.
     */
    private static void submitRatingOnce(Dialog dialog, String result, Datum datum) {
        if (!isApiInProgress) {
            isApiInProgress = true;
            submitRating(dialog, result, datum);
        }
    }

    /**
     * Sends a rating through the rule sets in order. A comparison rule that holds sends OTHER with
     * its skipTo and stops; one that fails moves on, and a failure on the last rule sends NORMAL
     * with -1. Example: for rules [gte 9 to 5, lt 7 to 3], a rating of 9 jumps to order 5, 4 jumps
     * to 3, and 8 fails both and advances normally.
     */
    private static void submitRating(Dialog dialog, String result, Datum datum) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("survey_id", surveyQuestions.getData().getSurvey().getSurvey_id());
        params.put("group_id", surveyQuestions.getData().getSurvey().getGroup_id());
        params.put("trigger", mTrigger);
        params.put("scale_value", result);
        params.put("question_type", datum.getQuestionType());
        params.put("question_order", datum.getQuestionOrder() + "");
        params.put("question_id", datum.getQuestionId());

        ArrayList<RuleSet> ruleSets = datum.getRuleSets();
        if (ruleSets != null && !ruleSets.isEmpty()) {
            for (int i = 0; i < ruleSets.size(); i++) {
                RuleSet ruleSet = ruleSets.get(i);

                // The rating must be an integer string; parseInt throws NumberFormatException
                // otherwise.
                int ratingValue = Integer.parseInt(result);

                int skipTo = ruleSet.getSkipTo();

                if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_EQ)) {
                    if (ratingValue == ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_NEQ)) {
                    if (ratingValue != ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_GT)) {
                    if (ratingValue > ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_GTE)) {
                    if (ratingValue >= ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_LT)) {
                    if (ratingValue < ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(SCALE_RULE_SET_LTE)) {
                    if (ratingValue <= ruleSet.getOption()) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_OTHER, skipTo, questionLaunchTime);
                        break;
                    } else if (i == ruleSets.size() - 1) {
                        new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                    }
                }

                else if (ruleSet.getRuleType().equalsIgnoreCase(RULE_SET_TYPE_SUBMIT)) {
                    // A submit rule sends RULE_TYPE_SUBMIT with its skipTo as soon as it is
                    // reached and ends the loop.
                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_SUBMIT, skipTo, questionLaunchTime);
                    break;
                }

                else {
                    new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
                }
            }
        } else {
            // With no rule sets a NORMAL response is sent, and the survey moves to the next
            // position.
            new SdkManagerImpl(dialog.getContext()).submitSurveyResponse(params, dialog, RULE_TYPE_NORMAL, -1, questionLaunchTime);
        }
    }

    /**
     * Moves the shared position after a response. SUBMIT and OTHER end the survey for -1 and
     * otherwise render the first question whose order matches. NORMAL renders the next position,
     * or the thanks step once past the end. Example: with orders [1, 2, 3, 4] at pos 0, OTHER with
     * 3 sets pos to 2, and NORMAL at pos 3 makes pos 4 and ends.
     */
    public static void updateDialog(Dialog dialog, int responseAction, int questionOrder, Activity instance) {

        switch (responseAction) {
            case RULE_TYPE_SUBMIT:
            case RULE_TYPE_OTHER:
                // without a target question the survey ends here
                if (questionOrder == -1) {
                    setUIforThanksForm(dialog);
                } else {

                    // Searches by question order, not by index; when no question has that order,
                    // pos and the content stay unchanged.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getQuestionOrder() == questionOrder) {
                            pos = i;

                            if (pos < list.size()) {
                                setDialogUI(list.get(pos), dialog, instance);
                            } else {
                                setUIforThanksForm(dialog);
                            }

                            break;
                        }
                    }
                }
                break;
            case RULE_TYPE_NORMAL:
                pos++;
                if (pos < list.size()) {
                    setDialogUI(list.get(pos), dialog, instance);
                } else {
                    setUIforThanksForm(dialog);
                }
                break;
            // Any other code leaves the dialog as it is.
            default:
                break;
        }
    }
}
