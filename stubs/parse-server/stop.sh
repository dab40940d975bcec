#!/usr/bin/env bash
# Stand-in for the product's Parse back end: stop script.
#
# Stops node server.js (pid file), RabbitMQ and PostgreSQL 15/main.
# Never fails because something is not running.
set -uo pipefail

PIDFILE="${PARSE_STANDIN_PID:-/tmp/parse-standin.pid}"
log() { echo "[stop.sh] $*"; }
as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo -n "$@"; fi; }
tcp_open() { timeout 2 bash -c "</dev/tcp/$1/$2" 2>/dev/null; }
# alive = exists and is not a zombie
proc_alive() { local st; st="$(ps -o stat= -p "$1" 2>/dev/null)" && [ -n "$st" ] && [ "${st#Z}" = "$st" ]; }

# ---- node server --------------------------------------------------------------
if [ -f "$PIDFILE" ]; then
  pid="$(cat "$PIDFILE" 2>/dev/null || true)"
  if [ -n "$pid" ] && proc_alive "$pid"; then
    log "stopping node server.js (pid $pid)"
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 15); do proc_alive "$pid" || break; sleep 1; done
    if proc_alive "$pid"; then log "pid $pid still alive; SIGKILL"; kill -9 "$pid" 2>/dev/null || true; fi
  else
    log "node server.js not running (stale pid file)"
  fi
  rm -f "$PIDFILE"
else
  log "node server.js not running (no pid file)"
fi

# ---- RabbitMQ -----------------------------------------------------------------
if tcp_open 127.0.0.1 5672 && command -v rabbitmqctl >/dev/null; then
  log "stopping RabbitMQ"
  # `shutdown` (unlike `stop`) waits until the Erlang VM has exited.
  (cd /var/lib/rabbitmq 2>/dev/null || cd /; as_root rabbitmqctl shutdown >/dev/null 2>&1 || as_root rabbitmqctl stop >/dev/null 2>&1) \
    || log "rabbitmqctl shutdown/stop failed (ignored)"
  for _ in $(seq 1 30); do tcp_open 127.0.0.1 5672 || break; sleep 1; done
  tcp_open 127.0.0.1 5672 && log "RabbitMQ still listening on 5672 (ignored)"
else
  log "RabbitMQ not running"
fi

# ---- PostgreSQL 15 ------------------------------------------------------------
if command -v pg_lsclusters >/dev/null && pg_lsclusters -h 2>/dev/null | awk '$1=="15" && $2=="main" {print $4}' | grep -q online; then
  log "stopping PostgreSQL 15/main"
  as_root pg_ctlcluster 15 main stop || log "pg_ctlcluster stop failed (ignored)"
else
  log "PostgreSQL 15/main not running"
fi
exit 0
