/*
 * Checks that PollTree.build nests conditional questions under the choice that opens them, and
 * that branchTargets and choiceTextOf read a question's choices. Both tests parse the same POLL
 * JSON with Gson into a list of QuestionsItem, so the expected order must come from the tree and
 * not from the input order.
 */
package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.poll.models.QuestionsItem;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The results tree: questions shown only after a given answer nest under that answer. */
public class PollTreeTest {
    private static List<QuestionsItem> questions(String json) {
        return new Gson().fromJson(json, new TypeToken<List<QuestionsItem>>() {}.getType());
    }

    /**
     * The questions are listed out of order: 3 comes before 1, and 4 names parent 9, which no
     * question has. So build must place 3 and 2 under 1 by their parent_choice_order (Yes is 1, No
     * is 2) and push 4 to the end as a root.
     */
    private static final String POLL = "["
            + "{\"question_order\":3,\"question_text\":\"Which team?\",\"parent_question_order\":1,\"parent_choice_order\":1},"
            + "{\"question_order\":1,\"question_text\":\"Do you play?\",\"parent_question_order\":-1,"
            + " \"choices\":[{\"choice_order\":1,\"choice_text\":\"Yes\"},{\"choice_order\":2,\"choice_text\":\"No\"}]},"
            + "{\"question_order\":2,\"question_text\":\"Why not?\",\"parent_question_order\":1,\"parent_choice_order\":2},"
            + "{\"question_order\":4,\"question_text\":\"Lost parent\",\"parent_question_order\":9,\"parent_choice_order\":1}]";

    @Test
    public void conditionalQuestionsNestUnderTheirParentChoiceAndOrphansComeLast() {
        // The expected order is 1, 3, 2, 4. Question 3 comes before 2 because its parent choice
        // order 1 sorts before 2, not because of its own order.
        List<PollTree.Row> rows = PollTree.build(questions(POLL));
        assertEquals(4, rows.size());
        assertEquals(1, rows.get(0).getQuestion().getQuestionOrder());
        assertFalse(rows.get(0).isConditional());
        // children follow their parent, ordered by the choice that leads to them
        assertEquals(3, rows.get(1).getQuestion().getQuestionOrder());
        assertEquals("Yes", rows.get(1).getParentChoiceText());
        assertTrue(rows.get(1).isConditional());
        assertEquals(2, rows.get(2).getQuestion().getQuestionOrder());
        assertEquals("No", rows.get(2).getParentChoiceText());
        // a parent that is not in the poll makes the question a root
        assertEquals(4, rows.get(3).getQuestion().getQuestionOrder());
        assertFalse(rows.get(3).isConditional());
    }

    @Test
    public void branchTargetsMapEachChoiceToTheQuestionItOpens() {
        List<QuestionsItem> qs = questions(POLL);
        // Index 1 of the parsed list is question 1, because the JSON lists question 3 first.
        QuestionsItem first = qs.get(1);
        // Each key is a choice order of question 1 and each value is the question order that
        // choice opens: choice 1 opens 3 and choice 2 opens 2.
        Map<Integer, Integer> targets = PollTree.branchTargets(first, qs);
        assertEquals(Integer.valueOf(3), targets.get(1));
        assertEquals(Integer.valueOf(2), targets.get(2));
        // A choice order that question 1 lacks gives null, and a null question list gives an empty
        // tree instead of an exception.
        assertNull(PollTree.choiceTextOf(first, -1));
        assertTrue(PollTree.build(null).isEmpty());
    }
}
