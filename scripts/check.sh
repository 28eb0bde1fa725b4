#!/bin/bash
# check.sh ECLIPSE_DIR : the workbench check under xvfb-run (fresh workspace), with the stand-in servers
# (stubs/servers) on a free local port over new sample data; exits 0 when every check passed.
# JAVA_OPTS adds -D options to the workbench's JVM.
set -euo pipefail
E=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(mktemp -d)
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
"$ROOT/stubs/servers/run.sh" --port "$PORT" --content "$WS/.data" > "$WS.servers.log" 2>&1 &
SERVERS=$!
trap 'kill $SERVERS 2>/dev/null || true; rm -rf "$WS" "$WS.servers.log"' EXIT
for i in $(seq 1 60); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
  sleep 1
done
export JAVA_OPTS="${JAVA_OPTS:-} -Dstandin.url=http://127.0.0.1:$PORT"
xvfb-run -a -s "-screen 0 1600x1000x24 -nolisten tcp" \
  timeout 600 "$ROOT/scripts/run.sh" "$E" -application org.lanvivio.capella.datascience.tests.uitest -data "$WS"
