"""Workbook reading and writing shared by the job modules (.xlsx through openpyxl, .csv through csv)."""
import csv
import io
import os


def _kind(path):
    ext = os.path.splitext(path)[1].lower()
    if ext == ".xls":
        raise ValueError("Old Excel .xls files can't be read; save the file as .xlsx or .csv and pick it again")
    if ext not in (".xlsx", ".xlsm", ".csv", ".txt"):
        raise ValueError("Unsupported file type %s: pick an .xlsx or .csv file" % (ext or "(none)"))
    return "csv" if ext in (".csv", ".txt") else "xlsx"


def _trim(rows):
    while rows and not any(v not in (None, "") for v in rows[-1]):
        rows.pop()
    return rows


def _csv_rows(path):
    with open(path, "rb") as f:
        raw = f.read()
    for enc in ("utf-8-sig", "cp1252"):
        try:
            text = raw.decode(enc)
            break
        except UnicodeDecodeError:
            continue
    try:
        dialect = csv.Sniffer().sniff(text[:4096], delimiters=",;\t")
    except csv.Error:
        dialect = csv.excel
    return _trim([list(r) for r in csv.reader(io.StringIO(text), dialect)])


def read_rows(path, sheet=""):
    """(sheet names, header row, data rows) of the named sheet, or the first sheet when sheet is ""."""
    if _kind(path) == "csv":
        rows = _csv_rows(path)
        return ["CSV"], rows[0] if rows else [], rows[1:]
    from openpyxl import load_workbook
    wb = load_workbook(path, read_only=True, data_only=True)
    try:
        names = wb.sheetnames
        ws = wb[sheet] if sheet in names else wb[names[0]]
        rows = _trim([list(r) for r in ws.iter_rows(values_only=True)])
    finally:
        wb.close()
    return names, rows[0] if rows else [], rows[1:]


def open_book(path, sheet=""):
    """(workbook, worksheet) for editing: the xlsx itself, or a new workbook holding the csv rows."""
    from openpyxl import Workbook, load_workbook
    if _kind(path) == "csv":
        wb = Workbook()
        ws = wb.active
        ws.title = "Sheet1"
        for r in _csv_rows(path):
            ws.append(r)
        return wb, ws
    wb = load_workbook(path)
    return wb, wb[sheet] if sheet in wb.sheetnames else wb.worksheets[0]


def save(wb, path):
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    tmp = path + ".tmp.xlsx"
    wb.save(tmp)
    os.replace(tmp, path)


def write_xlsx(path, header, rows, title="Sheet1"):
    from openpyxl import Workbook
    wb = Workbook()
    ws = wb.active
    ws.title = title
    ws.append(list(header))
    for r in rows:
        ws.append(list(r))
    ws.freeze_panes = "A2"
    save(wb, path)
    return path
