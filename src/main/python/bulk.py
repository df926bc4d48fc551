"""Bulk download (job kind "download"): a persistent queue of books whose PDFs are charged and downloaded."""
import hashlib
import os
import re
import threading
import time
import urllib.error
import urllib.request

import bridge
import pdfcheck

_lock = threading.RLock()
_q = None
_want = [None]


def _path():
    return os.path.join(bridge._dirs["files_dir"], "bulk.json")


def _queue():
    global _q
    with _lock:
        if _q is None:
            _q = bridge.read_json(_path(), {"next": 1, "rows": []})
            for r in _q["rows"]:
                if r.get("state") == "downloading":
                    r["state"] = "waiting"
        return _q


def _save():
    with _lock:
        bridge.write_json(_path(), _queue())


def _row(row_id):
    return next((r for r in _queue()["rows"] if r["id"] == row_id), None)


def _add(b, n):
    q = _queue()
    r = {"id": q["next"], "row": n, "title": b.get("title") or "", "isbn": b.get("isbn") or "",
         "year": pdfcheck.cell(b.get("year")), "pages": pdfcheck.cell(b.get("pages")), "link": b.get("link") or "",
         "state": "waiting", "pct": 0, "err": ""}
    q["next"] += 1
    q["rows"].append(r)
    return r


def bulk_scan(path, name):
    try:
        books = pdfcheck.read_list(path)
    except Exception as e:
        return {"ok": False, "count": 0, "msg": "Could not read %s: %s" % (name, e)}
    if any(b["link"] for b in books):
        books = [b for b in books if b["link"]]
    if not books:
        return {"ok": False, "count": 0, "msg": "No rows with an ISBN, title or link found in " + name}
    _drop()
    with _lock:
        for b in books:
            _add(b, b["row"])
        _save()
    return {"ok": True, "count": len(books), "msg": ""}


def bulk_list():
    with _lock:
        return {"rows": [dict(r) for r in _queue()["rows"]]}


def bulk_add_one(b):
    with _lock:
        r = _add(b, len(_queue()["rows"]) + 1)
        _save()
        return r["id"]


def _drop():
    """Empty the queue but for a row being downloaded; partial files go and unfinished charges are refunded."""
    with _lock:
        q = _queue()
        gone = [r for r in q["rows"] if r["state"] != "downloading"]
        q["rows"] = [r for r in q["rows"] if r["state"] == "downloading"]
    for r in gone:
        _remove_part(r)
        _refund(r)


def bulk_clear():
    _drop()
    _save()
    return True


def bulk_pause(row_id):
    with _lock:
        r = _row(row_id)
        if r is None or r["state"] not in ("waiting", "downloading"):
            return False
        r["state"] = "paused"
        _save()
        return True


def bulk_unpause(row_id):
    with _lock:
        r = _row(row_id)
        if r is None or r["state"] == "downloading":
            return False
        r.update(state="waiting", err="")
        if _want[0] is not None:
            _want[0].add(row_id)
        _save()
        return True


bulk_resume_row = bulk_unpause


def bulk_cancel(row_id):
    with _lock:
        r = _row(row_id)
        if r is None or r["state"] in ("done", "cancelled"):
            return False
        was = r["state"]
        r.update(state="cancelled", pct=0)
        _save()
    if was != "downloading":
        _remove_part(r)
        _refund(r)
    return True


# ---- downloading ----

def _key(r):
    m = re.search(r"[0-9a-f]{32}", r["link"].lower())
    return m.group() if m else hashlib.md5(r["link"].encode()).hexdigest()


def _dest(r):
    name = re.sub(r'[\\/:*?"<>|]+', " ", r["title"] or r["isbn"] or "book_%d" % r["id"]).strip()[:80]
    return os.path.join(bridge._dirs["work_dir"], "%s%s.pdf" % (name, " - " + r["isbn"] if r["isbn"] and r["title"] else ""))


def _remove_part(r):
    try:
        os.remove(_dest(r) + ".part")
    except OSError:
        pass


def _gate(method, key):
    from java import jclass
    return str(getattr(jclass("org.zenvaria.app.CreditGate"), method)(key) or "")


def _refund(r):
    with _lock:
        charged, r["charged"] = r.get("charged"), False
    if charged:
        try:
            _gate("refundDownload", _key(r))
        except Exception:
            pass


def _resolve(r):
    for q, col in ((r["isbn"], "identifier"), (r["title"], "title")):
        if q:
            res = pdfcheck.search(q, col)
            if res is None:
                return None
            if res:
                return res[0]["link"]
    return ""


def _fetch(job, r, dest):
    """Download r["link"] into dest(.part). Returns "" when done, else the state that stopped it or an error text."""
    part = dest + ".part"
    have = os.path.getsize(part) if os.path.exists(part) else 0
    req = urllib.request.Request(r["link"], headers={"User-Agent": "Mozilla/5.0", **({"Range": "bytes=%d-" % have} if have else {})})
    try:
        with urllib.request.urlopen(req, timeout=30) as resp:
            if resp.status != 206:
                have = 0
            total = have + int(resp.headers.get("Content-Length") or 0)
            job.stats(ftotal=total, fdone=have)
            with open(part, "ab" if have else "wb") as f:
                while True:
                    if job.stopping or r["state"] != "downloading":
                        return "stop" if r["state"] == "downloading" else r["state"]
                    chunk = resp.read(65536)
                    if not chunk:
                        break
                    f.write(chunk)
                    have += len(chunk)
                    r["pct"] = int(have * 100 / total) if total else 0
                    job.stats(fdone=have)
    except urllib.error.HTTPError as e:
        if e.code != 416 or not have:
            return "HTTP %d" % e.code
    except (OSError, ValueError) as e:
        return "network: %s" % (getattr(e, "reason", None) or e)
    with open(part, "rb") as f:
        if f.read(5) != b"%PDF-":
            os.remove(part)
            return "Not a PDF file"
    os.replace(part, dest)
    return ""


def _one(job, r, c):
    label = r["title"] or r["isbn"] or "#%d" % r["row"]
    with _lock:
        r.update(state="downloading", pct=0, err="")
        _save()
    job.set(status="Downloading %d/%d: %s" % (c["ok"] + c["fail"] + 1, c["total"], label))
    if not r["link"]:
        link = _resolve(r)
        if not link:
            return _fail(job, r, c, "No PDF found" if link == "" else "Book source not responding", label)
        r["link"] = link
    if not r.get("charged"):
        try:
            msg = _gate("chargeDownload", _key(r))
        except Exception as e:
            msg = str(e) or "Charge failed"
        if msg:
            return _fail(job, r, c, msg, label)
        r["charged"] = True
    dest, err = _dest(r), "x"
    for attempt in range(3):
        err = _fetch(job, r, dest)
        if not err.startswith("network") or not job.checkpoint():
            break
        job.log("[retry %d] %s: %s" % (attempt + 1, label, err))
        time.sleep(2 * (attempt + 1))
    if err == "":
        c["ok"] += 1
        c["files"].append(dest)
        with _lock:
            r.update(state="done", pct=100, file=dest, charged=False)
            _save()
        job.log("Download ok: %s" % os.path.basename(dest))
    elif err == "paused":
        job.log("Paused: %s" % label)
        _save()
    elif err == "stop":
        _refund(r)
        with _lock:
            r["state"] = "waiting"
            _save()
    else:
        _remove_part(r)
        _refund(r)
        job.log("Cancelled: %s" % label) if err == "cancelled" else _fail(job, r, c, err, label)
    job.stats(ok=c["ok"], fail=c["fail"], files=list(c["files"]))


def _fail(job, r, c, msg, label):
    c["fail"] += 1
    with _lock:
        r.update(state="failed", err=msg, pct=0)
        _save()
    job.log("Download failed: %s - %s" % (label, msg))
    job.stats(ok=c["ok"], fail=c["fail"])


def run(job, p):
    with _lock:
        if p.get("link"):
            m = p.get("meta") or {}
            r = _add(dict(m, link=p["link"]), len(_queue()["rows"]) + 1)
            job.params = p = {"ids": [r["id"]]}
        ids = p.get("ids") or []
        want = set(ids) if ids else {r["id"] for r in _queue()["rows"] if r["state"] in ("waiting", "failed")}
        for r in _queue()["rows"]:
            if r["id"] in want and r["state"] in ("paused", "failed", "cancelled"):
                r.update(state="waiting", err="")
        _want[0] = want
        _save()
    c = {"ok": 0, "fail": 0, "total": len(want), "files": list(p.get("files") or [])}
    job.set(total=c["total"], done=0)
    job.stats(ok=0, fail=0, fdone=0, ftotal=0)
    job.log("Bulk download: %d file(s)" % c["total"])
    try:
        while job.checkpoint():
            with _lock:
                r = next((x for x in _q["rows"] if x["id"] in want and x["state"] == "waiting"), None)
                c["total"] = max(c["total"], len(want))
            if r is None:
                break
            _one(job, r, c)
            job.set(total=c["total"], done=c["ok"] + c["fail"])
    finally:
        with _lock:
            _want[0] = None
    left = [x["id"] for x in _q["rows"] if x["id"] in want and x["state"] == "waiting"]
    job.params = {"ids": left, "files": c["files"]} if left else None
    msg = ("Stopped, %d left" % len(left)) if job.stopping else "Downloads done: %d ok, %d failed" % (c["ok"], c["fail"])
    job.log(msg)
    job.set(status=msg, done=c["ok"] + c["fail"])
