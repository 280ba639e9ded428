#!/bin/sh
# Stops the backend stand-in that start.sh started (its process id is kept in stubs/run/pid).
cd "$(dirname "$0")"
[ -f run/pid ] && kill "$(cat run/pid)" 2>/dev/null
rm -f run/pid
exit 0
