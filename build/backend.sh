#!/usr/bin/env bash
# Prepares the backend stand-in (stubs/backend): its certificate, made once with every host of
# stubs/hosts in its SAN, the trust store the app's JVM uses, the hosts file for the address it
# listens on, and its classes. Called by the pom: $1 target dir, $2 listen address, $3 gson jar.
set -euo pipefail
target=$1
ip=$2
gson=$3
dir="$target/backend"
mkdir -p "$dir"
sed "s/^127\.0\.0\.1 /$ip /" stubs/hosts > "$dir/hosts"
if [ ! -f "$dir/truststore.jks" ]; then
    san=$(grep -v '^#' stubs/hosts | tr ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend-stand-in \
        -ext "SAN=$san" -keystore "$dir/keystore.jks" -storepass changeit -keypass changeit
    keytool -exportcert -alias backend -keystore "$dir/keystore.jks" -storepass changeit -file "$dir/backend.cer"
    keytool -importcert -noprompt -alias backend -file "$dir/backend.cer" -keystore "$dir/truststore.jks" -storepass changeit
fi
javac -nowarn -d "$dir/classes" -cp "$gson" stubs/backend/src/backend/*.java
