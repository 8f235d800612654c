#!/usr/bin/env bash
# Starts the stand-in event server on 127.0.0.1:80 (http) and :443 (https), with a self-signed
# certificate for the app's host names made here (target/standin/) and trusted by the JVM through
# target/standin.jks. Run from the project's root.
set -e
dir=target/standin
mkdir -p "$dir"
if [ ! -f target/standin.jks ]; then
  names=$(cut -d' ' -f2- stubs/server/hosts | tr ' ' '\n' | sed 's/^/DNS:/' | paste -sd,)
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=standin -addext "subjectAltName=$names" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2> /dev/null
  keytool -importcert -noprompt -alias standin -file "$dir/cert.pem" -keystore target/standin.jks -storepass standin > /dev/null
fi
exec python3 stubs/server/server.py --cert "$dir/cert.pem" --key "$dir/key.pem"
