#!/usr/bin/env bash
# Starts the app: the replacement server (stubs/server) on loopback, then MainActivity under
# Robolectric (src/test/java/com/syterex/app/AppLauncher.kt). Texts to tap on the way can be given
# as arguments, e.g. tools/start.sh "Name=Ada" "Phone=5550100" "Save" "My Places".
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 stubs/server/server.py > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
taps=$(IFS=,; echo "${*:-}")
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "-Dsyterex.taps=$taps"
