#!/usr/bin/env bash
# Developer helper: compiles all of src/main/java (one Maven at a time, under a lock) and prints
# the compile errors, optionally only those whose path contains one of the given words.
# Usage: build-tools/compile-check.sh [path-word ...]
cd "$(dirname "$0")/.." || exit 1
log=$(mktemp)
flock /tmp/driver-app-mvn.lock mvn -o -q -B compile > "$log" 2>&1
status=$?
errors=$(grep -E '^\[ERROR\] /|^e: ' "$log")
if [ $# -gt 0 ]; then
    pattern=$(IFS='|'; echo "$*")
    errors=$(echo "$errors" | grep -E "$pattern")
fi
echo "$errors" | sed 's#/work/[^ ]*/src/main/java/com/quaderio/##'
echo "== $(grep -cE '^\[ERROR\] /|^e: ' "$log") errors in all; maven exit $status; full log: $log"
