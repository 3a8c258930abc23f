#!/usr/bin/env bash
# Builds the stand-ins into stubs/build: the kernel32, Crypt32 and audio capture libraries, the
# capture devices, the updater jar, and the TLS key store whose certificate names every host in
# stubs/hosts.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$here/build"
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$out/lib" "$out/classpath/native" "$out/classpath/updater" "$out/updater"
[ -f /usr/include/openssl/evp.h ] || { apt-get update -qq && apt-get install -y -qq libssl-dev; }

gcc -shared -fPIC -O2 -o "$out/lib/libkernel32.so" "$here/native/kernel32.c"
gcc -shared -fPIC -O2 -o "$out/lib/libCrypt32.so" "$here/native/crypt32.c" \
    -L"$out/lib" -lkernel32 -Wl,-rpath,'$ORIGIN' -lcrypto
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/classpath/native/AudioCapture.dll" "$here/native/audiocapture.c" -lpthread

jna="$(find "$HOME/.m2/repository/net/java/dev/jna/jna/5.17.0" -name 'jna-5.17.0.jar' | head -1)"
javac -cp "$jna" -d "$out/jna-shim" "$here/jna/com/sun/jna/win32/StdCallLibrary.java"

javac -d "$out/classpath" "$here/sound/StandInMixerProvider.java"
cp -r "$here/sound/META-INF" "$out/classpath/"

javac -d "$out/updater" "$here/updater/AppUpdater.java"
printf 'Main-Class: AppUpdater\n' > "$out/updater/manifest.txt"
jar cfm "$out/classpath/updater/app-updater.jar" "$out/updater/manifest.txt" -C "$out/updater" AppUpdater.class

if [ ! -f "$out/tls.p12" ]; then
    names="$(grep -v '^#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) print "DNS:" $i}' | sort -u | paste -sd, -)"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
        -ext "SAN=$names" -storetype PKCS12 -keystore "$out/tls.p12" -storepass changeit -keypass changeit >/dev/null
    keytool -exportcert -alias stub -keystore "$out/tls.p12" -storepass changeit -file "$out/tls.crt" >/dev/null
    keytool -importcert -noprompt -alias stub -file "$out/tls.crt" -storetype PKCS12 \
        -keystore "$out/truststore.p12" -storepass changeit >/dev/null
    openssl pkcs12 -in "$out/tls.p12" -nodes -passin pass:changeit -out "$out/tls.pem" 2>/dev/null
fi
