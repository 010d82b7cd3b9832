#!/bin/bash
# Makes the keys the sign-in provider stand-in and the example host use; files that exist are left alone.
#   /opt/keystore/oauth: oauth_jwt_keystore.p12 (PKCS12, alias jwt), keystore.pass (its password), oauth_jwt_publickey.cer
#   /opt/keystore/app:   app.p12 (TLS key + cert of CN=app, password changeit), app.crt (PEM, for curl --cacert),
#                        truststore.p12 (password changeit, holds app's cert)
set -euo pipefail
OAUTH=/opt/keystore/oauth
APP=/opt/keystore/app
mkdir -p "$OAUTH" "$APP"

[ -f "$OAUTH/keystore.pass" ] || openssl rand -hex 16 > "$OAUTH/keystore.pass"
PASS=$(head -n 1 "$OAUTH/keystore.pass")
[ -f "$OAUTH/oauth_jwt_keystore.p12" ] || keytool -genkeypair -noprompt -alias jwt -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=jwt -storetype PKCS12 -keystore "$OAUTH/oauth_jwt_keystore.p12" -storepass "$PASS"
[ -f "$OAUTH/oauth_jwt_publickey.cer" ] || keytool -exportcert -rfc -alias jwt -keystore "$OAUTH/oauth_jwt_keystore.p12" \
    -storepass "$PASS" -file "$OAUTH/oauth_jwt_publickey.cer"

[ -f "$APP/app.p12" ] || keytool -genkeypair -noprompt -alias app -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app -ext SAN=dns:app,dns:localhost -storetype PKCS12 -keystore "$APP/app.p12" -storepass changeit
[ -f "$APP/app.crt" ] || keytool -exportcert -rfc -alias app -keystore "$APP/app.p12" -storepass changeit -file "$APP/app.crt"
[ -f "$APP/truststore.p12" ] || keytool -importcert -noprompt -alias app -file "$APP/app.crt" -storetype PKCS12 \
    -keystore "$APP/truststore.p12" -storepass changeit
