package org.zenvaria.app

internal class StartBudgetHandler(
    private val fragment: PdfCheckFragment,
    private val rows: Int,
    private val resume: Boolean,
) : Function1<Int, Unit> {
    /**
     * Credits are refreshed from the stored budget before the start continues.
     */
    override fun invoke(budget: Int) {
                // A budget that covers all rows is stored as 0.
        fragment.budget = if (budget >= rows) 0 else budget
        (fragment.activity as? MainActivity)?.refreshCredits()
        fragment.startAfterCredit(resume)
    }
}
