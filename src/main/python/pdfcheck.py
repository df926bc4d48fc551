"""PDF check (job kind "pdf"): which books of a list have a PDF on the mirror; also the instant single search."""
import collections
import json
import os
import re
import threading
import time
import urllib.parse

import bridge

ISBN_RE = re.compile(r"(?<![\dXx])(97[89](?:[- ]?\d){10}|\d(?:[- ]?\d){8}[- ]?[\dXx])(?![\dXx])")
COLS = ["ISBN", "Title", "Year", "Pages", "Status", "Found Title", "Found Author", "Found Year", "Found Pages",
        "Found Size", "Remark", "Link"]
_wlock = threading.Lock()


def norm_isbn(s):
    s = re.sub(r"[^0-9Xx]", "", str(s or "")).upper()
    return s if len(s) in (10, 13) else ""


def _num(v):
    m = re.search(r"\d+", str(v or ""))
    return int(m.group()) if m else None


def cell(v):
    return "" if v is None else str(int(v) if isinstance(v, float) and v.is_integer() else v).strip()


def human(n):
    n = float(n or 0)
    return "%d B" % n if n < 1024 else "%.1f KB" % (n / 1024) if n < 1048576 else "%.1f MB" % (n / 1048576)


# ---- reading a book list ----

def _line(text):
    """One book from a text line such as "9781234567897 Title 2021 320"."""
    m = ISBN_RE.search(text)
    before, after = text[:m.start()].strip(), text[m.end():].strip()
    toks = (after or ("" if before.isdigit() else before)).split()
    nums = []
    while toks and toks[-1].isdigit() and len(nums) < 3:
        nums.insert(0, int(toks.pop()))
    k = next((i for i, n in enumerate(nums) if 1500 <= n <= 2100), len(nums) - 1)
    year = nums[k] if nums and 1500 <= nums[k] <= 2100 else None
    pages = nums[k + 1] if year and k + 1 < len(nums) else None if year else (nums[-1] if nums else None)
    return norm_isbn(m.group(1)), " ".join(toks + [str(n) for n in nums[:k]]), year, pages


def _pdf_lines(path):
    """The PDF's text as table lines: fragments grouped by their baseline, cells ordered left to right."""
    from pypdf import PdfReader
    lines = []
    for page in PdfReader(path).pages:
        frags, rows = [], {}
        page.extract_text(visitor_text=lambda t, cm, tm, fd, fs: t.strip() and frags.append(
            (tm[4] * cm[1] + tm[5] * cm[3] + cm[5], tm[4] * cm[0] + tm[5] * cm[2] + cm[4], t.strip())))
        for y, x, t in frags:
            rows.setdefault(next((k for k in rows if abs(k - y) < 2), y), []).append((x, t))
        lines += [[t for _, t in sorted(c)] for _, c in sorted(rows.items(), key=lambda kv: -kv[0])]
    hi = next((i for i, ln in enumerate(lines) if len(ln) > 1 and any("isbn" in c.lower() for c in ln)), None)
    return ([], lines) if hi is None else (lines[hi], lines[hi + 1:])


def _col(header, word):
    return next((i for i, h in enumerate(header) if word in h.lower() and "found" not in h.lower()), None)


def read_list(path):
    pdf = path.lower().endswith(".pdf")
    if pdf:
        header, rows = _pdf_lines(path)
    else:
        import sheets
        _, header, rows = sheets.read_rows(path, "")
        rows = [[cell(v) for v in r] for r in rows]
    header = [cell(h) for h in header]
    ci, ct, cy, cp, cl = (_col(header, w) for w in ("isbn", "title", "year", "page", "link"))
    if ci is None:
        counts = collections.Counter(i for r in rows for i, v in enumerate(r) if norm_isbn(v) and len(v) < 20)
        ci = counts.most_common(1)[0][0] if counts else None
    get = lambda r, i: r[i] if i is not None and i < len(r) else ""
    out = []
    for n, r in enumerate(rows, 1 if pdf else 2):
        b = {"isbn": norm_isbn(get(r, ci)), "title": get(r, ct), "year": _num(get(r, cy)),
             "pages": _num(get(r, cp)), "link": get(r, cl)}
        if not b["isbn"] and ISBN_RE.search(" ".join(r)):
            b["isbn"], b["title"], b["year"], b["pages"] = _line(" ".join(r))
        if b["isbn"] or b["title"]:
            out.append(dict(b, row=len(out) + 1 if pdf else n))
    return out


# ---- matching against the mirror ----

def search(q, column):
    url = bridge.sources_url() + "/mirror/search?" + urllib.parse.urlencode({"q": q, "column": column})
    code, body = bridge.http_get(url)
    try:
        return [r for r in json.loads(body).get("results", []) if r.get("extension", "pdf") == "pdf"] if code == 200 else None
    except ValueError:
        return None


def _words(s):
    return " ".join(re.sub(r"[^\w]+", " ", str(s).lower()).split())


def item(c):
    return {"title": c.get("title", ""), "author": c.get("author", ""), "year": cell(c.get("year")),
            "pages": cell(c.get("pages")), "size": human(c.get("size")), "link": c.get("link", ""),
            "isbn": (c.get("isbns") or [""])[0], "md5": c.get("md5", "")}


def check(book, use_title):
    """The mirror's answer for one book, or None when the mirror can't be reached."""
    cands, how = search(book["isbn"], "identifier") if book.get("isbn") else [], "ISBN"
    if cands == [] and use_title and book.get("title"):
        t, how = _words(book["title"]), "title"
        cands = search(book["title"], "title")
        cands = cands and [c for c in cands if t in _words(c.get("title", "")) or _words(c.get("title", "")) in t]
    if cands is None:
        return None
    if not cands:
        return {"found": False, "remark": "No PDF found", "meta": {}, "link": "", "results": []}
    best, remark = None, ""
    for c in cands:
        y, p = _num(c.get("year")), _num(c.get("pages"))
        probs = (["year differs (%d)" % y] if book.get("year") and y and y != book["year"] else []) + (
            ["pages differ (%d)" % p] if book.get("pages") and p and abs(p - book["pages"]) > max(10, book["pages"] // 10) else [])
        if not probs:
            best, remark = c, "Matched by " + how
            break
        remark = remark or "PDF found but " + ", ".join(probs)
    it = item(best or cands[0])
    meta = {"Found " + k.title(): it[k] for k in ("title", "author", "year", "pages", "size")}
    return {"found": best is not None, "remark": remark, "meta": meta, "link": it["link"] if best else "",
            "results": [item(x) for x in cands]}


def single_check(req):
    book = {"isbn": norm_isbn(req.get("isbn")), "title": (req.get("title") or "").strip(),
            "year": _num(req.get("year")), "pages": _num(req.get("pages"))}
    r = check(book, req.get("use_title", True))
    if r is None:
        return {"status": "ERROR", "found": False, "remark": "Book source not responding", "meta": {}, "results": []}
    r["status"] = (req.get("yes") or "Yes") if r["found"] else (req.get("no") or "No")
    return r


# ---- checkpoint and workbooks ----

def _f(name):
    return os.path.join(bridge._dirs["files_dir"], name)


def _ck(path=None):
    ck = bridge.read_json(_f("pdf_check.json"))
    return ck if ck.get("rows") is not None and (path is None or ck.get("file") == path) else {}


def _live(path):
    return os.path.splitext(path)[0] + "_live.xlsx"


def _out(path):
    return os.path.join(bridge._dirs["work_dir"], os.path.splitext(os.path.basename(path))[0] + "_checked.xlsx")


def write_book(dest, books, rows, yes, no):
    from openpyxl import Workbook
    wb = Workbook()
    wb.active.append(COLS)
    for i, b in enumerate(books):
        line = [b["isbn"], b["title"], b["year"] or "", b["pages"] or ""]
        r = rows.get(str(i))
        if r:
            line += [yes if r["found"] else no] + [r["meta"].get(k, "") for k in COLS[5:10]] + [r["remark"], r["link"]]
        wb.active.append(line)
    with _wlock:
        tmp = dest + ".tmp"
        wb.save(tmp)
        os.replace(tmp, dest)


def pdf_rows(path):
    n = len(read_list(path))
    if n == 0 and not path.lower().endswith(".pdf"):
        import sheets
        n = sum(1 for r in sheets.read_rows(path, "")[2] if any(cell(v) for v in r))
    return n


def pdf_rows_left(path):
    return max(0, pdf_rows(path) - len(_ck(path).get("rows", {})))


def pdf_interrupted():
    ck = _ck()
    done = len(ck.get("rows", {}))
    return max(0, ck.get("total", 0) - done) if done and os.path.exists(ck.get("file", "")) else 0


def _remove(*paths):
    for p in filter(None, paths):
        try:
            os.remove(p)
        except OSError:
            pass


def pdf_fresh(path):
    ck, st = _ck(), bridge.read_json(_f("state.json"))
    if ck.get("rows") and not ck.get("saved") and os.path.exists(ck["file"]):
        try:
            p, out = st.get("params") or {}, _out(ck["file"])
            write_book(out, read_list(ck["file"]), ck["rows"], p.get("yes") or "Yes", p.get("no") or "No")
            st.update(out=out, recovered=True, finished=False)
            st.pop("published", None)
            bridge.write_json(_f("state.json"), st)
        except Exception as e:
            bridge.log("Could not save the earlier partial result: %s" % e)
    _remove(_f("pdf_check.json"), _live(path), ck.get("file") and _live(ck["file"]))
    return True


def pdf_clear(path):
    ck, live = _ck(), bridge.read_json(_f("state.json")).get("live")
    _remove(_f("pdf_check.json"), path and _live(path), ck.get("file") and _live(ck["file"]),
            live if isinstance(live, str) else "", _f("control.json"))
    return True


# ---- the job ----

def run(job, p):
    path = p.get("file") or ""
    yes, no = p.get("yes") or "Yes", p.get("no") or "No"
    threads = min(15, max(1, int(p.get("threads") or 5)))
    use_title, cap = bool(p.get("use_title", True)), int(p.get("max_found") or 0)
    if not os.path.exists(path):
        raise RuntimeError("Book list file not found")
    books = read_list(path)
    if not books:
        raise RuntimeError("No rows with an ISBN or title found in " + os.path.basename(path))
    ck = _ck(path)
    if ck.get("total") != len(books):
        ck = {"file": path, "total": len(books), "rows": {}}
    ck["saved"] = False
    rows = ck["rows"]
    live = bridge.read_json(_f("state.json")).get("live")
    live = live if isinstance(live, str) and live else _live(path)
    pending = collections.deque(i for i in range(len(books)) if str(i) not in rows)
    c = {"yes": sum(1 for r in rows.values() if r["found"]), "new": 0, "yes_new": 0}
    c["no"] = len(rows) - c["yes"]
    lock, t0, last_w = threading.Lock(), time.time(), [0.0]

    def publish():
        done = c["yes"] + c["no"]
        job.set(total=len(books), remaining=len(books) - done, done=done, yes=c["yes"], no=c["no"],
                yes_new=c["yes_new"], success=round(100.0 * c["yes"] / done, 1) if done else 0.0,
                speed=round(c["new"] / max(time.time() - t0, 0.001), 2))

    publish()
    job.set(status="Checking %d of %d books" % (len(pending), len(books)))
    job.log("%s: %d books, %d to check%s" % (os.path.basename(path), len(books), len(pending),
                                              " (resumed from checkpoint)" if rows else ""))
    job.log("[website] book source %s" % ("responding" if search("test", "def") is not None else "not responding"))

    def worker():
        while job.checkpoint():
            with lock:
                if not pending or (cap and c["yes_new"] >= cap):
                    return
                i = pending.popleft()
            b, r = books[i], None
            for attempt in range(3):
                r = check(b, use_title)
                if r is not None or not job.checkpoint():
                    break
                job.log("[retry %d] book source not responding" % (attempt + 1))
                time.sleep(2 * (attempt + 1))
            with lock:
                if r is None:
                    job.log("Failed: %s (left for resume)" % (b["isbn"] or b["title"]))
                    continue
                if r["found"] and cap and c["yes_new"] >= cap:
                    pending.appendleft(i)
                    return
                rows[str(i)] = {k: r[k] for k in ("found", "remark", "meta", "link")}
                c["new"] += 1
                c["yes" if r["found"] else "no"] += 1
                c["yes_new"] += r["found"]
                bridge.write_json(_f("pdf_check.json"), ck)
                publish()
                job.log("%s %s: %s%s" % (b["isbn"], b["title"][:40], yes if r["found"] else no,
                                         "" if r["found"] else " - " + r["remark"]))
                snap = dict(rows) if time.time() - last_w[0] > 2 else None
                if snap is not None:
                    last_w[0] = time.time()
            if snap is not None:
                write_book(live, books, snap, yes, no)

    ws = [threading.Thread(target=worker, daemon=True) for _ in range(min(threads, max(1, len(pending))))]
    for w in ws:
        w.start()
    for w in ws:
        w.join()
    publish()
    write_book(live, books, rows, yes, no)
    out = _out(path)
    write_book(out, books, rows, yes, no)
    ck["saved"] = True
    bridge.write_json(_f("pdf_check.json"), ck)
    left = len(books) - len(rows)
    st = bridge.read_json(_f("state.json"))
    st.update(live=live, out=out, finished=left == 0,
              result={"total": len(books), "yes": c["yes"], "no": c["no"], "yes_new": c["yes_new"], "remaining": left})
    bridge.write_json(_f("state.json"), st)
    msg = ("Stopped: %d rows left, press Resume to continue" % left if job.stopping else
           "Stopped at the limit of %d available books (credits); %d rows left" % (cap, left) if left and cap and c["yes_new"] >= cap else
           "Finished with %d rows not checked (book source failed); press Resume to retry" % left if left else
           "Complete! %d available, %d not available" % (c["yes"], c["no"]))
    job.log(msg)
    job.set(status=msg, out=out)
