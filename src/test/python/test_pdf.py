"""Rules of the PDF tab's bridge jobs: row matching, the max_found stop, checkpoint resume, download charge and refund."""
import hashlib
import json
import os
import shutil
import socket
import subprocess
import sys
import tempfile
import time
import types
import unittest
from unittest import mock

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", "..", ".."))
sys.path.insert(0, os.path.join(ROOT, "src", "main", "python"))
import bridge  # noqa: E402
import bulk  # noqa: E402
import pdfcheck  # noqa: E402

BOOKS = os.path.join(ROOT, "src", "test", "data", "books.pdf")
server = None


def setUpModule():
    global server
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        port = s.getsockname()[1]
    server = subprocess.Popen(["/usr/bin/python3", os.path.join(ROOT, "stubs", "books.py"), "--port", str(port)],
                              stdout=subprocess.PIPE, text=True)
    server.stdout.readline()
    os.environ["ZENVARIA_SOURCES"] = "http://127.0.0.1:%d" % port


def tearDownModule():
    server.terminate()
    server.wait()


class Gate:
    """CreditGate as the app's Java side answers the bridge: "" = charged, else the refusal."""
    refuse, calls = "", []

    @classmethod
    def chargeDownload(cls, key):
        cls.calls.append(("charge", key))
        return cls.refuse

    @classmethod
    def refundDownload(cls, key):
        cls.calls.append(("refund", key))
        return ""


class PdfRules(unittest.TestCase):
    def setUp(self):
        self.dir = self.enterContext(tempfile.TemporaryDirectory())
        bridge.setup(self.dir, os.path.join(self.dir, "out"), os.path.join(self.dir, "priv"))
        self.enterContext(mock.patch.dict(sys.modules, {"java": types.SimpleNamespace(jclass=lambda name: Gate)}))
        bulk._q = None
        Gate.refuse, Gate.calls = "", []

    def run_job(self, kind, params):
        self.assertTrue(bridge.start(kind, json.dumps(params)))
        while bridge.is_running():
            time.sleep(0.05)
        return json.loads(bridge.status())

    def csv(self, text):
        path = os.path.join(self.dir, "list.csv")
        with open(path, "w") as f:
            f.write(text)
        return path

    def test_row_matching(self):
        rows = pdfcheck.read_list(self.csv(
            "Sr,Book ISBN,Title,Year,Pages\n1,978-93-5490-138-6,Practical Data Structures,2023,412\n"
            "2,ISBN 93-5490-138-7,,,\n3,935490212x,Modern Network Design,2023,298\n"
            "4,978 93 5490 323 6,Database Internals Explained,2020,330\n5,9789354903236,,2022,320\n"
            "6,9789354903236,,,200\n7,,Secure Coding Handbook,2022,\n"))
        self.assertEqual(["9789354901386", "9354901387", "935490212X", "9789354903236"], [r["isbn"] for r in rows[:4]])
        got = [(r["found"], r["remark"]) for r in (pdfcheck.check(b, True) for b in rows)]
        self.assertEqual([(True, "Matched by ISBN"), (True, "Matched by ISBN"), (False, "No PDF found"),
                          (False, "PDF found but year differs (2022)"), (True, "Matched by ISBN"),
                          (False, "PDF found but pages differ (330)"), (True, "Matched by title")], got)

    def test_max_found_stop_and_checkpoint_resume(self):
        path = shutil.copy(BOOKS, self.dir)
        st = self.run_job("pdf", {"file": path, "threads": 3, "max_found": 2})
        self.assertEqual(2, st["yes_new"])
        left = st["remaining"]
        self.assertGreater(left, 0)
        self.assertEqual(left, bridge.pdf_rows_left(path))
        self.assertEqual(left, json.loads(bridge.pdf_interrupted())["rows"])
        st = self.run_job("pdf", {"file": path, "threads": 3})
        self.assertEqual((7, 0, 4, 3, 2), (st["total"], st["remaining"], st["yes"], st["no"], st["yes_new"]))
        self.assertEqual(left, len([ln for _, ln in st["logs"] if ln.endswith(": Yes") or ": No - " in ln]))
        self.assertTrue(bridge.read_json(os.path.join(self.dir, "state.json"))["finished"])

    def test_charge_refusal_and_refund(self):
        md5 = hashlib.md5(b"9789356703230").hexdigest()
        url = os.environ["ZENVARIA_SOURCES"] + "/mirror/get/"
        bulk.bulk_scan(self.csv("ISBN,Title,Link\n9789356703230,Mindful Mornings,%s%s\n1,Lost,%s%s\n"
                                % (url, md5, url, "0" * 32)), "list.csv")
        st = self.run_job("download", {"ids": []})
        rows = json.loads(bridge.bulk_list())["rows"]
        self.assertEqual([("done", ""), ("failed", "HTTP 404")], [(r["state"], r["err"]) for r in rows])
        self.assertEqual({"ok": 1, "fail": 1}, {k: st["stats"][k] for k in ("ok", "fail")})
        self.assertEqual([("charge", md5), ("charge", "0" * 32), ("refund", "0" * 32)], Gate.calls)
        Gate.refuse, Gate.calls = "Not enough credits.", []
        self.run_job("download", {"link": url + hashlib.md5(b"9789356703605").hexdigest(),
                                  "meta": {"title": "The Last Monsoon Train"}})
        last = json.loads(bridge.bulk_list())["rows"][-1]
        self.assertEqual(("failed", "Not enough credits."), (last["state"], last["err"]))
        self.assertEqual(["charge"], [c for c, _ in Gate.calls])
        self.assertFalse(any(n.startswith("The Last") for n in os.listdir(os.path.join(self.dir, "out"))))


if __name__ == "__main__":
    unittest.main()
