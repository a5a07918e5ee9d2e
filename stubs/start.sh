#!/usr/bin/env bash
# Starts the stand-in token server (TokenServer.java) for a test or start run: makes its self-signed
# certificate and the trust store that the app's JVM is pointed at (certs), runs it (run), or waits
# until it listens (wait).
# Usage: stubs/start.sh TARGET_DIR CLASSES_DIR certs|run|wait
set -euo pipefail
target="$1/stubs"; classes="$2"; here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$target"
if [ ! -f "$target/server.p12" ]; then
  keytool -genkeypair -keystore "$target/server.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub token server" \
    -ext "SAN=dns:accessremote.example,dns:test.accessremote.example,dns:*.cloudsite.example,dns:localhost" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/server.p12" -storepass changeit -alias stub -file "$target/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$target/stub.cer" >/dev/null 2>&1
fi
if [ "$3" = run ]; then exec java -cp "$classes" TokenServer "$here/accounts.txt" "$target/server.p12" changeit; fi
if [ "$3" = wait ]; then
  for _ in $(seq 100); do (echo >/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0; sleep 0.1; done
  echo "stub token server did not start" >&2; exit 1
fi
