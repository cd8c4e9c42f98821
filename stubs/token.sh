#!/bin/bash
# Stand-in for the signing token (a USB device): makes anew a SoftHSM token "firma", PIN 1234,
# holding an RSA key and a self-signed certificate for JUAN PEREZ, CI1234567, both under id 01.
set -e
lib=/usr/lib/softhsm/libsofthsm2.so
dir=$(mktemp -d)
softhsm2-util --delete-token --token firma >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label firma --pin 1234 --so-pin 1234
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=JUAN PEREZ/serialNumber=CI1234567" \
	-keyout "$dir/key.pem" -outform der -out "$dir/cert.der"
softhsm2-util --import "$dir/key.pem" --token firma --label firma --id 01 --pin 1234
pkcs11-tool --module $lib --token-label firma --login --pin 1234 --write-object "$dir/cert.der" --type cert --id 01 --label firma
rm -r "$dir"
