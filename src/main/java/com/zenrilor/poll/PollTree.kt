package com.zenrilor.poll

import com.zenrilor.poll.models.QuestionsItem

/**
 * Orders a poll's questions as an outline: each parent is followed by the questions that branch
 * from it, and each branch row carries the text of the choice that leads to it.
 *
 * The data arrives flat (every question carries `parent_question_order` and `parent_choice_order`).
 */
object PollTree {

    /**
     * One row of the outline.
     *
     * @property depth the indent level — 0 for a top-level question.
     * @property parentChoiceText the text of the choice that branches to this question, or null when
     *   it is top-level or the choice could not be resolved.
     * @property parentQuestionOrder the question this one is a reply under; -1 for top-level.
     */
    data class Row(
        val question: QuestionsItem,
        val depth: Int,
        val parentChoiceText: String?,
        private val parentQuestionOrder: Int
    ) {
        /**
         * Questions placed only through the cycle fallback have depth 0, so they never count as
         * conditional.
         */
        val isConditional: Boolean get() = depth > 0
    }

    @JvmStatic
    fun build(questions: List<QuestionsItem>?): List<Row> {
        if (questions.isNullOrEmpty()) return emptyList()

        // On duplicate question orders the last one wins, so a child links to that instance.
        val byOrder = questions.associateBy { it.questionOrder }

        // A top-level question is one without a resolvable parent.
        val roots = questions.filter { parentOf(byOrder, it) == null }

        // Keyed by the parent's order. Only children whose parent resolves are added, so every key
        // names an existing question.
        val childrenByParent = LinkedHashMap<Int, MutableList<QuestionsItem>>()
        questions
            .filter { parentOf(byOrder, it) != null }
            .forEach { childrenByParent.getOrPut(it.parentQuestionOrder.toInt()) { ArrayList() }.add(it) }

        val out = ArrayList<Row>()
        val seen = LinkedHashSet<Int>()

        fun walk(
            q: QuestionsItem,
            depth: Int,
            parentChoiceText: String?,
            parentQuestionOrder: Int
        ) {
            // Guards against a question being emitted twice and stops recursion when branches loop
            // back.
            if (!seen.add(q.questionOrder)) return
            out.add(Row(q, depth, parentChoiceText, parentQuestionOrder))

            (childrenByParent[q.questionOrder])
                ?.sortedBy { it.parentChoiceOrder }
                ?.forEach { child ->
                    walk(
                        child,
                        depth + 1,
                        choiceTextOf(q, child.parentChoiceOrder),
                        q.questionOrder
                    )
                }
        }

        // Roots come in ascending order and each subtree follows directly, giving a depth-first
        // outline.
        roots.sortedBy { it.questionOrder }
            .forEach { walk(it, 0, null, -1) }

        // Anything not reachable from a root (questions whose parents form a cycle) is still shown,
        // at the top level.
        questions
            .filterNot { it.questionOrder in seen }
            .sortedBy { it.questionOrder }
            .forEach { orphan -> out.add(Row(orphan, 0, null, -1)) }

        return out
    }

    private fun parentOf(byOrder: Map<Int, QuestionsItem>, question: QuestionsItem): QuestionsItem? {
        val parentOrder = question.parentQuestionOrder
        // Zero or negative orders mean no parent.
        if (parentOrder <= 0) return null
        // A question that names itself as its parent has no parent.
        return byOrder[parentOrder.toInt()]?.takeIf { it.questionOrder != question.questionOrder }
    }

    /** The text of the choice on [question] whose order is [choiceOrder], or null if there is none. */
    @JvmStatic
    fun choiceTextOf(question: QuestionsItem?, choiceOrder: Long): String? {
        // A negative order never matches a choice; an unresolved choice yields a null label, not
        // an error.
        if (choiceOrder < 0) return null
        return question?.choices?.firstOrNull { it.choiceOrder.toLong() == choiceOrder }?.choiceText
    }

    /**
     * The choices of [question] that lead to a follow-up question, as `choice-order →
     * target question-order`.
     *
     * Only a follow-up keyed to a positive choice order counts.
     */
    @JvmStatic
    fun branchTargets(question: QuestionsItem, questions: List<QuestionsItem>?): Map<Int, Int> {
        if (questions.isNullOrEmpty()) return emptyMap()

        val out = LinkedHashMap<Int, Int>()
        questions.forEach { candidate ->
            if (candidate.parentQuestionOrder.toInt() == question.questionOrder &&
                candidate.parentChoiceOrder > 0 &&
                candidate.questionOrder != question.questionOrder
            ) {
                // When two follow-ups share a choice, the later one in the list replaces the
                // earlier.
                out[candidate.parentChoiceOrder.toInt()] = candidate.questionOrder
            }
        }
        return out
    }
}
