# Stand-in for the outside book services that the app's Python bridge queries (base URL = setting "sources_url",
# default from env ZENVARIA_SOURCES). Serves stubs/catalogue.json on 127.0.0.1:
#   GET /mirror/search?q=&column=identifier|title|def   mirror search (only books with has_pdf)
#   GET /mirror/get/<md5 of isbn13>                     the PDF (reportlab, padded to size_kb; Range: bytes=N- gives 206)
#   GET /books/v1/volumes?q=&key=&startIndex=&maxResults=&langRestrict=   Google-Books-like volumes
#   GET /works?filter=publisher-name:P,from-pub-date:Y,until-pub-date:Y&rows=&offset=   Crossref-like works
#   GET /doab/rest/search?query=&expand=metadata        DOAB-like; open access = has_pdf and "Open Access" in categories
# Start: /usr/bin/python3 stubs/books.py --port PORT   (prints "listening PORT" when ready)
import argparse, hashlib, io, json, os, re, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from reportlab.pdfgen import canvas

BOOKS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8"))["books"]
for b in BOOKS:
    b["md5"] = hashlib.md5(b["isbn13"].encode()).hexdigest()
BY_MD5 = {b["md5"]: b for b in BOOKS}
PDFS, LOCK = {}, threading.Lock()


def words(s):
    return re.sub(r"[^\w\u0900-\u097f]+", " ", str(s).lower()).split()


def has_words(q, text):
    w = set(words(text))
    return all(x in w for x in words(q))


def norm_isbn(s):
    s = re.sub(r"[^0-9Xx]", "", s).upper()
    if len(s) == 10:
        d = "978" + s[:9]
        s = d + str((10 - sum(int(c) * (1 if i % 2 == 0 else 3) for i, c in enumerate(d)) % 10) % 10)
    return s


def isbn_match(q, b):
    return norm_isbn(q) == b["isbn13"]


def blob(b):
    return " ".join([b["title"], b["subtitle"], " ".join(b["authors"]), b["publisher"], str(b["year"]), b["isbn13"], b["isbn10"]])


def isbns(b):
    return [i for i in (b["isbn13"], b["isbn10"]) if i]


def pub_date(b):
    return "%d-%02d-01" % (b["year"], int(b["isbn13"][-3:-1]) % 12 + 1)


def pdf_bytes(b):
    with LOCK:
        if b["md5"] in PDFS:
            return PDFS[b["md5"]]
    buf = io.BytesIO()
    c = canvas.Canvas(buf, invariant=1)
    c.setTitle(b["title"]); c.setAuthor(", ".join(b["authors"]))
    latin = all(ord(ch) < 256 for ch in b["title"] + b["subtitle"] + "".join(b["authors"]))
    c.setFont("Helvetica-Bold", 20)
    c.drawString(72, 720, b["title"] if latin else "ISBN " + b["isbn13"])
    c.setFont("Helvetica", 12)
    lines = [b["subtitle"], ", ".join(b["authors"])] if latin else []
    for i, t in enumerate(lines + ["%s, %d" % (b["publisher"], b["year"])] + (["ISBN " + b["isbn13"]] if latin else [])):
        c.drawString(72, 690 - 18 * i, t)
    c.showPage()
    c.setFont("Helvetica", 12); c.drawString(72, 720, b["description"] if latin else "(%d pages)" % b["pages"])
    c.showPage(); c.save()
    data = buf.getvalue()
    pad = b["size_kb"] * 1024 - len(data)
    if pad > 0:  # whitespace between the objects and the xref table; startxref is moved to match
        i, old = data.rindex(b"\nxref\n") + 1, int(re.search(rb"startxref\s+(\d+)", data).group(1))
        n = next(pad - d for d in range(4) if len(str(old + pad - d)) - len(str(old)) == d)
        tail = re.sub(rb"startxref\s+\d+", b"startxref\n%d" % (old + n), data[i:])
        data = data[:i] + (b" " * 79 + b"\n") * (n // 80) + b"\n" * (n % 80) + tail
    with LOCK:
        PDFS[b["md5"]] = data
    return data


def volume(b):
    ids = [{"type": "ISBN_13", "identifier": b["isbn13"]}] + ([{"type": "ISBN_10", "identifier": b["isbn10"]}] if b["isbn10"] else [])
    vi = {"title": b["title"], "subtitle": b["subtitle"], "authors": b["authors"], "publisher": b["publisher"],
          "publishedDate": pub_date(b), "description": b["description"], "industryIdentifiers": ids,
          "pageCount": b["pages"], "categories": b["categories"], "language": b["language"]}
    if b["mrp"] is None:
        sale = {"country": "IN", "saleability": "NOT_FOR_SALE"}
    else:
        sale = {"country": "IN", "saleability": "FOR_SALE", "listPrice": {"amount": b["mrp"], "currencyCode": "INR"},
                "retailPrice": {"amount": b["price"] if b["price"] is not None else b["mrp"], "currencyCode": "INR"}}
    return {"id": b["md5"][:12], "volumeInfo": vi, "saleInfo": sale}


def volume_match(q, b):
    for m in re.finditer(r'(\w+):(?:"([^"]*)"|(\S+))|"([^"]*)"|(\S+)', q.replace("+", " ")):
        field, val = m.group(1), m.group(2) if m.group(2) is not None else m.group(3)
        if field == "isbn":
            ok = isbn_match(val, b)
        elif field == "inpublisher":
            ok = has_words(val, b["publisher"])
        elif field == "intitle":
            ok = has_words(val, b["title"] + " " + b["subtitle"])
        elif field == "inauthor":
            ok = has_words(val, " ".join(b["authors"]))
        else:
            ok = has_words(m.group(0) if field else (m.group(4) or m.group(5)),
                           blob(b) + " " + b["description"] + " " + " ".join(b["categories"]))
        if not ok:
            return False
    return True


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, body, ctype="application/json", extra=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        qs = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        p = u.path.rstrip("/")
        if p == "/mirror/search":
            self.mirror_search(qs)
        elif p.startswith("/mirror/get/"):
            self.mirror_get(p.rsplit("/", 1)[1].lower())
        elif p == "/books/v1/volumes":
            self.volumes(qs)
        elif p == "/works":
            self.works(qs)
        elif p == "/doab/rest/search":
            self.doab(qs)
        else:
            self.send(404, {"error": "not found"})

    def mirror_search(self, qs):
        q, col = qs.get("q", "").strip(), qs.get("column", "def")
        res = []
        for n, b in enumerate(BOOKS):
            if not b["has_pdf"] or not q:
                continue
            if col == "identifier":
                ok = any(isbn_match(t, b) for t in re.split(r"[\s,;]+", q) if t)
            elif col == "title":
                ok = has_words(q, b["title"] + " " + b["subtitle"])
            else:
                ok = has_words(q, blob(b)) or isbn_match(q, b)
            if ok:
                res.append({"id": str(1000 + n), "md5": b["md5"], "title": b["title"], "author": ", ".join(b["authors"]),
                            "publisher": b["publisher"], "year": b["year"], "pages": b["pages"], "language": b["language"],
                            "extension": "pdf", "size": len(pdf_bytes(b)), "isbns": isbns(b),
                            "link": "http://%s/mirror/get/%s" % (self.headers.get("Host", "127.0.0.1"), b["md5"])})
        self.send(200, {"results": res})

    def mirror_get(self, md5):
        b = BY_MD5.get(md5)
        if not b or not b["has_pdf"]:
            return self.send(404, {"error": "not found"})
        data = pdf_bytes(b)
        m = re.match(r"bytes=(\d+)-(\d*)$", self.headers.get("Range", "").strip())
        if not m:
            return self.send(200, data, "application/pdf", [("Accept-Ranges", "bytes")])
        start, end = int(m.group(1)), min(int(m.group(2) or len(data) - 1), len(data) - 1)
        if start >= len(data) or end < start:
            return self.send(416, b"", "application/pdf", [("Content-Range", "bytes */%d" % len(data))])
        self.send(206, data[start:end + 1], "application/pdf",
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])

    def volumes(self, qs):
        key = qs.get("key", "")
        if key and not (key.startswith("AIza") and len(key) == 39):
            return self.send(400, {"error": {"code": 400, "message": "API key not valid. Please pass a valid API key."}})
        q, lang = qs.get("q", "").strip(), qs.get("langRestrict", "")
        if not q:
            return self.send(400, {"error": {"code": 400, "message": "Missing query."}})
        hits = [b for b in BOOKS if volume_match(q, b) and (not lang or b["language"] == lang)]
        start, n = int(qs.get("startIndex") or 0), min(int(qs.get("maxResults") or 10), 40)
        self.send(200, {"kind": "books#volumes", "totalItems": len(hits), "items": [volume(b) for b in hits[start:start + n]]})

    def works(self, qs):
        f = dict(x.split(":", 1) for x in qs.get("filter", "").split(",") if ":" in x)
        pub, lo, hi = f.get("publisher-name", "").lower(), int(f.get("from-pub-date", "0")[:4]), int(f.get("until-pub-date", "9999")[:4])
        hits = [b for b in BOOKS if pub in b["publisher"].lower() and lo <= b["year"] <= hi]
        off, rows = int(qs.get("offset") or 0), min(int(qs.get("rows") or 20), 1000)
        items = [{"title": [b["title"]], "subtitle": [b["subtitle"]] if b["subtitle"] else [], "ISBN": isbns(b),
                  "publisher": b["publisher"], "type": "book", "published": {"date-parts": [[b["year"]]]},
                  "author": [{"given": " ".join(a.split()[:-1]), "family": a.split()[-1]} for a in b["authors"]]}
                 for b in hits[off:off + rows]]
        self.send(200, {"status": "ok", "message-type": "work-list",
                        "message": {"total-results": len(hits), "items-per-page": rows, "items": items}})

    def doab(self, qs):
        q = qs.get("query", "").strip()
        out = []
        for n, b in enumerate(BOOKS):
            if b["has_pdf"] and "Open Access" in b["categories"] and q and (has_words(q, blob(b)) or isbn_match(q, b)):
                md = [("dc.title", b["title"]), ("publisher.name", b["publisher"]), ("dc.date.issued", str(b["year"]))]
                md += [("dc.identifier.isbn", i) for i in isbns(b)] + [("dc.contributor.author", a) for a in b["authors"]]
                md.append(("dc.language", b["language"]))
                out.append({"handle": "20.500.12854/%d" % (70000 + n), "name": b["title"],
                            "metadata": [{"key": k, "value": v} for k, v in md]})
        self.send(200, out)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=int(os.environ.get("PORT", "8766")))
    port = ap.parse_args().port
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening", port, flush=True)
    srv.serve_forever()
