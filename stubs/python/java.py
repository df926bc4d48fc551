# Stand-in for Chaquopy's `java` module: jclass(name).method(*args) calls a public static Java method through host.py.
import itertools, threading

_send = None
_ids = itertools.count(1)
_wait = {}


class JavaException(Exception):
    pass


def _answer(m):
    slot = _wait.pop(m["cbr"], None)
    if slot:
        slot.append(m)
        slot[0].set()


def _call(cls, method, args):
    i = next(_ids)
    slot = [threading.Event()]
    _wait[i] = slot
    _send({"cb": i, "cls": cls, "method": method, "args": list(args)})
    slot[0].wait()
    m = slot[1]
    if not m["ok"]:
        raise JavaException(m["error"])
    return m.get("value")


class jclass:
    def __init__(self, name):
        self._name = name

    def __getattr__(self, method):
        if method.startswith("__"):
            raise AttributeError(method)
        return lambda *args: _call(self._name, method, args)
