#!/bin/sh
# Starts a phone in MicroEmulator's window: ./phone.sh [name] [Bluetooth address, 12 hex digits]
# Each name keeps its own storage under phones/<name>; build first with mvn package.
cd "$(dirname "$0")"
home="$(pwd)/phones/${1:-a}"
mkdir -p "$home/.microemulator/filesystem/root1"
exec java -Duser.home="$home" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
	-Dbluecove.deviceAddress="${2:-0B10000000A1}" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --propertiesjad hello.jad hello.MainMIDlet
