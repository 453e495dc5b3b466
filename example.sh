#!/usr/bin/env bash
# The start: installs and starts the stub chat server, runs the example under Robolectric against
# it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")"
export PORT="${PORT:-3311}"
npm ci --prefix stubs/server --no-audit --no-fund --loglevel=error
node stubs/server/server.js &
trap 'kill $!' EXIT
until (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
