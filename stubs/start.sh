#!/bin/sh
# Starts the backend stand-in (server.js) in the background and returns once it answers. First it makes,
# in stubs/run/ (ignored, nothing secret committed): a self-signed certificate whose SAN lists every host
# name the app calls (key.pem, cert.pem), a trust store for javax.net.ssl.trustStore (truststore.p12,
# PKCS12, password "changeit") and a hosts file for jdk.net.hosts.file (hosts). stop.sh stops it; with
# --with-parent (as the Maven build runs it) it also stops by itself once the calling process is gone.
# It listens on 127.0.0.1, or on the loopback address STUB_ADDR names.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --silent --no-audit --no-fund
mkdir -p run
sh stop.sh
HOSTS=$(node server.js --hosts)
SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=school-board-stand-in -addext "subjectAltName=${SAN%,}" \
  -keyout run/key.pem -out run/cert.pem 2>/dev/null
rm -f run/truststore.p12
keytool -importcert -noprompt -alias stand-in -file run/cert.pem -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "${STUB_ADDR:-127.0.0.1} $HOSTS" > run/hosts
[ "$1" = --with-parent ] && export STANDIN_PARENT=$PPID
nohup node server.js > run/server.log 2>&1 < /dev/null &
echo $! > run/pid
for i in $(seq 100); do
  grep -q '^listening' run/server.log && exit 0
  kill -0 "$(cat run/pid)" 2>/dev/null || break
  sleep 0.1
done
cat run/server.log >&2
exit 1
