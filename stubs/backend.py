#!/usr/bin/env python3
# Stand-in for the app's backend API (api.app.example) and its content hosts
# (content.example, cdn.example, media.example: served under /content/) and the articles' Alibaba OSS
# bucket (GetObject, path style, STS-signed).
# Does the real work from what it receives, no canned answers: users, password hashes, session
# tokens, each user's word collection (单词本), plans and study groups (members with roles, random
# invite codes), community posts (tags, likes, comments) and uploaded images (avatars, post pictures)
# live in a SQLite file (env STUB_DB); notifications come from stubs/notifications.json. Payment
# orders are stored unpaid and stay so; redeem is refused; nothing here sets a user VIP.
# Run: python3 stubs/backend.py [port]   (port also from env STUB_PORT, default 8765)
import datetime, email.parser, email.policy, hashlib, hmac, json, math, mimetypes, os, re, secrets, sqlite3, struct, sys, threading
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
CREATE TABLE IF NOT EXISTS groups (id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id INTEGER NOT NULL, name TEXT NOT NULL,
  invite_code TEXT UNIQUE NOT NULL, group_type TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS group_members (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL, role TEXT NOT NULL,
  PRIMARY KEY (group_id, user_id));
CREATE TABLE IF NOT EXISTS sts_tokens (access_key_id TEXT PRIMARY KEY, secret TEXT NOT NULL,
  security_token TEXT NOT NULL, user_id INTEGER NOT NULL, expires INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS favorites (user_id INTEGER NOT NULL, article_id INTEGER NOT NULL, PRIMARY KEY (user_id, article_id));
CREATE TABLE IF NOT EXISTS notes (user_id INTEGER NOT NULL, article_id INTEGER NOT NULL, note_content TEXT,
  PRIMARY KEY (user_id, article_id));
CREATE TABLE IF NOT EXISTS reading_records (user_id INTEGER NOT NULL, resource_id TEXT NOT NULL,
  resource_type TEXT NOT NULL, word_count INTEGER NOT NULL, title TEXT, created INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS orders (order_no TEXT PRIMARY KEY, user_id INTEGER NOT NULL,
  product_type TEXT NOT NULL, status TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS oss_objects (object_key TEXT PRIMARY KEY, user_id INTEGER NOT NULL, data BLOB NOT NULL);
CREATE TABLE IF NOT EXISTS recognitions (user_id INTEGER NOT NULL, word TEXT NOT NULL, object_key TEXT NOT NULL,
  recognized_text TEXT NOT NULL, kind TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS recognition_reports (user_id INTEGER NOT NULL, word TEXT NOT NULL, attempts TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS uploads (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  content_type TEXT NOT NULL, data BLOB NOT NULL, crop TEXT);
CREATE TABLE IF NOT EXISTS posts (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, group_id INTEGER NOT NULL,
  title TEXT NOT NULL, content TEXT NOT NULL, cover_image_url TEXT, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS post_tags (post_id INTEGER NOT NULL, tag TEXT NOT NULL, PRIMARY KEY (post_id, tag));
CREATE TABLE IF NOT EXISTS post_likes (post_id INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY (post_id, user_id));
CREATE TABLE IF NOT EXISTS comments (id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER NOT NULL, user_id INTEGER NOT NULL,
  content TEXT NOT NULL, image_url TEXT, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS writings (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,
  prompt_id INTEGER NOT NULL, content TEXT NOT NULL, submitted_at TEXT NOT NULL, correction_feedback TEXT);
CREATE TABLE IF NOT EXISTS dashscope_tokens (token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, expires INTEGER NOT NULL);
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


def remove_word(h, m):
    db.run("DELETE FROM wordcollection WHERE user_id = ? AND word = ?", current_user(h)["id"], unquote(m.group(1)))
    return 200, None


# ---- account: nickname, avatar, deletion ----

def update_nickname(h, m):
    u, body = current_user(h), h.json_body()
    if not isinstance(body.get("nickname"), str):
        raise missing("nickname")
    name = body["nickname"].strip()
    if not name:
        raise HTTPError(400, "昵称不能为空")
    db.run("UPDATE users SET nickname = ? WHERE id = ?", name, u["id"])
    return 200, profile_json(current_user(h))


def store_upload(h, u, part, crop=None):
    """Keeps an uploaded image; its URL on this server is returned."""
    fid = db.run("INSERT INTO uploads (user_id, content_type, data, crop) VALUES (?, ?, ?, ?)",
                 u["id"], part[1] or "application/octet-stream", part[2], crop)
    return f"http://{h.headers.get('Host', '127.0.0.1')}/uploads/{fid}"


def upload_avatar(h, m):
    # the original picture and its crop rectangle are kept; every size names that upload
    u, parts = current_user(h), h.multipart_body()
    absent = [f for f in ("x", "y", "width", "height", "avatar") if f not in parts]
    if absent:
        raise missing(*absent)
    crop = json.dumps({f: int(parts[f][2]) for f in ("x", "y", "width", "height")})
    url = store_upload(h, u, parts["avatar"], crop)
    db.run("UPDATE users SET avatar_url = ? WHERE id = ?",
           json.dumps({"large": url, "medium": url + "?size=medium", "small": url + "?size=small"}), u["id"])
    return 200, profile_json(current_user(h))


def uploaded_file(h, m):
    f = db.one("SELECT content_type, data FROM uploads WHERE id = ?", int(m.group(1)))
    if f is None:
        raise HTTPError(404, "Not Found")
    return 200, (bytes(f["data"]), f["content_type"])


def delete_account(h, m):
    uid = current_user(h)["id"]
    for table in ("word_status", "wordcollection", "orders", "sessions"):
        db.run(f"DELETE FROM {table} WHERE user_id = ?", uid)
    db.run("DELETE FROM daily_words WHERE plan_id IN (SELECT id FROM plans WHERE user_id = ?)", uid)
    db.run("DELETE FROM plans WHERE user_id = ?", uid)
    db.run("DELETE FROM users WHERE id = ?", uid)
    return 200, None


# ---- payment and redeem: orders are created unpaid and nothing here pays them ----

def create_order(h, m):
    u, body = current_user(h), h.json_body()
    if not isinstance(body.get("product_type"), str):
        raise missing("product_type")
    no = secrets.token_hex(8)
    db.run("INSERT INTO orders (order_no, user_id, product_type, status) VALUES (?, ?, ?, 'NOTPAY')", no, u["id"], body["product_type"])
    # no merchant account here: the pay parameters are empty, so no client can complete a payment
    return 200, {"appid": "", "partnerid": "", "prepayid": "", "package": "Sign=WXPay", "noncestr": secrets.token_hex(8),
                 "timestamp": str(int(datetime.datetime.now().timestamp())), "sign": "", "order_no": no}


def query_order(h, m):
    o = db.one("SELECT status FROM orders WHERE order_no = ? AND user_id = ?", m.group(1), current_user(h)["id"])
    if o is None:
        raise HTTPError(404, "订单不存在")
    return 200, {"status": o["status"], "vip_expire_time": None}


def redeem(h, m):
    current_user(h)
    if not isinstance(h.json_body().get("code"), str):
        raise missing("code")
    raise HTTPError(400, "兑换码无效或已使用")


# ---- plans and daily sessions (word_status: learned / mastered / lapsed / familiar, set by the learning jobs) ----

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


def delete_plan(h, m):
    p = own_plan(current_user(h), m.group(1))
    db.run("DELETE FROM daily_words WHERE plan_id = ?", p["id"])
    db.run("DELETE FROM plans WHERE id = ?", p["id"])
    return 200, None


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


def progress_of(uid, plan_id):
    total = db.one("SELECT COUNT(*) n FROM daily_words WHERE plan_id = ?", plan_id)["n"]
    learned = db.one("SELECT COUNT(*) n FROM word_status WHERE user_id = ? AND word IN (SELECT word FROM daily_words WHERE plan_id = ?)",
                     uid, plan_id)["n"]
    return {"learned_count": learned, "total_count": total}


def plan_progress(h, m):
    u = current_user(h)
    return 200, progress_of(u["id"], own_plan(u, m.group(1))["id"])


def lapsed_words(h, m):
    rows = db.all("SELECT word FROM word_status WHERE user_id = ? AND status = 'lapsed' ORDER BY word", current_user(h)["id"])
    return 200, {"words": [r["word"] for r in rows]}


def status_words(status):
    def handler(h, m):
        rows = db.all("SELECT word FROM word_status WHERE user_id = ? AND status = ? ORDER BY word", current_user(h)["id"], status)
        return 200, {"words": [r["word"] for r in rows]}
    return handler


def add_familiar_word(h, m):
    u, body = current_user(h), h.json_body()
    if not isinstance(body.get("word"), str) or not body["word"].strip():
        raise missing("word")
    db.run("INSERT INTO word_status (user_id, word, status) VALUES (?, ?, 'familiar') "
           "ON CONFLICT (user_id, word) DO UPDATE SET status = 'familiar'", u["id"], body["word"].strip())
    return 200, None


REVIEW_DAYS = (1, 2, 4, 7, 15, 30)  # days after a word's first date on which it comes up for review


def review_progress(h, m):
    """Each word the plan has given so far (plan_id -1: the lapsed words, due tomorrow) with its status
    (new today / learning / the stored one) and its next review: the first of REVIEW_DAYS still ahead."""
    u = current_user(h)
    plan_id = int(parse_qs(urlsplit(h.path).query).get("plan_id", ["0"])[0])
    status = {r["word"]: r["status"] for r in db.all("SELECT word, status FROM word_status WHERE user_id = ?", u["id"])}
    today = datetime.date.today()
    if plan_id == -1:
        dated = [(w, today - datetime.timedelta(1)) for w, st in status.items() if st == "lapsed"]
    else:
        rows = db.all("SELECT word, word_date FROM daily_words WHERE plan_id = ? AND word_date <= ?",
                      own_plan(u, plan_id)["id"], today.isoformat())
        dated = [(r["word"], datetime.date.fromisoformat(r["word_date"])) for r in rows]
    items = []
    for w, d in sorted(dated):
        due = next((d + datetime.timedelta(k) for k in REVIEW_DAYS if d + datetime.timedelta(k) > today),
                   d + datetime.timedelta(REVIEW_DAYS[-1]))
        items.append({"word": w, "status": status.get(w, "new" if d == today else "learning"),
                      "next_review_at": due.isoformat() + "T00:00:00Z"})
    return 200, {"items": items}


def update_word_status(h, m):
    u, body = current_user(h), h.json_body()
    if not all(isinstance(body.get(f), str) and body[f].strip() for f in ("word", "status")):
        raise missing("word", "status")
    db.run("INSERT INTO word_status (user_id, word, status) VALUES (?, ?, ?) "
           "ON CONFLICT (user_id, word) DO UPDATE SET status = excluded.status", u["id"], body["word"].strip(), body["status"].strip())
    return 200, {}


STAR_MAPS = os.path.join(CONTENT, "content.example", "wordstarsmap")


def word_star_maps(h, m):
    """One star map per coordinates file content.example/wordstarsmap/<name>.json."""
    current_user(h)
    names = sorted(f[:-5] for f in os.listdir(STAR_MAPS) if f.endswith(".json")) if os.path.isdir(STAR_MAPS) else []
    return 200, [{"mapName": n, "mapUrl": f"https://content.example/wordstarsmap/{n}.json"} for n in names]


def word_status_for_map(h, m):
    """The user's status of every word on the map (words with none: "unlearned")."""
    u, name = current_user(h), unquote(m.group(1))
    path = os.path.join(STAR_MAPS, name + ".json")
    if "/" in name or not os.path.isfile(path):
        raise HTTPError(404, "Star map not found")
    with open(path, encoding="utf-8") as fh:
        words = [c["word"] for c in json.load(fh)]
    status = {r["word"]: r["status"] for r in db.all("SELECT word, status FROM word_status WHERE user_id = ?", u["id"])}
    return 200, {w: status.get(w, "unlearned") for w in words}


def animation_played(h, m):
    own_plan(current_user(h), m.group(1))  # the app remembers it too; here only the plan is checked
    return 200, None


def interacted_words(h, m):
    uid = current_user(h)["id"]
    rows = db.all("SELECT word FROM daily_words WHERE plan_id IN (SELECT id FROM plans WHERE user_id = ?) "
                  "UNION SELECT word FROM word_status WHERE user_id = ?", uid, uid)
    return 200, [r["word"] for r in rows]


# ---- study groups (owner + members; invite codes random) ----

def group_json(g):
    return {k: g[k] for k in ("id", "owner_id", "name", "invite_code", "group_type", "created_at")}


def member_group(u, group_id):
    g = db.one("SELECT * FROM groups WHERE id = ?", int(group_id))
    if g is None:
        raise HTTPError(404, "Group not found")
    if not db.one("SELECT 1 FROM group_members WHERE group_id = ? AND user_id = ?", g["id"], u["id"]):
        raise HTTPError(403, "Not a member of this group")
    return g


def create_group(h, m):
    u, body = current_user(h), h.json_body()
    name = body.get("name")
    if not isinstance(name, str) or not name.strip() or body.get("group_type") not in ("STANDARD", "SPECIAL"):
        raise missing(*[f for f, ok in (("name", isinstance(name, str) and name.strip()),
                                        ("group_type", body.get("group_type") in ("STANDARD", "SPECIAL"))) if not ok])
    created = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    gid = db.run("INSERT INTO groups (owner_id, name, invite_code, group_type, created_at) VALUES (?, ?, ?, ?, ?)",
                 u["id"], name.strip(), secrets.token_hex(4).upper(), body["group_type"], created)
    db.run("INSERT INTO group_members (group_id, user_id, role) VALUES (?, ?, 'owner')", gid, u["id"])
    return 200, group_json(member_group(u, gid))


def my_groups(h, m):
    rows = db.all("SELECT g.* FROM groups g JOIN group_members gm ON gm.group_id = g.id WHERE gm.user_id = ? ORDER BY g.id",
                  current_user(h)["id"])
    return 200, [group_json(g) for g in rows]


def join_group(h, m):
    u, code = current_user(h), h.json_body().get("invite_code")
    if not isinstance(code, str) or not code.strip():
        raise missing("invite_code")
    g = db.one("SELECT * FROM groups WHERE invite_code = ?", code.strip().upper())
    if g is None:
        raise HTTPError(404, "Invalid invite code")
    if db.one("SELECT 1 FROM group_members WHERE group_id = ? AND user_id = ?", g["id"], u["id"]):
        raise HTTPError(400, "Already a member")
    db.run("INSERT INTO group_members (group_id, user_id, role) VALUES (?, ?, 'member')", g["id"], u["id"])
    return 200, None


def group_details(h, m):
    g = member_group(current_user(h), m.group(1))
    rows = db.all("SELECT gm.user_id, gm.role, u.nickname, u.avatar_url FROM group_members gm JOIN users u ON u.id = gm.user_id "
                  "WHERE gm.group_id = ? ORDER BY gm.role = 'member', gm.rowid", g["id"])
    members = [{"user_id": r["user_id"], "nickname": r["nickname"], "role": r["role"],
                "avatar_url": json.loads(r["avatar_url"]) if r["avatar_url"] else None} for r in rows]
    return 200, dict(group_json(g), members=members)


def leave_group(h, m):
    u = current_user(h)
    g = member_group(u, m.group(1))
    if g["owner_id"] == u["id"]:
        raise HTTPError(400, "The owner cannot leave; delete the group instead")
    db.run("DELETE FROM group_members WHERE group_id = ? AND user_id = ?", g["id"], u["id"])
    db.run("UPDATE users SET active_content_group_id = NULL, active_group_type = NULL WHERE id = ? AND active_content_group_id = ?",
           u["id"], g["id"])
    return 200, None


def delete_group(h, m):
    u = current_user(h)
    g = member_group(u, m.group(1))
    if g["owner_id"] != u["id"]:
        raise HTTPError(403, "Only the owner can delete the group")
    db.run("UPDATE users SET active_content_group_id = NULL, active_group_type = NULL WHERE active_content_group_id = ?", g["id"])
    db.run("DELETE FROM group_members WHERE group_id = ?", g["id"])
    db.run("DELETE FROM groups WHERE id = ?", g["id"])
    return 200, None


def set_active_group(h, m):
    u, gid = current_user(h), h.json_body().get("group_id")
    if not isinstance(gid, int):
        raise missing("group_id")
    g = member_group(u, gid)
    db.run("UPDATE users SET active_content_group_id = ?, active_group_type = ? WHERE id = ?", g["id"], g["group_type"], u["id"])
    return 200, None


def group_mate(h, m):
    """The user id of the path, readable by the user and by members of a group they share."""
    u, uid = current_user(h), int(m.group(1))
    if uid != u["id"] and not db.one("SELECT 1 FROM group_members a JOIN group_members b ON a.group_id = b.group_id "
                                     "WHERE a.user_id = ? AND b.user_id = ?", u["id"], uid):
        raise HTTPError(403, "Not in a shared group")
    return uid


def user_plans(h, m):
    return 200, [plan_json(p) for p in db.all("SELECT * FROM plans WHERE user_id = ? ORDER BY id", group_mate(h, m))]


def user_plan_progress(h, m):
    uid = group_mate(h, m)
    return 200, {str(p["id"]): progress_of(uid, p["id"]) for p in db.all("SELECT id FROM plans WHERE user_id = ?", uid)}


def user_words(status):
    def handler(h, m):  # familiar / mastered (graduated) / lapsed words of a group mate
        rows = db.all("SELECT word FROM word_status WHERE user_id = ? AND status = ? ORDER BY word", group_mate(h, m), status)
        return 200, {"words": [r["word"] for r in rows]}
    return handler


def notifications(h, m):
    """The list in stubs/notifications.json, newest first, paged; details live on the content host (oss_path)."""
    current_user(h)
    q = parse_qs(urlsplit(h.path).query)
    page, limit = max(int(q.get("page", ["1"])[0]), 1), max(int(q.get("limit", ["20"])[0]), 1)
    with open(os.path.join(HERE, "notifications.json"), encoding="utf-8") as fh:
        items = sorted(json.load(fh), key=lambda n: n["publish_date"], reverse=True)
    return 200, items[(page - 1) * limit: page * limit]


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


def magazine_issue(h, m):
    """The articles of one issue (magazines/<journal>/<issue>, each name one path segment): its file's list."""
    current_user(h)
    root = os.path.realpath(os.path.join(CONTENT, "content.example", "magazines"))
    path = os.path.realpath(os.path.join(root, unquote(m.group(1)), unquote(m.group(2)) + ".json"))
    if not path.startswith(root + os.sep) or not os.path.isfile(path):
        raise HTTPError(404, "Issue not found")
    with open(path, encoding="utf-8") as fh:
        return 200, json.load(fh)


# ---- reading: STS credentials and OSS GetObject (stubs/content/oss/<bucket>/<key>), favourites, notes ----

def sts_token(h, m):
    """Temporary OSS credentials for the signed-in user, valid one hour."""
    u = current_user(h)
    key_id, secret, sec = "STS." + secrets.token_hex(8), secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    expires = int(datetime.datetime.now(datetime.timezone.utc).timestamp()) + 3600
    db.run("INSERT INTO sts_tokens VALUES (?, ?, ?, ?, ?)", key_id, secret, sec, u["id"], expires)
    exp = datetime.datetime.fromtimestamp(expires, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    return 200, {"AccessKeyId": key_id, "AccessKeySecret": secret, "SecurityToken": sec, "Expiration": exp}


def oss_get_object(h, m):
    """GetObject, path style: checks the OSS V1 signature made with an unexpired STS secret; else 403 AccessDenied."""
    bucket, key = m.group(1), unquote(m.group(2))
    auth = re.match(r"OSS (\S+):(\S+)$", h.headers.get("Authorization", ""))
    row = auth and db.one("SELECT * FROM sts_tokens WHERE access_key_id = ?", auth.group(1))
    oss_headers = "".join(f"{k}:{v.strip()}\n" for k, v in sorted((k.lower(), v) for k, v in h.headers.items() if k.lower().startswith("x-oss-")))
    to_sign = f"GET\n{h.headers.get('Content-MD5', '')}\n{h.headers.get('Content-Type', '')}\n{h.headers.get('Date', '')}\n{oss_headers}/{bucket}/{key}"
    import base64
    sig = row and base64.b64encode(hmac.new(row["secret"].encode(), to_sign.encode(), hashlib.sha1).digest()).decode()
    if (not row or sig != auth.group(2) or h.headers.get("x-oss-security-token") != row["security_token"]
            or row["expires"] < datetime.datetime.now(datetime.timezone.utc).timestamp()):
        return 403, ("<Error><Code>AccessDenied</Code><Message>AccessDenied</Message></Error>".encode(), "application/xml")
    root = os.path.realpath(os.path.join(CONTENT, "oss"))
    path = os.path.realpath(os.path.join(root, bucket, key))
    if not path.startswith(root + os.sep) or not os.path.isfile(path):
        return 404, ("<Error><Code>NoSuchKey</Code><Message>NoSuchKey</Message></Error>".encode(), "application/xml")
    with open(path, "rb") as f:
        return 200, (f.read(), "application/octet-stream")


def article_snippet(article_id):
    """The article's snippet from the served manifests and magazine issues (id, title, source, thumbnail_url)."""
    for d, _, files in os.walk(os.path.join(CONTENT, "content.example")):
        for f in files:
            if f.endswith(".json") and ("manifests" in d or "magazines" in d):
                with open(os.path.join(d, f), encoding="utf-8") as fh:
                    items = json.load(fh)
                for a in items if isinstance(items, list) else []:
                    if isinstance(a, dict) and a.get("id") == article_id and "title" in a:
                        return a
    return {"id": article_id, "title": None, "source": None, "thumbnail_url": None}


def add_favorite(h, m):
    db.run("INSERT OR IGNORE INTO favorites VALUES (?, ?)", current_user(h)["id"], int(m.group(1)))
    return 200, {"message": "Success"}


def remove_favorite(h, m):
    db.run("DELETE FROM favorites WHERE user_id = ? AND article_id = ?", current_user(h)["id"], int(m.group(1)))
    return 200, {"message": "Success"}


def favorites(h, m):
    rows = db.all("SELECT article_id FROM favorites WHERE user_id = ? ORDER BY rowid DESC", current_user(h)["id"])
    return 200, [article_snippet(r["article_id"]) for r in rows]


def save_note(h, m):
    u, body = current_user(h), h.json_body()
    note = body.get("note_content")
    db.run("INSERT OR REPLACE INTO notes VALUES (?, ?, ?)", u["id"], int(m.group(1)), note)
    return 200, {"note_content": note}


def get_note(h, m):
    row = db.one("SELECT note_content FROM notes WHERE user_id = ? AND article_id = ?", current_user(h)["id"], int(m.group(1)))
    return 200, {"note_content": row["note_content"] if row else None}


def reading_record(h, m):
    u, body = current_user(h), h.json_body()
    absent = [f for f in ("resource_id", "resource_type", "word_count") if body.get(f) in (None, "")]
    if absent:
        raise missing(*absent)
    db.run("INSERT INTO reading_records VALUES (?, ?, ?, ?, ?, strftime('%s','now'))", u["id"], str(body["resource_id"]),
           body["resource_type"], int(body["word_count"]), body.get("title"))
    return 200, None


# ---- community: posts of the user's active content group, tags, likes, comments ----

def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def user_info(uid):
    u = db.one("SELECT * FROM users WHERE id = ?", uid)
    return {"id": u["id"], "email": u["username"], "nickname": u["nickname"],
            "avatar_url": json.loads(u["avatar_url"]) if u["avatar_url"] else None}


def post_json(p, u):
    tags = [r["tag"] for r in db.all("SELECT tag FROM post_tags WHERE post_id = ? ORDER BY rowid", p["id"])]
    likes = db.one("SELECT COUNT(*) n, SUM(user_id = ?) mine FROM post_likes WHERE post_id = ?", u["id"], p["id"])
    return {"id": p["id"], "user_id": p["user_id"], "author": user_info(p["user_id"]), "title": p["title"],
            "content": p["content"], "cover_image_url": p["cover_image_url"], "created_at": p["created_at"],
            "review_status": "approved", "like_count": likes["n"], "is_liked_by_user": bool(likes["mine"]), "tags": tags}


def page_args(h):
    q = parse_qs(urlsplit(h.path).query)
    page, limit = max(int(q.get("page", ["1"])[0]), 1), max(int(q.get("limit", ["20"])[0]), 1)
    return limit, (page - 1) * limit


def community_posts(h, m):
    u = current_user(h)
    rows = db.all("SELECT * FROM posts WHERE group_id = ? ORDER BY id DESC LIMIT ? OFFSET ?",
                  u["active_content_group_id"], *page_args(h))
    return 200, [post_json(p, u) for p in rows]


def tag_posts(h, m):
    u = current_user(h)
    rows = db.all("SELECT p.* FROM posts p JOIN post_tags t ON t.post_id = p.id WHERE t.tag = ? AND p.group_id = ? "
                  "ORDER BY p.id DESC LIMIT ? OFFSET ?", unquote(m.group(1)), u["active_content_group_id"], *page_args(h))
    return 200, [post_json(p, u) for p in rows]


def visible_post(u, pid):
    """A post of a group the user belongs to, else 404."""
    p = db.one("SELECT p.* FROM posts p JOIN group_members gm ON gm.group_id = p.group_id AND gm.user_id = ? WHERE p.id = ?",
               u["id"], int(pid))
    if p is None:
        raise HTTPError(404, "Post not found")
    return p


def create_post(h, m):
    # multipart: title, content, tags (comma or space separated), group_id, optional image
    u, parts = current_user(h), h.multipart_body()
    text = {k: parts[k][2].decode("utf-8").strip() for k in ("title", "content", "tags", "group_id") if k in parts}
    absent = [f for f in ("title", "content", "group_id") if not text.get(f)]
    if absent:
        raise missing(*absent)
    if not u["nickname"]:
        raise HTTPError(400, "请先设置昵称")
    g = member_group(u, text["group_id"])
    cover = store_upload(h, u, parts["image"]) if "image" in parts else None
    pid = db.run("INSERT INTO posts (user_id, group_id, title, content, cover_image_url, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                 u["id"], g["id"], text["title"], text["content"], cover, now_iso())
    for tag in re.split(r"[,，#\s]+", text.get("tags", "")):
        if tag:
            db.run("INSERT OR IGNORE INTO post_tags (post_id, tag) VALUES (?, ?)", pid, tag)
    return 200, post_json(db.one("SELECT * FROM posts WHERE id = ?", pid), u)


def post_detail(h, m):
    u = current_user(h)
    p = visible_post(u, m.group(1))
    comments = [{"id": c["id"], "post_id": c["post_id"], "user_id": c["user_id"], "content": c["content"],
                 "image_url": c["image_url"], "created_at": c["created_at"], "user": user_info(c["user_id"])}
                for c in db.all("SELECT * FROM comments WHERE post_id = ? ORDER BY id", p["id"])]
    return 200, dict(post_json(p, u), comments=comments)


def like_post(h, m):
    u = current_user(h)
    p = visible_post(u, m.group(1))
    if db.one("SELECT 1 FROM post_likes WHERE post_id = ? AND user_id = ?", p["id"], u["id"]):
        raise HTTPError(400, "Already liked")
    db.run("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", p["id"], u["id"])
    return 200, None


def unlike_post(h, m):
    u = current_user(h)
    p = visible_post(u, m.group(1))
    if not db.one("SELECT 1 FROM post_likes WHERE post_id = ? AND user_id = ?", p["id"], u["id"]):
        raise HTTPError(404, "Not liked")
    db.run("DELETE FROM post_likes WHERE post_id = ? AND user_id = ?", p["id"], u["id"])
    return 200, None


def create_comment(h, m):
    u, body = current_user(h), h.json_body()
    p = visible_post(u, m.group(1))
    content = body.get("content")
    if not isinstance(content, str) or not content.strip():
        raise missing("content")
    if not u["nickname"]:
        raise HTTPError(400, "请先设置昵称")
    created = now_iso()
    cid = db.run("INSERT INTO comments (post_id, user_id, content, image_url, created_at) VALUES (?, ?, ?, ?, ?)",
                 p["id"], u["id"], content.strip(), body.get("image_url"), created)
    return 200, {"id": cid, "post_id": p["id"], "user_id": u["id"], "content": content.strip(),
                 "image_url": body.get("image_url"), "created_at": created}
# ---- writing practice: the correction is worked out from the submitted text ----
def writing_prompt_title(prompt_id):
    """Title of a prompt from the shared writing manifest (content.example/manifests/writing.json)."""
    try:
        with open(os.path.join(CONTENT, "content.example", "manifests", "writing.json"), encoding="utf-8") as f:
            return next((p["title"] for p in json.load(f) if p.get("id") == prompt_id), f"Prompt {prompt_id}")
    except (OSError, ValueError):
        return f"Prompt {prompt_id}"


def correct_writing(text):
    """Word and sentence counts plus simple checks; a band score (4.0-9.0) falls by 0.5 per problem kind."""
    words = re.findall(r"[A-Za-z']+", text)
    sentences = [s.strip() for s in re.split(r"(?<=[.!?])\s+", text.strip()) if s.strip()]
    notes = []
    if len(words) < 150:
        notes.append(f"字数不足：{len(words)} 词，至少需要 150 词")
    lower = [s[:30] for s in sentences if s[0].islower()]
    if lower:
        notes.append("句首应大写：" + "; ".join(lower))
    if re.search(r"\bi\b", text):
        notes.append("代词 I 应大写")
    doubled = sorted({a.lower() for a, b in zip(words, words[1:]) if a.lower() == b.lower()})
    if doubled:
        notes.append("重复的词：" + ", ".join(doubled))
    if sentences and sentences[-1][-1] not in ".!?":
        notes.append("最后一句缺少句末标点")
    long_ones = [s for s in sentences if len(s.split()) > 40]
    if long_ones:
        notes.append(f"{len(long_ones)} 个句子超过 40 词，建议拆分")
    variety = len({w.lower() for w in words}) / len(words) if words else 0
    score = max(4.0, 9.0 - 0.5 * len(notes) - (0.5 if variety < 0.5 else 0))
    lines = [f"总分：{score:.1f}", f"字数：{len(words)}", f"句子数：{len(sentences)}", f"词汇多样性：{variety:.0%}"]
    return "\n".join(lines + (notes or ["未发现明显问题"]))


def submit_and_correct(h, m):
    u, body = current_user(h), h.json_body()
    if not isinstance(body.get("prompt_id"), int) or not isinstance(body.get("content"), str):
        raise missing("prompt_id", "content")
    feedback = correct_writing(body["content"])
    db.run("INSERT INTO writings (user_id, prompt_id, content, submitted_at, correction_feedback) VALUES (?, ?, ?, ?, ?)",
           u["id"], body["prompt_id"], body["content"], now_iso(), feedback)
    return 200, {"feedback": feedback}


def my_writings(h, m):
    u = current_user(h)
    rows = db.all("SELECT * FROM writings WHERE user_id = ? ORDER BY id DESC", u["id"])
    return 200, {"submissions": [{"prompt_id": r["prompt_id"], "prompt_title": writing_prompt_title(r["prompt_id"]),
                                  "content": r["content"], "submitted_at": r["submitted_at"],
                                  "correction_feedback": r["correction_feedback"]} for r in rows]}


# ---- favourites / reading footprint / my notes (sync from the stored favourites, notes and reading records) ----

def favorites_sync(h, m):
    """The user's whole favourites list as {resource_id, title}; last_sync_time is not used (the app always sends null)."""
    rows = db.all("SELECT article_id FROM favorites WHERE user_id = ? ORDER BY rowid DESC", current_user(h)["id"])
    items = [{"resource_id": str(r["article_id"]), "title": article_snippet(r["article_id"]).get("title")} for r in rows]
    return 200, {"new_articles": items, "server_sync_time": datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}


def history_sync(h, m):
    """Articles read since last_sync_time (ISO, UTC; null = all), one per resource, with the new sync time."""
    u, body = current_user(h), h.json_body()
    since, now = 0, datetime.datetime.now(datetime.timezone.utc)
    if body.get("last_sync_time"):
        since = int(datetime.datetime.strptime(body["last_sync_time"], "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=datetime.timezone.utc).timestamp())
    rows = db.all("SELECT resource_id, MAX(title) AS title FROM reading_records WHERE user_id = ? AND resource_type = 'article'"
                  " AND created >= ? GROUP BY resource_id", u["id"], since)
    return 200, {"new_articles": [{"resource_id": r["resource_id"], "title": r["title"]} for r in rows],
                 "server_sync_time": now.strftime("%Y-%m-%dT%H:%M:%SZ")}


def lookup_urls(h, m):
    """The JSON URL of each requested article that is served (stubs/content/cdn.example/periodicals/articles/<id>.json)."""
    ids = h.json_body().get("article_ids") or []
    return 200, {"urls": {i: f"https://cdn.example/periodicals/articles/{i}.json" for i in ids if re.fullmatch(r"\w+", i)
                          and os.path.isfile(os.path.join(CONTENT, "cdn.example", "periodicals", "articles", i + ".json"))}}


def notes_mine(h, m):
    rows = db.all("SELECT article_id, note_content FROM notes WHERE user_id = ? AND note_content IS NOT NULL ORDER BY rowid DESC", current_user(h)["id"])
    return 200, {"notes": [{"article_id": r["article_id"], "article_title": article_snippet(r["article_id"]).get("title"),
                            "note_content": r["note_content"]} for r in rows]}


def group_content_fallback(rel):
    """<host>/groups/<n>/<rest> -> <host>/<rest> when group n exists: one shared set of content serves every group."""
    g = re.match(r"([^/]+)/groups/(\d+)/(.+)$", rel)
    if g and not os.path.isfile(os.path.join(CONTENT, rel)) and db.one("SELECT id FROM groups WHERE id = ?", int(g.group(2))):
        return f"{g.group(1)}/{g.group(3)}"
    return rel


# STUB_CONTENT_OVERLAY (a folder; the tests set it): a file there stands before the one in stubs/content
OVERLAY = os.environ.get("STUB_CONTENT_OVERLAY")


def content(h, m):
    rel = group_content_fallback(unquote(m.group(1)))
    root = os.path.realpath(OVERLAY if OVERLAY and os.path.isfile(os.path.join(OVERLAY, rel)) else CONTENT)
    path = os.path.realpath(os.path.join(root, rel))
    if not path.startswith(root + os.sep) or not os.path.isfile(path):
        raise HTTPError(404, "Not Found")
    with open(path, "rb") as f:
        data = f.read()
    return 200, (data, mimetypes.guess_type(path)[0] or "application/octet-stream")


# ---- recordings: signed upload URL (OSS stand-in under /oss/), then recognition by stubs/recognize.py ----
OSS_SECRET = secrets.token_bytes(16)  # signs upload URLs; new on each start
DICTIONARY_DB = os.path.join(HERE, "..", "src", "main", "assets", "dictionary.db")  # the server's word list


def oss_signature(key, expires):
    return hmac.new(OSS_SECRET, f"PUT\n{key}\n{expires}".encode(), hashlib.sha256).hexdigest()


def generate_upload_url(h, m):
    u, body = current_user(h), h.json_body()
    name = re.sub(r"[^A-Za-z0-9._-]", "_", str(body.get("filename") or ""))
    if not name:
        raise missing("filename")
    key = f"recordings/{u['id']}/{secrets.token_hex(8)}_{name}"
    expires = int(datetime.datetime.now().timestamp()) + 600
    url = f"http://{h.headers.get('Host')}/oss/{key}?Expires={expires}&Signature={oss_signature(key, expires)}"
    return 200, {"upload_url": url, "object_key": key}


def oss_put(h, m):
    key, q = m.group(1), parse_qs(urlsplit(h.path).query)
    expires, sig = (q.get("Expires") or ["0"])[0], (q.get("Signature") or [""])[0]
    if not expires.isdigit() or int(expires) < datetime.datetime.now().timestamp() \
            or not hmac.compare_digest(sig, oss_signature(key, int(expires))):
        raise HTTPError(403, "SignatureDoesNotMatch")
    db.run("INSERT OR REPLACE INTO oss_objects (object_key, user_id, data) VALUES (?, ?, ?)",
           key, int(key.split("/")[1]), h.raw_body())
    return 200, None


def recognize_object(h, kind):
    """Recognises the caller's uploaded WAV against the words the server knows: its dictionary, the
    user's plan words and the word asked."""
    import recognize
    u, body = current_user(h), h.json_body()
    key, word = body.get("object_key"), body.get("word")
    if not key or not isinstance(word, str):
        raise missing("object_key", "word")
    obj = db.one("SELECT data FROM oss_objects WHERE object_key = ? AND user_id = ?", key, u["id"])
    if obj is None:
        raise HTTPError(404, "NoSuchKey")
    try:
        pcm, rate = recognize.read_wav(obj["data"])
    except Exception:
        raise HTTPError(400, "无法解析录音（需 16 位 PCM WAV）")
    words = [r["word"] for r in db.all("SELECT d.word FROM daily_words d JOIN plans p ON p.id = d.plan_id WHERE p.user_id = ?", u["id"])]
    with sqlite3.connect(DICTIONARY_DB) as c:
        words += [r[0] for r in c.execute("SELECT word FROM word_table")]
    text = recognize.recognize_pcm(pcm, rate, words + [word])
    db.run("INSERT INTO recognitions (user_id, word, object_key, recognized_text, kind) VALUES (?, ?, ?, ?, ?)",
           u["id"], word, key, text, kind)
    return word, text


def recognize_speech_transient(h, m):
    return 200, {"recognized_text": recognize_object(h, "transient")[1]}


def submit_oss_for_recognition(h, m):
    word, text = recognize_object(h, "submit")
    ok = text.replace(" ", "") == word.replace(" ", "").lower()
    return 200, {"recognized_text": text, "is_correct": ok, "correct_word": word,
                 "message": "识别正确" if ok else "识别结果与单词不符"}


def dashscope_token(h, m):
    """A short-lived (5 min) key for the realtime recognizer, checked by the websocket below."""
    u = current_user(h)
    token, expires = "st-" + secrets.token_hex(16), int(datetime.datetime.now().timestamp()) + 300
    db.run("INSERT INTO dashscope_tokens VALUES (?, ?, ?)", token, u["id"], expires)
    return 200, {"token": token, "expires_at": expires}


def dashscope_realtime(h, m):
    """The realtime recognizer's websocket (stubs/dashscope/realtime.py) for a valid short-lived key;
    its vocabulary: the dictionary, the user's plan words and the words of the served recitation and
    listening texts."""
    row = db.one("SELECT user_id FROM dashscope_tokens WHERE token = ? AND expires > ?",
                 bearer_token(h), int(datetime.datetime.now().timestamp()))
    if row is None:
        return 401, {"code": "InvalidApiKey", "message": "Invalid API-key provided."}
    words = [r["word"] for r in db.all("SELECT d.word FROM daily_words d JOIN plans p ON p.id = d.plan_id WHERE p.user_id = ?", row["user_id"])]
    with sqlite3.connect(DICTIONARY_DB) as c:
        words += [r[0] for r in c.execute("SELECT word FROM word_table")]
    for host in os.listdir(CONTENT):
        for kind in ("recites", "listens"):
            for name in os.listdir(os.path.join(CONTENT, host, kind)) if os.path.isdir(os.path.join(CONTENT, host, kind)) else []:
                if name.endswith(".json"):
                    with open(os.path.join(CONTENT, host, kind, name), encoding="utf-8") as f:
                        words += re.findall(r"[A-Za-z']+", " ".join(re.findall(r'"(?:sentence|text)": "([^"]*)"', f.read())))
    sys.path.insert(0, os.path.join(HERE, "dashscope"))
    import realtime
    if not realtime.accept(h):
        return 400, {"code": "BadRequest", "message": "websocket upgrade expected"}
    realtime.serve(h, words)


def report_recognition_error(h, m):
    u, body = current_user(h), h.json_body()
    if not body.get("word") or not isinstance(body.get("attempts"), list):
        raise missing("word", "attempts")
    db.run("INSERT INTO recognition_reports (user_id, word, attempts) VALUES (?, ?, ?)",
           u["id"], body["word"], json.dumps(body["attempts"], ensure_ascii=False))
    return 200, None
# ---- 造句批改 (judge-sentence) and 单词快闪 (wordflash): stand-ins for the AI judge and the word-picture service ----

def word_forms(word):
    """The word and its regular inflections: apples, boxes, watched, making, studies, stopped..."""
    w = word.lower()
    forms = {w, w + "s", w + "es", w + "ed", w + "d", w + "ing", w + "er", w + "est", w + "ly"}
    if w.endswith("e"):
        forms.add(w[:-1] + "ing")
    if w.endswith("y"):
        forms |= {w[:-1] + "ies", w[:-1] + "ied"}
    if len(w) > 2 and w[-1] not in "aeiouwxy" and w[-2] in "aeiou":
        forms |= {w + w[-1] + "ed", w + w[-1] + "ing"}
    return forms


def judge_sentence(h, m):
    """Reviews the sentence it is sent: the word (or a regular form of it) used, English only, long enough,
    capital start, end mark, no word doubled; an empty word or sentence is refused."""
    current_user(h)
    body = h.json_body()
    word, sentence = str(body.get("word") or "").strip(), str(body.get("sentence") or "").strip()
    if not word or not sentence:
        raise HTTPError(400, "单词和句子不能为空")
    tokens = re.findall(r"[A-Za-z]+(?:'[A-Za-z]+)?", sentence)
    used = any(t.lower() in word_forms(word) for t in tokens)
    notes = [f"✅ 用到了单词 “{word}”。" if used else f"❌ 句子里没有用到单词 “{word}”。"]
    if re.search(r"[一-鿿]", sentence):
        notes.append("❌ 句子里有中文，请用英文造句。")
    if len(tokens) < 3:
        notes.append("⚠️ 句子太短：至少要有主语和谓语。")
    if sentence[0].islower():
        notes.append("⚠️ 句首字母应大写。")
    if sentence[-1] not in ".!?":
        notes.append("⚠️ 句末缺少标点（. ! ?）。")
    doubled = [a for a, b in zip(tokens, tokens[1:]) if a.lower() == b.lower()]
    if doubled:
        notes.append(f"⚠️ 词语重复：“{doubled[0]} {doubled[0]}”。")
    notes.append("总评：句子通过。" if len(notes) == 1 and used else "总评：请按提示修改后再试。")
    return 200, {"feedback": "\n".join(notes)}


def wordflash_image_urls(h, m):
    """Lowercased word -> picture URL, for the words that have a picture under content/media.example/wordflash/."""
    current_user(h)
    words = h.json_body().get("words")
    if not isinstance(words, list):
        raise missing("words")
    pics = os.path.join(CONTENT, "media.example", "wordflash")
    names = {w.lower() for w in words if isinstance(w, str) and re.fullmatch(r"[A-Za-z-]+", w)}
    return 200, {w: f"https://media.example/wordflash/{w}.png" for w in sorted(names)
                 if os.path.isfile(os.path.join(pics, w + ".png"))}


def wordflash_music(h, m):
    """The music for a beats file: a click track (8 kHz mono 8-bit WAV) with a short tick on every beat."""
    try:
        with open(os.path.join(CONTENT, "cdn.example", "wordflash", "beats", m.group(1) + ".json"), encoding="utf-8") as f:
            beats = json.load(f)
    except OSError:
        raise HTTPError(404, "Not Found")
    rate = 8000
    pcm = bytearray([128]) * int((max(beats, default=0) + 1) * rate)
    for t in beats:
        start = int(t * rate)
        for i in range(min(400, len(pcm) - start)):
            pcm[start + i] = 128 + int(60 * math.sin(2 * math.pi * 1000 * i / rate) * (1 - i / 400))
    header = (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
              + b"data" + struct.pack("<I", len(pcm)))
    return 200, (header + bytes(pcm), "audio/wav")


# ---- periodicals: sources and their access tokens (stubs/periodical_sources.json); manifests and .sava on the content hosts ----
def periodical_source_list():
    with open(os.path.join(HERE, "periodical_sources.json"), encoding="utf-8") as f:
        return json.load(f)


def periodical_sources(h, m):
    """The sources with their manifest URLs; the tokens stay here."""
    current_user(h)
    return 200, [{"id": s["id"], "name": s["name"], "description": s.get("description"), "url": "https://" + s["manifest"]}
                 for s in periodical_source_list()]


def verify_periodical_source(h, m):
    """404 when the source or its manifest is gone, 403 for a wrong token; else the manifest's real URL."""
    current_user(h)
    body = h.json_body()
    src = next((s for s in periodical_source_list() if s["id"] == body.get("source_id")), None)
    if src is None or not os.path.isfile(os.path.join(CONTENT, src["manifest"])):
        raise HTTPError(404, "该刊源已失效")
    if not hmac.compare_digest(str(body.get("token", "")).encode(), src["token"].encode()):
        raise HTTPError(403, "访问令牌错误")
    return 200, {"source_id": src["id"], "real_url": "https://" + src["manifest"], "message": "验证成功"}


ROUTES = [
    ("POST", r"/register", register),
    ("POST", r"/login", login),
    ("GET", r"/profile", profile),
    ("GET", r"/is_current_session", is_current_session),
    ("GET", r"/wordcollection", word_collection),
    ("POST", r"/wordcollection", add_word),
    ("DELETE", r"/wordcollection/([^/]+)", remove_word),
    ("PUT", r"/users/me/nickname", update_nickname),
    ("DELETE", r"/users/me", delete_account),
    ("PUT", r"/users/me/avatar", upload_avatar),
    ("GET", r"/uploads/(\d+)", uploaded_file),
    ("GET", r"/community/posts", community_posts),
    ("POST", r"/community/posts", create_post),
    ("GET", r"/community/posts/(\d+)", post_detail),
    ("POST", r"/community/posts/(\d+)/like", like_post),
    ("DELETE", r"/community/posts/(\d+)/like", unlike_post),
    ("POST", r"/community/posts/(\d+)/comments", create_comment),
    ("GET", r"/community/tags/([^/]+)/posts", tag_posts),
    ("POST", r"/pay/wechat/create_order", create_order),
    ("GET", r"/pay/wechat/query_order/([^/]+)", query_order),
    ("POST", r"/api/redeem", redeem),
    ("GET", r"/plans", get_plans),
    ("POST", r"/plans", create_plan),
    ("DELETE", r"/plans/(\d+)", delete_plan),
    ("POST", r"/plans/(\d+)/daily_words", add_daily_words),
    ("GET", r"/learning/daily-session", daily_session),
    ("GET", r"/learning/plan/(\d+)/progress", plan_progress),
    ("GET", r"/learning/lapsed-words", lapsed_words),
    ("GET", r"/learning/familiar-words", status_words("familiar")),
    ("POST", r"/learning/familiar-words", add_familiar_word),
    ("GET", r"/learning/mastered-words", status_words("mastered")),
    ("GET", r"/learning/all-interacted-words", interacted_words),
    ("GET", r"/learning/review-progress", review_progress),
    ("GET", r"/word-star-maps", word_star_maps),
    ("POST", r"/plans/(\d+)/animation-played", animation_played),
    ("GET", r"/user/word-status/([^/]+)", word_status_for_map),
    ("POST", r"/learning/word-status", update_word_status),
    ("GET", r"/magazines", magazines),
    ("GET", r"/magazines/([^/]+)/([^/]+)", magazine_issue),
    ("POST", r"/groups", create_group),
    ("GET", r"/groups/my-groups", my_groups),
    ("POST", r"/groups/join", join_group),
    ("GET", r"/groups/(\d+)/details", group_details),
    ("POST", r"/groups/(\d+)/leave", leave_group),
    ("DELETE", r"/groups/(\d+)", delete_group),
    ("PUT", r"/users/me/active-content-group", set_active_group),
    ("GET", r"/users/(\d+)/plans", user_plans),
    ("GET", r"/users/(\d+)/plan-progress", user_plan_progress),
    ("GET", r"/users/(\d+)/familiar-words", user_words("familiar")),
    ("GET", r"/users/(\d+)/graduated-words", user_words("mastered")),
    ("GET", r"/users/(\d+)/lapsed-words", user_words("lapsed")),
    ("GET", r"/notifications", notifications),
    ("POST", r"/judge-sentence", judge_sentence),
    ("POST", r"/wordflash/image-urls", wordflash_image_urls),
    ("GET", r"/content/cdn\.example/wordflash/music/([\w-]+)\.wav", wordflash_music),
    ("POST", r"/writing/submit_and_correct", submit_and_correct),
    ("GET", r"/writing/submissions", my_writings),
    ("GET", r"/content/(.+)", content),
    ("POST", r"/learning/generate-upload-url", generate_upload_url),
    ("PUT", r"/oss/(recordings/\d+/[^/]+)", oss_put),
    ("POST", r"/learning/recognize-speech-transient", recognize_speech_transient),
    ("POST", r"/learning/submit-oss-for-recognition", submit_oss_for_recognition),
    ("POST", r"/learning/report-recognition-error", report_recognition_error),
    ("GET", r"/auth/sts-token", sts_token),
    ("GET", r"/(learnielts-content)/(.+)", oss_get_object),
    ("POST", r"/articles/(\d+)/favorite", add_favorite),
    ("DELETE", r"/articles/(\d+)/favorite", remove_favorite),
    ("GET", r"/favorites", favorites),
    ("POST", r"/articles/(\d+)/notes", save_note),
    ("GET", r"/articles/(\d+)/notes", get_note),
    ("POST", r"/user/stats/reading-record", reading_record),
    ("POST", r"/learning/favorites/sync", favorites_sync),
    ("POST", r"/learning/history/sava-sync", history_sync),
    ("POST", r"/periodicals/lookup-urls", lookup_urls),
    ("GET", r"/notes/mine", notes_mine),
    ("GET", r"/periodical-sources", periodical_sources),
    ("POST", r"/periodical-sources/verify", verify_periodical_source),
    ("POST", r"/auth/token-for-dashscope-realtime", dashscope_token),
    ("GET", r"/api-ws/v1/inference", dashscope_realtime),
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

    def multipart_body(self):
        """multipart/form-data parts: name -> (filename, content type, bytes)."""
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.raw_body())
        if not msg.is_multipart():
            raise HTTPError(422, [{"loc": ["body"], "msg": "multipart expected", "type": "value_error"}])
        return {p.get_param("name", header="content-disposition"): (p.get_filename(), p.get_content_type(), p.get_payload(decode=True))
                for p in msg.iter_parts()}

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
                    r = fn(self, m)
                    return r and self.send(*r)  # None: the handler answered itself (websocket)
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
