#!/usr/bin/env bash
# Builds the app, starts the stand-ins the tests need (stubs/parse-server: Parse Server on
# PostgreSQL, and RabbitMQ), runs the tests under Robolectric, and stops what it started.
set -uo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh || exit 1
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B test "$@"
