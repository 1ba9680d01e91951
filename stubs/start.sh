#!/usr/bin/env bash
# Starts the server with its stand-ins on this machine: the cabinet OS files (device.sh), the
# robot's web backend on 127.0.0.1:8090 and the app store on 127.0.0.1:8020, with stubs/bin
# first on PATH. OPS_STUB_DATA holds their folders: robot_web/ and store/ (package files).
set -e
cd "$(dirname "$0")/.."
export PATH="$PWD/stubs/bin:$PATH"
data=${OPS_STUB_DATA:-/tmp/ops-stubs}
mkdir -p "$data/robot_web" "$data/store"
bash stubs/device.sh
python3 stubs/robot_web.py "$data/robot_web" 8090 &
python3 stubs/app_store.py 8020 "$data/store" &
exec java -jar target/ops_server-1.0.0.jar --env.url.app_store=http://127.0.0.1:8020 "$@"
