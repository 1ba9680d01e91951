#!/usr/bin/env bash
# Stand-in for the cabinet's OS files (part of the device, not rebuilt): makes the ARCS version
# folders /opt/arcs/<version> (VERSION and a setup.sh whose "install" makes it the current one),
# /etc/default/arcs naming the current ARCS version and /etc/default/robot_ops naming this
# server's version. Files already there are left alone. ARCS_VERSIONS and ROBOT_OPS_VERSION
# choose the versions.
set -e
versions=${ARCS_VERSIONS:-1.0.0}
for v in $versions; do
  mkdir -p "/opt/arcs/$v"
  [ -f "/opt/arcs/$v/VERSION" ] || echo "$v" > "/opt/arcs/$v/VERSION"
  if [ ! -f "/opt/arcs/$v/setup.sh" ]; then
    printf '#!/bin/sh\n[ "$1" = install ] && echo "VERSION=$(cat "$(dirname "$0")/VERSION")" > /etc/default/arcs\nexit 0\n' > "/opt/arcs/$v/setup.sh"
    chmod +x "/opt/arcs/$v/setup.sh"
  fi
done
mkdir -p /etc/default
[ -f /etc/default/arcs ] || echo "VERSION=${versions%% *}" > /etc/default/arcs
[ -f /etc/default/robot_ops ] || echo "VERSION=${ROBOT_OPS_VERSION:-1.0.0}" > /etc/default/robot_ops
