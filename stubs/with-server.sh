#!/usr/bin/env bash
# Runs a command with the stand-in for tv.mail.ru and swa.mail.ru (stubs/server) up on 127.0.0.1:443
# and :80. Makes the server's self-signed certificate for both names and the trust store that the
# tests use (-Djavax.net.ssl.trustStore in pom.xml) if they are missing; stubs/hosts points the
# names at this machine. Usage: stubs/with-server.sh CMD...
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$stubs/certs"
if [ ! -f "$stubs/certs/trust.p12" ]; then
  rm -f "$stubs/certs/"*
  keytool -genkeypair -alias tv -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=tv.mail.ru" \
    -ext "SAN=dns:tv.mail.ru,dns:swa.mail.ru" -storetype PKCS12 \
    -keystore "$stubs/certs/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias tv -keystore "$stubs/certs/server.p12" -storepass changeit \
    -file "$stubs/certs/tv.crt"
  keytool -importcert -noprompt -alias tv -file "$stubs/certs/tv.crt" -storetype PKCS12 \
    -keystore "$stubs/certs/trust.p12" -storepass changeit
fi
log="$stubs/server.log"
java "$stubs/server/Server.java" "$stubs/certs/server.p12" changeit 443 80 "$stubs/server/data.txt" > "$log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 1 150); do grep -q READY "$log" 2>/dev/null && break; sleep 0.1; done
grep -q READY "$log" || { cat "$log"; exit 1; }
"$@"
