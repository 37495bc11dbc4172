#!/usr/bin/env bash
# Starts the app as its users start it: the manifest's launcher activity under Robolectric
# (example/StartApp), talking to the server stand-in in stubs/ on this machine.
#   scripts/start-app.sh [account password]
# APK=<file> makes the stand-in offer that APK as the update; by default it offers the app's own
# build, so the check says "already latest". PORT picks the stand-in's port (default 8443).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8443}
TLS=$PWD/target/stub-tls
mvn -q generate-sources
java stubs/StubServer.java --port "$PORT" --apk "${APK:-target/android/resources.ap_}" \
  --accounts stubs/accounts.txt --tls-dir "$TLS" > target/stub.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
until grep -q "ready on" target/stub.log; do
  kill -0 $STUB 2>/dev/null || { cat target/stub.log; exit 1; }
  sleep 0.5
done
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtls.truststore="$TLS/truststore.p12" -DserverUrl="wss://localhost:$PORT/ws" \
  -Daccount="${1:-}" -Dpassword="${2:-}" -Dscreenshot="$PWD/target/screen.png"
echo "screenshot: target/screen.png"
