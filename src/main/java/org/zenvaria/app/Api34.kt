/*
 * Wraps each ticket, referral, wallet, ledger, price and Pro endpoint in a single call to
 * Api.call, passing the context, HTTP method, path and, where needed, a JSON body, form fields or
 * a file. The object keeps no state, and every function returns the Api.call result unchanged. The
 * Pro calls build their bodies through two private helpers, so quote, buy and search send the same
 * shape. Api.call blocks until the response arrives, which is why TicketReplyAction runs
 * replyTicket on a background thread.
 */
package org.zenvaria.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Ticket, referral, wallet, ledger and Pro endpoints.
 */
object Api34 {
    fun tickets(ctx: Context) = Api.call(ctx, "GET", "/api/v1/tickets")

    fun ticket(
        ctx: Context,
        id: Int,
    ) = Api.call(ctx, "GET", "/api/v1/tickets/$id")

    /**
     * Subject and message go as form fields. The photo is attached under the field name photo only
     * when it is non-null; otherwise no file is passed.
     */
    fun newTicket(
        ctx: Context,
        subject: String,
        message: String,
        photo: File?,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/tickets",
        fields = mapOf("subject" to subject, "message" to message),
        file = photo?.let { "photo" to it },
    )

    /**
     * Unlike newTicket, the reply is sent as a JSON body with the text under body, so it can carry
     * no attachment.
     */
    fun replyTicket(
        ctx: Context,
        id: Int,
        message: String,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/tickets/$id/reply",
        json = JSONObject().put("body", message),
    )

    fun wallet(ctx: Context) = Api.call(ctx, "GET", "/api/v1/wallet")

    fun referral(ctx: Context) = Api.call(ctx, "GET", "/api/v1/referral")

    /**
     * The ISBN array is wrapped as an object under isbns and posted as the request body.
     */
    fun prices(
        ctx: Context,
        isbns: JSONArray,
    ): Api.Resp = Api.call(ctx, "POST", "/api/v1/prices/lookup", JSONObject().put("isbns", isbns))

    /**
     * allow_partial is always true. For example, two ISBNs with pdf true and cover false give an
     * object with a two-element isbns array, pdf true, cover false and allow_partial true.
     */
    private fun proBody(
        isbns: List<String>,
        pdf: Boolean,
        cover: Boolean,
    ) = JSONObject()
        .put("isbns", JSONArray(isbns))
        .put("pdf", pdf)
        .put("cover", cover)
        .put("allow_partial", true)

    fun proQuote(
        ctx: Context,
        isbns: List<String>,
        pdf: Boolean,
        cover: Boolean,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/pro/quote",
        proBody(isbns, pdf, cover),
    )

    fun proBuy(
        ctx: Context,
        isbns: List<String>,
        pdf: Boolean,
        cover: Boolean,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/pro/buy",
        proBody(isbns, pdf, cover),
    )

    fun proSearch(
        ctx: Context,
        isbns: List<String>,
        pdf: Boolean,
        cover: Boolean,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/pro/search",
        proBody(isbns, pdf, cover),
    )

    /**
     * Body for item rows; the `isbns` half is sent empty.
     */
    private fun itemsBody(items: JSONArray) = JSONObject().put("isbns", JSONArray()).put("items", items).put("allow_partial", true)

    /**
     * Uses the same path as proQuote; only the body shape differs.
     */
    fun proQuoteItems(
        ctx: Context,
        items: JSONArray,
    ) = Api.call(ctx, "POST", "/api/v1/pro/quote", itemsBody(items))

    fun proBuyItems(
        ctx: Context,
        items: JSONArray,
    ) = Api.call(ctx, "POST", "/api/v1/pro/buy", itemsBody(items))

    /**
     * failedNode defaults to an empty string and is always sent as failed_node, so callers that
     * omit it still send the key.
     */
    fun proLink(
        ctx: Context,
        isbn: String,
        kind: String,
        failedNode: String = "",
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/pro/link",
        JSONObject()
            .put("isbn", isbn)
            .put("kind", kind)
            .put("failed_node", failedNode),
    )

    fun proPricing(ctx: Context) = Api.call(ctx, "GET", "/api/v1/pro/pricing", auth = false)

    /**
     * entity is sent under requested, with allow_partial fixed to true.
     */
    fun reserve(
        ctx: Context,
        kind: String,
        entity: Int,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/wallet/reserve",
        JSONObject().put("kind", kind).put("requested", entity).put("allow_partial", true),
    )

    /**
     * resv is sent as reservation_id and used is sent unchanged.
     */
    fun settle(
        ctx: Context,
        resv: Int,
        used: Int,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/wallet/settle",
        JSONObject().put("reservation_id", resv).put("used", used),
    )

    fun precheck(
        ctx: Context,
        pool: String,
        kind: String,
        entity: Int,
    ) = Api.call(
        ctx,
        "POST",
        "/api/v1/wallet/precheck",
        JSONObject().put("pool", pool).put("kind", kind).put("requested", entity),
    )

    fun payHistory(ctx: Context) = Api.call(ctx, "GET", "/api/v1/payments/history")

    /**
     * pool and before are placed into the query string as given. The page size is fixed at 50.
     */
    fun ledger(
        ctx: Context,
        pool: String = "",
        before: Int = 0,
    ) = Api.call(ctx, "GET", "/api/v1/wallet/ledger?pool=$pool&before=$before&limit=50")

    /**
     * The current value of 17 is fixed in the query string. Like proPricing, this call passes auth
     * = false.
     */
    fun update(ctx: Context) =
        Api.call(
            ctx,
            "GET",
            "/api/v1/app/update?current=17",
            auth = false,
        )
}
