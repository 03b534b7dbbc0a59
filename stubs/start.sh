#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend.py) in the background: stubs/start.sh [port]
# Stops it: stubs/start.sh stop. Port from the argument or STUB_PORT (default 8765);
# state in STUB_DB (default stubs/.state/backend.db), pid in stubs/.state/backend.pid, log in stubs/.state/backend.log.
set -eu
DIR="$(cd "$(dirname "$0")" && pwd)"
STATE="$DIR/.state"; PIDFILE="$STATE/backend.pid"
mkdir -p "$STATE"

stop() {
  if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    kill "$(cat "$PIDFILE")"; echo "backend stopped (pid $(cat "$PIDFILE"))"
  fi
  rm -f "$PIDFILE"
}

if [ "${1:-}" = stop ]; then stop; exit 0; fi
PORT="${1:-${STUB_PORT:-8765}}"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "backend already running (pid $(cat "$PIDFILE"))"; exit 0
fi
nohup python3 "$DIR/backend.py" "$PORT" >>"$STATE/backend.log" 2>&1 &
echo $! >"$PIDFILE"
for _ in $(seq 1 50); do
  if curl -s -o /dev/null "http://127.0.0.1:$PORT/is_current_session"; then
    echo "backend on http://127.0.0.1:$PORT/ (pid $(cat "$PIDFILE"))"; exit 0
  fi
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
  sleep 0.2
done
echo "backend did not start; see $STATE/backend.log" >&2; stop; exit 1
