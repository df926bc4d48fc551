# Stand-in for Chaquopy's embedded Python: Debian's python3 serving the app's modules to the Java bridge over JSON lines.
import importlib, json, os, sys, threading
import java

sys.path.insert(0, sys.argv[1])
_out = os.fdopen(os.dup(1), "w", encoding="utf-8")
os.dup2(2, 1)
sys.stdout = sys.stderr
_lock = threading.Lock()


def send(msg):
    line = json.dumps(msg) + "\n"
    with _lock:
        _out.write(line)
        _out.flush()


def call(m):
    try:
        v = getattr(importlib.import_module(m["mod"]), m["name"])(*m["args"])
        t = ("none" if v is None else "bool" if isinstance(v, bool) else "int" if isinstance(v, int)
             else "float" if isinstance(v, float) else "str")
        send({"id": m["id"], "ok": True, "type": t, "value": str(v) if t == "str" else v})
    except BaseException as e:
        send({"id": m["id"], "ok": False, "error": "%s: %s" % (type(e).__name__, e)})


java._send = send
for raw in sys.stdin.buffer:
    m = json.loads(raw)
    if "cbr" in m:
        java._answer(m)
    elif m.get("op") == "call":
        threading.Thread(target=call, args=(m,), daemon=True).start()
os._exit(0)
