# Stand-in for the app's backend server (the Api base URL): accounts with email-code sign-in, sessions, the main and
# Pro credit pools, reservations and per-use charges, price lookup from stubs/catalogue.json, plans/orders/payments
# (billing answers unpaid: payments stay pending and credit nothing), ledger, bulletins, tickets, invoice requests,
# the Pro ISBN service with its file links, app update, error and job-complete reports.
# Start: /usr/bin/python3 stubs/backend.py --port PORT --data DIR   (127.0.0.1; prints "listening PORT" when ready)
# Store: DIR/backend.db (sqlite, WAL; plain tables, see SCHEMA). Email codes: printed to stdout and appended to
# DIR/otp.log as "email code" lines (valid 10 min; a new request replaces the old code).
# Settings: DIR/settings.json, re-read on every request, merged over DEFAULTS below (missing file = defaults).
#   "invoices": {"<id>": "ready"|"rejected"|{"status","reason","file"}} marks a pending request (rejected refunds);
#   "bulletins": [{"title","body","title_hi","body_hi","kind","email"?}] each entry becomes one notification, once.
# Replies are JSON; errors {"detail","detail_hi"}. A = "Authorization: Bearer <access>" needed (401 missing/expired).
# Costs: main pool costs[kind] per unit (free daily credits spent first, then purchased); Pro pool by the pro tiers.
#
# Api member               METHOD path                               request -> reply
# requestOtp               POST /api/v1/auth/otp/request             {email} -> {sent}; 404 unknown email
# register                 POST /api/v1/auth/register                {name,email,mobile,referral} -> {sent}; 409 exists
# verifyOtp                POST /api/v1/auth/otp/verify              {email,code} -> {access_token,refresh_token,user}
# (refresh on a 401)       POST /api/v1/auth/refresh                 {refresh_token} -> as verifyOtp; 401 when invalid
# LogoutAction             POST /api/v1/auth/logout        A         -> {ok}
# me                       GET  /api/v1/me                 A         -> {user,credits{..},pro_credits{..},is_pro}
# updateProfile            POST /api/v1/me (PATCH too)     A         {name,mobile} -> {user}
# config                   GET  /api/v1/config                       -> {maintenance,maintenance_msg(_hi),brand,features,telegram_url}
# authenticatedConfig      GET  /api/v1/me/config          A         -> same as config
# heartbeat                POST /api/v1/heartbeat          A         {version_name,version_code} -> {ok,time}
# reportError              POST /api/v1/errors             (A opt.)  {kind,message,stack} -> {ok}
# jobComplete              POST /api/v1/jobs/complete      A         {kind,ok,failed,total,file,stopped} -> {ok}
# poll                     GET  /api/v1/notifications/poll?since_id=N A -> {last_id,notifications[{id,title,title_hi,body,body_hi,kind}],pro}
# notifications            GET  /api/v1/notifications      A         -> {notifications[..]} newest first
# requireCredit(kind)      POST /api/v1/credits/consume    A         {kind} -> {charged,balance}; 402 short
# dashboard                GET  /api/v1/dashboard          A         -> {credits{plan,unlimited,left},today[{kind,n}],chart[{day,credits}]}
# plans(pool)              GET  /api/v1/plans?pool=main|pro          -> [{id,name,price,credits_per_day,duration_days,pro_credits,..}]
# createOrder              POST /api/v1/orders             A         {plan_id,coupon} -> {id,code,amount,upi_uri,vpa,static_qr,expires_at,created}
# submitPayment (both)     POST /api/v1/payments multipart A         order_id or order_code(+plan_id), utr, amount, paid_date,
#                                                                    ocr_text, coupon; file "screenshot" -> {id,status:"pending",detail}
# payments                 GET  /api/v1/payments           A         -> [{id,plan,amount,status,utr}]
# createTicket, newTicket  POST /api/v1/tickets multipart  A         subject, message; file "photo" -> {id,number}
# deleteAccount/Request    POST /api/v1/account/delete     A         {reason} -> {detail,delete_at}
# feedback                 POST /api/v1/feedback           A         {rating,comment} -> {detail}
# Api34.tickets/ticket     GET  /api/v1/tickets, /api/v1/tickets/{id}  A -> {items[{id,number,subject,status,updated}]} / {..,messages[]}
# Api34.replyTicket        POST /api/v1/tickets/{id}/reply A         {body}
# Api34.wallet             GET  /api/v1/wallet             A         -> {main{free_left,free_total,purchased,unlimited,total},pro{..},testing,resets_at,offers,costs}
# Api34.precheck           POST /api/v1/wallet/precheck    A         {pool,kind,requested} -> {short,affordable,unlimited,unit,balance}
# Api34.reserve            POST /api/v1/wallet/reserve     A         {kind,requested,allow_partial} -> {reservation_id,granted}; 402
# Api34.settle             POST /api/v1/wallet/settle      A         {reservation_id,used} -> {used,refunded}
# Api34.ledger             GET  /api/v1/wallet/ledger?pool=&before=&limit= A -> {items[{id,reason,reason_hi,pool,kind,ts,delta}]}
# Api34.referral           GET  /api/v1/referral           A         -> {code,link,friend_bonus,your_bonus,joined,rewarded}
# Api34.payHistory         GET  /api/v1/payments/history   A         -> {items[{id,is_pro,plan,amount,status,order_code,utr,created,..}]}
# Api34.prices (PriceProxy) POST /api/v1/prices/lookup     A         {isbns[]} -> {items[{isbn,isbn13,status:"found"|"not_found"|
#       "no_credits",found,title,mrp,price,asin,offers,rank,stock,prime}],charged,balance,short}; costs.price per ISBN found
#       (request order; ISBNs past the balance get no_credits; 402 when none could be paid)
# CreditGate               POST /api/v1/downloads/charge, /api/v1/downloads/refund  A  {key} -> {charged} / {refunded}; per key once
# InvoiceOpener            GET  /api/v1/invoices/{payment_id} A      -> HTML (approved payments only)
# Api34.update             GET  /api/v1/app/update?current=N         -> {available,required,version_name,version_code,changelog_en,changelog_hi,url}
# Api34.proPricing         GET  /api/v1/pro/pricing                  -> {pdf[{min,price}],cover[..],search[..],status}
# Api34.proQuote(Items)    POST /api/v1/pro/quote          A         {isbns[],pdf,cover} or {items[{isbn,pdf,cover}]} -> {items[{isbn,found,
#       title,has_pdf,pdf,cover,owned[]}],n_pdf,n_cover,pdf_unit,cover_unit,total,balance,short,affordable (ISBNs in order that fit),status}
# Api34.proBuy(Items)      POST /api/v1/pro/buy            A         same body -> quote + {charged}; 402 + detail when short; owned files free
# Api34.proSearch          POST /api/v1/pro/search         A         same body -> {items[{isbn,found,title,subtitle,authors,publisher,year,
#       pages,language,has_pdf,mrp,price}],charged,balance}; search tier per ISBN found, 402 short
# Api34.proLink            POST /api/v1/pro/link           A         {isbn,kind:"pdf"|"cover",failed_node} -> {url,node,name,size}; bought files only
# Invoice tab list         GET  /api/v1/invoice-requests   A         -> {items[{id,isbn,lines[{isbn,qty}],company,address,paid_date,notes,status
#       (pending|ready|rejected),refunded,reason,cost,invoice_ext,has_attachment,created,updated}],cost_per_line,balance}
# Invoice tab send         POST /api/v1/invoice-requests multipart A  lines (JSON [{isbn,qty}] or "isbn qty" per line), company, address,
#       paid_date, notes; file "attachment" (pdf/png/jpg/jpeg/webp, <=10 MiB) -> item + {charged,balance,detail}; costs.invoice per line
# Invoice tab download     GET  /api/v1/invoice-requests/{id}/file A -> {name,invoice_ext,mime,url,data (base64)}; 409 unless ready
# Files (no auth; Range: bytes=N- gives 206): GET /files/pro/<node>/<token>, /files/inv/<token>, /files/app-<code>.apk
import argparse, base64, collections, html, io, json, os, random, re, secrets, sqlite3, string, struct, threading, time, traceback, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, quote
from reportlab.pdfgen import canvas

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = "."
DEFAULT_TIERS = [{"min": 1, "price": 5}, {"min": 10, "price": 4}, {"min": 50, "price": 3}]
DEFAULTS = {
    "maintenance": False, "maintenance_msg": "", "maintenance_msg_hi": "",
    "features": {"books": True, "pdf": True, "price": True, "pro": True, "invoice": True},
    "brand": {"name": "Zenvaria", "primary": "#1D4ED8", "banner": ""}, "telegram_url": "",
    "update": {"version_code": 0, "version_name": "", "required": False, "changelog_en": "", "changelog_hi": "",
               "size_kb": 300, "fail_times": 0},
    "invoices": {}, "bulletins": [],
    "pro": {"online": True, "back_at": 0, "message": "", "message_hi": "", "users_only": False, "nodes": ["n1", "n2"],
            "down_nodes": [], "tiers": {"pdf": DEFAULT_TIERS, "cover": [{"min": 1, "price": 1}, {"min": 50, "price": 0.5}],
                                        "search": [{"min": 1, "price": 0.5}, {"min": 100, "price": 0.25}]}},
    "free_daily": 20,
    "costs": {"pdf_found": 1, "book_finder": 1, "price": 1, "search": 1, "download": 1, "invoice": 5},
    "coupons": {"WELCOME10": 10, "HALF50": 50}, "vpa": "zenvaria@upi", "payee": "Zenvaria", "order_minutes": 15,
    "plans": {"main": [
        {"id": 1, "name": "Free", "price": 0, "credits_per_day": 20, "duration_days": 0},
        {"id": 2, "name": "Starter", "price": 99, "credits_per_day": 500, "duration_days": 30},
        {"id": 3, "name": "Plus", "price": 299, "credits_per_day": 2000, "duration_days": 0},
        {"id": 4, "name": "Unlimited", "price": 999, "credits_per_day": -1, "duration_days": 30}],
        "pro": [{"id": 11, "name": "Pro 100", "price": 199, "pro_credits": 100, "pro_bonus_credits": 10, "duration_days": 0},
                {"id": 12, "name": "Pro 500", "price": 799, "pro_credits": 500, "pro_bonus_credits": 50,
                 "pro_offer_credits": 25, "duration_days": 0, "label": "Best value", "label_hi": "सबसे किफ़ायती"}]},
    "offers": [], "referral": {"friend_bonus": 10, "your_bonus": 10, "link": "https://app.example"},
    "access_ttl": 3600, "delete_days": 7,
}
LABEL = {"pdf_found": ("PDF check", "पीडीएफ जाँच"), "book_finder": ("Book finder", "बुक फ़ाइंडर"),
         "price": ("Price lookup", "मूल्य खोज"), "search": ("Instant search", "त्वरित खोज"),
         "download": ("Download", "डाउनलोड"), "invoice": ("Invoice request", "इनवॉइस अनुरोध"),
         "pro": ("Pro files", "प्रो फ़ाइलें"), "pro_search": ("Pro search", "प्रो खोज")}
FEAT = {"pdf_found": "pdf", "search": "pdf", "download": "pdf", "book_finder": "books", "price": "price", "invoice": "invoice"}
SCHEMA = """
CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY, email TEXT UNIQUE, name TEXT, mobile TEXT, referral_code TEXT,
 referred_by INTEGER, credits REAL DEFAULT 0, pro_credits REAL DEFAULT 0, free_left REAL DEFAULT 0, free_total REAL DEFAULT 0,
 resets_at REAL DEFAULT 0, plan TEXT DEFAULT 'Free', testing INTEGER DEFAULT 0, created REAL, last_seen REAL, version TEXT,
 delete_at REAL DEFAULT 0, delete_reason TEXT);
CREATE TABLE IF NOT EXISTS sessions(access TEXT PRIMARY KEY, refresh TEXT UNIQUE, user_id INTEGER, access_exp REAL, refresh_exp REAL);
CREATE TABLE IF NOT EXISTS otps(email TEXT, code TEXT, expires REAL);
CREATE TABLE IF NOT EXISTS reservations(id INTEGER PRIMARY KEY, user_id INTEGER, kind TEXT, unit REAL, granted INTEGER,
 free_part REAL, paid_part REAL, used INTEGER, settled INTEGER DEFAULT 0, created REAL);
CREATE TABLE IF NOT EXISTS charges(user_id INTEGER, key TEXT, amount REAL, free_part REAL, paid_part REAL,
 refunded INTEGER DEFAULT 0, created REAL, PRIMARY KEY(user_id, key));
CREATE TABLE IF NOT EXISTS orders(id INTEGER PRIMARY KEY, user_id INTEGER, code TEXT UNIQUE, plan_id INTEGER, pool TEXT,
 plan TEXT, coupon TEXT, amount REAL, status TEXT DEFAULT 'open', created REAL, expires_at REAL);
CREATE TABLE IF NOT EXISTS payments(id INTEGER PRIMARY KEY, user_id INTEGER, order_id INTEGER, utr TEXT, amount TEXT,
 paid_date TEXT, ocr_text TEXT, screenshot TEXT, status TEXT DEFAULT 'pending', note TEXT DEFAULT '',
 credits_received REAL DEFAULT 0, pro_credits_received REAL DEFAULT 0, created REAL);
CREATE TABLE IF NOT EXISTS ledger(id INTEGER PRIMARY KEY, user_id INTEGER, pool TEXT, kind TEXT, units INTEGER, delta REAL,
 reason TEXT, reason_hi TEXT, ts REAL);
CREATE TABLE IF NOT EXISTS notifications(id INTEGER PRIMARY KEY, user_id INTEGER, kind TEXT, title TEXT, title_hi TEXT,
 body TEXT, body_hi TEXT, created REAL);
CREATE TABLE IF NOT EXISTS tickets(id INTEGER PRIMARY KEY, user_id INTEGER, subject TEXT, status TEXT DEFAULT 'open',
 photo TEXT, created REAL, updated REAL);
CREATE TABLE IF NOT EXISTS replies(id INTEGER PRIMARY KEY, ticket_id INTEGER, sender TEXT, body TEXT, created REAL);
CREATE TABLE IF NOT EXISTS invoices(id INTEGER PRIMARY KEY, user_id INTEGER, lines TEXT, company TEXT, address TEXT,
 paid_date TEXT, notes TEXT, attachment TEXT, cost REAL, free_part REAL, paid_part REAL, status TEXT DEFAULT 'pending',
 reason TEXT DEFAULT '', file TEXT DEFAULT '', refunded INTEGER DEFAULT 0, created REAL, updated REAL);
CREATE TABLE IF NOT EXISTS pro_items(user_id INTEGER, isbn TEXT, kind TEXT, cost REAL, created REAL,
 PRIMARY KEY(user_id, isbn, kind));
CREATE TABLE IF NOT EXISTS links(token TEXT PRIMARY KEY, user_id INTEGER, kind TEXT, ref TEXT, expires REAL);
CREATE TABLE IF NOT EXISTS reports(id INTEGER PRIMARY KEY, user_id INTEGER, kind TEXT, data TEXT, created REAL);
CREATE TABLE IF NOT EXISTS feedback(id INTEGER PRIMARY KEY, user_id INTEGER, rating INTEGER, comment TEXT, created REAL);
CREATE TABLE IF NOT EXISTS applied(key TEXT PRIMARY KEY);
"""
ROUTES, FAILS, CACHE, LOCK = [], {}, {}, threading.Lock()

class ApiError(Exception):
    def __init__(self, code, en, hi="", **extra):
        super().__init__(en)
        self.code, self.body = code, {"detail": en, "detail_hi": hi or en, **extra}

Raw = collections.namedtuple("Raw", "data ctype name", defaults=("",))  # a non-JSON reply

def fail_if(cond, *a, **kw):
    if cond:
        raise ApiError(*a, **kw)

def route(method, path, auth=1, feat=None):
    def deco(fn):
        ROUTES.append((method.split("|"), re.compile(path), fn, auth, feat))
        return fn
    return deco

def db_open():
    db = sqlite3.connect(os.path.join(DATA, "backend.db"), timeout=30, isolation_level=None)
    db.row_factory = sqlite3.Row
    return db

def settings():
    s = json.loads(json.dumps(DEFAULTS))
    p = os.path.join(DATA, "settings.json")
    if os.path.exists(p):
        try:
            for k, v in json.load(open(p, encoding="utf-8")).items():
                s[k] = {**s[k], **v} if isinstance(v, dict) and isinstance(s.get(k), dict) and k != "coupons" else v
        except ValueError as e:
            print("settings.json unreadable:", e, flush=True)
    return s

def num(x, d=0.0):
    try:
        return float(x)
    except (TypeError, ValueError):
        return d

def books():
    p = os.path.join(HERE, "catalogue.json")
    return json.load(open(p, encoding="utf-8"))["books"] if os.path.exists(p) else []

def norm_isbn(s):
    s = re.sub(r"[^0-9Xx]", "", str(s)).upper()
    if len(s) == 10:
        d = "978" + s[:9]
        s = d + str((10 - sum(int(c) * (1 if i % 2 == 0 else 3) for i, c in enumerate(d)) % 10) % 10)
    return s

def clean_isbn(raw):  # InvoiceRules.cleanIsbn
    s = re.sub(r"[\s-]", "", str(raw)).upper()
    if re.fullmatch(r"\d{9}[\dX]", s):
        return s if sum((10 - i) * (10 if c == "X" else int(c)) for i, c in enumerate(s)) % 11 == 0 else None
    if re.fullmatch(r"97[89]\d{10}", s):
        return s if sum(int(c) * (1 if i % 2 == 0 else 3) for i, c in enumerate(s)) % 10 == 0 else None
    return None

def find(cat, isbn):
    n = norm_isbn(isbn)
    return next((b for b in cat if b["isbn13"] == n), None) if n else None

def pdf(title, lines):
    buf = io.BytesIO()
    c = canvas.Canvas(buf, invariant=1)
    c.setTitle(title)
    t = c.beginText(60, 780)
    t.textLines([title[:90], ""] + [str(ln)[:95] for ln in lines])
    c.drawText(t)
    c.showPage()
    c.save()
    return buf.getvalue()

def png(w, h, seed):
    r = random.Random(seed)
    top, bot = bytes(r.randrange(40, 200) for _ in range(3)), bytes(r.randrange(150, 250) for _ in range(3))
    raw = b"".join(b"\0" + (top if y < h * 2 // 3 else bot) * w for y in range(h))
    ch = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return b"\x89PNG\r\n\x1a\n" + ch(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + ch(b"IDAT", zlib.compress(raw)) + ch(b"IEND", b"")

def multipart(ctype, data):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    fields, files = {}, {}
    if not m:
        return fields, files
    for part in data.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, body = part.partition(b"\r\n\r\n")
        body = body[:-2] if body.endswith(b"\r\n") else body
        h = head.decode("utf-8", "replace")
        name, fn = re.search(r'\bname="([^"]*)"', h), re.search(r'\bfilename="([^"]*)"', h)
        if name and fn:
            files[name.group(1)] = (os.path.basename(fn.group(1)) or "file", body)
        elif name:
            fields[name.group(1)] = body.decode("utf-8", "replace")
    return fields, files

def save_upload(prefix, f):
    d = os.path.join(DATA, "uploads")
    os.makedirs(d, exist_ok=True)
    p = os.path.join(d, "%s_%s_%s" % (prefix, secrets.token_hex(4), re.sub(r"[^\w.-]", "_", f[0])[-60:]))
    open(p, "wb").write(f[1])
    return p

def next_reset(now):  # next midnight, India time (UTC+5:30)
    return ((now + 19800) // 86400 + 1) * 86400 - 19800

def user_json(u):
    return {"id": u["id"], "name": u["name"], "email": u["email"], "mobile": u["mobile"],
            "referral_code": u["referral_code"], "created": u["created"]}

def reload(q):
    q.u = dict(q.db.execute("SELECT * FROM users WHERE id=?", (q.u["id"],)).fetchone())

def main_left(u):
    return round(u["free_left"] + u["credits"], 2)

def bal(u, pool):
    return round(u["pro_credits"], 2) if pool == "pro" else main_left(u)

def ledger(db, uid, pool, kind, units, delta, refund=False):
    en, hi = LABEL.get(kind, (kind, kind))
    if refund:
        en, hi = "Refund: " + en, "वापसी: " + hi
    db.execute("INSERT INTO ledger(user_id,pool,kind,units,delta,reason,reason_hi,ts) VALUES(?,?,?,?,?,?,?,?)",
               (uid, pool, kind, units, delta, en, hi, time.time()))

def short(pool):
    return ApiError(402, *(("Not enough Pro credits.", "पर्याप्त प्रो क्रेडिट नहीं हैं।") if pool == "pro"
                    else ("Not enough credits.", "पर्याप्त क्रेडिट नहीं हैं।")))

def spend(q, pool, amt, kind, units):
    amt = round(amt, 2)
    if amt <= 0:
        return 0.0, 0.0
    if bal(q.u, pool) + 1e-9 < amt:
        raise short(pool)
    f = 0.0 if pool == "pro" else min(q.u["free_left"], amt)
    col = "pro_credits" if pool == "pro" else "credits"
    q.db.execute(f"UPDATE users SET free_left=free_left-?, {col}={col}-? WHERE id=?", (f, amt - f, q.u["id"]))
    ledger(q.db, q.u["id"], pool, kind, units, -amt)
    reload(q)
    return f, amt - f

def give(db, uid, pool, f, p, kind, units):
    if f + p <= 1e-9:
        return
    col = "pro_credits" if pool == "pro" else "credits"
    db.execute(f"UPDATE users SET free_left=MIN(free_total, free_left+?), {col}={col}+? WHERE id=?", (f, p, uid))
    ledger(db, uid, pool, kind, -units, round(f + p, 2), True)

def notify(db, uid, kind, title, title_hi, body, body_hi):
    db.execute("INSERT INTO notifications(user_id,kind,title,title_hi,body,body_hi,created) VALUES(?,?,?,?,?,?,?)",
               (uid, kind, title, title_hi, body, body_hi, time.time()))

def sync(q):
    """Applies the settings' invoice marks and bulletins (each once) and purges accounts past their delete date."""
    db, now = q.db, time.time()
    db.execute("DELETE FROM users WHERE delete_at>0 AND delete_at<?", (now,))
    for k, v in (q.s.get("invoices") or {}).items():
        v = v if isinstance(v, dict) else {"status": v}
        r = db.execute("SELECT * FROM invoices WHERE id=? AND status='pending'", (int(num(k, -1)),)).fetchone()
        if not r or v.get("status") not in ("ready", "rejected"):
            continue
        rej = v["status"] == "rejected"
        db.execute("UPDATE invoices SET status=?, reason=?, file=?, refunded=?, updated=? WHERE id=?",
                   (v["status"], v.get("reason", ""), v.get("file", ""), int(rej), now, r["id"]))
        if rej:
            give(db, r["user_id"], "main", r["free_part"], r["paid_part"], "invoice", len(json.loads(r["lines"])))
        t = (("Invoice request rejected", "इनवॉइस अनुरोध अस्वीकृत", "Request #%d was rejected and its %g credits were refunded.",
              "अनुरोध #%d अस्वीकृत हुआ, %g क्रेडिट वापस कर दिए गए।") if rej else ("Invoice ready", "इनवॉइस तैयार है",
             "Your invoice for request #%d is ready (%g credits).", "अनुरोध #%d का इनवॉइस तैयार है (%g क्रेडिट)।"))
        notify(db, r["user_id"], "invoice", t[0], t[1], t[2] % (r["id"], r["cost"]), t[3] % (r["id"], r["cost"]))
    for b in q.s.get("bulletins") or []:
        key = "b:" + str(b.get("key") or json.dumps(b, sort_keys=True))
        if db.execute("SELECT 1 FROM applied WHERE key=?", (key,)).fetchone():
            continue
        db.execute("INSERT INTO applied(key) VALUES(?)", (key,))
        uid = None
        if b.get("email"):
            u = db.execute("SELECT id FROM users WHERE email=?", (b["email"].strip().lower(),)).fetchone()
            uid = u["id"] if u else -1
        notify(db, uid, b.get("kind", ""), b.get("title", ""), b.get("title_hi", ""), b.get("body", ""), b.get("body_hi", ""))

def bearer(q):
    a = q.h.headers.get("Authorization", "")
    return a[7:].strip() if a.lower().startswith("bearer ") else ""

def authenticate(q, need):
    tok, now = bearer(q), time.time()
    row = q.db.execute("SELECT u.*, s.access_exp FROM sessions s JOIN users u ON u.id=s.user_id WHERE s.access=?",
                       (tok,)).fetchone() if tok else None
    if not row or row["access_exp"] < now:
        if need == 1:
            raise ApiError(401, "Session expired. Please sign in again." if row else "Please sign in.",
                    "सत्र समाप्त हो गया। कृपया फिर से साइन इन करें।" if row else "कृपया साइन इन करें।")
        return None
    q.u = dict(row)
    if q.u["resets_at"] <= now:
        n = num(q.s["free_daily"])
        q.db.execute("UPDATE users SET free_left=?, free_total=?, resets_at=? WHERE id=?", (n, n, next_reset(now), q.u["id"]))
        reload(q)
    return q.u

def kind_of(q, kind=None):
    kind = kind or str(q.b.get("kind") or "")
    fail_if(kind not in q.s["costs"], 400, "Unknown kind: " + kind, "अज्ञात प्रकार: " + kind)
    fail_if(FEAT.get(kind) and not q.s["features"].get(FEAT[kind], True), 403, "This feature is turned off.", "यह सुविधा बंद है।")
    return kind

def tokens(q, uid):
    a, r, now = secrets.token_urlsafe(24), secrets.token_urlsafe(32), time.time()
    ttl = num(q.s["access_ttl"], 3600)
    q.db.execute("INSERT INTO sessions VALUES(?,?,?,?,?)", (a, r, uid, now + ttl, now + 30 * 86400))
    u = q.db.execute("SELECT * FROM users WHERE id=?", (uid,)).fetchone()
    return {"access_token": a, "refresh_token": r, "access": a, "refresh": r, "token_type": "bearer",
            "expires_in": ttl, "user": user_json(u)}

def send_code(q, email):
    code = "%06d" % secrets.randbelow(10 ** 6)
    q.db.execute("DELETE FROM otps WHERE email=?", (email,))
    q.db.execute("INSERT INTO otps VALUES(?,?,?)", (email, code, time.time() + 600))
    with LOCK, open(os.path.join(DATA, "otp.log"), "a") as f:
        f.write("%s %s\n" % (email, code))
    print("email code for %s: %s" % (email, code), flush=True)
    return {"sent": True, "detail": "We sent a 6-digit code to %s." % email,
            "detail_hi": "%s पर 6 अंकों का कोड भेजा गया है।" % email}

def email_of(q):
    e = str(q.b.get("email") or "").strip().lower()
    fail_if(not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e), 400, "Enter a valid email address.", "सही ईमेल पता डालें।")
    return e

def user_by_email(q, e):
    u = q.db.execute("SELECT * FROM users WHERE email=?", (e,)).fetchone()
    if not u:
        raise ApiError(404, "No account found for this email. Please sign up first.",
                "इस ईमेल से कोई खाता नहीं मिला। कृपया पहले साइन अप करें।")
    return u

def check_profile(name, mobile):
    fail_if(len(name) < 2, 400, "Enter your name.", "अपना नाम डालें।")
    fail_if(len(re.sub(r"\D", "", mobile)) < 10, 400, "Enter a valid mobile number.", "सही मोबाइल नंबर डालें।")

# ---- auth and profile ----
@route("POST", r"/api/v1/auth/otp/request", 0)
def otp_request(q):
    e = email_of(q)
    user_by_email(q, e)
    return send_code(q, e)

@route("POST", r"/api/v1/auth/register", 0)
def register(q):
    e, name, mobile = email_of(q), str(q.b.get("name") or "").strip(), str(q.b.get("mobile") or "").strip()
    ref = str(q.b.get("referral") or q.b.get("referral_code") or "").strip().upper()
    check_profile(name, mobile)
    if q.db.execute("SELECT 1 FROM users WHERE email=?", (e,)).fetchone():
        raise ApiError(409, "An account with this email already exists. Please sign in.",
                "इस ईमेल से खाता पहले से है। कृपया साइन इन करें।")
    by = q.db.execute("SELECT id FROM users WHERE referral_code=?", (ref,)).fetchone() if ref else None
    fail_if(ref and not by, 400, "Unknown referral code.", "अमान्य रेफ़रल कोड।")
    code = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6))
    now = time.time()
    q.db.execute("INSERT INTO users(email,name,mobile,referral_code,referred_by,created) VALUES(?,?,?,?,?,?)",
                 (e, name, mobile, code, by["id"] if by else None, now))
    return send_code(q, e)

@route("POST", r"/api/v1/auth/otp/verify", 0)
def otp_verify(q):
    e, code = email_of(q), str(q.b.get("code") or "").strip()
    u = user_by_email(q, e)
    r = q.db.execute("SELECT * FROM otps WHERE email=?", (e,)).fetchone()
    fail_if(not r, 400, "Request a new code first.", "पहले नया कोड मँगाएँ।")
    if r["expires"] < time.time():
        raise ApiError(400, "This code has expired. Request a new one.", "यह कोड समाप्त हो गया है। नया कोड मँगाएँ।")
    if not secrets.compare_digest(r["code"], code):
        raise ApiError(400, "Wrong code. Check the email and try again.", "गलत कोड। ईमेल देखकर फिर कोशिश करें।")
    q.db.execute("DELETE FROM otps WHERE email=?", (e,))
    return tokens(q, u["id"])

@route("POST", r"/api/v1/auth/refresh", 0)
def refresh(q):
    r = q.db.execute("SELECT * FROM sessions WHERE refresh=?", (str(q.b.get("refresh_token") or q.b.get("refresh") or ""),)).fetchone()
    if not r or r["refresh_exp"] < time.time() or not q.db.execute("SELECT 1 FROM users WHERE id=?", (r["user_id"],)).fetchone():
        raise ApiError(401, "Session expired. Please sign in again.", "सत्र समाप्त हो गया। कृपया फिर से साइन इन करें।")
    q.db.execute("DELETE FROM sessions WHERE access=?", (r["access"],))
    return tokens(q, r["user_id"])

@route("POST", r"/api/v1/auth/logout", 0)
def logout(q):
    q.db.execute("DELETE FROM sessions WHERE access=?", (bearer(q),))
    return {"ok": True}

@route("GET", r"/api/v1/me")
def me(q):
    u = q.u
    return {"user": user_json(u), "is_pro": u["pro_credits"] > 0,
            "credits": {"unlimited": False, "left": main_left(u), "daily_limit": u["free_total"], "daily_left": u["free_left"],
                        "free_left": u["free_left"], "free_total": u["free_total"], "purchased": u["credits"],
                        "bonus": u["credits"], "plan": u["plan"], "resets_at": u["resets_at"]},
            "pro_credits": {"unlimited": False, "left": bal(u, "pro"), "daily_limit": 0, "free_left": 0,
                            "purchased": bal(u, "pro")}}

@route("POST|PATCH", r"/api/v1/me")
def update_profile(q):
    name = str(q.b.get("name", q.u["name"]) or "").strip()
    mobile = str(q.b.get("mobile", q.u["mobile"]) or "").strip()
    check_profile(name, mobile)
    q.db.execute("UPDATE users SET name=?, mobile=? WHERE id=?", (name, mobile, q.u["id"]))
    reload(q)
    return {"user": user_json(q.u), "detail": "Profile saved.", "detail_hi": "प्रोफ़ाइल सहेजी गई।"}

@route("POST", r"/api/v1/account/delete")
def delete_account(q):
    at = time.time() + num(q.s["delete_days"], 7) * 86400
    q.db.execute("UPDATE users SET delete_at=?, delete_reason=? WHERE id=?", (at, str(q.b.get("reason") or ""), q.u["id"]))
    day = time.strftime("%d %b %Y", time.localtime(at))
    return {"delete_at": at, "detail": "Your account will be deleted on %s." % day, "detail_hi": "आपका खाता %s को हटा दिया जाएगा।" % day}

@route("GET", r"/api/v1/(?:me/)?config", 2)
def config(q):
    if q.h.path.startswith("/api/v1/me/") and not q.u:
        authenticate(q, 1)
    return {k: q.s[k] for k in ("maintenance", "maintenance_msg", "maintenance_msg_hi", "brand", "features", "telegram_url")}

@route("GET", r"/api/v1/referral")
def referral(q):
    r, uid = q.s["referral"], q.u["id"]
    joined = q.db.execute("SELECT COUNT(*) FROM users WHERE referred_by=?", (uid,)).fetchone()[0]
    rewarded = q.db.execute("SELECT COUNT(DISTINCT u.id) FROM users u JOIN payments p ON p.user_id=u.id "
                            "WHERE u.referred_by=? AND p.status='approved'", (uid,)).fetchone()[0]
    return {"code": q.u["referral_code"], "link": "%s/?ref=%s" % (r["link"].rstrip("/"), q.u["referral_code"]),
            "friend_bonus": r["friend_bonus"], "your_bonus": r["your_bonus"], "joined": joined, "rewarded": rewarded}

@route("POST", r"/api/v1/feedback")
def feedback(q):
    rating = min(5, max(1, int(num(q.b.get("rating"), 5))))
    q.db.execute("INSERT INTO feedback(user_id,rating,comment,created) VALUES(?,?,?,?)",
                 (q.u["id"], rating, str(q.b.get("comment") or ""), time.time()))
    return {"detail": "Thank you for your feedback!", "detail_hi": "आपकी प्रतिक्रिया के लिए धन्यवाद!"}

@route("POST", r"/api/v1/heartbeat")
def heartbeat(q):
    q.db.execute("UPDATE users SET last_seen=?, version=? WHERE id=?",
                 (time.time(), str(q.b.get("version_name") or q.b.get("version_code") or ""), q.u["id"]))
    return {"ok": True, "time": time.time()}

def report(q, kind):
    q.db.execute("INSERT INTO reports(user_id,kind,data,created) VALUES(?,?,?,?)",
                 (q.u["id"] if q.u else None, kind, json.dumps(q.b), time.time()))
    return {"ok": True}

@route("POST", r"/api/v1/errors", 2)
def errors(q):
    return report(q, "error")

@route("POST", r"/api/v1/jobs/complete")
def job_complete(q):
    print("mail to %s: job %s finished (%s ok, %s failed of %s)" % (q.u["email"], q.b.get("kind"), q.b.get("ok"),
                                                                    q.b.get("failed"), q.b.get("total")), flush=True)
    return report(q, "job-complete")

# ---- bulletins ----
def pro_status(q):
    p = q.s["pro"]
    st = {k: p[k] for k in ("online", "back_at", "message", "message_hi", "users_only")}
    return {**st, "is_pro": q.u["pro_credits"] > 0, "unpaid": q.u["pro_credits"] <= 0} if q.u else st

NCOLS = "id, kind, title, title_hi, body, body_hi, created"

@route("GET", r"/api/v1/notifications/poll")
def poll(q):
    since = int(num(q.qs.get("since_id"), 0))
    rows = q.db.execute(f"SELECT {NCOLS} FROM notifications WHERE id>? AND (user_id=? OR user_id IS NULL) ORDER BY id LIMIT 20",
                        (since, q.u["id"])).fetchall()
    return {"last_id": rows[-1]["id"] if rows else since, "notifications": [dict(r) for r in rows], "pro": pro_status(q)}

@route("GET", r"/api/v1/notifications")
def notifications(q):
    rows = q.db.execute(f"SELECT {NCOLS} FROM notifications WHERE user_id=? OR user_id IS NULL ORDER BY id DESC LIMIT 50",
                        (q.u["id"],)).fetchall()
    return {"notifications": [dict(r) for r in rows]}

# ---- wallet and charges ----
@route("GET", r"/api/v1/wallet")
def wallet(q):
    u = q.u
    return {"main": {"free_left": u["free_left"], "free_total": u["free_total"], "purchased": u["credits"],
                     "unlimited": False, "total": main_left(u)},
            "pro": {"free_left": 0, "free_total": 0, "purchased": bal(u, "pro"), "unlimited": False, "total": bal(u, "pro")},
            "testing": bool(u["testing"]), "resets_at": u["resets_at"], "plan": u["plan"], "offers": q.s["offers"],
            "costs": q.s["costs"]}

@route("POST", r"/api/v1/wallet/precheck", feat="")
def precheck(q):
    pool = "pro" if q.b.get("pool") == "pro" else "main"
    kind, n = kind_of(q), max(0, int(num(q.b.get("requested"))))
    unit, b = num(q.s["costs"][kind]), bal(q.u, pool)
    aff = n if unit <= 0 else min(n, int((b + 1e-9) // unit))
    return {"pool": pool, "kind": kind, "requested": n, "unit": unit, "cost": unit * n, "balance": b,
            "affordable": aff, "short": aff < n, "unlimited": False}

@route("POST", r"/api/v1/wallet/reserve", feat="")
def reserve(q):
    kind, n = kind_of(q), int(num(q.b.get("requested")))
    fail_if(n <= 0, 400, "Nothing to reserve.", "आरक्षित करने को कुछ नहीं है।")
    unit = num(q.s["costs"][kind])
    aff = n if unit <= 0 else min(n, int((main_left(q.u) + 1e-9) // unit))
    granted = aff if q.b.get("allow_partial") in (True, "true", 1) else (n if aff >= n else 0)
    if granted <= 0:
        raise short("main")
    f, p = spend(q, "main", granted * unit, kind, granted)
    cur = q.db.execute("INSERT INTO reservations(user_id,kind,unit,granted,free_part,paid_part,created) VALUES(?,?,?,?,?,?,?)",
                       (q.u["id"], kind, unit, granted, f, p, time.time()))
    return {"reservation_id": cur.lastrowid, "granted": granted, "unit": unit, "charged": granted * unit,
            "balance": main_left(q.u)}

@route("POST", r"/api/v1/wallet/settle")
def settle(q):
    r = q.db.execute("SELECT * FROM reservations WHERE id=? AND user_id=?",
                     (int(num(q.b.get("reservation_id"))), q.u["id"])).fetchone()
    fail_if(not r, 404, "Reservation not found.", "आरक्षण नहीं मिला।")
    fail_if(r["settled"], 409, "Reservation already settled.", "आरक्षण पहले ही निपटाया जा चुका है।")
    used = min(r["granted"], max(0, int(num(q.b.get("used")))))
    cost = round(used * r["unit"], 2)
    uf = min(r["free_part"], cost)
    give(q.db, q.u["id"], "main", r["free_part"] - uf, r["paid_part"] - (cost - uf), r["kind"], r["granted"] - used)
    q.db.execute("UPDATE reservations SET settled=1, used=? WHERE id=?", (used, r["id"]))
    reload(q)
    return {"used": used, "refunded": round((r["granted"] - used) * r["unit"], 2), "balance": main_left(q.u)}

@route("GET", r"/api/v1/wallet/ledger")
def ledger_list(q):
    pool, before, limit = q.qs.get("pool", ""), int(num(q.qs.get("before"))), max(1, min(200, int(num(q.qs.get("limit"), 50))))
    rows = q.db.execute("SELECT id, pool, kind, delta, reason, reason_hi, ts FROM ledger WHERE user_id=? AND (?='' OR pool=?) "
                        "AND (?<=0 OR id<?) ORDER BY id DESC LIMIT ?", (q.u["id"], pool, pool, before, before, limit)).fetchall()
    return {"items": [dict(r) for r in rows]}

@route("POST", r"/api/v1/credits/consume", feat="")
def consume(q):
    kind = kind_of(q)
    unit = num(q.s["costs"][kind])
    spend(q, "main", unit, kind, 1)
    return {"charged": unit, "balance": main_left(q.u)}

@route("POST", r"/api/v1/downloads/charge", feat="")
def dl_charge(q):
    key = str(q.b.get("key") or "").strip()
    fail_if(not key, 400, "Missing download key.", "डाउनलोड कुंजी नहीं है।")
    r = q.db.execute("SELECT * FROM charges WHERE user_id=? AND key=?", (q.u["id"], key)).fetchone()
    if r and not r["refunded"]:
        return {"charged": 0, "already": True, "balance": main_left(q.u)}
    unit = num(q.s["costs"][kind_of(q, "download")])
    f, p = spend(q, "main", unit, "download", 1)
    q.db.execute("INSERT OR REPLACE INTO charges VALUES(?,?,?,?,?,0,?)", (q.u["id"], key, unit, f, p, time.time()))
    return {"charged": unit, "balance": main_left(q.u)}

@route("POST", r"/api/v1/downloads/refund")
def dl_refund(q):
    r = q.db.execute("SELECT * FROM charges WHERE user_id=? AND key=?", (q.u["id"], str(q.b.get("key") or ""))).fetchone()
    fail_if(not r, 404, "Nothing to refund.", "वापसी के लिए कुछ नहीं है।")
    if r["refunded"]:
        return {"refunded": 0, "already": True}
    give(q.db, q.u["id"], "main", r["free_part"], r["paid_part"], "download", 1)
    q.db.execute("UPDATE charges SET refunded=1 WHERE user_id=? AND key=?", (q.u["id"], r["key"]))
    return {"refunded": r["amount"]}

@route("POST", r"/api/v1/prices/lookup", feat="price")
def prices(q):
    cat, unit, seen, paid, items, n = books(), num(q.s["costs"]["price"]), set(), set(), [], 0
    left = main_left(q.u)
    for raw in q.b.get("isbns") or []:
        raw = str(raw).strip()
        if not raw or raw in seen:
            continue
        seen.add(raw)
        b = find(cat, raw)
        if not b:
            items.append({"isbn": raw, "status": "not_found", "found": False})
            continue
        if b["isbn13"] not in paid and unit > 0 and (n + 1) * unit > left + 1e-9:
            items.append({"isbn": raw, "status": "no_credits", "found": False})
        else:
            n += b["isbn13"] not in paid
            paid.add(b["isbn13"])
            items.append({"isbn": raw, "isbn13": b["isbn13"], "status": "found", "found": True, "title": b["title"],
                          **{k: b.get(k) for k in ("mrp", "price", "asin", "offers", "rank", "stock", "prime")}})
    lacking = any(i["status"] == "no_credits" for i in items)
    if lacking and n == 0:
        raise short("main")
    spend(q, "main", n * unit, "price", n)
    return {"items": items, "charged": n * unit, "balance": main_left(q.u), "short": lacking}

@route("GET", r"/api/v1/dashboard")
def dashboard(q):
    uid, now = q.u["id"], time.time()
    day0 = next_reset(now) - 86400
    today = q.db.execute("SELECT kind, SUM(units) n FROM ledger WHERE user_id=? AND pool='main' AND ts>=? GROUP BY kind "
                         "HAVING n>0", (uid, day0)).fetchall()
    chart = []
    for i in range(13, -1, -1):
        a = day0 - i * 86400
        s = q.db.execute("SELECT COALESCE(-SUM(delta),0) FROM ledger WHERE user_id=? AND pool='main' AND ts>=? AND ts<?",
                         (uid, a, a + 86400)).fetchone()[0]
        chart.append({"day": time.strftime("%d %b", time.gmtime(a + 19800)), "credits": max(0, round(s, 2))})
    return {"credits": {"plan": q.u["plan"], "unlimited": False, "left": main_left(q.u)},
            "today": [dict(r) for r in today], "chart": chart}

# ---- billing (answers unpaid) ----
@route("GET", r"/api/v1/plans", 2)
def plans(q):
    pool = "pro" if q.qs.get("pool") == "pro" else "main"
    return [{"credits_per_day": 0, "duration_days": 0, "pro_credits": 0, "pro_bonus_credits": 0, "pro_offer_credits": 0,
             "label": "", "label_hi": "", **p, "pool": pool} for p in q.s["plans"][pool]]

@route("POST", r"/api/v1/orders")
def create_order(q):
    pid = int(num(q.b.get("plan_id")))
    pool, plan = next(((k, p) for k, ps in q.s["plans"].items() for p in ps if p["id"] == pid), (None, None))
    fail_if(not plan or num(plan.get("price")) <= 0, 400, "Choose a paid plan.", "कोई सशुल्क प्लान चुनें।")
    coupon = str(q.b.get("coupon") or "").strip().upper()
    pct = {k.upper(): v for k, v in q.s["coupons"].items()}.get(coupon, 0 if not coupon else None)
    fail_if(pct is None, 400, "This coupon is not valid.", "यह कूपन मान्य नहीं है।")
    amount, now = round(num(plan["price"]) * (100 - num(pct)) / 100, 2), time.time()
    code = "ZV" + "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(8))
    exp = now + num(q.s["order_minutes"], 15) * 60
    cur = q.db.execute("INSERT INTO orders(user_id,code,plan_id,pool,plan,coupon,amount,created,expires_at) VALUES(?,?,?,?,?,?,?,?,?)",
                       (q.u["id"], code, pid, pool, plan["name"], coupon, amount, now, exp))
    upi = "upi://pay?pa=%s&pn=%s&am=%.2f&cu=INR&tn=%s" % (q.s["vpa"], quote(q.s["payee"]), amount, code)
    return {"id": cur.lastrowid, "code": code, "amount": amount, "upi_uri": upi, "vpa": q.s["vpa"], "static_qr": "",
            "expires_at": exp, "created": now, "plan_id": pid, "plan": plan["name"], "pool": pool, "coupon": coupon,
            "discount_pct": pct}

@route("POST", r"/api/v1/payments")
def submit_payment(q):
    b, shot = q.b, q.files.get("screenshot")
    o = q.db.execute("SELECT * FROM orders WHERE user_id=? AND (id=? OR code=?)",
                     (q.u["id"], int(num(b.get("order_id"), -1)), str(b.get("order_code") or "-"))).fetchone()
    fail_if(not o, 404, "Order not found. Create a new order.", "ऑर्डर नहीं मिला। नया ऑर्डर बनाएँ।")
    utr = str(b.get("utr") or "").strip()
    if not re.fullmatch(r"[A-Za-z0-9]{6,30}", utr):
        raise ApiError(400, "Enter the UTR / reference number (6 or more letters or digits).", "UTR / संदर्भ संख्या डालें (कम से कम 6 अक्षर या अंक)।")
    fail_if(not shot, 400, "Attach the payment screenshot.", "भुगतान का स्क्रीनशॉट लगाएँ।")
    if q.db.execute("SELECT 1 FROM payments WHERE utr=?", (utr,)).fetchone():
        raise ApiError(409, "This UTR was already submitted.", "यह UTR पहले ही जमा हो चुका है।")
    if q.db.execute("SELECT 1 FROM payments WHERE order_id=?", (o["id"],)).fetchone():
        raise ApiError(409, "A payment for this order is already pending.", "इस ऑर्डर का भुगतान पहले से लंबित है।")
    cur = q.db.execute("INSERT INTO payments(user_id,order_id,utr,amount,paid_date,ocr_text,screenshot,created) VALUES(?,?,?,?,?,?,?,?)",
                       (q.u["id"], o["id"], utr, str(b.get("amount") or ""), str(b.get("paid_date") or ""),
                        str(b.get("ocr_text") or ""), save_upload("pay", shot), time.time()))
    q.db.execute("UPDATE orders SET status='submitted' WHERE id=?", (o["id"],))
    return {"id": cur.lastrowid, "status": "pending",
            "detail": "Payment submitted. It stays pending until we verify it; credits are added after approval.",
            "detail_hi": "भुगतान जमा हुआ। जाँच होने तक यह लंबित रहेगा; स्वीकृति के बाद क्रेडिट जुड़ेंगे।"}

PAY = ("SELECT p.*, o.code order_code, o.plan, o.pool, o.amount order_amount FROM payments p LEFT JOIN orders o "
       "ON o.id=p.order_id WHERE p.user_id=? ORDER BY p.id DESC")

def pay_json(r):
    return {"id": r["id"], "is_pro": r["pool"] == "pro", "plan": r["plan"] or "", "amount": num(r["amount"], r["order_amount"] or 0),
            "status": r["status"], "order_code": r["order_code"] or "", "utr": r["utr"], "created": r["created"],
            "credits_received": r["credits_received"], "pro_credits_received": r["pro_credits_received"], "note": r["note"]}

@route("GET", r"/api/v1/payments")
def payments(q):
    return [{k: p[k] for k in ("id", "plan", "amount", "status", "utr")} for p in map(pay_json, q.db.execute(PAY, (q.u["id"],)))]

@route("GET", r"/api/v1/payments/history")
def pay_history(q):
    return {"items": [pay_json(r) for r in q.db.execute(PAY, (q.u["id"],))]}

@route("GET", r"/api/v1/invoices/(\d+)")
def pay_invoice(q, pid):
    r = next((x for x in q.db.execute(PAY, (q.u["id"],)) if x["id"] == int(pid)), None)
    if not r or r["status"] != "approved":
        raise ApiError(404, "The invoice is available once the payment is approved.", "भुगतान स्वीकृत होने पर इनवॉइस मिलेगा।")
    p, e = pay_json(r), html.escape
    rows = "".join("<tr><th>%s</th><td>%s</td></tr>" % (e(k), e(str(v))) for k, v in
                   (("Invoice", "#%d" % p["id"]), ("Name", q.u["name"]), ("Email", q.u["email"]), ("Plan", p["plan"]),
                    ("Order", p["order_code"]), ("UTR", p["utr"]), ("Amount", "₹%.2f" % p["amount"]),
                    ("Date", time.strftime("%d %b %Y", time.localtime(p["created"])))))
    return Raw(("<!doctype html><html><head><meta charset='utf-8'><title>Invoice #%d</title></head><body><h2>%s</h2>"
                "<table>%s</table></body></html>" % (p["id"], e(q.s["brand"]["name"]), rows)).encode(), "text/html; charset=utf-8")

# ---- support tickets ----
def ticket_row(q, tid):
    t = q.db.execute("SELECT * FROM tickets WHERE id=? AND user_id=?", (int(tid), q.u["id"])).fetchone()
    fail_if(not t, 404, "Case not found.", "केस नहीं मिला।")
    return t

def ticket_json(t):
    return {"id": t["id"], "number": "ZV-%05d" % t["id"], "subject": t["subject"], "status": t["status"],
            "has_photo": bool(t["photo"]), "created": t["created"], "updated": t["updated"]}

@route("GET", r"/api/v1/tickets")
def tickets(q):
    return {"items": [ticket_json(t) for t in q.db.execute("SELECT * FROM tickets WHERE user_id=? ORDER BY updated DESC", (q.u["id"],))]}

@route("POST", r"/api/v1/tickets")
def new_ticket(q):
    subject, msg, photo = str(q.b.get("subject") or "").strip(), str(q.b.get("message") or "").strip(), q.files.get("photo")
    if len(subject) < 3 or len(msg) < 5:
        raise ApiError(400, "Write a subject (3+ characters) and a message (5+ characters).",
                "विषय (कम से कम 3 अक्षर) और संदेश (कम से कम 5 अक्षर) लिखें।")
    fail_if(photo and len(photo[1]) > 10 * 1024 * 1024, 400, "The photo is larger than 10 MB.", "फ़ोटो 10 MB से बड़ी है।")
    now = time.time()
    cur = q.db.execute("INSERT INTO tickets(user_id,subject,photo,created,updated) VALUES(?,?,?,?,?)",
                       (q.u["id"], subject, save_upload("case", photo) if photo else "", now, now))
    q.db.execute("INSERT INTO replies(ticket_id,sender,body,created) VALUES(?,?,?,?)", (cur.lastrowid, "user", msg, now))
    return ticket_json(ticket_row(q, cur.lastrowid))

@route("GET", r"/api/v1/tickets/(\d+)")
def ticket(q, tid):
    t = ticket_row(q, tid)
    msgs = q.db.execute("SELECT sender, body, created FROM replies WHERE ticket_id=? ORDER BY id", (t["id"],)).fetchall()
    return {**ticket_json(t), "messages": [dict(m) for m in msgs]}

@route("POST", r"/api/v1/tickets/(\d+)/reply")
def reply(q, tid):
    t, body = ticket_row(q, tid), str(q.b.get("body") or q.b.get("message") or "").strip()
    fail_if(t["status"] == "closed", 400, "This case is closed.", "यह केस बंद है।")
    fail_if(not body, 400, "Write a message.", "संदेश लिखें।")
    now = time.time()
    q.db.execute("INSERT INTO replies(ticket_id,sender,body,created) VALUES(?,?,?,?)", (t["id"], "user", body, now))
    q.db.execute("UPDATE tickets SET status='open', updated=? WHERE id=?", (now, t["id"]))
    return {"ok": True}

# ---- invoice requests ----
def inv_json(r):
    lines = json.loads(r["lines"])
    return {"id": r["id"], "isbn": lines[0]["isbn"] if lines else "", "lines": lines, "company": r["company"],
            "address": r["address"], "paid_date": r["paid_date"], "notes": r["notes"], "status": r["status"],
            "reason": r["reason"], "refunded": bool(r["refunded"]), "cost": r["cost"],
            "invoice_ext": (os.path.splitext(r["file"])[1][1:].lower() or "pdf") if r["file"] else "pdf",
            "has_attachment": bool(r["attachment"]), "created": r["created"], "updated": r["updated"]}

@route("GET", r"/api/v1/invoice-requests")
def invoices(q):
    rows = q.db.execute("SELECT * FROM invoices WHERE user_id=? ORDER BY id DESC", (q.u["id"],)).fetchall()
    return {"items": [inv_json(r) for r in rows], "cost_per_line": q.s["costs"]["invoice"], "balance": main_left(q.u)}

@route("POST", r"/api/v1/invoice-requests", feat="invoice")
def new_invoice(q):
    raw, att = str(q.b.get("lines") or "").strip(), q.files.get("attachment")
    try:
        src = json.loads(raw) if raw.startswith("[") else [dict(zip(("isbn", "qty"), re.split(r"[\s,;]+", ln.strip())))
                                                          for ln in raw.splitlines() if ln.strip()]
        lines = [{"isbn": clean_isbn(x["isbn"]), "qty": int(num(x.get("qty", 1)))} for x in src]
    except (ValueError, KeyError, TypeError, AttributeError):
        lines = None
    if not lines or any(not x["isbn"] or not 1 <= x["qty"] <= 1000000 for x in lines):
        raise ApiError(400, "Check the ISBNs and quantities (1 to 1,000,000).", "ISBN और मात्रा (1 से 10,00,000) जाँचें।")
    if att and (os.path.splitext(att[0])[1][1:].lower() not in ("pdf", "png", "jpg", "jpeg", "webp") or len(att[1]) > 10485760):
        raise ApiError(400, "Attach a PDF or image (PNG, JPG, WebP) up to 10 MB.", "10 MB तक की PDF या इमेज (PNG, JPG, WebP) लगाएँ।")
    kind_of(q, "invoice")
    cost = num(q.s["costs"]["invoice"]) * len(lines)
    f, p = spend(q, "main", cost, "invoice", len(lines))
    now, b = time.time(), q.b
    cur = q.db.execute("INSERT INTO invoices(user_id,lines,company,address,paid_date,notes,attachment,cost,free_part,paid_part,"
                       "created,updated) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                       (q.u["id"], json.dumps(lines), str(b.get("company") or ""), str(b.get("address") or ""),
                        str(b.get("paid_date") or ""), str(b.get("notes") or ""), save_upload("inv", att) if att else "",
                        cost, f, p, now, now))
    r = q.db.execute("SELECT * FROM invoices WHERE id=?", (cur.lastrowid,)).fetchone()
    return {**inv_json(r), "charged": cost, "balance": main_left(q.u), "detail": "Request sent.", "detail_hi": "अनुरोध भेजा गया।"}

def inv_bytes(r):
    if r["file"] and os.path.exists(r["file"]):
        return open(r["file"], "rb").read()
    return pdf("Invoice for request #%d" % r["id"], ["Company: " + r["company"], "Address: " + r["address"],
                                                     "Paid on: " + r["paid_date"], ""] +
               ["ISBN %s  x %d" % (x["isbn"], x["qty"]) for x in json.loads(r["lines"])])

def link(q, kind, ref, hours=1):
    tok = secrets.token_urlsafe(18)
    q.db.execute("INSERT INTO links VALUES(?,?,?,?,?)", (tok, q.u["id"], kind, ref, time.time() + hours * 3600))
    return tok

@route("GET", r"/api/v1/invoice-requests/(\d+)/file")
def invoice_file(q, iid):
    r = q.db.execute("SELECT * FROM invoices WHERE id=? AND user_id=?", (int(iid), q.u["id"])).fetchone()
    fail_if(not r, 404, "Request not found.", "अनुरोध नहीं मिला।")
    fail_if(r["status"] != "ready", 409, "The invoice is not ready yet.", "इनवॉइस अभी तैयार नहीं है।")
    j = inv_json(r)
    ext = j["invoice_ext"]
    name = "Invoice_%s_%d.%s" % (re.sub(r"[^0-9A-Za-z]", "", j["isbn"])[:20], r["id"], ext)
    mime = {"pdf": "application/pdf", "png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg"}.get(ext, "application/octet-stream")
    return {"id": r["id"], "name": name, "invoice_ext": ext, "mime": mime, "url": "%s/files/inv/%s" % (q.base, link(q, "inv", iid)),
            "data": base64.b64encode(inv_bytes(r)).decode()}

# ---- Pro ISBN service ----
def tiers(q, kind):
    t = sorted(({"min": max(1, int(num(x.get("min"), 1))), "price": max(0.0, num(x.get("price")))}
                for x in q.s["pro"]["tiers"].get(kind) or [] if isinstance(x, dict)), key=lambda x: x["min"])
    return t or [{"min": 1, "price": 1.0}]

def unit(t, n):  # ProTiers.unit
    p = t[0]["price"]
    for x in t:
        if n >= x["min"]:
            p = x["price"]
    return p

def total(t, n):  # ProTiers.total
    return round(unit(t, n) * n * 100) / 100 if n > 0 else 0.0

@route("GET", r"/api/v1/pro/pricing", 0)
def pro_pricing(q):
    return {"pdf": tiers(q, "pdf"), "cover": tiers(q, "cover"), "search": tiers(q, "search"), "status": pro_status(q)}

def pro_gate(q):
    p = q.s["pro"]
    if not p["online"]:
        raise ApiError(503, p["message"] or "The Pro service is offline right now.", p["message_hi"] or "प्रो सेवा अभी बंद है।",
                back_at=p["back_at"])
    if p["users_only"] and q.u["pro_credits"] <= 0:
        raise ApiError(403, "The Pro service is for Pro users only.", "प्रो सेवा केवल प्रो उपयोगकर्ताओं के लिए है।")

def pro_rows(q):
    b, cat = q.b, books()
    src = [x if isinstance(x, dict) else {"isbn": str(x), "pdf": b.get("pdf"), "cover": b.get("cover")}
           for x in b.get("items") or b.get("isbns") or []]
    fail_if(not src, 400, "Enter at least one ISBN.", "कम से कम एक ISBN डालें।")
    fail_if(not any(x.get("pdf") or x.get("cover") for x in src), 400, "Choose PDF or cover.", "PDF या कवर चुनें।")
    owned = {(r["isbn"], r["kind"]) for r in q.db.execute("SELECT isbn, kind FROM pro_items WHERE user_id=?", (q.u["id"],))}
    rows = []
    for x in src[:1000]:
        bk = find(cat, x.get("isbn", "")) if clean_isbn(x.get("isbn", "")) else None
        i13 = bk["isbn13"] if bk else str(x.get("isbn", ""))
        rows.append({"isbn": str(x.get("isbn", "")), "isbn13": i13, "found": bool(bk), "title": bk["title"] if bk else "",
                     "has_pdf": bool(bk and bk["has_pdf"]), "book": bk,
                     "pdf": bool(x.get("pdf") and bk and bk["has_pdf"]), "cover": bool(x.get("cover") and bk),
                     "owned": [k for k in ("pdf", "cover") if (i13, k) in owned]})
    return rows

def price_rows(q, rows):
    npdf = sum(r["pdf"] and "pdf" not in r["owned"] for r in rows)
    ncov = sum(r["cover"] and "cover" not in r["owned"] for r in rows)
    return npdf, ncov, round(total(tiers(q, "pdf"), npdf) + total(tiers(q, "cover"), ncov), 2)

def quote_json(q, rows):
    npdf, ncov, tot = price_rows(q, rows)
    b = bal(q.u, "pro")
    aff = next((k for k in range(len(rows), -1, -1) if price_rows(q, rows[:k])[2] <= b + 1e-9), 0)
    return {"items": [{k: v for k, v in r.items() if k != "book"} for r in rows], "n_pdf": npdf, "n_cover": ncov,
            "pdf_unit": unit(tiers(q, "pdf"), npdf), "cover_unit": unit(tiers(q, "cover"), ncov), "total": tot,
            "balance": b, "unlimited": False, "short": tot > b + 1e-9, "affordable": aff, "status": pro_status(q)}

@route("POST", r"/api/v1/pro/quote", feat="pro")
def pro_quote(q):
    pro_gate(q)
    return quote_json(q, pro_rows(q))

@route("POST", r"/api/v1/pro/buy", feat="pro")
def pro_buy(q):
    pro_gate(q)
    rows = pro_rows(q)
    j = quote_json(q, rows)
    if j["short"]:
        raise ApiError(402, "Not enough Pro credits: %g needed, %g left." % (j["total"], j["balance"]),
                "पर्याप्त प्रो क्रेडिट नहीं: %g चाहिए, %g बचे हैं।" % (j["total"], j["balance"]),
                total=j["total"], balance=j["balance"], affordable=j["affordable"])
    spend(q, "pro", j["total"], "pro", j["n_pdf"] + j["n_cover"])
    for r in rows:
        for k in ("pdf", "cover"):
            if r[k] and k not in r["owned"]:
                q.db.execute("INSERT OR IGNORE INTO pro_items VALUES(?,?,?,?,?)", (q.u["id"], r["isbn13"], k, 0, time.time()))
                r["owned"].append(k)
    return {**j, "charged": j["total"], "balance": bal(q.u, "pro")}  # j's items share the updated "owned" lists

@route("POST", r"/api/v1/pro/search", feat="pro")
def pro_search(q):
    pro_gate(q)
    b, cat = q.b, books()
    isbns = [str(x.get("isbn", "") if isinstance(x, dict) else x) for x in b.get("items") or b.get("isbns") or []]
    fail_if(not isbns, 400, "Enter at least one ISBN.", "कम से कम एक ISBN डालें।")
    items = []
    for i in isbns[:1000]:
        bk = find(cat, i) if clean_isbn(i) else None
        items.append({"isbn": i, "found": bool(bk), **({k: bk.get(k) for k in ("isbn13", "title", "subtitle", "authors", "publisher",
                      "year", "pages", "language", "has_pdf", "mrp", "price")} if bk else {})})
    n = sum(x["found"] for x in items)
    cost = total(tiers(q, "search"), n)
    spend(q, "pro", cost, "pro_search", n)
    return {"items": items, "charged": cost, "balance": bal(q.u, "pro")}

@route("POST", r"/api/v1/pro/link", feat="pro")
def pro_link(q):
    pro_gate(q)
    kind, bk = str(q.b.get("kind") or "pdf"), find(books(), q.b.get("isbn", ""))
    if not bk or not q.db.execute("SELECT 1 FROM pro_items WHERE user_id=? AND isbn=? AND kind=?",
                                  (q.u["id"], bk["isbn13"], kind)).fetchone():
        raise ApiError(403, "Buy this file first.", "पहले यह फ़ाइल खरीदें।")
    nodes = [n for n in q.s["pro"]["nodes"] if n != q.b.get("failed_node")]
    if not nodes:
        raise ApiError(503, "No download node is available. Try again later.", "कोई डाउनलोड नोड उपलब्ध नहीं है। बाद में कोशिश करें।")
    data = pro_bytes(bk, kind)
    return {"url": "%s/files/pro/%s/%s" % (q.base, nodes[0], link(q, kind, bk["isbn13"], 6)), "node": nodes[0],
            "name": "%s%s" % (bk["isbn13"], ".pdf" if kind == "pdf" else "_cover.png"), "size": len(data)}

def cached(key, make):
    with LOCK:
        if key not in CACHE:
            CACHE[key] = make()
        return CACHE[key]

def pro_bytes(bk, kind):
    return cached((bk["isbn13"], kind), lambda: png(240, 360, bk["isbn13"]) if kind == "cover" else pdf(bk["title"], [
        bk["subtitle"], ", ".join(bk["authors"]), "%s, %s" % (bk["publisher"], bk["year"]), "ISBN " + bk["isbn13"],
        "%s pages" % bk["pages"], "", bk["description"]]))

# ---- app update ----
@route("GET", r"/api/v1/app/update", 0)
def update(q):
    u = q.s["update"]
    vc = int(num(u.get("version_code")))
    if vc <= int(num(q.qs.get("current"), 0)):
        return {"available": False}
    return {"available": True, "required": bool(u.get("required")), "version_name": u.get("version_name") or str(vc),
            "version_code": vc, "changelog_en": u.get("changelog_en", ""), "changelog_hi": u.get("changelog_hi", ""),
            "url": "%s/files/app-%d.apk" % (q.base, vc)}

def apk(vc, kb):  # a zip of generated bytes standing for the APK
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_STORED) as z:
        z.writestr("AndroidManifest.xml", "org.zenvaria.app versionCode=%d" % vc)
        z.writestr("classes.dex", random.Random(vc).randbytes(max(1, int(kb)) * 1024))
    return buf.getvalue()

@route("GET", r"/files/(pro/\w+|inv)/([\w-]+)|/files/app-(\d+)\.apk", 0)
def files(q, where, tok, vc):
    if vc:
        u = q.s["update"]
        fail_if(int(vc) != int(num(u.get("version_code"))), 404, "No such version.")
        with LOCK:
            FAILS[vc] = FAILS.get(vc, 0) + 1
            fail_if(FAILS[vc] <= int(num(u.get("fail_times"))), 503, "Download node busy, retry.")
        return Raw(cached(("apk", vc, u.get("size_kb")), lambda: apk(int(vc), num(u.get("size_kb"), 300))), "application/vnd.android.package-archive", "app-%s.apk" % vc)
    r = q.db.execute("SELECT * FROM links WHERE token=? AND expires>?", (tok, time.time())).fetchone()
    if not r or (where == "inv") != (r["kind"] == "inv") or where[4:] not in q.s["pro"]["nodes"] + [""]:
        raise ApiError(404, "This link has expired.", "यह लिंक समाप्त हो गया है।")
    if where == "inv":
        inv = q.db.execute("SELECT * FROM invoices WHERE id=?", (int(r["ref"]),)).fetchone()
        return Raw(inv_bytes(inv), "application/octet-stream")
    fail_if(where[4:] in q.s["pro"]["down_nodes"], 503, "Node %s is down." % where[4:])
    bk = find(books(), r["ref"])
    return Raw(pro_bytes(bk, r["kind"]), "image/png" if r["kind"] == "cover" else "application/pdf")

# ---- HTTP plumbing ----
class Request:  # one request: h handler, qs query, b body fields, files, db, s settings, u user row, base URL
    u = None

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    do_GET, do_POST, do_PATCH = (lambda self: self.go("GET")), (lambda self: self.go("POST")), (lambda self: self.go("PATCH"))

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def go(self, method):
        u = urlsplit(self.path)
        path = u.path.rstrip("/") or "/"
        q = Request()
        q.h, q.qs, q.b, q.files = self, {k: v[0] for k, v in parse_qs(u.query).items()}, {}, {}
        q.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        hit = next(((fn, m.groups(), auth, feat) for ms, rx, fn, auth, feat in ROUTES
                    for m in [rx.fullmatch(path)] if m and method in ms), None)
        db = None
        try:
            data = self.read_body()
            ct = self.headers.get("Content-Type", "")
            if ct.startswith("multipart/"):
                q.b, q.files = multipart(ct, data)
            elif data.strip():
                q.b = json.loads(data)
                fail_if(not isinstance(q.b, dict), 400, "Expected a JSON object.")
            fail_if(not hit, 404, "Not found.", "नहीं मिला।")
            fn, args, auth, feat = hit
            db = q.db = db_open()
            db.execute("BEGIN IMMEDIATE")
            q.s = settings()
            sync(q)
            if auth:
                authenticate(q, auth)
            if feat is not None and q.s["maintenance"]:
                raise ApiError(503, q.s["maintenance_msg"] or "Under maintenance. Please try again later.",
                        q.s["maintenance_msg_hi"] or "रखरखाव चल रहा है। कृपया बाद में कोशिश करें।")
            fail_if(feat and not q.s["features"].get(feat, True), 403, "This feature is turned off.", "यह सुविधा बंद है।")
            res = fn(q, *args)
            db.execute("COMMIT")
        except ApiError as e:
            res = (e.code, e.body)
        except ValueError:
            res = (400, {"detail": "Bad request.", "detail_hi": "गलत अनुरोध।"})
        except Exception:
            traceback.print_exc()
            res = (500, {"detail": "Server error.", "detail_hi": "सर्वर त्रुटि।"})
        finally:
            if db is not None:
                if db.in_transaction:
                    db.execute("ROLLBACK")
                db.close()
        if isinstance(res, Raw):
            return self.send_raw(res)
        code, obj = res if isinstance(res, tuple) else (200, res)
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send(self, code, body, ctype, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_raw(self, r):
        m, n = re.match(r"bytes=(\d+)-", self.headers.get("Range", "")), len(r.data)
        start = int(m.group(1)) if m and int(m.group(1)) < n else 0
        extra = [("Accept-Ranges", "bytes")] + ([("Content-Range", "bytes %d-%d/%d" % (start, n - 1, n))] if m and start else [])
        if r.name:
            extra.append(("Content-Disposition", 'attachment; filename="%s"' % r.name))
        self.send(206 if m and start else 200, r.data[start:], r.ctype, extra)

def main():
    global DATA
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--data", required=True)
    a = ap.parse_args()
    DATA = a.data
    os.makedirs(DATA, exist_ok=True)
    db = db_open()
    db.execute("PRAGMA journal_mode=WAL")
    db.executescript(SCHEMA)
    db.close()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("listening %d" % a.port, flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
