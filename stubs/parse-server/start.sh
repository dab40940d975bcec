#!/usr/bin/env bash
# Stand-in for the product's Parse back end: start script (idempotent).
#
# Starts PostgreSQL 15 (Debian cluster 15/main), makes sure role parse/parse and
# database parse (with postgis) exist, starts RabbitMQ, starts `node server.js`
# in the background (log /tmp/parse-standin.log, pid /tmp/parse-standin.pid),
# waits for http://127.0.0.1:$PARSE_PORT/parse/health and runs `node seed.js`.
# If the server already answers, it only seeds. Meant to run as root (or with
# passwordless sudo for the postgres OS user).
set -uo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT="${PARSE_PORT:-1337}"
LOG="${PARSE_STANDIN_LOG:-/tmp/parse-standin.log}"
PIDFILE="${PARSE_STANDIN_PID:-/tmp/parse-standin.pid}"
HEALTH_URL="http://127.0.0.1:${PORT}/parse/health"
WAIT_SECS="${PARSE_STANDIN_WAIT:-60}"

log() { echo "[start.sh] $*"; }
fail() {
  echo "[start.sh] ERROR: $*" >&2
  if [ -f "$LOG" ]; then echo "---- tail of $LOG ----" >&2; tail -n 40 "$LOG" >&2; fi
  exit 1
}

as_postgres() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -n -u postgres "$@"; fi
}
as_root() {
  if [ "$(id -u)" = 0 ]; then "$@"; else sudo -n "$@"; fi
}
tcp_open() { timeout 2 bash -c "</dev/tcp/$1/$2" 2>/dev/null; }
health_ok() { curl -fsS -m 3 "$HEALTH_URL" >/dev/null 2>&1; }
# alive = exists and is not a zombie (the init here may reap exited children late)
proc_alive() { local st; st="$(ps -o stat= -p "$1" 2>/dev/null)" && [ -n "$st" ] && [ "${st#Z}" = "$st" ]; }
pid_alive() { [ -f "$PIDFILE" ] && proc_alive "$(cat "$PIDFILE" 2>/dev/null)"; }

run_seed() {
  log "seeding"
  (cd "$DIR" && node seed.js) || fail "node seed.js failed"
}

wait_health() {
  local i
  for ((i = 0; i < WAIT_SECS; i++)); do
    health_ok && return 0
    if ! pid_alive; then rm -f "$PIDFILE"; fail "node server.js exited during startup"; fi
    sleep 1
  done
  fail "Parse server did not answer $HEALTH_URL within ${WAIT_SECS}s"
}

# ---- already running: only seed ---------------------------------------------
if health_ok; then
  log "Parse stand-in already answers on $HEALTH_URL; only seeding"
  run_seed
  exit 0
fi
if pid_alive; then
  log "node server.js (pid $(cat "$PIDFILE")) is running but not healthy yet; waiting"
  wait_health
  run_seed
  exit 0
fi
rm -f "$PIDFILE"

# ---- PostgreSQL 15 ------------------------------------------------------------
command -v pg_ctlcluster >/dev/null || fail "pg_ctlcluster not found (apt-get install postgresql postgresql-15-postgis-3)"
if ! pg_lsclusters -h 2>/dev/null | awk '$1=="15" && $2=="main" {print $4}' | grep -q online; then
  log "starting PostgreSQL 15/main"
  as_root pg_ctlcluster 15 main start || fail "pg_ctlcluster 15 main start failed (see /var/log/postgresql/postgresql-15-main.log)"
fi
for ((i = 0; i < WAIT_SECS; i++)); do
  pg_isready -q -h 127.0.0.1 -p 5432 && break
  sleep 1
done
pg_isready -q -h 127.0.0.1 -p 5432 || fail "PostgreSQL not ready on 127.0.0.1:5432"

psql_pg() { as_postgres psql -X -q -v ON_ERROR_STOP=1 -tA "$@"; }
if [ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='parse'")" != "1" ]; then
  log "creating role parse"
  psql_pg -c "CREATE ROLE parse LOGIN PASSWORD 'parse'" || fail "could not create role parse"
fi
if [ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='parse'")" != "1" ]; then
  log "creating database parse"
  psql_pg -c "CREATE DATABASE parse OWNER parse" || fail "could not create database parse"
fi
psql_pg -d parse -c "SET client_min_messages TO warning" -c "CREATE EXTENSION IF NOT EXISTS postgis" || fail "could not create extension postgis"

# ---- RabbitMQ -----------------------------------------------------------------
if ! tcp_open 127.0.0.1 5672; then
  command -v rabbitmq-server >/dev/null || fail "rabbitmq-server not found (apt-get install rabbitmq-server)"
  log "starting RabbitMQ"
  # Debian's wrapper re-runs itself as the rabbitmq user (su) when called as root.
  (cd /var/lib/rabbitmq 2>/dev/null || cd /; as_root rabbitmq-server -detached) || fail "rabbitmq-server -detached failed"
  for ((i = 0; i < WAIT_SECS; i++)); do
    tcp_open 127.0.0.1 5672 && break
    sleep 1
  done
  tcp_open 127.0.0.1 5672 || fail "RabbitMQ did not open 127.0.0.1:5672 within ${WAIT_SECS}s (see /var/log/rabbitmq/)"
fi
log "RabbitMQ answers on 127.0.0.1:5672"

# ---- node server --------------------------------------------------------------
if [ ! -d "$DIR/node_modules/parse-server" ]; then
  log "node_modules missing; running npm ci"
  (cd "$DIR" && npm ci --no-audit --no-fund) || fail "npm ci failed"
fi
log "starting node server.js (log $LOG, pid $PIDFILE)"
echo "==== $(date -Is) start.sh: starting node server.js" >>"$LOG"
cd "$DIR" || fail "cannot cd to $DIR"
# setsid: own session, so the server outlives the calling shell/terminal.
# (No job control in this script, so setsid does not fork and $! is node's pid.)
setsid nohup node server.js >>"$LOG" 2>&1 </dev/null &
echo $! >"$PIDFILE"
start_ts=$SECONDS
wait_health
log "Parse stand-in up on $HEALTH_URL after $((SECONDS - start_ts))s (pid $(cat "$PIDFILE"))"
run_seed
