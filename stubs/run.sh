#!/usr/bin/env bash
# The README's start command: builds the stand-ins and the program, starts the stand-in server,
# and runs the program against them on this machine (under Xvfb when there is no display).
# Settings: AUDIO_CAPTURE_WAV (the WAV the audio capture stand-in streams), the server's STUB_*
# settings (stubs/server/server.py), DISPLAY.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
stubs="$root/stubs"
build="$stubs/build"
"$stubs/build.sh"
cd "$root"
mvn -B -q -DskipTests -Dmdep.outputFile="$build/classpath.txt" clean compile dependency:build-classpath

python3 "$stubs/server/server.py" > "$build/server.log" 2>&1 &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :77 -screen 0 1400x900x24 > "$build/xvfb.log" 2>&1 &
    pids="$pids $!"
    export DISPLAY=:77
    sleep 1
fi

# The stand-in browser, registered through XDG as the handler of http and https.
mkdir -p "$build/xdg/applications" "$build/xdg-config"
cat > "$build/xdg/applications/stand-in-browser.desktop" <<DESKTOP
[Desktop Entry]
Type=Application
Name=Stand-in browser
Exec=$stubs/browser/browser %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;
DESKTOP
printf '[Default Applications]\nx-scheme-handler/http=stand-in-browser.desktop\nx-scheme-handler/https=stand-in-browser.desktop\n' \
    > "$build/xdg-config/mimeapps.list"
export XDG_DATA_DIRS="$build/xdg:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}" XDG_CONFIG_HOME="$build/xdg-config"
export BROWSER_STUB_LOG="$build/browser.log" KERNEL32_STUB_LOG="$build/kernel32.log" AUDIO_CAPTURE_STUB_LOG="$build/audiocapture.log"

dbus-run-session -- java \
    -Djdk.net.hosts.file="$stubs/hosts" \
    -Djavax.net.ssl.trustStore="$build/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djna.library.path="$build/lib" -DsecureStorage.os=Windows \
    -Djdk.gtk.version=3 -Dskiko.renderApi=SOFTWARE \
    -cp "$build/jna-shim:$root/target/classes:$(cat "$build/classpath.txt"):$build/classpath" \
    io.medrecord.desktop.MainKt
