#!/usr/bin/env bash
# Runs the sample app (SampleActivity under Robolectric) against the stand-in feedback service in
# stubs/, then stops the service. Prints each request the SDK sent and what the survey dialog shows.
# Usage: bash src/sample/run.sh [PORT]   (after the README's build)
set -euo pipefail
cd "$(dirname "$0")/../.."
port=${1:-8099}

python3 stubs/feedback_service.py "$port" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
  sleep 0.1
done

log=$(mktemp)
status=0
mvn -q -B -Psample test -Dixlatro.api.url="http://127.0.0.1:$port/api/v1/" > "$log" 2>&1 || status=$?
grep -E '^(Survey dialog|Sample:)' "$log" || true
[ "$status" -eq 0 ] || grep -E 'ERROR|Error|Exception' "$log" | head -20
rm -f "$log"
exit $status
