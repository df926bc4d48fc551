"""Book finder (kind "books"): books of the chosen publishers and years from the Google-Books-like, Crossref-like and
DOAB-like sources (base URL bridge.sources_url()), filtered, de-duplicated, sorted and written to an xlsx in work_dir.
Resume keeps files_dir/books_ckpt.json: a new run with the same search continues after the books already found."""
import json
import os
import re
import time
import urllib.parse

import bridge
import sheets

GOOGLE, CROSSREF, DOAB = "Google Books", "Crossref", "DOAB"
MAX_PER_TASK = 1000


class SourceError(Exception):
    pass


def _int(v, default=None):
    try:
        return int(float(str(v).strip()))
    except (TypeError, ValueError):
        return default


def _num(v):
    try:
        return float(str(v).strip())
    except (TypeError, ValueError):
        return None


def _norm(s):
    return " ".join(re.sub(r"[^\w]+", " ", str(s or "").lower()).split())


def _kw(s):
    return [_norm(w) for w in str(s or "").split(",") if _norm(w)]


def _has(phrase, text):
    return (" %s " % phrase) in (" %s " % _norm(text))


def years_of(text):
    """"2023", "2021-2023" or "2021, 2023" → set of years; blank → empty set (any year)."""
    out = set()
    for a, b in re.findall(r"(\d{4})(?:\s*[-–]\s*(\d{4}))?", str(text or "")):
        a, b = int(a), int(b or a)
        out.update(range(min(a, b), max(a, b) + 1))
    return out


def _isbns(values):
    i13 = i10 = ""
    for v in values:
        d = re.sub(r"[^0-9Xx]", "", str(v)).upper()
        if len(d) == 13 and d.isdigit() and not i13:
            i13 = d
        elif len(d) == 10 and not i10:
            i10 = d
    return i13, i10


def _rec(source, **kv):
    r = {"isbn13": "", "isbn10": "", "title": "", "subtitle": "", "authors": [], "publisher": "", "year": None,
         "pages": None, "language": "", "categories": [], "mrp": None, "description": "", "link": "", "source": [source]}
    r.update({k: v for k, v in kv.items() if v not in (None, "", [])})
    return r


def fetch(job, url, what):
    for attempt in range(4):
        code, body = job.http_get(url)
        if code == 200:
            try:
                return json.loads(body)
            except ValueError:
                code = -1
        if code in (400, 401, 403, 404):
            try:
                msg = json.loads(body)["error"]["message"]
            except (ValueError, KeyError, TypeError):
                msg = "HTTP %d" % code
            raise SourceError("%s error: %s" % (what, msg))
        if attempt < 3:
            job.log("[retry %d] %s not responding (%s)" % (attempt + 1, what, code or "no connection"))
            time.sleep(2 * (attempt + 1))
            if not job.checkpoint():
                return None
    raise SourceError("%s not responding" % what)


def _volume(it):
    v, sale = it.get("volumeInfo") or {}, it.get("saleInfo") or {}
    i13, i10 = _isbns(x.get("identifier", "") for x in v.get("industryIdentifiers") or [] if x.get("type", "").startswith("ISBN"))
    price = (sale.get("listPrice") or sale.get("retailPrice") or {}).get("amount")
    return _rec(GOOGLE, isbn13=i13, isbn10=i10, title=v.get("title"), subtitle=v.get("subtitle"), authors=v.get("authors"),
                publisher=v.get("publisher"), year=_int(str(v.get("publishedDate", ""))[:4]), pages=v.get("pageCount") or None,
                language=v.get("language"), categories=v.get("categories"), mrp=price, description=v.get("description"),
                link=v.get("infoLink") or ("https://books.google.com/books?id=%s" % it["id"] if it.get("id") else ""))


def _gurl(ctx, q, start=0, lang=True):
    a = {"q": q, "startIndex": start, "maxResults": 40, "country": ctx["country"]}
    if ctx["key"]:
        a["key"] = ctx["key"]
    if ctx["lang"] and lang:
        a["langRestrict"] = ctx["lang"]
    return ctx["base"] + "/books/v1/volumes?" + urllib.parse.urlencode(a)


def google(job, ctx, pub):
    start = 0
    while start < MAX_PER_TASK:
        d = fetch(job, _gurl(ctx, 'inpublisher:"%s"' % pub, start), GOOGLE)
        items = (d or {}).get("items") or []
        for it in items:
            yield _volume(it)
        start += len(items)
        if not items or start >= (d.get("totalItems") or 0):
            return


def crossref(job, ctx, pub):
    flt = "publisher-name:" + pub
    if ctx["years"]:
        flt += ",from-pub-date:%d,until-pub-date:%d" % (min(ctx["years"]), max(ctx["years"]))
    off = 0
    while off < MAX_PER_TASK:
        url = ctx["base"] + "/works?" + urllib.parse.urlencode({"filter": flt, "rows": 100, "offset": off})
        m = (fetch(job, url, CROSSREF) or {}).get("message") or {}
        items = m.get("items") or []
        for it in items:
            i13, i10 = _isbns(it.get("ISBN") or [])
            dp = ((it.get("published") or it.get("issued") or {}).get("date-parts") or [[None]])[0]
            yield _rec(CROSSREF, isbn13=i13, isbn10=i10, title=(it.get("title") or [""])[0],
                       subtitle=(it.get("subtitle") or [""])[0], publisher=it.get("publisher"), year=_int(dp[0] if dp else None),
                       authors=[" ".join(x for x in (a.get("given"), a.get("family")) if x) for a in it.get("author") or []],
                       link="https://doi.org/" + it["DOI"] if it.get("DOI") else "")
        off += len(items)
        if not items or off >= (m.get("total-results") or 0):
            return


def doab(job, ctx, pub):
    url = ctx["base"] + "/doab/rest/search?" + urllib.parse.urlencode({"query": pub, "expand": "metadata"})
    for it in fetch(job, url, DOAB) or []:
        md = {}
        for x in it.get("metadata") or []:
            md.setdefault(x.get("key"), []).append(x.get("value") or "")
        i13, i10 = _isbns(md.get("dc.identifier.isbn", []))
        yield _rec(DOAB, isbn13=i13, isbn10=i10, title=(md.get("dc.title") or [it.get("name")])[0],
                   publisher=(md.get("publisher.name") or [""])[0], authors=md.get("dc.contributor.author"),
                   year=_int(str((md.get("dc.date.issued") or [""])[0])[:4]), language=(md.get("dc.language") or [""])[0],
                   categories=["Open Access"],
                   link="https://directory.doabooks.org/handle/" + it["handle"] if it.get("handle") else "")


SOURCES = {GOOGLE: google, CROSSREF: crossref, DOAB: doab}


def enrich(job, ctx, r):
    """Fills missing fields of a Crossref/DOAB book from its Google volume (ISBN search)."""
    isbn = r["isbn13"] or r["isbn10"]
    if not isbn or GOOGLE in r["source"]:
        return
    try:
        d = fetch(job, _gurl(ctx, "isbn:" + isbn, 0, False), GOOGLE) or {}
    except SourceError:
        return
    for it in d.get("items") or []:
        for k, v in _volume(it).items():
            if r.get(k) in (None, "", []) and k not in ("source", "link"):
                r[k] = v


def keep(r, ctx, f, strict):
    """Why the book fails the filters ("" = it passes). Unknown values fail only when strict."""
    def rng(v, lo, hi):
        lo, hi = _num(f.get(lo)), _num(f.get(hi))
        if lo is None and hi is None:
            return True
        if v is None:
            return not strict
        return (lo is None or v >= lo) and (hi is None or v <= hi)
    text = r["title"] + " " + r["subtitle"]
    if ctx["years"] and r["year"] not in ctx["years"]:
        return "year"
    if f.get("only_isbn13") and not r["isbn13"]:
        return "no ISBN-13"
    if f.get("exact_pub") and _norm(r["publisher"]) not in ctx["pubs"]:
        return "publisher"
    if any(_has(w, text) for w in _kw(f.get("exclude_kw"))):
        return "excluded word"
    if _kw(f.get("title_kw")) and not any(w in _norm(text) for w in _kw(f.get("title_kw"))):
        return "title"
    if _kw(f.get("author_kw")) and not any(w in _norm(" ".join(r["authors"])) for w in _kw(f.get("author_kw"))):
        return "author"
    if ctx["lang"] and (r["language"] or strict) and r["language"].lower()[:2] != ctx["lang"]:
        return "language"
    if ctx["cats"] and (r["categories"] or strict) and not any(
            c in _norm(" / ".join(r["categories"])) for c in ctx["cats"]):
        return "category"
    if not rng(r["pages"], "min_pages", "max_pages"):
        return "pages"
    if (f.get("only_mrp") and strict and r["mrp"] is None) or not rng(_num(r["mrp"]), "min_mrp", "max_mrp"):
        return "MRP"
    return ""


def _keys(r, ignore_sub):
    t = _norm(r["title"]) + ("" if ignore_sub else "|" + _norm(r["subtitle"]))
    a = " ".join(sorted(_norm(r["authors"][0]).split())) if r["authors"] else ""
    return [k for k in ("i:" + r["isbn13"] if r["isbn13"] else "", "i:" + r["isbn10"] if r["isbn10"] else "",
                        "t:%s|%s" % (t, a) if r["title"] else "") if k]


COLS = {"ISBN-13": "isbn13", "ISBN-10": "isbn10", "Title": "title", "Subtitle": "subtitle", "Author": "authors",
        "Publisher": "publisher", "Year": "year", "Pages": "pages", "Language": "language", "Categories": "categories",
        "MRP": "mrp", "Description": "description", "Source": "source", "Link": "link"}


def _cell(r, col):
    v = r.get(COLS[col])
    if col == "Language":
        v = next((n for n, c in bridge.LANG_CODES.items() if c and c == v), v)
    return ", ".join(v) if isinstance(v, list) else ("" if v is None else v)


def _ck_path(job):
    return os.path.join(job.files_dir, "books_ckpt.json")


def run(job, p):
    f = p.get("filters") or {}
    pubs = [x.strip() for x in str(p.get("pubs") or "").split(",") if x.strip()]
    if not pubs:
        raise ValueError("Enter at least one publisher")
    count = _int(p.get("count"), 100)
    count = count if count and count > 0 else 100
    lang = str(f.get("language") or "Any")
    s = job.settings()
    ctx = {"base": job.sources_url.rstrip("/"), "key": s.get("google_api_key") or s.get("google_key") or "",
           "country": f.get("country") or "IN", "years": years_of(p.get("year")), "pubs": {_norm(x) for x in pubs},
           "lang": bridge.LANG_CODES.get(lang, lang if len(lang) == 2 else "").lower(),
           "cats": [_norm(c) for c in f.get("categories") or [] if c and c != "All"]}
    srcs = [n for n, on in ((GOOGLE, p.get("google", True)), (CROSSREF, f.get("use_crossref", True)),
                            (DOAB, f.get("use_doab", True))) if on]
    if not srcs:
        raise ValueError("Choose at least one source (Google Books, Crossref or DOAB)")
    cols = [c for c in p.get("main_cols") or [] if c in COLS] or ["ISBN-13", "Title", "Author", "Publisher", "Year", "Pages"]
    cols += [c for c in p.get("cols") or [] if c in COLS and c not in cols]
    if f.get("get_price") and "MRP" not in cols:
        cols.append("MRP")
    need_price = f.get("get_price") or f.get("only_mrp") or _num(f.get("min_mrp")) is not None or _num(f.get("max_mrp")) is not None
    need = {"pages": "Pages" in cols or _num(f.get("min_pages")) or _num(f.get("max_pages")),
            "language": "Language" in cols or ctx["lang"], "categories": "Categories" in cols or ctx["cats"],
            "mrp": need_price, "description": "Description" in cols}
    tasks = [(src, pub) for pub in pubs for src in srcs]
    sig = json.dumps([sorted(ctx["pubs"]), sorted(ctx["years"]), srcs, {k: v for k, v in f.items() if k != "country"}],
                     sort_keys=True)
    ck = bridge.read_json(_ck_path(job)) if p.get("resume") else {}
    if ck.get("sig") != sig:
        ck = {}
    books, removed = ck.get("books") or [], int(ck.get("removed") or 0)
    ig = bool(f.get("ignore_subtitle"))
    index = {k: b for b in books for k in _keys(b, ig)}
    old, new, t0, err = len(books), 0, time.time(), ""
    if old:
        job.log("Checkpoint: resuming after %d books found before" % old)
    job.set(total=count, done=0, status="Searching...")
    job.stats(books=0, removed=removed, speed=0.0)

    def save(ti, pos):
        bridge.write_json(_ck_path(job), {"sig": sig, "task": ti, "pos": pos, "books": books, "removed": removed})

    ti, pos, stopped = int(ck.get("task") or 0), int(ck.get("pos") or 0), False
    skip_to = (ti, pos)
    if ti >= len(tasks):
        job.log("The previous run already went through every source; untick Resume to search again")
    for ti in range(skip_to[0], len(tasks)):
        src, pub = tasks[ti]
        job.log("[website] %s: %s" % (src, pub))
        pos = 0
        try:
            for r in SOURCES[src](job, ctx, pub):
                if ti == skip_to[0] and pos < skip_to[1]:
                    pos += 1
                    continue
                if not job.checkpoint():
                    break
                pos += 1
                keys = _keys(r, ig)
                hit = next((index[k] for k in keys if k in index), None)
                if hit:
                    removed += 1
                    hit.update({k: v for k, v in r.items() if hit.get(k) in (None, "", [])})
                    hit["source"] = hit["source"] + [x for x in r["source"] if x not in hit["source"]]
                    job.stats(removed=removed)
                    continue
                if not keep(r, ctx, f, False):
                    if any(need[k] and r[k] in (None, "", []) for k in need):
                        enrich(job, ctx, r)
                    if not keep(r, ctx, f, True):
                        books.append(r)
                        index.update((k, r) for k in keys)
                        new += 1
                        job.log("Found: %s (%s, %s)" % (r["title"], r["publisher"] or pub, r["year"] or "?"))
                dt = max(time.time() - t0, 1e-3)
                job.set(done=new, status="%s (%s): %d/%d books, %d duplicates" % (pub, src, new, count, removed))
                job.stats(books=new, removed=removed, speed=round(new / dt, 2))
                if new >= count:
                    break
                if pos % 20 == 0:
                    save(ti, pos)
        except SourceError as e:
            err = str(e)
            job.log("Error: " + err)
        stopped = job.stopping
        if stopped or new >= count:
            save(ti, pos)
            break
        save(ti + 1, 0)
    if not books:
        if err:
            raise SourceError(err)
        job.set(status="No books found", out="")
        job.log("No books found: try other years, publishers or fewer filters")
        return
    if p.get("sort") == "Title":
        books.sort(key=lambda b: (_norm(b["title"]), _norm(b["subtitle"])))
    else:
        books.sort(key=lambda b: (-(b["year"] or 0), _norm(b["title"])))
    stamp = time.strftime("%Y%m%d_%H%M%S")
    name = re.sub(r"[^\w]+", "_", pubs[0] + ("_and_%d_more" % (len(pubs) - 1) if len(pubs) > 1 else "")).strip("_")
    out = os.path.join(job.work_dir, "Books_%s_%s_%s.xlsx" % (name[:40], str(p.get("year") or "all").strip().replace(" ", ""), stamp))
    sheets.write_xlsx(out, cols, [[_cell(b, c) for c in cols] for b in books], "Books")
    dt = max(time.time() - t0, 1e-3)
    job.stats(books=new, removed=removed, speed=round(new / dt, 2))
    job.set(done=new, out=out, status="%s: %d new books (%d in the file), %d duplicates removed" % (
        "Stopped" if stopped else "Complete!", new, len(books), removed))
    job.log("Saved %d books to %s" % (len(books), out))
