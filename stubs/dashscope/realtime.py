# Stand-in for DashScope's realtime speech recognition service (paraformer-realtime, the websocket
# wss://dashscope.aliyuncs.com/api-ws/v1/inference/ that the DashScope Java SDK's Recognition talks to).
# backend.py hands it the upgraded connection after checking the short-lived token. It speaks the SDK's
# duplex protocol: run-task -> task-started; binary 16-bit mono PCM frames; result-generated events
# (partial results with end_time null while audio comes in, a final one with end_time when a pause
# ends the sentence or at finish-task); finish-task -> task-finished; task-failed on a bad request.
# Recognition is real: stubs/recognize.py (PocketSphinx) held to the words the server knows.
import base64, hashlib, json, os, queue, struct, sys, threading

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
import recognize  # noqa: E402

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
PAUSE_MS, PARTIAL_MS, SILENCE_RMS = 700, 1000, 300


def accept(h):
    """Answers the websocket handshake on a BaseHTTPRequestHandler; False if it is not one."""
    key = h.headers.get("Sec-WebSocket-Key")
    if not key or "websocket" not in h.headers.get("Upgrade", "").lower():
        return False
    h.send_response(101, "Switching Protocols")
    h.send_header("Upgrade", "websocket")
    h.send_header("Connection", "Upgrade")
    h.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode())
    h.end_headers()
    h.wfile.flush()
    h.close_connection = True
    return True


class Socket:
    def __init__(self, rfile, wfile):
        self.r, self.w, self.lock = rfile, wfile, threading.Lock()

    def read(self):
        """(opcode, payload) of the next whole message; continuation frames are joined."""
        data, op = b"", None
        while True:
            b1, b2 = self.r.read(2)
            n = b2 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.r.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.r.read(8))[0]
            mask = self.r.read(4) if b2 & 0x80 else b"\0\0\0\0"
            part = bytes(c ^ mask[i % 4] for i, c in enumerate(self.r.read(n)))
            if b1 & 0x0F >= 8:  # control frame, may come between fragments
                if b1 & 0x0F == 9:
                    self.send(part, 0xA)
                    continue
                return b1 & 0x0F, part
            op = op if b1 & 0x0F == 0 else b1 & 0x0F
            data += part
            if b1 & 0x80:
                return op, data

    def send(self, data, op=1):
        if isinstance(data, str):
            data = data.encode()
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else b"\x7e" + struct.pack(">H", n) if n < 65536
                                     else b"\x7f" + struct.pack(">Q", n))
        with self.lock:
            self.w.write(head + data)
            self.w.flush()


def rms(pcm):
    s = memoryview(pcm)[: len(pcm) // 2 * 2].cast("h")
    return (sum(x * x for x in s) / len(s)) ** 0.5 if len(s) else 0


class Task:
    """One recognition task: audio comes in, results go out in order from one worker thread."""

    def __init__(self, ws, task_id, rate, words):
        self.ws, self.id, self.rate, self.words = ws, task_id, rate, words
        self.jobs, self.sent = queue.Queue(), 0  # sent: bytes of the stream before the current sentence
        self.sentence, self.last_partial, self.voiced = bytearray(), 0, False
        threading.Thread(target=self.work, daemon=True).start()

    def event(self, name, payload):
        self.ws.send(json.dumps({"header": {"task_id": self.id, "event": name, "attributes": {}}, "payload": payload}))

    def ms(self, nbytes):
        return nbytes * 1000 // (2 * self.rate)

    def audio(self, pcm):
        self.sentence += pcm
        self.voiced = self.voiced or rms(pcm) > SILENCE_RMS
        tail = self.sentence[-(2 * self.rate * PAUSE_MS // 1000):]
        if self.voiced and self.ms(len(self.sentence)) > PAUSE_MS and rms(tail) <= SILENCE_RMS:
            self.end_sentence()  # a pause after speech ends the sentence
        elif self.voiced and self.ms(len(self.sentence) - self.last_partial) >= PARTIAL_MS and self.jobs.empty():
            self.last_partial = len(self.sentence)
            self.jobs.put(("partial", bytes(self.sentence), self.sent))

    def end_sentence(self):
        if self.voiced:
            self.jobs.put(("final", bytes(self.sentence), self.sent))
        self.sent += len(self.sentence)
        self.sentence, self.last_partial, self.voiced = bytearray(), 0, False

    def finish(self):
        self.end_sentence()
        self.jobs.put(("finish", b"", self.sent))

    def work(self):
        while True:
            kind, pcm, start = self.jobs.get()
            try:
                if kind == "finish":
                    self.event("task-finished", {"output": {}, "usage": {"duration": self.ms(start) // 1000}})
                    return
                text = recognize.recognize_pcm(pcm, self.rate, self.words)
                end = self.ms(start + len(pcm)) if kind == "final" else None
                sentence = {"begin_time": self.ms(start), "end_time": end, "text": text, "words": []}
                self.event("result-generated", {"output": {"sentence": sentence},
                                                "usage": {"duration": self.ms(start + len(pcm)) // 1000} if end else None})
            except OSError:
                return


def failed(ws, task_id, code, message):
    ws.send(json.dumps({"header": {"task_id": task_id, "event": "task-failed", "error_code": code,
                                   "error_message": message, "attributes": {}}, "payload": {}}))


def serve(h, words):
    """Runs tasks on an accepted connection until the client closes it."""
    ws, task = Socket(h.rfile, h.wfile), None
    try:
        while True:
            op, data = ws.read()
            if op == 8:
                ws.send(data[:2], 8)
                return
            if op == 2:
                if task:
                    task.audio(data)
                continue
            msg = json.loads(data)
            header, payload = msg.get("header", {}), msg.get("payload", {})
            action, task_id = header.get("action"), header.get("task_id")
            if action == "run-task":
                params = payload.get("parameters") or {}
                if not str(payload.get("model", "")).startswith("paraformer-realtime"):
                    failed(ws, task_id, "ModelNotFound", "Model not found: %s" % payload.get("model"))
                elif params.get("format") != "pcm":
                    failed(ws, task_id, "InvalidParameter", "only format pcm is served here")
                else:
                    task = Task(ws, task_id, int(params.get("sample_rate") or 16000), words)
                    task.event("task-started", {})
            elif action == "finish-task" and task and task.id == task_id:
                task.finish()
                task = None
            else:
                failed(ws, task_id, "InvalidParameter", "unexpected action %s" % action)
    except (OSError, ValueError, struct.error):
        return
