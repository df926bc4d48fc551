"""The app's Python core, called from Kotlin/Java through Chaquopy (Py.java).

It owns the job state, the worker threads, status(), command(), the settings and the files under
files_dir. Each job kind is run(job, params) in its own module: pdf -> pdfcheck, download -> bulk,
books -> books, price -> price.
"""
import collections
import importlib
import json
import os
import threading
import time
import urllib.error
import urllib.parse
import urllib.request

KINDS = {"pdf": "pdfcheck", "download": "bulk", "books": "books", "price": "price"}
LOG_TAIL = 150

_lock = threading.RLock()
_dirs = {"files_dir": "", "work_dir": "", "private_out": ""}
_logs = collections.deque(maxlen=300)
_seq = [0]
_job = None
_preempted = [None]
_online = threading.Event()
_online.set()
_settings = None
_status_ts = [0.0]


def _idle():
    return {"running": False, "kind": "", "paused": False, "stopping": False, "net_wait": False,
            "total": 0, "done": 0, "status": "", "error": "", "out": "", "stats": {}}


_last = _idle()


def _path(name):
    return os.path.join(_dirs["files_dir"], name)


def write_json(path, data):
    tmp = "%s.%d.tmp" % (path, threading.get_ident())
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False)
    os.replace(tmp, path)


def read_json(path, default=None):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return {} if default is None else default


def log(msg):
    with _lock:
        _seq[0] += 1
        _logs.append([_seq[0], str(msg)])


def _current():
    return _job.st if _job is not None and _job.st["running"] else _last


def _write_status():
    with _lock:
        d = dict(_current(), ts=time.time())
        d.pop("logs", None)
        _status_ts[0] = d["ts"]
        if _dirs["files_dir"]:  # under the lock, so an older snapshot can't land last
            try:
                write_json(_path("status.json"), d)
            except OSError:
                pass


class Job:
    """One started job; the kind module gets it as its first argument."""

    def __init__(self, kind, params):
        self.kind, self.params = kind, params
        self.files_dir, self.work_dir, self.private_out = (_dirs[k] for k in ("files_dir", "work_dir", "private_out"))
        self.st = dict(_idle(), running=True, kind=kind, net_wait=not _online.is_set())
        self._stop = threading.Event()
        self._go = threading.Condition(_lock)
        self.thread = None

    def settings(self):
        return get_settings_dict()

    @property
    def sources_url(self):
        return sources_url()

    @property
    def stopping(self):
        return self._stop.is_set()

    def log(self, msg):
        log(msg)

    def set(self, **kv):
        with _lock:
            self.st.update(kv)
            due = time.time() - _status_ts[0] > 2 and self is _job
        if due:
            _write_status()

    def stats(self, **kv):
        with _lock:
            self.st["stats"] = dict(self.st["stats"], **kv)

    def checkpoint(self):
        with _lock:
            while not self._stop.is_set():
                if _online.is_set() and not self.st["paused"]:
                    return True
                self._go.wait(1.0)
            return False

    def http_get(self, url, headers=None, timeout=20):
        return http_get(url, headers, timeout)

    def stop(self):
        with _lock:
            if self.st["running"] and not self._stop.is_set():
                self._stop.set()
                self.st["stopping"] = True
            self._go.notify_all()


def http_get(url, headers=None, timeout=20):
    try:
        req = urllib.request.Request(url, headers=dict({"User-Agent": "Mozilla/5.0"}, **(headers or {})))
        with urllib.request.urlopen(req, timeout=timeout) as r:
            return r.status, r.read()
    except urllib.error.HTTPError as e:
        try:
            return e.code, e.read()
        except OSError:
            return e.code, b""
    except (OSError, ValueError):
        return 0, b""


def _run(job, prev):
    global _last
    if prev is not None:
        job.set(status="Pausing the download...")
        prev.thread.join()
        job.set(status="")
    try:
        importlib.import_module(KINDS[job.kind]).run(job, job.params)
    except Exception as e:
        job.set(error=str(e) or type(e).__name__)
        log("Error: %s" % (str(e) or type(e).__name__))
    finally:
        with _lock:
            job.st.update(running=False, stopping=False, paused=False, net_wait=False)
            if job is _job:
                _last = job.st
        if job is _job:
            _write_status()


# ---- calls from Kotlin/Java ----

def setup(files_dir, work_dir, private_out):
    global _settings
    with _lock:
        _dirs.update(files_dir=str(files_dir), work_dir=str(work_dir), private_out=str(private_out))
        for d in _dirs.values():
            os.makedirs(d, exist_ok=True)
        _settings = None
    return True


def start(kind, params_json):
    global _job
    p = json.loads(params_json) if params_json else {}
    with _lock:
        if kind not in KINDS:
            return False
        cur = _job if _job is not None and _job.st["running"] else None
        if cur is not None and not (kind in ("pdf", "books") and cur.kind == "download"):
            return False
        if cur is not None:
            cur.stop()
            _preempted[0] = cur
            log("Download paused for %s" % ("the PDF check" if kind == "pdf" else "the book finder"))
        elif kind == "download":
            _preempted[0] = None
        _remember(kind, p)
        job = Job(kind, p)
        _logs.clear()
        _job = job
        job.thread = threading.Thread(target=_run, args=(job, cur), name="job-" + kind, daemon=True)
        job.thread.start()
    _write_status()
    return True


def status():
    with _lock:
        d = dict(_current())
        d["stats"] = dict(d["stats"])
        d["logs"] = list(_logs)[-LOG_TAIL:]
        d["ts"] = time.time()
        stale = d["running"] and d["ts"] - _status_ts[0] > 3
    if stale:
        _write_status()
    return json.dumps(d)


def command(cmd):
    with _lock:
        job = _job
        if job is None or not job.st["running"]:
            return False
        if cmd == "stop":
            job.stop()
            log("Stop requested, finishing the current item...")
        elif cmd in ("pause", "resume"):
            paused = cmd == "pause"
            if job.st["paused"] != paused:
                job.st["paused"] = paused
                log("Paused" if paused else "Resumed")
            job._go.notify_all()
    _write_status()
    return True


def is_running():
    with _lock:
        return bool(_job is not None and _job.st["running"])


def kind():
    with _lock:
        return _job.kind if _job is not None and _job.st["running"] else ""


def wait_finish(timeout_s):
    with _lock:
        job = _job
    if job is not None and job.thread is not None:
        job.thread.join(max(0, int(timeout_s)))
    return not is_running()


def resume_preempted():
    with _lock:
        prev = _preempted[0]
        if prev is None or prev.params is None or is_running():
            return False
        _preempted[0] = None
        return start("download", json.dumps(prev.params))


def net(online):
    with _lock:
        if online:
            _online.set()
        else:
            _online.clear()
        if _job is not None and _job.st["running"] and _job.st["net_wait"] == bool(online):
            _job.st["net_wait"] = not online
            log("Internet is back, continuing" if online else "Waiting for internet...")
            _job._go.notify_all()
    return True


def reset_idle(kind_):
    """Forget the finished job's numbers (the tab's Clear); the idle status then reads "Cleared.", so a poll
    that fetched the old status before this ran can't leave it on the tab."""
    global _last
    with _lock:
        if not is_running() and _last.get("kind") in (kind_, ""):
            _last = dict(_idle(), kind=kind_, status="Cleared.")
            _logs.clear()


# ---- settings ----

def _defaults():
    return {"google_api_key": "", "sources_url": os.environ.get("ZENVARIA_SOURCES", "http://127.0.0.1:8766")}


def get_settings_dict():
    global _settings
    with _lock:
        if _settings is None:
            _settings = dict(_defaults(), **read_json(_path("settings.json")))
        return json.loads(json.dumps(_settings))


def update_settings(**kv):
    global _settings
    with _lock:
        s = get_settings_dict()
        for k, v in kv.items():
            s[k] = dict(s.get(k) or {}, **v) if isinstance(v, dict) and k == "pu" else v
        _settings = s
        if _dirs["files_dir"]:
            write_json(_path("settings.json"), s)


def _remember(kind_, p):
    if kind_ == "books":
        update_settings(**{k: p[k] for k in ("pubs", "year", "count", "google", "sort", "filters", "main_cols", "cols") if k in p})
    elif kind_ == "price":
        update_settings(pu={k: p[k] for k in ("overwrite_mrp", "want_mrp", "want_sale") if k in p})


def sources_url():
    return (get_settings_dict().get("sources_url") or _defaults()["sources_url"]).rstrip("/")


def get_settings():
    return json.dumps(get_settings_dict())


def save_google_key(key):
    key = (key or "").strip()
    update_settings(google_api_key=key)
    return "Google Books key saved" if key else "Google Books key removed"


def test_google_key(key):
    key = (key or "").strip()
    if not key:
        return json.dumps({"ok": False, "msg": "Enter a Google Books API key first"})
    q = urllib.parse.urlencode({"q": "books", "maxResults": 1, "key": key})
    code, body = http_get(sources_url() + "/books/v1/volumes?" + q, timeout=15)
    if code == 200:
        return json.dumps({"ok": True, "msg": "Key works: Google Books is responding"})
    if code == 0:
        return json.dumps({"ok": False, "msg": "Google Books not responding, check the internet"})
    try:
        msg = json.loads(body)["error"]["message"]
    except (ValueError, KeyError, TypeError):
        msg = "HTTP %d" % code
    return json.dumps({"ok": False, "msg": "Key failed: " + msg})


# ---- constants for the Books and Price forms ----

LANG_CODES = {"Any": "", "English": "en", "Hindi": "hi", "Bengali": "bn", "Tamil": "ta", "Telugu": "te",
              "Marathi": "mr", "Gujarati": "gu", "Kannada": "kn", "Malayalam": "ml", "Urdu": "ur",
              "Sanskrit": "sa", "French": "fr", "German": "de", "Spanish": "es"}
COMPANIES = ["Arihant Publications", "Bloomsbury India", "Cambridge University Press", "Disha Publication",
             "Harbour Lane Publishing", "HarperCollins India", "Hachette India", "Lotus Academic",
             "McGraw Hill Education", "Meridian House", "Northwind Press", "Orient BlackSwan",
             "Oxford University Press", "Pearson India", "Penguin Random House India", "Rajkamal Prakashan",
             "Rupa Publications", "S. Chand Publishing", "Saffron Leaf Books", "Sage Publications India",
             "Scholastic India", "Springer", "Vani Prakashan", "Westland Books", "Wiley India"]
CATEGORIES = ["All", "Artificial Intelligence", "Biography & Autobiography", "Botany", "Business", "Chemistry",
              "Computers", "Cooking", "Economics", "Education", "Environment", "Fiction", "Gardening", "Geography",
              "History", "Language Arts", "Law", "Mathematics", "Medical", "Nature", "Open Access", "Physics",
              "Popular Science", "Religion", "Science", "Security", "Self-Help", "Short Stories",
              "Technology & Engineering"]
CONSTS = {
    "companies": COMPANIES,
    "langs": list(LANG_CODES),
    "categories": CATEGORIES,
    "main_cols": ["ISBN-13", "Title", "Author", "Publisher", "Year", "Pages"],
    "optional_cols": ["ISBN-10", "Subtitle", "Language", "Categories", "MRP", "Description", "Source", "Link"],
    "default_exclude": "summary, workbook, study guide, notebook, journal, diary, calendar, colouring",
    "bikri": ["All", "High", "Medium", "Low", "None"],
    "pu_found": ["All", "Found", "Not found"],
    "disc_presets": {"All": "", "10%+": "10", "25%+": "25", "40%+": "40", "60%+": "60"},
    "pu_sorts": ["Original order", "Selling price: low to high", "Selling price: high to low",
                 "MRP: high to low", "Discount: high to low", "Sales rank: best first", "Offers: most first"],
    "pu_xkeys": ["title_has", "title_not", "author_has", "author_not", "pages_min", "pages_max"],
    "xf_labels": {"title_has": "Title contains", "title_not": "Title without", "author_has": "Author contains",
                  "author_not": "Author without", "pages_min": "Pages min", "pages_max": "Pages max"},
    "mrp_states": ["All", "With MRP", "Without MRP", "Confirmed", "To verify"],
    "stock_flags": {"in_stock": "Only in stock", "out_of_stock": "Only out of stock"},
}


def consts():
    return json.dumps(CONSTS)


# ---- QR for the UPI payment ----

def qr_matrix(text):
    import qrcode
    qr = qrcode.QRCode(error_correction=qrcode.constants.ERROR_CORRECT_M, border=4)
    qr.add_data(text)
    qr.make(fit=True)
    return "\n".join("".join("1" if c else "0" for c in row) for row in qr.get_matrix())


# ---- per-kind calls, forwarded to their modules ----

def _fwd(mod, name, parse=False, safe=False):
    def call(*a):
        try:
            v = getattr(importlib.import_module(mod), name)(*([json.loads(a[0])] + list(a[1:]) if parse else a))
            return json.dumps(v) if isinstance(v, (dict, list)) else True if v is None else v
        except Exception:
            if safe:
                return False
            raise
    call.__name__ = name
    return call


pdf_rows, pdf_rows_left, pdf_fresh = (_fwd("pdfcheck", n) for n in ("pdf_rows", "pdf_rows_left", "pdf_fresh"))
single_check = _fwd("pdfcheck", "single_check", parse=True)
bulk_scan, bulk_list, bulk_clear = (_fwd("bulk", n) for n in ("bulk_scan", "bulk_list", "bulk_clear"))
bulk_add_one = _fwd("bulk", "bulk_add_one", parse=True)
bulk_pause, bulk_unpause, bulk_cancel, bulk_resume_row = (
    _fwd("bulk", n, safe=True) for n in ("bulk_pause", "bulk_unpause", "bulk_cancel", "bulk_resume_row"))
pu_inspect, pu_isbn_info = (_fwd("price", n) for n in ("pu_inspect", "pu_isbn_info"))


def pdf_clear(path):
    importlib.import_module("pdfcheck").pdf_clear(path)
    reset_idle("pdf")
    return True


def pdf_interrupted():
    busy = is_running() and kind() == "pdf"
    return json.dumps({"rows": 0 if busy else importlib.import_module("pdfcheck").pdf_interrupted()})


def _save_flt(flt_json, sort, mode=None):
    update_settings(pu={"flt": dict(json.loads(flt_json), sort=sort, **({"dlmode": mode} if mode else {}))})


def pu_filter_check(flt_json, sort):
    _save_flt(flt_json, sort)
    return _fwd("price", "pu_filter_check")(flt_json, sort)


def pu_save_filtered(flt_json, sort, mode):
    _save_flt(flt_json, sort, mode)
    return _fwd("price", "pu_save_filtered")(flt_json, sort, mode)


# ---- Pro tab workbooks ----

def pro_isbns(path):
    """The ISBN-13s of the workbook's ISBN column (first sheet), in order, each once."""
    import sheets
    price = importlib.import_module("price")
    _, header, rows = sheets.read_rows(path, "")
    rows = [header] + rows
    col = price.detect(header, rows[1:]) or price.detect([], rows)
    vals = (price.isbn13(r[col - 1]) if col and col - 1 < len(r) else "" for r in rows)
    return json.dumps(list(dict.fromkeys(v for v in vals if v)))


def pro_save_excel(json_rows, path):
    """Writes the Pro results (a JSON list of objects, one row each, keys as columns) to path."""
    import sheets
    rows = json.loads(json_rows)
    cols = list(dict.fromkeys(k for r in rows for k in r))
    cell = lambda v: ", ".join(map(str, v)) if isinstance(v, list) else v
    return sheets.write_xlsx(path, cols, [[cell(r.get(k)) for k in cols] for r in rows], "Pro")
