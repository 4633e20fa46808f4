#!/usr/bin/env bash
# Makes the key store that the server stand-ins in stubs/ serve TLS with, and the trust store by
# which the test JVM trusts them: one self-signed certificate naming every host in stubs/hosts.
# Called by the build (maven-antrun-plugin, generate-test-resources) with the target directory.
set -euo pipefail
out="$1/standin"
hosts=stubs/hosts
if [ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$hosts" ]; then
  exit 0
fi
rm -rf "$out"
mkdir -p "$out"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts" | sed 's/,$//')
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$out/keystore.p12" -storepass changeit -file "$out/standin.crt"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
