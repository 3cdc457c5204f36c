#!/usr/bin/env bash
# Stops the MovieLab stand-in server started by stubs/start.sh (pid in stubs/run/standin.pid).
# Usage (from the repo root): bash stubs/stop.sh
set -euo pipefail
PIDFILE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/run/standin.pid"
if [ ! -f "$PIDFILE" ]; then echo "stand-in not running (no pid file)"; exit 0; fi
pid="$(cat "$PIDFILE")"
if kill -0 "$pid" 2>/dev/null; then
  kill -TERM "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  if kill -0 "$pid" 2>/dev/null; then kill -KILL "$pid"; fi
  echo "stand-in stopped (pid $pid)"
else
  echo "stand-in not running (stale pid $pid)"
fi
rm -f "$PIDFILE"
