#!/usr/bin/env bash
# Developer helper: compiles the app and only the named test classes (with TestSupport), and runs
# them under Robolectric, one Maven at a time (under a lock). The stand-in back end must be
# running (bash stubs/parse-server/start.sh). Prints the test summary and the failures.
# Usage: build-tools/test-check.sh TestClass[,OtherTest[#method]]
cd "$(dirname "$0")/.." || exit 1
log=$(mktemp)
src=$(mktemp -d)
ln -s "$PWD/src/test/java/com/quaderio/TestSupport.kt" "$src/"
for name in $(echo "$1" | tr ',' ' ' | sed 's/#[^ ]*//g'); do
    file=$(grep -rlE "^(internal )?class $name\b" src/test/java | head -1)
    [ -n "$file" ] && ln -sf "$PWD/$file" "$src/"
done
flock /tmp/driver-app-mvn.lock bash -c '
rm -rf target/test-classes/com/quaderio target/surefire-reports
mvn -o -B test -Dsurefire.timeout=240 -Dtest.src="$3" -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > "$2" 2>&1
echo "== maven exit $?" >> "$2"
for f in target/surefire-reports/*.txt; do
    grep -q -E "FAILURE|ERROR" "$f" && sed -n "1,80p" "$f" >> "$2.failures"
done 2>/dev/null' _ "$1" "$log" "$src"
grep -E '^\[ERROR\] /|^e: ' "$log" | head -40
grep -E 'Tests run:|<<< ' "$log" | head -40
head -150 "$log.failures" 2>/dev/null
echo "$(tail -1 "$log"); full log: $log"
