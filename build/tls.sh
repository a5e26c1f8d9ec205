#!/usr/bin/env bash
# Makes the stand-in API server's self-signed certificate for localhost, and a trust store that the
# test JVM trusts it from.  Usage: tls.sh <dir>
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias localhost -keystore "$dir/server.p12" -storepass changeit -file "$dir/localhost.crt"
keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
