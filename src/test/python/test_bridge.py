"""Rules of bridge.py's core: status while running, paused and after stop; the pre-empted download; settings."""
import json
import os
import sys
import tempfile
import time
import types
import unittest
from unittest import mock

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "main", "python"))
import bridge  # noqa: E402


def _run(job, p):
    """A job of p["n"] steps that honours pause, net and stop like the real kinds."""
    while job.st["done"] < p.get("n", 0) and job.checkpoint():
        job.set(done=job.st["done"] + 1, total=p.get("n", 0))
        time.sleep(0.01)


class BridgeCore(unittest.TestCase):
    def setUp(self):
        d = tempfile.mkdtemp()
        bridge.setup(d, os.path.join(d, "work"), os.path.join(d, "out"))
        sys.modules["fakejob"] = types.SimpleNamespace(run=_run)
        kinds = mock.patch.dict(bridge.KINDS, {k: "fakejob" for k in bridge.KINDS})
        kinds.start()
        self.addCleanup(kinds.stop)
        self.addCleanup(lambda: (bridge.command("stop"), bridge.net(True), bridge.wait_finish(5)))
        self.dir = d

    def st(self):
        return json.loads(bridge.status())

    def test_status_running_paused_and_after_stop(self):
        self.assertTrue(bridge.start("price", json.dumps({"n": 100000})))
        self.assertEqual(("price", True), (bridge.kind(), bridge.is_running()))
        self.assertFalse(bridge.start("pdf", "{}"))  # one job at a time
        bridge.command("pause")
        time.sleep(0.1)
        done = self.st()["done"]
        time.sleep(0.2)
        st = self.st()
        self.assertEqual((True, True, done), (st["running"], st["paused"], st["done"]))
        bridge.net(False)
        bridge.command("resume")
        self.assertEqual((False, True), (self.st()["paused"], self.st()["net_wait"]))
        bridge.command("stop")
        self.assertTrue(bridge.wait_finish(5))
        st = self.st()
        self.assertEqual((False, "price", False, False), (st["running"], st["kind"], st["stopping"], st["paused"]))
        self.assertEqual("", bridge.kind())
        with open(os.path.join(self.dir, "status.json")) as f:
            self.assertFalse(json.load(f)["running"])

    def test_pdf_preempts_a_download_that_resumes_after(self):
        self.assertTrue(bridge.start("download", json.dumps({"n": 100000})))
        self.assertFalse(bridge.start("price", "{}"))
        self.assertTrue(bridge.start("pdf", json.dumps({"n": 3})))
        self.assertTrue(bridge.wait_finish(5))
        self.assertEqual(3, self.st()["done"])
        self.assertTrue(bridge.resume_preempted())
        self.assertEqual("download", bridge.kind())
        self.assertFalse(bridge.resume_preempted())

    def test_google_key_is_kept_in_the_files_dir(self):
        self.assertEqual("Google Books key saved", bridge.save_google_key(" AIzaKey "))
        bridge.setup(self.dir, os.path.join(self.dir, "work"), os.path.join(self.dir, "out"))
        self.assertEqual("AIzaKey", json.loads(bridge.get_settings())["google_api_key"])
        self.assertFalse(json.loads(bridge.test_google_key(""))["ok"])


if __name__ == "__main__":
    unittest.main()
