#!/usr/bin/env bash
# Starts the stand-ins on this machine, each only if its port is free: the cabinet OS files
# (device.sh), the robot's web backend on 127.0.0.1:8090 and the app store on 127.0.0.1:8020.
# OPS_STUB_DATA (default /tmp/ops-stubs) holds their folders: robot_web/ and store/.
set -e
cd "$(dirname "$0")/.."
data=${OPS_STUB_DATA:-/tmp/ops-stubs}
mkdir -p "$data/robot_web" "$data/store"
bash stubs/device.sh
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up 8090 || nohup python3 stubs/robot_web.py "$data/robot_web" 8090 > "$data/robot_web.log" 2>&1 &
up 8020 || nohup python3 stubs/app_store.py 8020 "$data/store" > "$data/store.log" 2>&1 &
for _ in $(seq 50); do up 8090 && up 8020 && exit 0; sleep 0.2; done
echo "stand-ins did not start" >&2; exit 1
