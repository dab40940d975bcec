#!/usr/bin/env bash
# Developer helper: compiles everything and runs the named test classes (surefire -Dtest pattern)
# under Robolectric, one Maven at a time (under a lock). The stand-in back end must be running
# (bash stubs/parse-server/start.sh). Prints the test summary and the failures.
# Usage: build-tools/test-check.sh TestClass[,OtherTest[#method]]
cd "$(dirname "$0")/.." || exit 1
log=$(mktemp)
flock /tmp/driver-app-mvn.lock mvn -o -B test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > "$log" 2>&1
status=$?
grep -E '^\[ERROR\] /|^e: ' "$log" | head -40
grep -E 'Tests run:|FAIL|<<< ' "$log" | head -40
for f in target/surefire-reports/*.txt; do grep -q -E 'FAILURE|ERROR' "$f" && sed -n '1,60p' "$f"; done 2>/dev/null | head -150
echo "== maven exit $status; full log: $log"
