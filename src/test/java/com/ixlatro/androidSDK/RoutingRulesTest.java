/*
 * Checks how a question's rule_sets choose the next question after an answer. Each case shows a
 * three-question survey directly through SdkTestBase.open and answers Question 1. A rule that
 * fires skips to Question 3; one that does not leaves the dialog on Question 2. The heading read
 * afterwards shows which way it went, and FakeService's recorded POSTs show what was sent. The
 * file also covers checks that hold an answer back: an option that needs text, data_collection
 * validation messages and mandatory inputs.
 */
package com.ixlatro.androidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

public class RoutingRulesTest extends SdkTestBase {

  /**
   * Two plain text questions. Their headings, "Question 2" and "Question 3", tell which way a rule
   * routed.
   */
  private static final String SECOND = question(2, "input_feedback", "");
  private static final String THIRD = question(3, "input_feedback", "");

  /**
   * Builds one rule whose comparison value ('option') is 3. The leading comma lets the result
   * follow question()'s own fields. For example, rule("gt", "", 3) gives
   * ,'rule_sets':[{'rule_type':'gt','option':3,'options':[],'skip_to':3}].
   */
  private static String rule(String type, String options, int skipTo) {
    return ",'rule_sets':[{'rule_type':'" + type + "','option':3,'options':[" + options + "],'skip_to':" + skipTo + "}]";
  }

  /** Answers a select question with the options at these positions; returns the next heading. */
  private String select(String type, String rules, int... positions) {
    // Options come from OPTIONS, so positions 0, 1 and 2 are A, B and C. Every chosen row gets
    // "why" typed, which fills the text that B requires.
    Dialog dialog = open(survey("", question(1, type, "," + OPTIONS + rules), SECOND, THIRD));
    for (int position : positions) {
      View row = option(dialog, position);
      row.findViewById(R.id.cbOption).performClick();
      type(row, "why");
    }
    click(dialog, R.id.btnSubmitAnswer);
    return text(dialog, R.id.tvHeading);
  }

  private static void type(View row, String text) {
    ((android.widget.EditText) row.findViewById(R.id.etReason)).setText(text);
  }

  @Test
  public void numericRulesCompareTheRatingWithTheirOption() {
    // Each pair is a rule type and the heading expected after rating 4 against the value 3. gt
    // holds (4 > 3) and skips to Question 3. lt fails (4 < 3 is false) and goes on to Question 2.
    // submit skips on any answer. between, given no range here, goes to Question 2.
    String[][] cases = {
      {"eq", "Question 2"}, {"neq", "Question 3"}, {"gt", "Question 3"}, {"gte", "Question 3"},
      {"lt", "Question 2"}, {"lte", "Question 2"}, {"submit", "Question 3"}, {"between", "Question 2"}};
    for (String[] rating : cases) {
      Dialog dialog = open(survey("", question(1, "scale_feedback", rule(rating[0], "", 3)), SECOND, THIRD));
      // tvRate4 is the 4 button of the 1-5 scale. Clicking it answers at once, with no submit
      // button.
      click(dialog, R.id.tvRate4);
      assertEquals(rating[0], rating[1], text(dialog, R.id.tvHeading));
    }
    // One POST per case, whether or not its rule skipped.
    assertEquals(cases.length, service.received("POST survey/user/").size());

    // gte holds for a rating of 10 (10 >= 3), and skip_to -1 ends the survey: the thanks card
    // heading appears instead of Question 2.
    Dialog dialog = open(survey("", question(1, "nps_feedback", rule("gte", "", -1)), SECOND));
    click(dialog, R.id.tvRating10);
    assertEquals("Thanks!", text(dialog, R.id.tvHeading));
  }

  @Test
  public void multiSelectListRules() {
    // in_list_once fires when any chosen option is in the list: A and C include C, but A alone
    // does not. in_list_exact fires only when the chosen set equals the list, in any click order:
    // C then A matches A,C, while A, B, C does not.
    assertEquals("Question 3", select("multi_select_feedback", rule("in_list_once", "'B','C'", 3), 0, 2));
    assertEquals("Question 2", select("multi_select_feedback", rule("in_list_once", "'B','C'", 3), 0));
    assertEquals("Question 3", select("multi_select_feedback", rule("in_list_exact", "'A','C'", 3), 2, 0));
    assertEquals("Question 2", select("multi_select_feedback", rule("in_list_exact", "'A','C'", 3), 0, 1, 2));
    assertEquals("Question 3", select("multi_select_feedback", rule("submit", "", 3), 0));
  }

  @Test
  public void singleSelectRules() {
    // With one choice, in_list_exact 'C' fires for C (position 2) and not for A (position 0).
    assertEquals("Question 3", select("single_select_feedback", rule("in_list_exact", "'C'", 3), 2));
    assertEquals("Question 2", select("single_select_feedback", rule("in_list_exact", "'C'", 3), 0));
    assertEquals("Question 3", select("single_select_feedback", rule("submit", "", 3), 0));
    assertEquals(3, service.received("POST survey/user/").size());

    // A rule of another type decides nothing: the answer is sent plainly.
    assertEquals("Question 2", select("single_select_feedback", rule("eq", "", 3), 0));
    assertEquals(4, service.received("POST survey/user/").size());
  }

  @Test
  public void eachAnswerSendsOneResponseWhateverItsRuleSets() {
    // Two rules on one question: submit skips to 3 and eq skips to 2. The test expects Question 3,
    // the first rule's target, for both the text and the intro question.
    String twoRules = ",'rule_sets':[{'rule_type':'submit','skip_to':3},{'rule_type':'eq','option':1,'skip_to':2}]";
    Dialog dialog = open(survey("", question(1, "input_feedback", twoRules), SECOND, THIRD));
    type(dialog, R.id.etReason, "ok");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Question 3", text(dialog, R.id.tvHeading));

    dialog = open(survey("", question(1, "intro_prompt", twoRules), SECOND, THIRD));
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Question 3", text(dialog, R.id.tvHeading));

    // Two emoji taps before advance(500) still post one answer. The final count of three is one
    // each for the input, intro and emoji questions.
    dialog = open(survey("", question(1, "emoji_feedback", ""), SECOND, THIRD));
    dialog.findViewById(R.id.ivEmoji2).performClick();
    dialog.findViewById(R.id.ivEmoji4).performClick();
    advance(500);
    assertEquals("Question 2", text(dialog, R.id.tvHeading));
    assertEquals(3, service.received("POST survey/user/").size());
  }

  @Test
  public void optionAskingForTextNeedsIt() {
    // Position 1 is B, whose has_text_input is true. Submitting it without text must show tvError
    // and post nothing.
    Dialog dialog = open(survey("", question(1, "single_select_feedback", "," + OPTIONS), SECOND));
    option(dialog, 1).findViewById(R.id.cbOption).performClick();
    click(dialog, R.id.btnSubmitAnswer);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvError).getVisibility());
    assertTrue(service.received("POST survey/user/").isEmpty());
  }

  @Test
  public void dataCollectionValidationMessages() {
    // The number field takes 4-6 digits and the text field 3-5 characters.
    Dialog dialog = open(survey("",
      question(1, "data_collection", ",'validation':{'field_type':'number','min_length':4,'max_length':6}"),
      question(2, "data_collection", ",'validation':{'field_type':'text','min_length':3,'max_length':5}"), THIRD));
    // Each row is an input and its expected error, or null when it should pass. 12a4 has a letter
    // and 123 is short, and both get the 4-digit message. 1234567 is too long. 12345 passes on to
    // the text question, where ab is short and abcdef long. abcd passes on to Question 3.
    String[][] answers = {
      {"12a4", "Please enter a 4 digit number"}, {"123", "Please enter a 4 digit number"},
      {"1234567", "Please enter a number with 4-6 digits"}, {"12345", null},
      {"ab", "Please enter a 3-character text."}, {"abcdef", "Please enter a text with 3-5 characters."},
      {"abcd", null}};
    for (String[] answer : answers) {
      type(dialog, R.id.etReason, answer[0]);
      click(dialog, R.id.btnSubmitFeedback);
      if (answer[1] != null) {
        assertEquals(answer[0], answer[1], text(dialog, R.id.tvError));
      }
    }
    assertEquals("Question 3", text(dialog, R.id.tvHeading));
    // Only the two inputs that passed, 12345 and abcd, were sent.
    assertEquals(2, service.received("POST survey/user/").size());
  }

  @Test
  public void mandatoryInputIsNotSentEmpty() {
    // is_mandatory shows the tvMandatory marker, and an empty submit is held back.
    Dialog dialog = open(survey("", question(1, "input_feedback", ",'is_mandatory':true"), SECOND));
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvMandatory).getVisibility());
    click(dialog, R.id.btnSubmitFeedback);
    assertTrue(service.received("POST survey/user/").isEmpty());

    type(dialog, R.id.etReason, "now");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Question 2", text(dialog, R.id.tvHeading));

    // A survey closed on an empty mandatory question leaves the next survey's optional one free.
    open(survey("", question(1, "input_feedback", ",'is_mandatory':true")));
    dialog = open(survey("", SECOND, question(3, "data_collection", ",'is_mandatory':true")));
    type(dialog, R.id.etReason, "later");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Question 3", text(dialog, R.id.tvHeading));
    // Typing and then clearing leaves the mandatory field empty again. This submit must send
    // nothing, so the count stays at two ("now" and "later").
    type(dialog, R.id.etReason, "x");
    type(dialog, R.id.etReason, "");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals(2, service.received("POST survey/user/").size());
  }
}
