"""Price updater (kind "price") plus the Price tab's pu_* calls.
PriceProxy.lookup(json array of ISBNs) returns the reply of POST /api/v1/prices/lookup (stubs/backend.py):
{"items":[{"isbn","isbn13","status":"found"|"not_found"|"no_credits","found","title","mrp","price","asin","offers",
"rank","stock":"in"|"out","prime"}],"charged","balance","short"}; on failure {"_code","detail"} (402 = no credits).
A {"results":{isbn:{...}}} reply is read the same way. Results are cached in files_dir/price_ckpt.json for resume;
the output copy goes to work_dir/PriceUpdater/<name>_prices.xlsx and files_dir/price_last.json points at it."""
import json
import os
import re
import time

import bridge
import sheets

BATCH = 20
MRP_RE, SALE_RE = r"^(mrp|m\.r\.p\.?|list ?price)\b", r"^(selling|sale) ?price\b"
OUT_COLS = ["MRP", "Selling Price", "Discount %", "ASIN", "Offers", "Sales Rank", "Sales Level", "Prime", "Stock",
            "On Amazon", "MRP Status"]
SORTS = {"Selling price: low to high": ("Selling Price", False), "Selling price: high to low": ("Selling Price", True),
         "MRP: high to low": ("MRP", True), "Discount: high to low": ("Discount %", True),
         "Sales rank: best first": ("Sales Rank", False), "Offers: most first": ("Offers", True)}


def _num(v):
    try:
        return float(str(v).replace(",", "").replace("₹", "").strip())
    except (TypeError, ValueError):
        return None


def _chk13(d12):
    return str((10 - sum(int(c) * (1 if i % 2 == 0 else 3) for i, c in enumerate(d12)) % 10) % 10)


def isbn13(v):
    """A cell value as a valid ISBN-13 ("" when it is none); ISBN-10s are converted."""
    if isinstance(v, float) and v.is_integer():
        v = int(v)
    s = str(v if v is not None else "")
    if len(s) > 24:
        return ""
    d = re.sub(r"[^0-9Xx]", "", s).upper()
    if len(d) == 10 and d[:9].isdigit():
        if (11 - sum((10 - i) * int(c) for i, c in enumerate(d[:9])) % 11) % 11 != (10 if d[9] == "X" else int(d[9]) if d[9].isdigit() else -1):
            return ""
        d = "978" + d[:9]
        d += _chk13(d)
    return d if len(d) == 13 and d.isdigit() and d[:3] in ("978", "979") and _chk13(d[:12]) == d[12] else ""


def _letter(i):
    s = ""
    while i:
        i, r = divmod(i - 1, 26)
        s = chr(65 + r) + s
    return s


def labels_of(header):
    out = []
    for i, h in enumerate(header, 1):
        t = str(h).strip() if h not in (None, "") else "Column " + _letter(i)
        base, n = t, 2
        while t in out:
            t, n = "%s (%d)" % (base, n), n + 1
        out.append(t)
    return out


def _find(header, pattern, skip=()):
    for i, h in enumerate(header):
        t = str(h or "").strip().lower()
        if t and t not in skip and re.search(pattern, t):
            return i
    return None


def _valid(rows, i):
    vals = [r[i] for r in rows[:500] if i < len(r) and r[i] not in (None, "")]
    return sum(1 for v in vals if isbn13(v)), len(vals)


def detect(header, rows):
    """1-based ISBN column: a header naming ISBN/EAN with valid ISBNs, else the column most full of ISBNs; 0 = none."""
    width = max([len(header)] + [len(r) for r in rows[:500]])
    score = {i: _valid(rows, i) for i in range(width)}
    named = [i for i in range(len(header)) if re.search(r"isbn|ean|barcode", str(header[i] or "").lower()) and score[i][0]]
    if named:
        return max(named, key=lambda i: score[i][0]) + 1
    good = [i for i in score if score[i][0] and score[i][0] * 2 >= score[i][1]]
    return max(good, key=lambda i: score[i][0]) + 1 if good else 0


def _describe(rows, col):
    vals = [r[col - 1] if col - 1 < len(r) else None for r in rows]
    ok = [isbn13(v) for v in vals if v not in (None, "")]
    good = [x for x in ok if x]
    return "%d rows: %d ISBNs (%d unique), %d not valid, %d empty" % (
        len(rows), len(good), len(set(good)), len(ok) - len(good), len(vals) - len(ok))


def pu_inspect(path, sheet):
    try:
        names, header, rows = sheets.read_rows(path, sheet or "")
    except Exception as e:
        return {"error": "Can't read the file: %s" % e}
    col = detect(header, rows)
    info = ("ISBN column: %s. " % labels_of(header)[col - 1] + _describe(rows, col)) if col else \
        "No ISBN column found: choose the ISBN column (%d rows)" % len(rows)
    return {"sheets": names, "sheet": sheet if sheet in names else names[0], "labels": labels_of(header),
            "isbn_col": col, "info": info}


def pu_isbn_info(path, sheet, col):
    try:
        _, header, rows = sheets.read_rows(path, sheet or "")
    except Exception as e:
        return "Can't read the file: %s" % e
    if not 1 <= col <= max(len(header), 1):
        return "Choose a column"
    return "%s: %s" % (labels_of(header)[col - 1], _describe(rows, col))


def lookup(job, isbns):
    from java import jclass
    detail = ""
    for attempt in range(4):
        try:
            d = json.loads(str(jclass("org.zenvaria.app.PriceProxy").lookup(json.dumps(isbns))))
        except Exception as e:
            d = {"_code": 0, "detail": str(e)}
        code, detail = d.get("_code"), d.get("detail") or "HTTP %s" % d.get("_code")
        if not code:
            return d.get("items") or [dict(v, isbn=k) for k, v in (d.get("results") or {}).items()]
        if code in (401, 402, 403):
            raise RuntimeError(detail)
        if attempt < 3:
            job.log("[retry %d] price server not responding: %s" % (attempt + 1, detail))
            time.sleep(2 * (attempt + 1))
            if not job.checkpoint():
                return None
    raise RuntimeError(detail)


def _level(rank):
    return "None" if rank is None else "High" if rank <= 10000 else "Medium" if rank <= 50000 else "Low"


def _state(it, sheet_mrp):
    """"Confirmed", "To verify" or "" for a found book, given the MRP already in the sheet."""
    mrp, price = _num(it.get("mrp")), _num(it.get("price"))
    if mrp is None:
        return "To verify" if price is not None else ""
    if (sheet_mrp is not None and abs(sheet_mrp - mrp) > 1) or (price is not None and price > mrp):
        return "To verify"
    return "Confirmed"


def _paths():
    return [os.path.join(bridge._dirs["files_dir"], n) for n in ("price_ckpt.json", "price_last.json")]


def run(job, p):
    path, sheet = str(p.get("path") or ""), str(p.get("sheet") or "")
    want_mrp, want_sale, over = bool(p.get("want_mrp", True)), bool(p.get("want_sale", True)), bool(p.get("overwrite_mrp"))
    if not (want_mrp or want_sale):
        raise ValueError("Choose MRP, selling price or both")
    names, header, rows = sheets.read_rows(path, sheet)
    sheet = sheet if sheet in names else names[0]
    col = int(p["isbn_col"]) if str(p.get("isbn_col") or "").isdigit() else 0
    col = col or detect(header, rows)
    if not col:
        raise ValueError("No ISBN column found: choose the ISBN column")
    isbns = [isbn13(r[col - 1]) if col - 1 < len(r) else "" for r in rows]
    uniq = list(dict.fromkeys(i for i in isbns if i))
    mcol = _find(header, MRP_RE, ("mrp status",))
    sheet_mrp = {}
    for i, r in zip(isbns, rows):
        if i and mcol is not None and mcol < len(r):
            sheet_mrp.setdefault(i, _num(r[mcol]))
    ck_path, last_path = _paths()
    sig = [os.path.basename(path), os.path.getsize(path), sheet, col]
    ck = bridge.read_json(ck_path) if p.get("resume") else {}
    res = ck.get("res") or {} if ck.get("sig") == sig else {}
    todo = [i for i in uniq if i not in res]
    job.log("%d rows, %d unique ISBNs%s" % (len(rows), len(uniq), ", %d done before (checkpoint)" % len(res) if res else ""))

    def report():
        found = [(i, res[i]) for i in uniq if i in res]
        st = [_state(it, sheet_mrp.get(i)) for i, it in found if it["found"]]
        job.stats(unique=len(uniq), checked=len(found), mrp=sum(1 for _, it in found if _num(it.get("mrp")) is not None),
                  confirmed=st.count("Confirmed"), check=st.count("To verify"),
                  none=sum(1 for _, it in found if not it["found"]), amz=sum(1 for _, it in found if it.get("asin")))
        job.set(total=len(uniq), done=len(found), status="Checked %d of %d ISBNs" % (len(found), len(uniq)))

    report()
    err = ""
    for n in range(0, len(todo), BATCH):
        if not job.checkpoint():
            break
        chunk = todo[n:n + BATCH]
        try:
            items = lookup(job, chunk)
        except RuntimeError as e:
            err = str(e)
            break
        if items is None:
            break
        got = 0
        for it in items:
            i = isbn13(it.get("isbn13") or it.get("isbn"))
            if i not in chunk or it.get("status") == "no_credits":
                err = err or "Not enough credits for every ISBN"
                continue
            res[i] = {k: it.get(k) for k in ("title", "mrp", "price", "asin", "offers", "rank", "stock", "prime")}
            res[i]["found"] = bool(it.get("found"))
            got += res[i]["found"]
        bridge.write_json(ck_path, {"sig": sig, "res": res})
        job.log("Amazon: %d of %d ISBNs found" % (got, len(chunk)))
        report()
        if err:
            break
    if res:
        out, title = write_output(path, sheet, isbns, res, want_mrp, want_sale, over, mcol)
        bridge.write_json(last_path, {"out": out, "sheet": title})
        job.set(out=out)
        job.log("Saved " + out)
    if err:
        raise RuntimeError(err)
    report()
    job.set(status=("Stopped: " if job.stopping else "Complete! ") + "checked %d of %d ISBNs" % (
        sum(1 for i in uniq if i in res), len(uniq)))


def write_output(path, sheet, isbns, res, want_mrp, want_sale, over, mcol):
    wb, ws = sheets.open_book(path, sheet)
    head = [c.value for c in ws[1]] if ws.max_row else []
    cols = {}
    scol = _find(head, SALE_RE)
    tcol = _find(head, r"\btitle\b")
    for name in OUT_COLS + ([] if tcol is not None else ["Title"]):
        i = mcol if name == "MRP" and mcol is not None else scol if name == "Selling Price" and scol is not None \
            else next((j for j, h in enumerate(head) if str(h or "").strip() == name), None)
        if (name == "MRP" and not want_mrp and i is None) or (name == "Selling Price" and not want_sale and i is None):
            continue
        if i is None:
            head.append(name)
            i = len(head) - 1
            ws.cell(1, i + 1, name)
        cols[name] = i + 1
    for n, i in enumerate(isbns, 2):
        it = res.get(i)
        if not it:
            continue
        put = lambda name, v: ws.cell(n, cols[name], v) if name in cols else None
        old = _num(ws.cell(n, cols["MRP"]).value) if "MRP" in cols else None
        mrp, price = _num(it.get("mrp")), _num(it.get("price"))
        if want_mrp and mrp is not None and (over or old is None):
            put("MRP", mrp)
        if want_sale and it["found"]:
            put("Selling Price", price)
        eff = _num(ws.cell(n, cols["MRP"]).value) if "MRP" in cols else mrp
        put("Discount %", round((eff - price) * 100 / eff, 1) if eff and price is not None else None)
        put("ASIN", it.get("asin") or None)
        put("Offers", it.get("offers") if it["found"] else None)
        put("Sales Rank", it.get("rank"))
        put("Sales Level", _level(it.get("rank")) if it["found"] else None)
        put("Prime", ("Yes" if it.get("prime") else "No") if it["found"] else None)
        put("Stock", {"in": "In stock", "out": "Out of stock"}.get(it.get("stock")) if it["found"] else None)
        put("On Amazon", "Found" if it["found"] else "Not found")
        put("MRP Status", _state(it, old) if it["found"] else None)
        if "Title" in cols and not ws.cell(n, cols["Title"]).value:
            put("Title", it.get("title"))
    stem = os.path.splitext(os.path.basename(path))[0]
    out = os.path.join(bridge._dirs["work_dir"], "PriceUpdater", stem + "_prices.xlsx")
    sheets.save(wb, out)
    return out, ws.title


def _kws(s):
    return [w.strip().lower() for w in str(s or "").split(",") if w.strip()]


def _last_rows():
    last = bridge.read_json(_paths()[1])
    out = last.get("out") or ""
    if not os.path.isfile(out):
        return None
    _, header, rows = sheets.read_rows(out, last.get("sheet") or "")
    return out, [str(h or "").strip() for h in header], rows


def _match(get, f):
    def rng(v, lo, hi):
        lo, hi = _num(f.get(lo)), _num(f.get(hi))
        return (lo is None and hi is None) or (v is not None and (lo is None or v >= lo) and (hi is None or v <= hi))
    mrp = _num(get("MRP"))
    if not (rng(_num(get("Selling Price")), "sell_min", "sell_max") and rng(mrp, "mrp_min", "mrp_max")
            and rng(_num(get("Offers")), "offers_min", "offers_max") and rng(_num(get("pages")), "pages_min", "pages_max")):
        return False
    if _num(f.get("disc_min")) is not None or _num(f.get("disc_max")) is not None:
        if mrp is None:
            if f.get("disc_no_mrp") != "include":
                return False
        elif not rng(_num(get("Discount %")), "disc_min", "disc_max"):
            return False
    rank, rmax = _num(get("Sales Rank")), _num(f.get("rank_max"))
    if rmax is not None and (rank is None or rank > rmax):
        return False
    for key, name in (("bikri", "Sales Level"), ("found", "On Amazon")):
        if f.get(key) not in (None, "", "All") and str(get(name) or "None" if key == "bikri" else get(name) or "") != f[key]:
            return False
    state = {"With MRP": mrp is not None, "Without MRP": mrp is None, "Confirmed": get("MRP Status") == "Confirmed",
             "To verify": get("MRP Status") == "To verify"}
    if not state.get(f.get("mrp_state"), True) or (f.get("prime_only") and get("Prime") != "Yes"):
        return False
    stocks = [s for k, s in (("in_stock", "In stock"), ("out_of_stock", "Out of stock")) if f.get(k)]
    if stocks and get("Stock") not in stocks:
        return False
    for what in ("title", "author"):
        text = str(get(what) or "").lower()
        if _kws(f.get(what + "_has")) and not any(w in text for w in _kws(f.get(what + "_has"))):
            return False
        if any(w in text for w in _kws(f.get(what + "_not"))):
            return False
    return True


def _select(flt_json, sort):
    got = _last_rows()
    if got is None:
        return None
    out, header, rows = got
    f = json.loads(flt_json) if flt_json else {}
    idx = {h: i for i, h in reversed(list(enumerate(header)))}
    for word, pat in (("title", r"\btitl"), ("author", r"\bauth"), ("pages", r"\bpage"), ("MRP", MRP_RE),
                      ("Selling Price", SALE_RE)):
        j = _find(header, pat, ("mrp status",))
        if j is not None:
            idx[word] = j
    getter = lambda r: lambda name: r[idx[name]] if name in idx and idx[name] < len(r) else None
    if sort in SORTS:
        name, desc = SORTS[sort]
        keyed = [(_num(getter(r)(name)), r) for r in rows]
        rows = [r for v, r in sorted(keyed, key=lambda x: (x[0] is None, -(x[0] or 0) if desc else (x[0] or 0)))]
    return out, header, rows, [r for r in rows if _match(getter(r), f)]


def pu_filter_check(flt_json, sort):
    got = _select(flt_json, sort)
    if got is None:
        return "Run the price update first, then test the filters"
    return "%d of %d rows match the filters" % (len(got[3]), len(got[2]))


def pu_save_filtered(flt_json, sort, mode):
    got = _select(flt_json, sort)
    if got is None:
        return {"ok": False, "path": "", "msg": "Run the price update first"}
    out, header, rows, hits = got
    rows = hits if mode == "filtered" else rows
    if not rows:
        return {"ok": False, "path": "", "msg": "No rows match the filters"}
    dest = os.path.splitext(out)[0] + ("_filtered.xlsx" if mode == "filtered" else "_sorted.xlsx")
    sheets.write_xlsx(dest, header, rows, "Prices")
    return {"ok": True, "path": dest, "msg": "Saved %d rows" % len(rows)}
