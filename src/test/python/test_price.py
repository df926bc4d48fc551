import json, sys, tempfile, types, unittest

sys.path.insert(0, "src/main/python")
import bridge, price, sheets

CAT = {b["isbn13"]: b for b in json.load(open("stubs/catalogue.json", encoding="utf-8"))["books"]}
asked = []


def lookup(isbns_json):  # the backend stand-in's answer, from the same catalogue
    isbns = json.loads(isbns_json)
    asked.extend(isbns)
    return json.dumps({"items": [dict(CAT[i], isbn=i, status="found", found=True) if i in CAT else
                                 {"isbn": i, "status": "not_found", "found": False} for i in isbns]})


sys.modules["java"] = types.SimpleNamespace(jclass=lambda name: types.SimpleNamespace(lookup=lookup))
ROWS = [["Practical Data Structures", "9789354901386", 700], ["Cloud", "978-93-5490-175-1", None],
        ["Unknown", "9780000000002", None], ["Organic", "8194801389", 1150], ["Climate", "9788194802129", None],
        ["Bazaar", "9789356701380", None]]


class PriceRules(unittest.TestCase):
    def setUp(self):
        d = tempfile.mkdtemp()
        bridge.setup(d + "/f", d + "/w", d + "/p")
        self.src = d + "/list.xlsx"
        sheets.write_xlsx(self.src, ["Title", "ISBN", "MRP"], ROWS, "Stock")

    def run_job(self, **p):
        asked.clear()
        bridge.start("price", json.dumps(dict({"path": self.src, "sheet": "Stock", "isbn_col": 2, "resume": False}, **p)))
        bridge.wait_finish(30)
        st = json.loads(bridge.status())
        self.assertEqual("", st["error"])
        _, head, rows = sheets.read_rows(st["out"])
        return st, [dict(zip(head, r)) for r in rows]

    def test_isbn_column_detection(self):
        self.assertEqual(2, price.detect(["Name", "ISBN"], [["a", "9789354901386"], ["b", "x"]]))
        self.assertEqual(3, price.detect(["Name", "Code", "EAN"], [["a", "8194801389", "9789354901386"]]))
        self.assertEqual(1, price.detect(["Note", "ISBN"], [["978-81-948013-8-2", "n/a"]]))  # named but empty: by content
        self.assertEqual(0, price.detect(["A", "B"], [["x", "9789354901387"]]))  # bad check digit
        self.assertEqual(("9788194801382", ""), (price.isbn13("8194801389"), price.isbn13("8194801388")))
        d = json.loads(bridge.pu_inspect(self.src, ""))
        self.assertEqual((["Stock"], 2), (d["sheets"], d["isbn_col"]))

    def test_overwrite_rule_and_resume(self):
        st, rows = self.run_job(want_sale=False)
        self.assertEqual([700, 850, None, 1150, None, 399], [r["MRP"] for r in rows])  # kept, filled in
        self.assertNotIn("Selling Price", rows[0])
        self.assertEqual((6, 4, 1), (st["stats"]["unique"], st["stats"]["mrp"], st["stats"]["none"]))
        self.assertEqual(("To verify", "Confirmed", "Not found"), (rows[0]["MRP Status"], rows[1]["MRP Status"], rows[2]["On Amazon"]))
        st, rows = self.run_job(overwrite_mrp=True, resume=True)
        self.assertEqual([], asked)  # every ISBN came from the checkpoint
        self.assertEqual(([695, 850], 589), ([r["MRP"] for r in rows[:2]], rows[0]["Selling Price"]))
        self.run_job(resume=False)
        self.assertEqual(6, len(asked))

    def test_each_filter_and_sort(self):
        self.run_job()
        count = lambda f: int(bridge.pu_filter_check(json.dumps(f), "").split()[0])
        for f, n in (({}, 6), ({"sell_min": "500", "sell_max": "800"}, 2), ({"mrp_max": "700"}, 2), ({"offers_min": "5"}, 3),
                     ({"disc_min": "15"}, 3), ({"disc_min": "15", "disc_no_mrp": "include"}, 5), ({"rank_max": "20000"}, 2),
                     ({"bikri": "Medium"}, 3), ({"bikri": "None"}, 2), ({"found": "Not found"}, 1), ({"prime_only": True}, 4),
                     ({"mrp_state": "Without MRP"}, 2), ({"mrp_state": "Confirmed"}, 3), ({"mrp_state": "To verify"}, 1),
                     ({"in_stock": True}, 4), ({"out_of_stock": True}, 1), ({"title_has": "data, cloud"}, 2),
                     ({"title_not": "data"}, 5), ({"author_has": "x"}, 0), ({"pages_min": "1"}, 0)):
            self.assertEqual(n, count(f), f)
        r = json.loads(bridge.pu_save_filtered(json.dumps({"found": "Found"}), "Selling price: high to low", "filtered"))
        got = [row[3] for row in sheets.read_rows(r["path"])[2]]
        self.assertEqual([1035, 722, 589, 299, None], got)
        self.assertEqual("No rows match the filters", json.loads(bridge.pu_save_filtered('{"author_has": "x"}', "", "filtered"))["msg"])
