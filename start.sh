#!/usr/bin/env bash
# Builds the MIDlet, starts the web stand-in and opens the MIDlet in MicroEmulator's window.
# The phone's home is phone/: its settings (phone/config2.xml), record stores, files (phone/files/e:/)
# and uploads (phone/uploads/).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
PHONE="$PWD/phone"
PORT="${WEB_PORT:-8765}"
STUBS=target/J2MEDataMatrix-stubs.jar
mkdir -p "$PHONE/.microemulator" "$PHONE/uploads"
sed "s|@PHONE@|$PHONE|" "$PHONE/config2.xml" > "$PHONE/.microemulator/config2.xml"
java -cp "$STUBS:target/lib/*" standin.WebServer "$PORT" stubs/web "$PHONE/uploads" &
WEB=$!
trap 'kill $WEB' EXIT
java -Duser.home="$PHONE" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dcamera.picture=stubs/camera.jpg \
  -cp "$STUBS:target/lib/*" org.microemu.app.Main "file://$PWD/target/J2MEDataMatrix.jad"
