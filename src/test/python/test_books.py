import json, os, socket, subprocess, sys, tempfile, unittest

sys.path.insert(0, "src/main/python")
import bridge, books, sheets


class BooksRules(unittest.TestCase):
    @classmethod
    def setUpClass(cls):
        s = socket.socket()
        s.bind(("127.0.0.1", 0))
        port = s.getsockname()[1]
        s.close()
        cls.srv = subprocess.Popen(["/usr/bin/python3", "stubs/books.py", "--port", str(port)], stdout=subprocess.PIPE)
        cls.srv.stdout.readline()
        d = tempfile.mkdtemp()
        bridge.setup(d + "/f", d + "/w", d + "/p")
        bridge.write_json(d + "/f/settings.json", {"sources_url": "http://127.0.0.1:%d" % port})
        bridge.setup(d + "/f", d + "/w", d + "/p")

    @classmethod
    def tearDownClass(cls):
        cls.srv.kill()
        cls.srv.wait()

    def find(self, **p):
        p = dict({"pubs": "Northwind Press", "year": "2022-2023", "sort": "Title", "google": True}, **p)
        p["filters"] = dict({"use_doab": False, "only_isbn13": True}, **p.get("filters", {}))
        self.assertTrue(bridge.start("books", json.dumps(p)))
        bridge.wait_finish(60)
        st = json.loads(bridge.status())
        self.assertEqual("", st["error"])
        return st, sheets.read_rows(st["out"])[2]

    def test_each_filter(self):
        r = books._rec(books.GOOGLE, isbn13="9789354901386", title="Practical Data Structures", subtitle="A Hands-On Guide",
                       authors=["Anil Mehra"], publisher="Northwind Press", year=2023, pages=412, language="en",
                       categories=["Computers"], mrp=695)
        ctx = {"years": {2023}, "pubs": {"northwind press"}, "lang": "", "cats": []}
        self.assertEqual("", books.keep(r, ctx, {"min_pages": "400", "max_mrp": "700", "author_kw": "mehra",
                                                 "title_kw": "data", "exclude_kw": "workbook", "exact_pub": True}, True))
        for f, why in (({"min_pages": "413"}, "pages"), ({"max_pages": "400"}, "pages"), ({"min_mrp": "700"}, "MRP"),
                       ({"max_mrp": "600"}, "MRP"), ({"author_kw": "rao, iyer"}, "author"), ({"title_kw": "cloud"}, "title"),
                       ({"exclude_kw": "summary, hands on guide"}, "excluded word")):
            self.assertEqual(why, books.keep(r, ctx, f, True), f)
        for c, why in (({"years": {2022}}, "year"), ({"lang": "hi"}, "language"), ({"cats": ["mathematics"]}, "category"),
                       ({"pubs": {"northwind"}}, "")):
            self.assertEqual(why, books.keep(r, dict(ctx, **c), {}, True), c)
        self.assertEqual("publisher", books.keep(r, dict(ctx, pubs={"northwind"}), {"exact_pub": True}, True))
        self.assertEqual("no ISBN-13", books.keep(dict(r, isbn13=""), ctx, {"only_isbn13": True}, True))
        bare = dict(r, pages=None, mrp=None, language="")
        for f in ({"min_pages": "100"}, {"only_mrp": True}, {"min_mrp": "1"}):
            self.assertEqual("", books.keep(bare, dict(ctx, lang="en"), f, False), f)  # unknown yet: fetched before strict
            self.assertNotEqual("", books.keep(bare, dict(ctx, lang="en"), f, True), f)

    def test_duplicates_and_sort(self):
        st, rows = self.find()
        titles = [r[1] for r in rows]
        self.assertEqual((8, 8), (len(rows), st["stats"]["removed"]))  # every Crossref work repeats a Google volume
        self.assertEqual(sorted(titles), titles)
        self.assertEqual(2, titles.count("Practical Data Structures"))  # two editions, other subtitles
        st, rows = self.find(filters={"ignore_subtitle": True}, sort="Year")
        self.assertEqual((7, 9), (len(rows), st["stats"]["removed"]))
        self.assertEqual([2023] * 4 + [2022] * 3, [r[4] for r in rows])

    def test_count_stop_and_resume(self):
        st, first = self.find(count="3", resume=False)
        self.assertEqual((3, 3), (len(first), st["done"]))
        st, more = self.find(count="3", resume=True)
        self.assertEqual(6, len(more))
        self.assertTrue(set(map(tuple, first)) < set(map(tuple, more)))
        st, rest = self.find(count="10", resume=True)
        self.assertEqual((8, 2), (len(rest), st["stats"]["books"]))
        st, again = self.find(count="3", resume=False)
        self.assertEqual(first, again)
