#!/usr/bin/env bash
# Starts the server on 8010 with its stand-ins (stand-ins.sh), stubs/bin first on PATH and the
# app store setting pointed at the stand-in. Extra arguments go to the server.
set -e
cd "$(dirname "$0")/.."
export PATH="$PWD/stubs/bin:$PATH"
bash stubs/stand-ins.sh
exec java -jar target/ops_server-1.0.0.jar --env.url.app_store=http://127.0.0.1:8020 "$@"
