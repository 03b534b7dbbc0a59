#!/usr/bin/env python3
# Stand-in for the app's backend API (api.app.example) and its content hosts
# (content.example, cdn.example, media.example: served under /content/).
# Does the real work from what it receives, no canned answers: users, password hashes, session
# tokens and each user's word collection (单词本) live in a SQLite file (env STUB_DB). Payment
# stand-ins (later) answer unpaid; nothing here sets a user VIP.
# Run: python3 stubs/backend.py [port]   (port also from env STUB_PORT, default 8765)
import datetime, hashlib, hmac, json, mimetypes, os, re, secrets, sqlite3, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT = os.path.join(HERE, "content")
DB_PATH = os.environ.get("STUB_DB") or os.path.join(HERE, ".state", "backend.db")

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL,
  salt TEXT NOT NULL, pw_hash TEXT NOT NULL, nickname TEXT, active_content_group_id INTEGER,
  active_group_type TEXT, avatar_url TEXT, is_vip INTEGER NOT NULL DEFAULT 0, vip_expire_time TEXT);
CREATE TABLE IF NOT EXISTS plans (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  plan_name TEXT NOT NULL, category TEXT NOT NULL, filename TEXT NOT NULL, daily_count INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS daily_words (plan_id INTEGER NOT NULL, word_date TEXT NOT NULL, word TEXT NOT NULL,
  PRIMARY KEY (plan_id, word));
CREATE TABLE IF NOT EXISTS word_status (user_id INTEGER NOT NULL, word TEXT NOT NULL, status TEXT NOT NULL,
  PRIMARY KEY (user_id, word));
CREATE TABLE IF NOT EXISTS sessions (token TEXT PRIMARY KEY, user_id INTEGER NOT NULL,
  created INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS wordcollection (user_id INTEGER NOT NULL, word TEXT NOT NULL,
  definition TEXT NOT NULL, PRIMARY KEY (user_id, word));
"""


class Store:
    """One SQLite connection shared by the handler threads, serialised by a lock."""
    def __init__(self, path):
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
        self.conn = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
        self.conn.row_factory = sqlite3.Row
        self.lock = threading.Lock()
        with self.lock:
            self.conn.executescript(SCHEMA)

    def all(self, sql, *args):
        with self.lock:
            return self.conn.execute(sql, args).fetchall()

    def one(self, sql, *args):
        rows = self.all(sql, *args)
        return rows[0] if rows else None

    def run(self, sql, *args):
        with self.lock:
            return self.conn.execute(sql, args).lastrowid


db = None  # Store, set in main()


class HTTPError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def missing(*fields, where="body"):
    # FastAPI-style validation error
    return HTTPError(422, [{"loc": [where, f], "msg": "field required", "type": "value_error.missing"}
                           for f in fields])


def hash_pw(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 100_000).hex()


def bearer_token(h):
    m = re.match(r"Bearer\s+(\S+)", h.headers.get("Authorization", ""), re.I)
    return m.group(1) if m else None


def current_user(h, required=True):
    """The users row for the request's bearer token; 401 (or None) without a valid one."""
    tok = bearer_token(h)
    row = tok and db.one("SELECT u.* FROM sessions s JOIN users u ON u.id = s.user_id WHERE s.token = ?", tok)
    if row is None and required:
        raise HTTPError(401, "Could not validate credentials")
    return row


def profile_json(u):
    avatar = json.loads(u["avatar_url"]) if u["avatar_url"] else None  # {large, medium, small}
    return {"id": u["id"], "email": u["username"], "nickname": u["nickname"],
            "active_content_group_id": u["active_content_group_id"],
            "active_group_type": u["active_group_type"], "avatar_url": avatar,
            "is_vip": bool(u["is_vip"]), "vip_expire_time": u["vip_expire_time"]}


# ---- handlers: (handler, match) -> (status, payload); payload None = empty body ----

def register(h, m):
    body = h.json_body()
    absent = [f for f in ("username", "password") if not isinstance(body.get(f), str) or not body[f].strip()]
    if absent:
        raise missing(*absent)
    name = body["username"].strip()
    if db.one("SELECT id FROM users WHERE username = ?", name):
        raise HTTPError(400, "用户名已存在")
    salt = secrets.token_hex(16)
    try:
        db.run("INSERT INTO users (username, salt, pw_hash) VALUES (?, ?, ?)", name, salt, hash_pw(body["password"], salt))
    except sqlite3.IntegrityError:  # lost a race with the same name
        raise HTTPError(400, "用户名已存在")
    return 200, None


def login(h, m):
    form = h.form_body()
    name, pw = form.get("username", "").strip(), form.get("password", "")
    u = db.one("SELECT * FROM users WHERE username = ?", name) if name else None
    if u is None or not hmac.compare_digest(hash_pw(pw, u["salt"]), u["pw_hash"]):
        raise HTTPError(401, "用户名或密码错误")
    token = secrets.token_urlsafe(32)
    db.run("INSERT INTO sessions (token, user_id, created) VALUES (?, ?, strftime('%s','now'))", token, u["id"])
    return 200, {"access_token": token, "token_type": "bearer"}


def profile(h, m):
    return 200, profile_json(current_user(h))


def is_current_session(h, m):
    # ok only for the user's newest login: a later login elsewhere makes older tokens "not current"
    tok = bearer_token(h)
    s = tok and db.one("SELECT user_id FROM sessions WHERE token = ?", tok)
    latest = s and db.one("SELECT token FROM sessions WHERE user_id = ? ORDER BY created DESC, rowid DESC LIMIT 1",
                          s["user_id"])
    return 200, {"ok": bool(latest) and latest["token"] == tok}


def word_collection(h, m):
    rows = db.all("SELECT word, definition FROM wordcollection WHERE user_id = ? ORDER BY rowid", current_user(h)["id"])
    return 200, {"items": [dict(r) for r in rows]}


def add_word(h, m):
    u, body = current_user(h), h.json_body()
    absent = [f for f in ("word", "definition") if not isinstance(body.get(f), str)]
    if absent:
        raise missing(*absent)
    # the same word again keeps its place and takes the new definition
    db.run("INSERT INTO wordcollection (user_id, word, definition) VALUES (?, ?, ?) "
           "ON CONFLICT (user_id, word) DO UPDATE SET definition = excluded.definition",
           u["id"], body["word"], body["definition"])
    return 200, None


# ---- plans and daily sessions (word_status: learned / mastered / lapsed, set by the learning jobs) ----

def plan_json(p):
    return {k: p[k] for k in ("id", "plan_name", "category", "filename", "daily_count")}


def own_plan(u, plan_id):
    p = db.one("SELECT * FROM plans WHERE id = ? AND user_id = ?", int(plan_id), u["id"])
    if p is None:
        raise HTTPError(404, "Plan not found")
    return p


def get_plans(h, m):
    return 200, [plan_json(p) for p in db.all("SELECT * FROM plans WHERE user_id = ? ORDER BY id", current_user(h)["id"])]


def create_plan(h, m):
    u, body = current_user(h), h.json_body()
    absent = [f for f in ("plan_name", "category", "filename", "daily_count") if body.get(f) in (None, "")]
    if absent:
        raise missing(*absent)
    pid = db.run("INSERT INTO plans (user_id, plan_name, category, filename, daily_count) VALUES (?, ?, ?, ?, ?)",
                 u["id"], body["plan_name"], body["category"], body["filename"], int(body["daily_count"]))
    return 200, plan_json(own_plan(u, pid))


def add_daily_words(h, m):
    p, body = own_plan(current_user(h), m.group(1)), h.json_body()
    if not body.get("word_date") or not isinstance(body.get("words"), list):
        raise missing("word_date", "words")
    for w in body["words"]:  # a word already given to this plan keeps its first date
        db.run("INSERT OR IGNORE INTO daily_words (plan_id, word_date, word) VALUES (?, ?, ?)", p["id"], body["word_date"], w)
    return 200, None


def daily_session(h, m):
    """Today's new words (given today, no status yet) and review words (earlier, not mastered); new words
    pause when the review load reaches 5 days of new words. plan_id -1 is the lapsed-words plan."""
    u = current_user(h)
    plan_id = int(parse_qs(urlsplit(h.path).query).get("plan_id", ["0"])[0])
    status = {r["word"]: r["status"] for r in db.all("SELECT word, status FROM word_status WHERE user_id = ?", u["id"])}
    if plan_id == -1:
        lapsed = sorted(w for w, st in status.items() if st == "lapsed")
        return 200, {"new_words": lapsed, "review_words": [], "is_new_word_paused": False, "is_backlog_session": False}
    p, today = own_plan(u, plan_id), datetime.date.today().isoformat()
    rows = db.all("SELECT word, word_date FROM daily_words WHERE plan_id = ? ORDER BY word_date, word", p["id"])
    new = [r["word"] for r in rows if r["word_date"] == today and r["word"] not in status]
    review = [r["word"] for r in rows if r["word_date"] < today and status.get(r["word"]) not in ("mastered", "familiar")]
    heavy = len(review) >= 5 * p["daily_count"]
    return 200, {"new_words": new, "review_words": review, "is_new_word_paused": heavy, "is_backlog_session": heavy}


def plan_progress(h, m):
    u = current_user(h)
    p = own_plan(u, m.group(1))
    words = [r["word"] for r in db.all("SELECT word FROM daily_words WHERE plan_id = ?", p["id"])]
    learned = db.one("SELECT COUNT(*) n FROM word_status WHERE user_id = ? AND word IN (SELECT word FROM daily_words WHERE plan_id = ?)",
                     u["id"], p["id"])["n"]
    return 200, {"learned_count": learned, "total_count": len(words)}


def lapsed_words(h, m):
    rows = db.all("SELECT word FROM word_status WHERE user_id = ? AND status = 'lapsed' ORDER BY word", current_user(h)["id"])
    return 200, {"words": [r["word"] for r in rows]}


def add_familiar_word(h, m):
    """A word held as familiar on a flip card leaves the user's new and review words."""
    uid, word = current_user(h)["id"], (h.json_body().get("word") or "").strip()
    if not word:
        raise missing("word")
    db.run("INSERT OR REPLACE INTO word_status (user_id, word, status) VALUES (?, ?, 'familiar')", uid, word)
    return 200, None


def interacted_words(h, m):
    uid = current_user(h)["id"]
    rows = db.all("SELECT word FROM daily_words WHERE plan_id IN (SELECT id FROM plans WHERE user_id = ?) "
                  "UNION SELECT word FROM word_status WHERE user_id = ?", uid, uid)
    return 200, [r["word"] for r in rows]


def magazines(h, m):
    """One issue per file content/content.example/magazines/<journal>/<issue>.json (a list of ArticleSnippet)."""
    current_user(h)
    root, issues = os.path.join(CONTENT, "content.example", "magazines"), []
    for journal in sorted(os.listdir(root)) if os.path.isdir(root) else []:
        for f in sorted(os.listdir(os.path.join(root, journal))):
            if f.endswith(".json"):
                with open(os.path.join(root, journal, f), encoding="utf-8") as fh:
                    arts = json.load(fh)
                issue = f[:-5]
                issues.append({"issue_title": f"{journal} {issue}", "issue_key": f"{journal}/{issue}",
                               "cover_image_url": f"https://content.example/magazines/{journal}/{issue}.jpg",
                               "article_count": len(arts), "single_article_snippet": arts[0] if len(arts) == 1 else None})
    return 200, issues


def content(h, m):
    root = os.path.realpath(CONTENT)
    path = os.path.realpath(os.path.join(root, unquote(m.group(1))))
    if not path.startswith(root + os.sep) or not os.path.isfile(path):
        raise HTTPError(404, "Not Found")
    with open(path, "rb") as f:
        data = f.read()
    return 200, (data, mimetypes.guess_type(path)[0] or "application/octet-stream")


ROUTES = [
    ("POST", r"/register", register),
    ("POST", r"/login", login),
    ("GET", r"/profile", profile),
    ("GET", r"/is_current_session", is_current_session),
    ("GET", r"/wordcollection", word_collection),
    ("POST", r"/wordcollection", add_word),
    ("GET", r"/plans", get_plans),
    ("POST", r"/plans", create_plan),
    ("POST", r"/plans/(\d+)/daily_words", add_daily_words),
    ("GET", r"/learning/daily-session", daily_session),
    ("GET", r"/learning/plan/(\d+)/progress", plan_progress),
    ("GET", r"/learning/lapsed-words", lapsed_words),
    ("GET", r"/learning/all-interacted-words", interacted_words),
    ("POST", r"/learning/familiar-words", add_familiar_word),
    ("GET", r"/magazines", magazines),
    ("GET", r"/content/(.+)", content),
]
ROUTES = [(meth, re.compile(pat + r"/?"), fn) for meth, pat, fn in ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def raw_body(self):
        return self.body

    def json_body(self):
        try:
            body = json.loads(self.raw_body() or b"{}")
        except ValueError:
            raise HTTPError(422, [{"loc": ["body"], "msg": "invalid JSON", "type": "value_error.jsondecode"}])
        if not isinstance(body, dict):
            raise HTTPError(422, [{"loc": ["body"], "msg": "object expected", "type": "type_error.dict"}])
        return body

    def form_body(self):
        return {k: v[0] for k, v in parse_qs(self.raw_body().decode("utf-8", "replace")).items()}

    def send(self, status, payload):
        if payload is None:
            data, ctype = b"", None
        elif isinstance(payload, tuple):
            data, ctype = payload
        else:
            data, ctype = json.dumps(payload, ensure_ascii=False).encode(), "application/json"
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def dispatch(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""  # always drained, so keep-alive stays in step
        path = urlsplit(self.path).path
        allowed = False
        for meth, rx, fn in ROUTES:
            m = rx.fullmatch(path)
            if m and meth == ("GET" if self.command == "HEAD" else self.command):
                try:
                    return self.send(*fn(self, m))
                except HTTPError as e:
                    return self.send(e.status, {"detail": e.detail})
            allowed = allowed or bool(m)
        self.send(405 if allowed else 404, {"detail": "Method Not Allowed" if allowed else "Not Found"})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = dispatch

    def log_message(self, fmt, *args):
        sys.stderr.write("[backend] %s %s\n" % (self.address_string(), fmt % args))


def main():
    global db
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT", 8765))
    db = Store(DB_PATH)
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print(f"backend stand-in on http://127.0.0.1:{port}/ (db {DB_PATH})", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
