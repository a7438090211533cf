#!/usr/bin/env bash
# TLS material of the portal stub (stubs/server), made once per build dir with the JDK's keytool:
#   stub.p12 (the stub's self-signed key and certificate for 127.0.0.1 to 127.0.0.9) and truststore.p12 (that certificate,
#   which the test JVM's HTTPS clients trust through javax.net.ssl.trustStore).
#   stub-tls.sh <dir>
set -euo pipefail
DIR=$1 PASS=changeit
[ -f "$DIR/truststore.p12" ] && exit 0
mkdir -p "$DIR" && rm -f "$DIR"/stub.p12 "$DIR"/stub.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext SAN=dns:localhost$(for i in 1 2 3 4 5 6 7 8 9; do printf ',ip:127.0.0.%s' $i; done) -storetype PKCS12 -keystore "$DIR/stub.p12" -storepass $PASS -keypass $PASS
keytool -exportcert -alias stub -keystore "$DIR/stub.p12" -storepass $PASS -file "$DIR/stub.cer" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$DIR/stub.cer" -storetype PKCS12 \
  -keystore "$DIR/truststore.p12" -storepass $PASS 2>/dev/null
