#!/bin/sh
# Starts a phone in MicroEmulator's window: ./phone.sh [name] [Bluetooth address, 12 hex digits] [IP address]
# Each name keeps its own storage under phones/<name>; build first with mvn package.
# Given an IP address (10.9.0.2 to 10.9.0.254; as root), the phone runs in a network namespace of its own,
# h-<name>, joined to this machine's 10.9.0.1 (where the relay is) by the bridge hello0: each phone listens
# on port 79, so two phones on one machine need two namespaces.
# PHONE_MAIN and PHONE_CP, when set, give another main class and more class path (the tests' driver, hello.Phone).
cd "$(dirname "$0")"
home="$(pwd)/phones/${1:-a}"
mkdir -p "$home/.microemulator/filesystem/root1"
relay=127.0.0.1 run=
if [ -n "$3" ]; then
	relay=10.9.0.1 ns=h-$1
	# the bridge keeps its own MAC address: else it takes a new phone's, and the phones already started lose the relay
	if ! ip link show hello0 >/dev/null 2>&1; then
		ip link add hello0 address 02:00:0a:09:00:01 type bridge && ip addr add $relay/24 dev hello0 && ip link set hello0 up
	fi
	ip link del $ns 2>/dev/null; ip netns del $ns 2>/dev/null
	ip netns add $ns && ip link add $ns type veth peer name eth0 netns $ns && ip link set $ns master hello0 up
	ip -n $ns addr add $3/24 dev eth0 && ip -n $ns link set eth0 up && ip -n $ns link set lo up
	# the address the phone announces is what the host name resolves to in its namespace
	mkdir -p /etc/netns/$ns && printf '127.0.0.1 localhost\n%s %s\n' $3 "$(hostname)" >/etc/netns/$ns/hosts
	run="ip netns exec $ns"
fi
sed "s/^Relay-Address:.*/Relay-Address: $relay/" hello.jad >"$home/hello.jad"
exec $run java -Duser.home="$home" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
	-Dbluecove.deviceAddress="${2:-0B10000000A1}" -cp "target/classes:$(cat target/classpath.txt)$PHONE_CP" \
	${PHONE_MAIN:-org.microemu.app.Main} --propertiesjad "$home/hello.jad" hello.MainMIDlet
