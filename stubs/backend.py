#!/usr/bin/env python3
# Stand-in for the app's backend API (api.app.example) and its content hosts
# (content.example, cdn.example, media.example: served under /content/).
# Does the real work from what it receives, no canned answers: users, password hashes, session
# tokens and each user's word collection (单词本) live in a SQLite file (env STUB_DB). Payment
# stand-ins (later) answer unpaid; nothing here sets a user VIP.
# Run: python3 stubs/backend.py [port]   (port also from env STUB_PORT, default 8765)
import hashlib, hmac, json, mimetypes, os, re, secrets, sqlite3, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT = os.path.join(HERE, "content")
DB_PATH = os.environ.get("STUB_DB") or os.path.join(HERE, ".state", "backend.db")

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL,
  salt TEXT NOT NULL, pw_hash TEXT NOT NULL, nickname TEXT, active_content_group_id INTEGER,
  active_group_type TEXT, avatar_url TEXT, is_vip INTEGER NOT NULL DEFAULT 0, vip_expire_time TEXT);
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
