#!/bin/bash
# start.sh [WORKSPACE] : builds the workbench if it is not built yet (or with BUILD=1), starts the
# stand-in servers (stubs/servers, 127.0.0.1:${STANDIN_PORT:-8080}, data in ${STANDIN_CONTENT:-
# stubs/servers/target/content}; S3 on 127.0.0.1:${STANDIN_S3_PORT:-PORT+1}) and opens the IDE workbench
# with the project's bundles on the current DISPLAY. WORKSPACE defaults to a new folder. The servers
# stop with the workbench.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
E=$ROOT/runtime/target/eclipse
PORT=${STANDIN_PORT:-8080}
S3PORT=${STANDIN_S3_PORT:-$((PORT + 1))}
if [ "${BUILD:-0}" = 1 ] || [ ! -f "$E/configuration/config.ini" ]; then
  (cd "$ROOT" && mvn -B -q install -DskipTests)
fi
WS=${1:-$(mktemp -d /tmp/datascience-workspace.XXXX)}
"$ROOT/stubs/servers/run.sh" --port "$PORT" --s3-port "$S3PORT" ${STANDIN_CONTENT:+--content "$STANDIN_CONTENT"} > "$WS.servers.log" 2>&1 &
SERVERS=$!
trap 'kill $SERVERS 2>/dev/null || true' EXIT
for i in $(seq 1 60); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
  sleep 1
done
echo "workspace: $WS; stand-in servers: http://127.0.0.1:$PORT/thredds/catalog.html (log $WS.servers.log)"
# the settings that point the code at the stand-ins
export JAVA_OPTS="${JAVA_OPTS:-} -Doverpass.api.url=http://127.0.0.1:$PORT/api/interpreter \
  -Daws.endpointUrlEc2=http://127.0.0.1:$PORT -Daws.endpointUrlS3=http://127.0.0.1:$S3PORT \
  -Daws.region=us-east-1 -Daws.accessKeyId=standin -Daws.secretAccessKey=standin"
"$ROOT/scripts/run.sh" "$E" -data "$WS"
