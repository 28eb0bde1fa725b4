#!/bin/bash
# check.sh ECLIPSE_DIR : the workbench check under xvfb-run (fresh workspace), with the stand-in servers
# (stubs/servers) on a free local port over new sample data; exits 0 when every check passed.
# JAVA_OPTS adds -D options to the workbench's JVM.
set -euo pipefail
E=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(mktemp -d)
read -r PORT S3PORT < <(python3 -c 'import socket; s, t = socket.socket(), socket.socket(); s.bind(("127.0.0.1", 0)); t.bind(("127.0.0.1", 0)); print(s.getsockname()[1], t.getsockname()[1])')
"$ROOT/stubs/servers/run.sh" --port "$PORT" --content "$WS/.data" --s3-port "$S3PORT" --s3-data "$WS.s3" > "$WS.servers.log" 2>&1 &
SERVERS=$!
trap 'kill $SERVERS 2>/dev/null || true; rm -rf "$WS" "$WS.servers.log" "$WS.s3"' EXIT
for i in $(seq 1 60); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
  sleep 1
done
export JAVA_OPTS="${JAVA_OPTS:-} -Dstandin.url=http://127.0.0.1:$PORT -Daws.endpointUrlEc2=http://127.0.0.1:$PORT \
  -Daws.endpointUrlS3=http://127.0.0.1:$S3PORT \
  -Daws.region=us-east-1 -Daws.accessKeyId=standin -Daws.secretAccessKey=standin"
xvfb-run -a -s "-screen 0 1600x1000x24 -nolisten tcp" \
  timeout 600 "$ROOT/scripts/run.sh" "$E" -application org.lanvivio.capella.datascience.tests.uitest -data "$WS"
