/*
 * Shows a survey question's answer options as single-choice checkbox rows inside a dialog, and
 * submits the chosen answer. Each check change rewrites shared state: the current row holder, a
 * reused JSON object describing the option, and a list holding that option's text. The constructor
 * wires the dialog's submit button. On submit, the JSON object is appended to an answer array,
 * stored in params with the trimmed reason text, and submitResponse picks a navigation action from
 * the datum's rule sets before handing everything to the SDK manager. setDatum must be called
 * before submit, because submitResponse reads the datum's rule sets.
 */
package com.ixlatro.androidSDK.viewCrawler.surveyForms;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatro.androidSDK.R;
import com.ixlatro.androidSDK.common.SdkManagerImpl;
import com.ixlatro.androidSDK.networking.models.survey.Datum;
import com.ixlatro.androidSDK.networking.models.survey.Option;
import com.ixlatro.androidSDK.networking.models.survey.RuleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionsSingleSelectListAdapter extends RecyclerView.Adapter<SurveyQuestionsSingleSelectListAdapter.ItemViewHolder> {
    /**
     * Replaced by reference in setOptionsList; getItemCount and binding read from it.
     */
    private ArrayList<Option> optionsList = new ArrayList<>();
    private final HashMap<String, String> params;
    private final Dialog mDialog;
    private final SdkManagerImpl mSdkManager;
    /**
     * Holds at most one option text, because each new check clears it before adding. It rebuilds
     * checked state on bind and is compared against in_list_exact rules on submit.
     */
    private final ArrayList<String> selectedList = new ArrayList<>();
    /**
     * Passed unchanged to every submitSurveyResponse call.
     */
    private long launchTime = 0L;

    private Datum surveyData;
    /**
     * Holder of the row last checked, set both on bind and on a check change. The submit handler
     * reads the reason box from this row.
     */
    private ItemViewHolder currentlyChecked = null;
    /**
     * A single reused object whose option_text, _id, order and has_text_input keys always describe
     * the newest selection. The submit handler reads has_text_input from it.
     */
    JSONObject jsonObject = new JSONObject();
    /**
     * One shared watcher, attached to the reason box of a checked text-input row and detached when
     * another row takes the selection. It toggles the dialog's error text.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // For example, deleting the last character shows the error, and typing one character
            // hides it again.
            if (charSequence.length() == 0) {
                mDialog.findViewById(R.id.tvError).setVisibility(View.VISIBLE);
            } else {
                mDialog.findViewById(R.id.tvError).setVisibility(View.GONE);
            }
        }

        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * Serialized as a JSON array string into the "responses" param; each accepted submit appends
     * the current jsonObject.
     */
    private final JSONArray selectedAnswerList = new JSONArray();

    /**
     * Filled by setSelectedColors and setUnSelectedColors and read by setSelectedOptionBackground.
     * The unset int default is 0.
     */
    private int selectedBackgroundColor;
    private int selectedStrokeColor;
    private int selectedTickColor;
    private int selectedTextColor;
    private int unselectedBackgroundColor;
    private int unselectedStrokeColor;
    private int unselectedTextColor;
    private int unselectedTickColor;

    /**
     * The launchTime Long is unboxed on assignment to the primitive field.
     */
    protected SurveyQuestionsSingleSelectListAdapter(SdkManagerImpl sdkManager, HashMap<String, String> params, final Dialog dialog, Long launchTime) {
        this.params = params;
        mDialog = dialog;
        mSdkManager = sdkManager;
        this.launchTime = launchTime;
        mDialog.findViewById(R.id.btnSubmitAnswer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    // Trimming means a reason made only of spaces counts as empty.
                    String reason = ((EditText) currentlyChecked.itemView.findViewById(R.id.etReason)).getText().toString().trim();

                    // Submission goes ahead when the option needs no text or a reason was typed;
                    // otherwise only the error text is shown and nothing is sent.
                    if (!jsonObject.getBoolean("has_text_input") || !reason.isEmpty()) {
                        selectedAnswerList.put(jsonObject);
                        params.put("responses", selectedAnswerList.toString());
                        // Set even when empty, for options that take no text input.
                        params.put("survey_input", reason);
                        submitResponse(selectedList);

                    } else {
                        mDialog.findViewById(R.id.tvError).setVisibility(View.VISIBLE);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Restyles a checkbox from its current checked state. A fresh layer drawable is loaded and
     * mutated on each call, so each row keeps its own colours, and the stroke width is the 1dp
     * dimension, so the same code serves both the selected and the unselected look.
     */
    private void setSelectedOptionBackground(CheckBox checkBox) {
        LayerDrawable layer = (LayerDrawable) checkBox.getContext().getResources().getDrawable(R.drawable.answer_box_selector).mutate();
        Drawable tickMark;

        if (checkBox.isChecked()) {
            GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.gradientDrawble);
            shape.setStroke((int) checkBox.getContext().getResources().getDimension(R.dimen.dimen_1dp), selectedStrokeColor);
            shape.setColor(selectedBackgroundColor);

            checkBox.setTextColor(selectedTextColor);
            tickMark = checkBox.getContext().getResources().getDrawable(R.drawable.ic_check);
            tickMark.setTint(selectedTickColor);

        } else {
            GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.gradientDrawble);
            shape.setStroke((int) checkBox.getContext().getResources().getDimension(R.dimen.dimen_1dp), unselectedStrokeColor);
            shape.setColor(unselectedBackgroundColor);

            checkBox.setTextColor(unselectedTextColor);
            tickMark = checkBox.getContext().getResources().getDrawable(R.drawable.ic_uncheck);
            tickMark.setTint(unselectedTickColor);

        }
        // Puts the tick or empty-box drawable at the start edge at its intrinsic size, replacing
        // whatever was there before.
        checkBox.setCompoundDrawablesWithIntrinsicBounds(tickMark, null, null, null);


        checkBox.setBackground(layer);

    }

    /**
     * Picks the navigation for the chosen answer from the question's rule sets, in list order, and
     * stops at the first rule that decides. The action passed on is RULE_TYPE_NORMAL with -1 when no
     * rule applies, RULE_TYPE_OTHER for an exact option match and RULE_TYPE_SUBMIT for a submit rule.
     */
    private void submitResponse(ArrayList<String> selectedOptions) {
        ArrayList<RuleSet> rules = surveyData.getRuleSets();
        if (rules == null || rules.isEmpty()) {
            mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_NORMAL, -1, launchTime);
            return;
        }

        for (int i = 0; i < rules.size(); i++) {
            RuleSet ruleSet = rules.get(i);

            // Only "in_list_exact" and "submit" rule types act; a rule of any other type is passed
            // over, and if no rule decides the answer is submitted plainly after the loop.
            if (ruleSet.getRuleType().equalsIgnoreCase(SurveyFormDialog.RULE_SET_TYPE_IN_LIST_EXACT)) {
                ArrayList<String> optionList = ruleSet.getOptions();
                // Read before the options check, so both the exact-match branch and the
                // empty-options branch pass the same target.
                int skipTo = ruleSet.getSkipTo();
                if (optionList != null && !optionList.isEmpty()) {
                    // Arrays.equals compares both length and order. Since selectedOptions holds
                    // one text, a rule matches only when its list is exactly that text: ["Yes"]
                    // matches a selection of "Yes", but ["Yes","No"] never matches.
                    if (Arrays.equals(optionList.toArray(), selectedOptions.toArray())) {
                        mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_OTHER, skipTo, launchTime);

                        return;
                    }

                    // The fallback to plain submission fires here when the last rule is an
                    // unmatched "in_list_exact" rule. If an earlier rule failed to match and the
                    // last rule has another type, that last rule decides instead, or the fallback
                    // after the loop.
                    if (i == rules.size() - 1) {
                        mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_NORMAL, -1, launchTime);

                        return;
                    }
                } else {
                    // A rule without options is handled like a submit rule
                    mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_SUBMIT, skipTo, launchTime);

                    return;
                }

            } else if (ruleSet.getRuleType().equalsIgnoreCase(SurveyFormDialog.RULE_SET_TYPE_SUBMIT)) {
                // A submit rule decides at once, whatever option was chosen.
                mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_SUBMIT, ruleSet.getSkipTo(), launchTime);

                return;

            }
        }

        // Reached when no rule decided. For example, rules of only unrecognised types end here
        // with RULE_TYPE_NORMAL and -1.
        mSdkManager.submitSurveyResponse(params, mDialog, SurveyFormDialog.RULE_TYPE_NORMAL, -1, launchTime);

    }

    @Override
    public int getItemCount() {
        return optionsList.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The option is looked up by the holder's current adapter position, not the position
        // argument.
        final Option option = optionsList.get(holder.getAdapterPosition());
        holder.cbOption.setText(option.getOptionText());
        // A recycled row is reset to its own option: checked, and its reason box shown where the
        // option asks for text, only for the selected option, whose row becomes the current one.
        holder.cbOption.setOnCheckedChangeListener(null);
        // Checked state is restored by comparing option text, so rows are matched to the selection
        // by text rather than by id.
        holder.cbOption.setChecked(selectedList.contains(option.getOptionText()));
        // The text-input flag is a string, and only a case-insensitive "true" counts.
        holder.itemView.findViewById(R.id.etReason).setVisibility(holder.cbOption.isChecked() && option.getHasTextInput().equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
        if (holder.cbOption.isChecked()) {
            currentlyChecked = holder;
        }
        // Styling runs after the checked state is restored, so the colours match it.
        setSelectedOptionBackground(holder.cbOption);

        // The listener is attached only after restoring the state, so restoring does not fire the
        // selection logic.
        holder.cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking the row that is already current is ignored. This stops the recursive
                // callback caused by unchecking the previous row from undoing the new selection.
                if (!isChecked && currentlyChecked != null && currentlyChecked.getAdapterPosition() == holder.getAdapterPosition())
                    return;

                // Clears the previous row: unchecks it, hides its reason box, detaches the shared
                // watcher and restyles it. Unchecking re-enters this listener for that row, which
                // the early return above absorbs.
                if (currentlyChecked != null && currentlyChecked.getAdapterPosition() != holder.getAdapterPosition()) {
                    currentlyChecked.cbOption.setChecked(false);
                    currentlyChecked.itemView.findViewById(R.id.etReason).setVisibility(View.GONE);
                    ((EditText) currentlyChecked.itemView.findViewById(R.id.etReason)).removeTextChangedListener(textWatcher);
                    setSelectedOptionBackground(currentlyChecked.cbOption);
                }
                // setChecked with an unchanged state does not notify listeners, so this does not
                // loop.
                holder.cbOption.setChecked(isChecked);
                setSelectedOptionBackground(holder.cbOption);

                if (isChecked) {
                    if (option.getHasTextInput().equalsIgnoreCase("true")) {

                        // The reason box is shown and coloured from the dialog's sub-header and
                        // text colours. Color.parseColor throws if those strings are not valid
                        // colours.
                        holder.itemView.findViewById(R.id.etReason).setVisibility(View.VISIBLE);

                        ((EditText) holder.itemView.findViewById(R.id.etReason)).setHintTextColor(Color.parseColor(SurveyFormDialog.getSubHeaderColor()));
                        ((EditText) holder.itemView.findViewById(R.id.etReason)).setTextColor(Color.parseColor(SurveyFormDialog.getTextColor()));

                        ((EditText) holder.itemView.findViewById(R.id.etReason)).addTextChangedListener(textWatcher);

                    } else {
                        // An option without text input needs no reason, so any error left from a
                        // previous row is hidden.
                        mDialog.findViewById(R.id.tvError).setVisibility(View.GONE);

                    }


                    try {
                        currentlyChecked = holder;
                        // Clears the previous selection's keys before the new option's values are
                        // written.
                        if (jsonObject.has("option_text")) {
                            jsonObject.remove("_id");
                            jsonObject.remove("order");
                            jsonObject.remove("has_text_input");
                            jsonObject.remove("option_text");
                        }
                        jsonObject.put("option_text", option.getOptionText());
                        jsonObject.put("_id", option.getId());
                        jsonObject.put("order", option.getOrder());
                        // Boolean.parseBoolean yields true only for a case-insensitive "true",
                        // which matches the visibility check above.
                        jsonObject.put("has_text_input", Boolean.parseBoolean(option.getHasTextInput()));

                        selectedList.clear();
                        selectedList.add(option.getOptionText());
                        // The submit button becomes visible only once an option has been checked.
                        mDialog.findViewById(R.id.btnSubmitAnswer).setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, since RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_options, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Supplies the rule sets that submitResponse reads when the answer is submitted.
     */
    protected void setDatum(Datum datum) {
        surveyData = datum;
    }

    /**
     * Stores the list without calling any notify method, so the caller must refresh the adapter
     * itself.
     */
    protected void setOptionsList(ArrayList<Option> options) {
        optionsList = options;
    }

    /**
     * The parameter order differs from the assignment order, but each value goes to the field of
     * the same name.
     */
    protected void setSelectedColors(int selectedBackgroundColor, int selectedStrokeColor, int selectedTextColor, int selectedTickColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.selectedStrokeColor = selectedStrokeColor;
        this.selectedTickColor = selectedTickColor;
        this.selectedTextColor = selectedTextColor;
    }

    /**
     * Supplies the colours that setSelectedOptionBackground applies to unchecked rows.
     */
    protected void setUnSelectedColors(int unSelectedBackgroundColor, int unSelectedStrokeColor, int unSelectedTextColor, int unSelectedTickColor) {
        this.unselectedBackgroundColor = unSelectedBackgroundColor;
        this.unselectedStrokeColor = unSelectedStrokeColor;
        this.unselectedTextColor = unSelectedTextColor;
        this.unselectedTickColor = unSelectedTickColor;
    }

    /**
     * Looks up the checkbox and answer layout once per inflated row. The etReason box is looked up
     * again at each use.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbOption;
        LinearLayout layoutAnswer;

        ItemViewHolder(View itemView) {
            super(itemView);
            cbOption = itemView.findViewById(R.id.cbOption);
            layoutAnswer = itemView.findViewById(R.id.layoutAnswer);
        }
    }

}
