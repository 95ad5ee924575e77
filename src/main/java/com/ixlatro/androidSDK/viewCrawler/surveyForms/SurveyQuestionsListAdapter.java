/*
 * Binds each Option of a multi-select question to a row holding a checkbox and a reason box,
 * colouring the row with the selected or unselected colour set. The checked state lives in
 * selectedOptionList and is keyed by option text, not by position or id, so rows that are rebound
 * after scrolling or after setOptionsList take their check back from that list. A single textInput
 * holds the reason typed into any option that asks for text. The hosting dialog must contain
 * tvError, which is hidden as soon as any option is checked.
 */
package com.ixlatro.androidSDK.viewCrawler.surveyForms;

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
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatro.androidSDK.R;
import com.ixlatro.androidSDK.networking.models.survey.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The options of a multi_select_feedback question. The dialog submits; this adapter keeps what is
 * checked, across a new options list too, and the text typed for an option that asks for one.
 */
public class SurveyQuestionsListAdapter extends RecyclerView.Adapter<SurveyQuestionsListAdapter.ItemViewHolder> {

    /**
     * The number of checked options that ask for text; non-zero while their reason box shows.
     */
    public int isOtherActive = 0;

    /**
     * On every check the dialog is searched for R.id.tvError, so that view must exist in it.
     */
    private final Dialog mDialog;
    private ArrayList<Option> optionsList = new ArrayList<>();
    /**
     * Keyed by text, so two options with the same text are checked and unchecked together.
     */
    private final ArrayList<String> selectedOptionList = new ArrayList<>();
    /**
     * One string serves every option that asks for text, so typing in any reason box overwrites
     * it.
     */
    private String textInput = "";

    /** Background, stroke, text and tick colours. */
    private int[] selectedColors = new int[4];
    /**
     * Until the setters run, each colour is 0, which is fully transparent.
     */
    private int[] unSelectedColors = new int[4];

    protected SurveyQuestionsListAdapter(Dialog dialog) {
        mDialog = dialog;
    }

    protected void setOptionsList(ArrayList<Option> options) {
        // The adapter makes no notify call here, so the caller must refresh the list.
        optionsList = options;
    }

    protected void setSelectedColors(int backgroundColor, int strokeColor, int textColor, int tickColor) {
        // Takes effect the next time a row is bound, not on rows already shown.
        selectedColors = new int[]{backgroundColor, strokeColor, textColor, tickColor};
    }

    protected void setUnSelectedColors(int backgroundColor, int strokeColor, int textColor, int tickColor) {
        unSelectedColors = new int[]{backgroundColor, strokeColor, textColor, tickColor};
    }

    /**
     * The texts of the checked options, in the order they were checked.
     */
    protected ArrayList<String> getSelectedOptionList() {
        return selectedOptionList;
    }

    protected String getTextInput() {
        // Trimmed on read, so a stored "  late  " is returned as "late".
        return textInput.trim();
    }

    /**
     * The checked options, each written as the single-select adapter writes its one answer.
     */
    protected JSONArray selectedAnswerArray() {
        JSONArray answers = new JSONArray();
        try {
            // Walks optionsList rather than the selection, so the array follows list order; with
            // "B" checked before "A" and options [A, B, C], the result is [A, B]. A checked text
            // missing from the current list is left out.
            for (Option option : optionsList) {
                if (selectedOptionList.contains(option.getOptionText())) {
                    answers.put(new JSONObject()
                            .put("option_text", option.getOptionText())
                            .put("_id", option.getId())
                            .put("order", option.getOrder())
                            .put("has_text_input", Boolean.parseBoolean(option.getHasTextInput())));
                }
            }
        } catch (JSONException e) {
            // A failed put leaves the array holding the entries added before it.
            e.printStackTrace();
        }
        return answers;
    }

    @Override
    public int getItemCount() {
        return optionsList.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_options, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Option option = optionsList.get(holder.getAdapterPosition());
        // Matches "true" in any case, the same rule that Boolean.parseBoolean applies in
        // selectedAnswerArray.
        final boolean asksForText = "true".equalsIgnoreCase(option.getHasTextInput());
        // The listener is cleared before setChecked so that restoring the stored state cannot fire
        // the previous binding's listener and change the selection or isOtherActive.
        holder.cbOption.setOnCheckedChangeListener(null);
        holder.cbOption.setText(option.getOptionText());
        holder.cbOption.setChecked(selectedOptionList.contains(option.getOptionText()));
        // A recycled holder may still carry the watcher from an earlier text-asking row; removing
        // it keeps a plain row's box from writing textInput and keeps setText below from counting
        // as typing.
        holder.etReason.removeTextChangedListener(holder.watcher);
        if (asksForText) {
            // Every text-asking row shows the same shared text.
            holder.etReason.setText(textInput);
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            holder.etReason.setHintTextColor(Color.parseColor(SurveyFormDialog.getSubHeaderColor()));
            holder.etReason.setTextColor(Color.parseColor(SurveyFormDialog.getTextColor()));
            holder.etReason.addTextChangedListener(holder.watcher);
        }
        // Applies the reason box's visibility and the row colours for the state just restored.
        bindChecked(holder, asksForText);

        holder.cbOption.setOnCheckedChangeListener((button, isChecked) -> {
            // Removing before adding prevents duplicates and moves a re-checked option to the end;
            // checking A, B, A again gives [B, A].
            selectedOptionList.remove(option.getOptionText());
            if (isChecked) {
                selectedOptionList.add(option.getOptionText());
            }
            if (asksForText) {
                // A count rather than a flag: with two text-asking options checked it is 2, and
                // unchecking one leaves 1, which is still non-zero.
                isOtherActive += isChecked ? 1 : -1;
            }
            bindChecked(holder, asksForText);
        });
    }

    private void bindChecked(ItemViewHolder holder, boolean asksForText) {
        boolean checked = holder.cbOption.isChecked();
        // The reason box shows only when the option is checked and asks for text.
        holder.etReason.setVisibility(checked && asksForText ? View.VISIBLE : View.GONE);
        if (checked) {
            // Checking any option clears the dialog's error, while unchecking leaves the error as
            // it is.
            mDialog.findViewById(R.id.tvError).setVisibility(View.GONE);
        }

        int[] colors = checked ? selectedColors : unSelectedColors;
        // mutate() gives this row its own drawable state, so recolouring it does not change other
        // rows that load the same resource.
        LayerDrawable layer = (LayerDrawable) holder.cbOption.getContext().getResources().getDrawable(R.drawable.answer_box_selector).mutate();
        GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.gradientDrawble);
        // The 1dp dimension is converted to pixels and cut down to a whole number.
        shape.setStroke((int) holder.cbOption.getContext().getResources().getDimension(R.dimen.dimen_1dp), colors[1]);
        shape.setColor(colors[0]);
        holder.cbOption.setTextColor(colors[2]);
        Drawable tickMark = holder.cbOption.getContext().getResources().getDrawable(checked ? R.drawable.ic_check : R.drawable.ic_uncheck);
        tickMark.setTint(colors[3]);
        holder.cbOption.setCompoundDrawablesWithIntrinsicBounds(tickMark, null, null, null);
        holder.cbOption.setBackground(layer);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        final CheckBox cbOption;
        final EditText etReason;
        /**
         * Each holder keeps its own watcher, so a rebind can remove exactly that instance.
         */
        final TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Writes the adapter's shared field, so text typed in any row replaces what any
                // other row held.
                textInput = charSequence.toString();
            }

            public void afterTextChanged(Editable editable) {
            }
        };

        ItemViewHolder(View itemView) {
            super(itemView);
            cbOption = itemView.findViewById(R.id.cbOption);
            etReason = itemView.findViewById(R.id.etReason);
        }
    }
}
