#!/usr/bin/env bash
# The local stand-in's keys, made at build time so that no key file is committed (run by res.sh):
# target/tls/hosts names the app's servers (and the short-link host) as this machine, for
# -Djdk.net.hosts.file; server.p12 is the stand-in's TLS key with those names; trust.p12 trusts
# only it; feed-key.pem signs the stand-in's feed, and the app ships its public half.
set -euo pipefail
D=target/tls; mkdir -p $D
H=(backend.example feed.example storage-project.example rdap.org bit.ly)
printf '127.0.0.1 %s localhost\n' "${H[*]}" > $D/hosts
if [ ! -f $D/server.p12 ]; then
  SAN=$(printf 'dns:%s,' "${H[@]}"); SAN=${SAN%,}
  keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=ruko stand-in" \
    -ext "SAN=$SAN" -keystore $D/server.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
  keytool -exportcert -rfc -alias server -keystore $D/server.p12 -storepass changeit -file $D/server.pem 2>/dev/null
  rm -f $D/trust.p12
  keytool -importcert -noprompt -alias server -file $D/server.pem -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
fi
if [ ! -f $D/feed-key.pem ]; then
  openssl ecparam -name prime256v1 -genkey -noout | openssl pkcs8 -topk8 -nocrypt -out $D/feed-key.pem
  openssl pkey -in $D/feed-key.pem -pubout -out $D/feed_public_key.pem
fi
