#!/bin/bash
# Makes the stand-in backend's key pair and the test JVM's hosts file (target/standin/{server.p12,hosts}).
# The game's host names resolve to STANDIN_IP (default 127.0.0.1), where the stand-in server listens on 443.
set -euo pipefail
cd "$(dirname "$0")"
D=target/standin
PW=changeit
IP=${STANDIN_IP:-127.0.0.1}
NAMES="api.gameservice.example env-api.gameservice.example backend.example localhost"
SAN=dns:api.gameservice.example,dns:*.gameservice.example,dns:backend.example,dns:localhost,ip:127.0.0.1
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p $D
if [ ! -s $D/server.p12 ]; then
  "$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.gameservice.example -ext "SAN=$SAN" \
    -keystore $D/server.p12 -storetype PKCS12 -storepass $PW -keypass $PW
fi
# With jdk.net.hosts.file set the JVM resolves ONLY the names in this file (no DNS, no /etc/hosts).
printf '%s %s\n127.0.0.1 localhost\n' "$IP" "${NAMES% localhost}" > $D/hosts
